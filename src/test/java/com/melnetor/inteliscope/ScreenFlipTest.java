/*
 * Drives the scope and settings activities through Robolectric to check the flip-screen preference
 * against the system auto-rotate setting. The first test sets the preference and auto-rotate
 * before the scope starts, then turns auto-rotate off and pauses and resumes the scope so its
 * orientation is read again. The second presses the flip button on the Config tab twice: once with
 * auto-rotate off and once with it on. Both tests write the shared preference and the system
 * setting before building their activity, since these values outlive any single activity.
 */
package com.melnetor.inteliscope;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.melnetor.inteliscope.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The flip preference turns the screens to reverse landscape; Settings' flip button sets it. */
public class ScreenFlipTest extends AppTestBase {

    @Test
    public void flipPreferenceTurnsTheScopeToReverseLandscape() {
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_FLIP_SCREEN, true);
        // Auto-rotate is on at start, so the stored flip preference alone decides, and the scope
        // asks for reverse landscape.
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.get().getRequestedOrientation());

        // With auto-rotate off the display's own rotation (0 here) decides, and is stored.
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        // A pause and resume is enough for the scope to look at orientation again after the system
        // setting changed; no new activity is built.
        main.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());
        // The test expects the choice derived from rotation to be written back, so the flip
        // preference now reads false.
        assertFalse(Preferences.getValue(Preferences.KEY_FLIP_SCREEN));
    }

    @Test
    public void settingsFlipButtonNeedsAutoRotateThenFlips() {
        // Both shared values are reset first, so a refused click cannot pass on a true left over
        // from earlier.
        Preferences.setValue(Preferences.KEY_FLIP_SCREEN, false);
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The flip button sits on the Config tab, which must be opened before the button can be
        // found.
        settings.findViewById(R.id.tab_config).performClick();
        settings.findViewById(R.id.btn_flip).performClick();
        assertEquals("You must enable auto-rotation option", ShadowToast.getTextOfLatestToast());
        assertFalse(Preferences.getValue(Preferences.KEY_FLIP_SCREEN));

        // Same activity with no restart: the button checks auto-rotate at the moment it is
        // clicked.
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        settings.findViewById(R.id.btn_flip).performClick();
        assertTrue(Preferences.getValue(Preferences.KEY_FLIP_SCREEN));
        // A successful flip marks the button activated and also turns the settings screen itself
        // to reverse landscape.
        assertTrue(settings.findViewById(R.id.btn_flip).isActivated());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, settings.getRequestedOrientation());
    }
}
