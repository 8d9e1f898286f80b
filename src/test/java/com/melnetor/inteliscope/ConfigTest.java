/*
 * Sets the five toggle preferences to alternating values, opens the settings screen on its config
 * tab and checks that each button shows its stored value and that a click flips both the button
 * and the preference. It then drags the strobe bar past both ends to reach the stored limits,
 * checks that the thermal row is hidden and the version label is shown, and ends with the FAQ link
 * and the back button.
 */
package com.melnetor.inteliscope;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetor.inteliscope.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings > Config without a thermal device. */
public class ConfigTest extends AppTestBase {

    /**
     * Dispatches a down at the bar's centre, a move to toX and an up at toX, 10 ms apart; an x
     * outside the bar pushes the progress to that end.
     */
    private static void slide(SeekBar bar, float toX) {
        long down = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        float[] xs = {bar.getWidth() / 2f, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            bar.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, actions[i], xs[i], y, 0));
        }
    }

    @Test
    public void configTogglesStrobeFaqVersionAndBack() {
        int[] buttons = {R.id.btn_config_timestamp, R.id.btn_config_gps, R.id.btn_config_weapon,
                R.id.btn_config_stopwatch, R.id.btn_config_reticle_rotation};
        Preferences.BooleanKey[] keys = {Preferences.KEY_TIMESTAMP, Preferences.KEY_GPS, Preferences.KEY_WEAPON,
                Preferences.KEY_STOPWATCH, Preferences.KEY_RETICLE_ROTATION};
        for (int i = 0; i < keys.length; i++) {
            // Even indexes start on and odd ones off, so both directions of the toggle are tried:
            // index 0 goes from true to false, index 1 from false to true.
            Preferences.setValue(keys[i], i % 2 == 0);
        }
        Preferences.setValue(Preferences.KEY_STROBE_RATE, Preferences.DEFAULT_STROBE_MS);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tab_config).performClick();
        // Lets the tab switch finish before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < keys.length; i++) {
            View button = settings.findViewById(buttons[i]);
            assertEquals(i % 2 == 0, button.isActivated());
            button.performClick();
            assertEquals(i % 2 != 0, Preferences.getValue(keys[i]));
            assertEquals(i % 2 != 0, button.isActivated());
        }

        SeekBar strobe = (SeekBar) settings.findViewById(R.id.seekbar_strobe);
        assertEquals(50, strobe.getProgress());
        slide(strobe, strobe.getWidth() + 50);
        assertEquals(Preferences.MAX_STROBE_MS, Preferences.getValue(Preferences.KEY_STROBE_RATE));
        slide(strobe, -50);
        assertEquals(Preferences.MIN_STROBE_MS, Preferences.getValue(Preferences.KEY_STROBE_RATE));

        assertEquals(View.GONE, settings.findViewById(R.id.mode_thermal).getVisibility());
        TextView version = (TextView) settings.findViewById(R.id.version);
        assertEquals(View.VISIBLE, version.getVisibility());
        assertEquals("2.3.42", version.getText().toString());

        settings.findViewById(R.id.faq).performClick();
        // Robolectric records the started intent instead of opening the screen.
        assertEquals(FAQActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
