/*
 * Runs the scope screen with fake sensors and reads the reticle's position and rotation after the
 * window is drawn. A distance picked with the zoom controls must move the reticle down by the drop
 * that `BallisticCalculator` gives for seed ammo 2. Accelerometer and magnetic readings then
 * rotate it. Calibration stores the current angle as an offset, and rotation stops following the
 * sensors once its preference is off.
 */
package com.melnetor.inteliscope;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.melnetor.inteliscope.controllers.ReticleController;
import com.melnetor.inteliscope.util.BallisticCalculator;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.widgets.CrosshairImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The reticle drops by the ballistic table for a picked distance, follows tilt and calibrates. */
public class ScopeReticleTest extends AppTestBase {

    @Test
    public void reticleDropsForDistanceRotatesWithTiltAndCalibrates() {
        grantAllPermissions();
        Preferences.setValue(Preferences.KEY_WEAPON_SELECTED, 2);
        Preferences.setValue(Preferences.KEY_RETICLE_ROTATION, true);
        // A zero offset makes the first rotation follow the raw sensor angle.
        Preferences.setValue(Preferences.CALIBRATIONOFFSET, 0);
        ShadowSensorManager sensors = shadowOf((SensorManager) app().getSystemService(Context.SENSOR_SERVICE));
        Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accel);
        sensors.addSensor(magnet);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CrosshairImageView reticle = activity.findViewById(R.id.reticle);
        View window = activity.getWindow().getDecorView();
        // The whole window is drawn once so the reticle has a laid-out level position to measure
        // from.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        window.draw(canvas);
        float levelY = reticle.getY();

        // Zoom + shows the distance picker; the user turns it 20 steps (210 yrds) and taps the zoom label.
        activity.findViewById(R.id.zoom_plus).performClick();
        NumberPicker picker = activity.findViewById(R.id.numberPicker);
        // Each down key moves the picker one step. The idle lets its scroll animation run, and
        // `computeScroll` ends it so the next step starts clean.
        for (int i = 0; i < 20; i++) {
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            picker.computeScroll(); // the next frame ends the wheel's scroll
        }
        assertEquals(20, picker.getValue());
        // Tapping the zoom label applies the picked distance; redrawing updates the reticle's
        // position.
        activity.findViewById(R.id.zoom_current).performClick();
        window.draw(canvas);
        // Seed ammo 2: 3200 ft/s, BC 0.243, zeroed at 100 yrds; no tilt yet, so a level shot.
        double drop = BallisticCalculator.calculate(0.243, 3200, 3.05, 0, 100)[21];
        assertEquals((float) drop, reticle.getY() - levelY, 0.001f);

        // Held with gravity along the device's y axis the reticle turns to 360 - 90.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accel).setValues(new float[] {0, 9.81f, 0}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[] {0, 0, -40f}).build());
        // Gravity along the device's y axis turns the reticle to 270.
        assertEquals(270f, reticle.getRotation(), 0.01f);
        // Roll 0 from the first reading on: the barrel points straight up.
        assertEquals(90, ((ReticleController) ReflectionHelpers.getField(reticle, "mReticleController")).getShootingAngle());

        // Calibrating stores the current 90 as the offset, which brings the rotation back to 0.
        activity.findViewById(R.id.calibrate_button).performClick();
        assertEquals(90, Preferences.getValue(Preferences.CALIBRATIONOFFSET));
        assertEquals(0f, reticle.getRotation(), 0.01f);

        // With rotation off, a new magnetic reading leaves the reticle at 0.
        Preferences.setValue(Preferences.KEY_RETICLE_ROTATION, false);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnet).setValues(new float[] {0, 0, -40f}).build());
        assertEquals(0f, reticle.getRotation(), 0.01f);
    }
}
