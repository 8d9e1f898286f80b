package com.melnetor.inteliscope;

import android.content.Intent;

import com.melnetor.inteliscope.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offer screen on return to the scope, until "get one". */
public class SplashOfferTest extends AppTestBase {

    @Test
    public void returningToTheScopeShowsTheOfferUntilGetOne() {
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_SHOW_SPLASH, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A fresh start counts as coming from the background.
        SplashActivity offer = openOffer(main);
        offer.findViewById(R.id.not_now).performClick();
        assertTrue(offer.isFinishing());
        main.resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(Preferences.getValue(Preferences.KEY_SHOW_SPLASH));

        // Home, then back: "not now" kept the offer.
        main.userLeaving().pause().stop().restart().start().resume();
        offer = openOffer(main);
        offer.findViewById(R.id.get_one).performClick();
        assertTrue(offer.isFinishing());
        assertFalse(Preferences.getValue(Preferences.KEY_SHOW_SPLASH));
        main.resume();

        main.userLeaving().pause().stop().restart().start().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /** The scope has started the offer screen; it covers the scope (which takes that as no leaving). */
    private static SplashActivity openOffer(ActivityController<MainActivity> main) {
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        main.userLeaving().pause();
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }
}
