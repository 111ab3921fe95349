/*
 * Checks how MainActivity starts. With no protection it stays open on a four-page ViewPager. With
 * protection and a PIN in the default shared preferences it finishes at once and hands over to
 * PasswordActivity, whose digit buttons must enter the PIN before MainActivity is started again.
 */
package ru.miterix.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheMainScreenWithFourTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(activity.isFinishing());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_main_container);
        assertEquals(4, pager.getAdapter().getCount());
        // An offscreen limit of 3 next to 4 pages keeps every page alive whichever one is shown.
        assertEquals(3, pager.getOffscreenPageLimit());
    }

    @Test
    public void protectedStartGoesThroughTheKeypad() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("IS_PASSWORD_PROTECTION_SET", true).putString("PASSWORD", "12").commit();
        MainActivity gated = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(gated.isFinishing());
        Intent keypadIntent = shadowOf(gated).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), keypadIntent.getComponent().getClassName());

        // Each attempt builds a fresh keypad from the same intent, so the wrong 1, 3 entry cannot
        // carry over into the right 1, 2 one.
        PasswordActivity keypad = Robolectric.buildActivity(PasswordActivity.class, keypadIntent).setup().get();
        keypad.findViewById(R.id.activity_password_button_1).performClick();
        keypad.findViewById(R.id.activity_password_button_3).performClick();
        assertNull(shadowOf(keypad).getNextStartedActivity());      // wrong PIN: nothing opens

        keypad = Robolectric.buildActivity(PasswordActivity.class, keypadIntent).setup().get();
        keypad.findViewById(R.id.activity_password_button_1).performClick();
        keypad.findViewById(R.id.activity_password_button_2).performClick();
        Intent mainIntent = shadowOf(keypad).getNextStartedActivity();
        assertTrue(keypad.isFinishing());
        // MainActivity built from the keypad's intent stays open even though protection is still
        // set in the preferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        assertFalse(main.isFinishing());
    }

    @Test
    public void keypadStartsOverAfterAWrongDigit() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("PASSWORD", "12").commit();
        // Only the PIN is stored here, without the protection flag, and the keypad still checks
        // against it.
        PasswordActivity keypad = Robolectric.buildActivity(PasswordActivity.class).setup().get();
        keypad.findViewById(R.id.activity_password_button_3).performClick();   // wrong digit
        keypad.findViewById(R.id.activity_password_button_1).performClick();
        keypad.findViewById(R.id.activity_password_button_2).performClick();
        // After the wrong 3 the entry begins again, so 1, 2 still matches the PIN 12, and the
        // keypad finishes and starts MainActivity.
        assertTrue(keypad.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(keypad).getNextStartedActivity().getComponent().getClassName());
    }
}
