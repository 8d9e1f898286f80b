/*
 * Checks that the scope screen picks up settings changed in `SettingsActivity`. The test starts
 * the scope with the GPS and weapon fields on and crosshair 12, follows the settings button's
 * intent into `SettingsActivity`, turns both fields off there and stores crosshair 9. After the
 * scope restarts, the fields must be hidden and the reticle must show crosshair 9's bitmap. Native
 * graphics mode makes bitmaps decode real pixels, so `sameAs` compares images.
 */
package com.melnetor.inteliscope;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.melnetor.inteliscope.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The reticle pack and config settings as the scope sees them: settings changed in SettingsActivity show on the return. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScopeFollowsSettingsTest extends AppTestBase {

    @Test
    public void scopeShowsTheChosenCrosshairAndHidesWhatConfigTurnsOff() throws Exception {
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_GPS, true);
        Preferences.setValue(Preferences.KEY_WEAPON, true);
        Preferences.setValue(Preferences.KEY_CROSSHAIR_SELECTED, 12);
        ActivityController<MainActivity> scope = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = scope.get();
        // Focus is given by hand; the visibility asserts are taken after it.
        activity.onWindowFocusChanged(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lat).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gun_name).getVisibility());

        activity.findViewById(R.id.settings_button).performClick();
        Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
        // The scope is paused and stopped as when covered, before the settings screen is built
        // from the captured intent.
        scope.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        settings.findViewById(R.id.tab_config).performClick();
        // Drains the looper so the config tab's content exists before its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // These clicks turn off the two fields that were on. The asserts after the return show GPS
        // covers lat and lon, and weapon covers the gun and ammo names.
        settings.findViewById(R.id.btn_config_gps).performClick();
        settings.findViewById(R.id.btn_config_weapon).performClick();
        // The crosshair a reticle pack screen stores when the user goes back from it.
        Preferences.setValue(Preferences.KEY_CROSSHAIR_SELECTED, 9);
        settings.findViewById(R.id.btn_back).performClick();

        // Restarting and resuming is where the scope rereads what settings changed.
        scope.restart().resume();
        activity.onWindowFocusChanged(true);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lat).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lon).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gun_name).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ammo_name).getVisibility());

        Bitmap expected;
        // Expected image for crosshair 9, decoded from the app's assets.
        try (InputStream in = app().getAssets().open("crosshairs/fine_duplex_2x.png")) {
            expected = BitmapFactory.decodeStream(in);
        }
        ImageView reticle = activity.findViewById(R.id.reticle);
        // Polled, since the reticle image may arrive after resume returns; matches on pixels, not
        // identity.
        idleUntilShown("crosshair 9", () -> reticle.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) reticle.getDrawable()).getBitmap().sameAs(expected));
        scope.pause().stop().destroy();
    }
}
