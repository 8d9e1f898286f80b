package com.melnetor.inteliscope;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.widget.TextView;

import com.seek.swCore.SeekwareSimulator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import stubs.server.BackendStub;
import stubs.server.WeatherStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the app's tests: the server stand-ins (fresh state each test), the device's
 * permissions, the store's records and waiting for work that the app does off the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendStub backend;
    protected WeatherStub weather;

    @Before
    public void startServers() throws Exception {
        backend = BackendStub.start();
        backend.reset();
        weather = WeatherStub.start();
        weather.reset();
    }

    @After
    public void unplugDevices() {
        SeekwareSimulator.reset();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; network and database work ends on other threads. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Like idleUntil, but moves the clock on too: Picasso hands finished images over after a delay. */
    protected static void idleUntilShown(String what, BooleanSupplier condition) {
        idleUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The user answers yes to every permission the app asks for. */
    protected static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The device has a back camera that records QUALITY_HIGH video. */
    protected static void addBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile
                .createProfile(0, 0, 2, 30, 1280, 720, 2, 128000, 44100, 1, 3, 12000000));
    }

    /** The store records these products as bought (the billing stand-in's own record; tests only). */
    protected static void recordPurchase(String... productIds) {
        app().getSharedPreferences("com.anjlab.android.iab.v3.stand_in", Context.MODE_PRIVATE).edit()
                .putStringSet("owned_products", new HashSet<>(Arrays.asList(productIds))).commit();
    }

    /**
     * The device's recorder while another app holds the microphone: setting the audio source
     * fails ("audio"), or start does ("start"), or nothing does (null).
     */
    @Implements(MediaRecorder.class)
    public static class BusyMicRecorder extends ShadowMediaRecorder {
        static String sFailing;

        @Implementation
        protected void setAudioSource(int source) {
            if ("audio".equals(sFailing)) {
                throw new RuntimeException("setAudioSource failed.");
            }
            super.setAudioSource(source);
        }

        @Implementation
        protected void start() {
            if ("start".equals(sFailing)) {
                throw new IllegalStateException("start failed.");
            }
            super.start();
        }
    }
}
