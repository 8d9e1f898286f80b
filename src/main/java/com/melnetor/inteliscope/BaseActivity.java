/*
 * Base for the app's screens. While a screen is shown it keeps the display on, and its base
 * context is wrapped by the Calligraphy wrapper. On every resume it locks itself to landscape or
 * reverse landscape. The choice is kept in the KEY_FLIP_SCREEN preference, which is refreshed from
 * the display's current rotation only when system auto-rotate is off.
 */
package com.melnetor.inteliscope;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.WindowManager;

import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.util.Preferences;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends FragmentActivity {

    private static final String LANDSCAPE_LEFT = "LandscapeLeft";
    private static final String LANDSCAPE_RIGHT = "LandscapeRight";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep Screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateScreenOrientation();
    }

    public void updateScreenOrientation() {
        // Orientation metadata is always reported as LandscapeLeft and the paintball flip flag as
        // true, whichever orientation is chosen below.
        MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.ORIENTATION,
                LANDSCAPE_LEFT);

        MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.FLIP_FOR_PAINTBALL, true);
        // With system auto-rotate off, the current rotation decides: a display at 180 degrees
        // stores true, any other rotation false. With auto-rotate on, the value stored on an
        // earlier resume is kept.
        if (!isAutoRotateOption()) {
            Preferences.setValue(Preferences.KEY_FLIP_SCREEN,
                    getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180);
        }

        boolean flipScreen = Preferences.getValue(Preferences.KEY_FLIP_SCREEN);

        setRequestedOrientation(
                flipScreen ?
                        ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE :
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public boolean isAutoRotateOption() {
        // A missing setting defaults to 1, so it counts as auto-rotate on.
        return Settings.System.getInt(getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1) != 0;
    }
}
