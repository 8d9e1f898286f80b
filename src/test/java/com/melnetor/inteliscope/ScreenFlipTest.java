package com.melnetor.inteliscope;

import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.melnetor.inteliscope.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J14: the flip preference turns the scope screen to reverse landscape. */
public class ScreenFlipTest extends AppTestBase {

    @Test
    public void flipPreferenceTurnsTheScopeToReverseLandscape() {
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_FLIP_SCREEN, true);
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, main.get().getRequestedOrientation());

        // With auto-rotate off the display's own rotation (0 here) decides, and is stored.
        Settings.System.putInt(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        main.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());
        assertFalse(Preferences.getValue(Preferences.KEY_FLIP_SCREEN));
    }
}
