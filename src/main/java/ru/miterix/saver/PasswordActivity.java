/*
 * Shows a ten-digit keypad that unlocks the app with a numeric code stored in the default shared
 * preferences. Every button press goes through one shared click listener, which appends the digit
 * to a buffer and compares the buffer with the stored code. A full match opens MainActivity with a
 * flag saying the code was checked and closes this screen. The buffer is created in onCreate and
 * reset in onResume, so each visit starts with empty input.
 */
package ru.miterix.saver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class PasswordActivity extends Activity {
    /**
     * Preference key under which onCreate reads the stored code.
     */
    public static final String KEY_PASSWORD = "PASSWORD";
    public static final String KEY_IS_PASSWORD_PROTECTION_SET = "IS_PASSWORD_PROTECTION_SET";
    public static final String KEY_IS_PASSWORD_CHECKED = "IS_PASSWORD_CHECKED";

    Button B_0, B_1, B_2, B_3, B_4, B_5, B_6, B_7, B_8, B_9;
    /**
     * Between presses this holds either empty text or a prefix of PASSWORD, and the full code once
     * it matches.
     */
    StringBuilder builder;
    String PASSWORD;
    Vibrator vibrator;
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.activity_password_button_0:
                    builder.append(0);
                    break;
                case R.id.activity_password_button_1:
                    builder.append(1);
                    break;
                case R.id.activity_password_button_2:
                    builder.append(2);
                    break;
                case R.id.activity_password_button_3:
                    builder.append(3);
                    break;
                case R.id.activity_password_button_4:
                    builder.append(4);
                    break;
                case R.id.activity_password_button_5:
                    builder.append(5);
                    break;
                case R.id.activity_password_button_6:
                    builder.append(6);
                    break;
                case R.id.activity_password_button_7:
                    builder.append(7);
                    break;
                case R.id.activity_password_button_8:
                    builder.append(8);
                    break;
                case R.id.activity_password_button_9:
                    builder.append(9);
                    break;
            }
            // Checked after every press, so there is no submit step and the match fires as soon as
            // the last digit is typed. A wrong digit clears the builder, so the next press starts
            // a new attempt.
            if (PASSWORD.equals(builder.toString())) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.putExtra(KEY_IS_PASSWORD_CHECKED, true);
                startActivity(intent);
                // finish takes the keypad off the back stack, so Back from MainActivity does not
                // land on it again.
                finish();
            } else if (!PASSWORD.startsWith(builder.toString())) {
                builder = new StringBuilder();
            }
            // Vibrates for 50 ms on every press, including the one that completes the code, and
            // only on devices that report a vibrator.
            if (vibrator.hasVibrator())
                vibrator.vibrate(50);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // With no stored code the default "unset" is returned. The buffer only ever holds digits,
        // so no sequence of presses equals it.
        PASSWORD = PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_PASSWORD, "unset");

        setContentView(R.layout.activity_password);

        B_0 = (Button) findViewById(R.id.activity_password_button_0);
        B_1 = (Button) findViewById(R.id.activity_password_button_1);
        B_2 = (Button) findViewById(R.id.activity_password_button_2);
        B_3 = (Button) findViewById(R.id.activity_password_button_3);
        B_4 = (Button) findViewById(R.id.activity_password_button_4);
        B_5 = (Button) findViewById(R.id.activity_password_button_5);
        B_6 = (Button) findViewById(R.id.activity_password_button_6);
        B_7 = (Button) findViewById(R.id.activity_password_button_7);
        B_8 = (Button) findViewById(R.id.activity_password_button_8);
        B_9 = (Button) findViewById(R.id.activity_password_button_9);

        B_0.setOnClickListener(listener);
        B_1.setOnClickListener(listener);
        B_2.setOnClickListener(listener);
        B_3.setOnClickListener(listener);
        B_4.setOnClickListener(listener);
        B_5.setOnClickListener(listener);
        B_6.setOnClickListener(listener);
        B_7.setOnClickListener(listener);
        B_8.setOnClickListener(listener);
        B_9.setOnClickListener(listener);

        builder = new StringBuilder();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears partial input when the screen returns to the foreground, so digits typed before
        // leaving do not count toward the next attempt.
        builder = new StringBuilder();
    }
}
