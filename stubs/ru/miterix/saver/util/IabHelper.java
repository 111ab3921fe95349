/* Stand-in for the Google Play In-app Billing helper ru.miterix.saver.util.IabHelper (from the billing sample):
   billing is never available, so the app always stays unpaid. Setup and the inventory query succeed with an
   empty Inventory; a purchase fails at once with no Purchase. Callbacks run synchronously on the calling thread. */
package ru.miterix.saver.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The context and key are not used.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(RESULT_OK, "Настройка завершена"));
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        if (listener != null) {
            listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Покупок нет"), new Inventory());
        }
    }

    /**
     * Starts no activity: reports "billing unavailable" with no purchase.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Покупки недоступны"), null);
        }
    }

    /**
     * No purchase flow is ever started, so no result is handled here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
