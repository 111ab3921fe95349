/*
 * Runs the in-app purchase of the full version through IabHelper and records ownership in the
 * default shared preferences. onCreate builds the helper from a key joined from three parts
 * supplied by Helper, then starts setup; when setup completes, the inventory is queried. If the
 * full-version SKU is already owned, or a purchase of it finishes, unlockFullVersion is called.
 * Purchase results reach the helper through onActivityResult. onDestroy disposes the helper and
 * sets it to null, and every callback checks for null, so callbacks that arrive later do nothing.
 */
package ru.miterix.saver;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.miterix.saver.util.IabHelper;
import ru.miterix.saver.util.IabResult;
import ru.miterix.saver.util.Inventory;
import ru.miterix.saver.util.Purchase;

public class FullVersionActivity extends AppCompatActivity {

    // The helper object
    IabHelper mHelper;
    /**
     * Product id looked up in the inventory and passed to launchPurchaseFlow; a purchase counts
     * only when its SKU equals this value.
     */
    final String SKU_FULL_VERSION = "full_saver_version";

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 1001;

    /**
     * Inside the anonymous click listener, this refers to the listener, while launchPurchaseFlow
     * needs the activity; the field is set at the end of onCreate, before any click can arrive.
     */
    FullVersionActivity thisActivity;

    Helper helper;
    TextView TV_info, TV_content, TV_period;
    Button B_buy;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_full_version);
        Toolbar toolbar = (Toolbar) findViewById (R.id.activity_full_version_toolbar);
        setSupportActionBar (toolbar);
        getSupportActionBar ().setTitle (R.string.activity_full_version_toolbar);
        getSupportActionBar ().setDisplayHomeAsUpEnabled (true);

        TV_info = (TextView) findViewById (R.id.activity_full_version_TextView_info);
        TV_content = (TextView) findViewById (R.id.activity_full_version_TextView_content);
        TV_content.setMovementMethod (new ScrollingMovementMethod ());
        B_buy = (Button) findViewById (R.id.activity_full_version_button_buy);
        B_buy.setOnClickListener (listener);

        helper = new Helper(this);
        String publicKey_1 = helper.getPublicKey_1();
        String publicKey_2 = helper.getPublicKey_2();
        String publicKey_3 = helper.getPublicKey_3();

        // The three parts are joined in order 1, 2, 3 to form the key the helper is built with.
        mHelper = new IabHelper(this, publicKey_1+publicKey_2+publicKey_3);
        // Setup runs asynchronously; the listener is called once it completes.
        mHelper.startSetup (new IabHelper.OnIabSetupFinishedListener () {
            @Override
            public void onIabSetupFinished (IabResult result) {
                if (!result.isSuccess ()) {
                    // Oh noes, there was a problem.
                    TV_info.setVisibility (View.VISIBLE);
                    TV_info.setBackgroundResource (R.drawable.background_text_view_error);
                    TV_info.setText (getString (R.string.activity_full_version_info_cant_create_helper));
                }
                // The query runs whenever the helper still exists; only a helper set to null by
                // onDestroy skips it.
                if (mHelper != null) mHelper.queryInventoryAsync (mGotInventoryListener);
            }
        });
        thisActivity = this;
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when the setup
     * callback hands it to the query.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener () {
        @Override
        public void onQueryInventoryFinished (IabResult result, Inventory inv) {
            if (mHelper != null) {
                if (result.isFailure ()) {
                    // handle error here
                    TV_info.setVisibility (View.VISIBLE);
                    TV_info.setBackgroundResource (R.drawable.background_text_view_error);
                    TV_info.setText (getString (R.string.activity_full_version_info_cant_querry));
                }
                else {
                    // does the user have the premium upgrade?
                    Purchase FULL_VERSION_PURCHASE = inv.getPurchase (SKU_FULL_VERSION);
                    // A null purchase means the SKU is not owned, so the buy button stays visible.
                    if (FULL_VERSION_PURCHASE!=null) {
                        // user is already full saver
                        unlockFullVersion ();
                    }
                }
            }
        }
    };

    View.OnClickListener listener = new View.OnClickListener () {
        @Override
        public void onClick (View v) {
            switch (v.getId()){
                case R.id.activity_full_version_button_buy:
                    // The outcome arrives in mPurchaseFinishedListener after onActivityResult
                    // passes the activity result, tagged with RC_REQUEST, to the helper.
                    if (mHelper!=null){
                        String payload = "";
                        mHelper.launchPurchaseFlow (thisActivity, SKU_FULL_VERSION, RC_REQUEST, mPurchaseFinishedListener, payload);
                    }
                    break;
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener () {
        @Override
        public void onIabPurchaseFinished (IabResult result, Purchase purchase) {
            if (mHelper != null) {
                if (result.isFailure ()) {
                    // Handle error
                    TV_info.setVisibility (View.VISIBLE);
                    TV_info.setBackgroundResource (R.drawable.background_text_view_error);
                    TV_info.setText (getString (R.string.activity_full_version_info_error_purchasing));
                }
                // The unlock check is separate from the failure message: unlocking happens only
                // for a non-null purchase whose SKU matches.
                if (purchase!=null){
                    if (purchase.getSku ().equals(SKU_FULL_VERSION)) {
                        unlockFullVersion ();
                    }
                }
            }
        }
    };

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;
        // handleActivityResult returns false for results that are not its purchase request, and
        // those go to the default handling.
        if (!mHelper.handleActivityResult (requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult (requestCode, resultCode, data);
        }
    }

    /**
     * Shows the success message, stores PREFERENCES_IS_FULL_VERSION as true and hides the buy
     * button; a second call writes the same values again.
     */
    private void unlockFullVersion () {

        TV_info.setVisibility (View.VISIBLE);
        TV_info.setBackgroundResource (R.drawable.background_text_view_success);
        TV_info.setText (getString (R.string.activity_full_version_info_full_version_already_purchased));
        SharedPreferences GENERAL_PREF;
        GENERAL_PREF = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
        // commit writes to storage before returning, so the flag is saved by the time the button
        // is hidden.
        GENERAL_PREF.edit ()
                .putBoolean ("PREFERENCES_IS_FULL_VERSION", true)
                .commit ();
        B_buy.setVisibility (View.GONE);
    }


    @Override
    public void onDestroy () {
        super.onDestroy ();
        // Once disposed and set to null, the helper makes every later callback a no-op through
        // their null checks.
        if (mHelper != null) {
            mHelper.dispose ();
            mHelper = null;
        }
    }
}
