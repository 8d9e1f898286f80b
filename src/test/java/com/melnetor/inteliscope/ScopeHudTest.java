/*
 * Runs the scope screen's HUD against fake sensors, a simulated GPS fix and the base class's
 * weather fake. The first test feeds each source and checks the text it produces, including wind
 * placeholders when the reply has no direction. The second test changes Config while the screen
 * shows, then checks that stopping still stops the clock, GPS and compass it started. `idleUntil`
 * polls for values that arrive from the clock, the location callback or weather requests.
 */
package com.melnetor.inteliscope;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;

import com.melnetor.inteliscope.util.Preferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scope screen's HUD shows the clock, the place, the heading, the wind there and the loadout. */
public class ScopeHudTest extends AppTestBase {

    @Test
    public void hudShowsClockPlaceHeadingWindAndLoadout() {
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_TIMESTAMP, true);
        Preferences.setValue(Preferences.KEY_GPS, true);
        Preferences.setValue(Preferences.KEY_WEAPON, true);
        Preferences.setValue(Preferences.KEY_FLIP_SCREEN, false);
        // Weapon 1 is the loadout whose gun and ammo names are asserted below.
        Preferences.setValue(Preferences.KEY_WEAPON_SELECTED, 1);
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        // Wind 12.7 at bearing 200, near the fix given below; 12.7 shows cut to "12 mph", and 200
        // falls in "SSW".
        weather.addObservation(45.52, -122.68, 12.7, 200);
        // A distant observation with other values, so the wind shown must come from the one near
        // the fix.
        weather.addObservation(10, 10, 3, 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Bolt Rifle", text(activity, R.id.gun_name));
        assertEquals("7.62x51 168gr HPBT", text(activity, R.id.ammo_name));

        idleUntil("clock", () -> text(activity, R.id.date).length() > 0);
        // The date reads as today in "dd MMM yyyy".
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(new Date()), text(activity, R.id.date));
        // A word, then the hour, minutes, seconds and one tenths digit.
        assertTrue(text(activity, R.id.date_time), text(activity, R.id.date_time).matches("\\w+ \\d{1,2}:\\d\\d:\\d\\d\\.\\d"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-122.7);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The fix is delivered to the activity's location listener; lat and lon show it to one
        // decimal.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleUntil("location", () -> text(activity, R.id.lat_degrees).equals("45.5"));
        assertEquals("-122.7", text(activity, R.id.lon_degrees));

        // Lying flat in a field whose horizontal part is (-10, 12) on the device axes: heading 129.8.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[] {-10f, 12f, -40f}).build());
        // 129.8 shows cut to "129", and falls in "SE".
        assertEquals("129", text(activity, R.id.compass_degrees));
        assertEquals("SE", text(activity, R.id.compass_direction));

        // The first weather request goes before any fix; the next one, 10 s later, asks for this place.
        idleUntil("wind", () -> text(activity, R.id.wind_speed).equals("12 mph"));
        assertEquals("SSW", text(activity, R.id.wind_degrees));

        // Calm there now: the reply has a speed and no direction, and the HUD shows its placeholders.
        weather.reset();
        // NaN stands for no direction in the reply.
        weather.addObservation(45.52, -122.68, 0.4, Double.NaN);
        idleUntil("calm wind", () -> text(activity, R.id.wind_speed).equals("loading"));
        assertEquals("info", text(activity, R.id.wind_degrees));
    }

    /** Clock, GPS and compass stop with the screen, whatever Config was changed to while it showed. */
    @Test
    public void hudStopsWhatItStartedWhenConfigChangedMeanwhile() {
        // Clock off and GPS on at start; both are flipped before the stop, so the stop must act on
        // what was started rather than on current Config.
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_TIMESTAMP, false);
        Preferences.setValue(Preferences.KEY_GPS, true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        ActivityController<MainActivity> scope = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = scope.get();
        // The compass listener is read through reflection to check its registration with the
        // sensor manager.
        SensorEventListener compass = ReflectionHelpers.getField(activity, "mCompassViewController");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lat_degrees).getVisibility());
        assertTrue(sensors.hasListener(compass));

        Preferences.setValue(Preferences.KEY_TIMESTAMP, true);
        Preferences.setValue(Preferences.KEY_GPS, false);
        scope.pause().stop();
        // GPS display is hidden and the compass unregistered even though Config now says GPS is
        // off.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lat_degrees).getVisibility());
        assertFalse(sensors.hasListener(compass));

        scope.restart().resume();
        // With the timestamp on, the clock runs again after restart, and the compass listener is
        // back.
        idleUntil("clock", () -> text(activity, R.id.date_time).length() > 0);
        assertTrue(sensors.hasListener(compass));
        Preferences.setValue(Preferences.KEY_TIMESTAMP, false);
        // The clock started on resume is stopped and hidden, even though Config has turned it off
        // meanwhile.
        scope.pause().stop();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.date_time).getVisibility());
    }
}
