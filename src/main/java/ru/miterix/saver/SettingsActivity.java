/*
 * Shows the preference screen under a toolbar and reacts to preference changes while the fragment
 * is resumed. Turning password protection on opens a dialog that stores a matching, non-empty
 * password. If the dialog closes any other way, the checkbox is switched back off. A change to the
 * invisible-sources flag, and turning protection off, make Helper refresh the widgets. The change
 * listener is registered in onResume and removed in onPause, which also cancels an open dialog.
 */
package ru.miterix.saver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Uses replace rather than add, so when the activity is recreated a new fragment takes the
        // container's place instead of stacking on the old one.
        getFragmentManager().beginTransaction().replace(R.id.activity_settings_container, new SettingsFragment()).commit();
        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_settings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

        boolean IS_FULL_VERSION;

        public static final String KEY_SHOW_INVISIBLE_SOURCES = "SHOW_INVISIBLE_SOURCES";
        public static final String KEY_IS_PASSWORD_PROTECTION_SET = "IS_PASSWORD_PROTECTION_SET";
        public static final String KEY_DATA_PROTECTION = "DATA_PROTECTION";
        public static final String KEY_PASSWORD = "PASSWORD";

        /**
         * Set true only by a successful Set press; the dismiss listener reads it to decide whether
         * to switch protection back off.
         */
        private boolean IS_PASSWORD_SET_BY_PRESSING_APPLY_BUTTON;

        Helper helper;
        Dialog settingPasswordDialog;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_main);
            // Helper is built on the hosting activity and is used here only to refresh widgets.
            this.helper = new Helper(getActivity());
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals(KEY_SHOW_INVISIBLE_SOURCES)){
                this.helper.updateWidgets();
            }
            if(key.equals(KEY_IS_PASSWORD_PROTECTION_SET)){
                // Reads the new value. Turning protection off refreshes the widgets at once;
                // turning it on refreshes them only after a password is saved in the dialog.
                boolean IS_PASSWORD_PROTECTION_SET = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(KEY_IS_PASSWORD_PROTECTION_SET, false);
                if(IS_PASSWORD_PROTECTION_SET) {
                    this.settingPasswordDialog = setPasswordDialog();
                    this.settingPasswordDialog.show();
                }
                else{
                    this.helper.updateWidgets();
                }
            }
        }

        /*
        * PASSWORD DIALOG
        * */

        private Dialog setPasswordDialog(){
            final Dialog dialog = new Dialog(getActivity(), R.style.dialog);
            dialog.setContentView(R.layout.dialog_set_password);
            // Reset each time a dialog is built, so an earlier dialog's success does not keep a
            // later checkbox on.
            IS_PASSWORD_SET_BY_PRESSING_APPLY_BUTTON = false;

            final CheckBoxPreference CB_PREF_password = (CheckBoxPreference) getPreferenceManager().findPreference(KEY_IS_PASSWORD_PROTECTION_SET);
            final EditText ET_password = (EditText) dialog.findViewById(R.id.dialog_set_password_EditText_password);
            final EditText ET_confirmation = (EditText) dialog.findViewById(R.id.dialog_set_password_EditText_confirmation);
            Button B_set = (Button) dialog.findViewById(R.id.dialog_set_password_button_set);
            Button B_cancel = (Button) dialog.findViewById(R.id.dialog_set_password_button_cancel);

            View.OnClickListener listener = new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    if(v.getId()==R.id.dialog_set_password_button_cancel){
                        // Unchecking writes false to the preference, which calls
                        // onSharedPreferenceChanged again with protection off and so refreshes the
                        // widgets.
                        CB_PREF_password.setChecked(false);
                        dialog.cancel();
                    }

                    if(v.getId()==R.id.dialog_set_password_button_set){
                        String password = ET_password.getText().toString();
                        String confirmation = ET_confirmation.getText().toString();
                        // On a mismatch, a toast is shown and the dialog stays open. Matching but
                        // empty entries do nothing, so the dialog also stays open.
                        if(password.equals(confirmation)){
                            if(password.length()!=0){
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                // The password is committed before the flag is set and the dialog
                                // is closed, so the dismiss listener sees success.
                                pref.edit().putString(KEY_PASSWORD, password).commit();
                                IS_PASSWORD_SET_BY_PRESSING_APPLY_BUTTON = true;
                                SettingsFragment.this.helper.updateWidgets();
                                dialog.cancel();
                            }
                        }else{
                            Toast.makeText(getActivity(), "Пароль и подтверждение не совпадают!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            };
            B_cancel.setOnClickListener(listener);
            B_set.setOnClickListener(listener);


            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Any close other than a successful Set, such as the cancel button, the back
                    // key or onPause, turns the checkbox off.
                    if(!IS_PASSWORD_SET_BY_PRESSING_APPLY_BUTTON)
                        CB_PREF_password.setChecked(false);
                }
            });

            return dialog;
        }//CREATE DIALOG

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
            // Defaults to false when the flag has never been stored.
            this.IS_FULL_VERSION = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PREFERENCES_IS_FULL_VERSION", false);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // Closing a dialog that is still open runs its dismiss listener, which turns the
            // checkbox off unless a password was already applied.
            if(this.settingPasswordDialog!=null)
                this.settingPasswordDialog.cancel();
        }

    }

    public static final String PREFERENCE_SHOW_HINTS = "SHOW_HINTS";
    public static final String PREFERENCE_ADVANCED_USER = "ADVANCED_USER";
}
