/*
 * Drives the scope screen through Robolectric against a faked back camera. `launch` prepares the
 * host (permissions, camera, flash feature, preferences), builds `MainActivity`, hands the preview
 * a surface and waits on `CameraManager`'s worker. Tests then act through `click`, which waits for
 * the camera worker and drains the main looper. They read back the opened `Camera` and its
 * parameters through `camera()` and `params()`. `mController` is the state shared between `launch`
 * and `closeScreen`; `closeScreen` tears the screen down after each test so the next `launch`
 * starts from a closed camera.
 */
package com.melnetor.inteliscope;

import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.TextureView;
import android.view.View;

import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.fragment.CameraFragment;
import com.melnetor.inteliscope.fragment.ThermalCameraFragment;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scope screen's camera jobs: preview and zoom, recording, flashlight and timer. The run plays
 * the host: permissions, a back camera with a camcorder profile, the flash feature, and the preview
 * surface.
 */
public class ScopeCameraTest extends AppTestBase {

    /**
     * Activity under test, set by `launch` or directly by a test. `closeScreen` tears it down when
     * non-null and then clears it.
     */
    private ActivityController<MainActivity> mController;

    /** Opens the scope screen; torch adds FLASH_MODE_TORCH to the camera's flash modes. */
    private MainActivity launch(boolean flashFeature, boolean torch) {
        // Everything here must be in place before `setup()` below, since the activity reads
        // permissions, cameras, features and preferences as it starts.
        grantAllPermissions();
        addBackCamera();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flashFeature);
        // Zoom 1 is the baseline the zoom and metadata asserts count from.
        Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, 1);
        // The 100 ms idles in the strobe test are timed against this rate.
        Preferences.setValue(Preferences.KEY_STROBE_RATE, 100);
        // False selects countdown mode, which is why the timer test first reads "1:00.00".
        Preferences.setValue(Preferences.KEY_STOPWATCH, false);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        // Torch support is added after `setup()`, to the parameters `CameraManager` holds, so the
        // light button sees it when clicked.
        if (torch) {
            shadowOf(params()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF,
                    Camera.Parameters.FLASH_MODE_TORCH);
        }
        TextureView preview = mController.get().findViewById(R.id.preview);
        // A surface becoming available is what lets the camera preview start. The test invokes the
        // listener by hand because the view has no real surface.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        // Blocks until the camera work queued by the surface callback is done, so the preview is
        // running when `launch` returns.
        CameraManager.get().waitDone();
        return mController.get();
    }

    @After
    public void closeScreen() {
        // The null check makes a second call harmless, because a test may close the screen itself
        // before `@After` runs.
        if (mController != null) {
            // Lifecycle runs in order. `waitDone` then lets the camera release finish before the
            // next test opens it again.
            mController.pause().stop().destroy();
            CameraManager.get().waitDone();
            mController = null;
        }
    }

    private static Camera camera() {
        // Reads the camera held by `CameraManager`'s handler through reflection; null when no
        // camera was opened.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(CameraManager.get(), "mCameraHandler"), "mCamera");
    }

    private static Camera.Parameters params() {
        return CameraManager.get().getParameters();
    }

    /**
     * Waits for the camera work the click queued, then runs the UI updates posted back to the main
     * thread, so asserts see the result.
     */
    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        CameraManager.get().waitDone();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void previewStartsOnTheSurfaceAndZoomStepsOneToFour() {
        MainActivity activity = launch(true, false);
        // The preview must already be running after `launch`.
        assertTrue(shadowOf(camera()).isPreviewing());

        // Four presses from zoom 1 end at "4x" rather than past it, so the last press hits the
        // upper bound. The four minus presses below likewise end at the lower bound "1x".
        for (int i = 0; i < 4; i++) {
            click(activity, R.id.zoom_plus);
        }
        assertEquals("4x", text(activity, R.id.zoom_current));
        assertEquals(4, Preferences.getValue(Preferences.KEY_CAMERA_ZOOM));
        // Zoom is applied as a scale on the `TextureView`'s matrix, so scale X equals the zoom
        // level.
        float[] transform = new float[9];
        ((TextureView) activity.findViewById(R.id.preview)).getTransform(null).getValues(transform);
        assertEquals(4f, transform[Matrix.MSCALE_X], 0.001f);

        for (int i = 0; i < 4; i++) {
            click(activity, R.id.zoom_minus);
        }
        assertEquals("1x", text(activity, R.id.zoom_current));
        assertEquals(1, Preferences.getValue(Preferences.KEY_CAMERA_ZOOM));
    }

    @Test
    public void cameraButtonRecordsVideoWithMetadataTrack() throws Exception {
        MainActivity activity = launch(true, false);
        // the selected crosshair is read by an AsyncTask: let the serial executor pass it
        CountDownLatch crosshairRead = new CountDownLatch(1);
        // The serial executor runs tasks in order, so this latch only opens after the
        // crosshair-reading task queued before it has run.
        AsyncTask.SERIAL_EXECUTOR.execute(crosshairRead::countDown);
        crosshairRead.await();
        // The first click starts recording and hides the settings button. The sleep lets it run
        // long enough for several metadata lines before the second click stops it.
        click(activity, R.id.camera_button);
        assertEquals(View.GONE, activity.findViewById(R.id.settings_button).getVisibility());
        Thread.sleep(500);
        click(activity, R.id.camera_button);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_button).getVisibility());
        assertEquals("Video is recorded successfully", ShadowToast.getTextOfLatestToast());

        // The recording must be listed as exactly one row of type "Regular" in the app's database.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("inteliscope.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        android.database.Cursor row = db.rawQuery("SELECT filename, filetype FROM files", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Regular", row.getString(1));
        // The metadata track's path is derived from the video file's name.
        File meta = Utils.generateMetaFile(app(), new File(row.getString(0)));
        row.close();
        db.close();

        List<String> lines = new ArrayList<>();
        // Polls until the gzip can be read to its end, that is, until the writer has closed it.
        idleUntil("metadata file closed", () -> ScopeRulesTest.readLines(meta, lines));
        assertTrue(lines.size() >= 3);
        // The first line holds the full state at start: zoom 1 from `launch`, the HUD's weapon and
        // ammo, the reticle id, and the record button in its down state.
        JSONObject first = new JSONObject(lines.get(0));
        assertEquals("1", first.getString("zoom"));
        assertEquals(text(activity, R.id.gun_name), first.getString("weapon"));
        assertEquals(text(activity, R.id.ammo_name), first.getString("ammo"));
        assertEquals("classic-cross", first.getString("reticleId"));
        assertEquals("is-hud-recBtn-downDk", first.getString("recordButtonFilename"));
    }

    /** A recording whose start fails part way is undone: the camera is taken back and the next one records. */
    @Test
    @Config(shadows = BusyMicRecorder.class)
    public void failedRecordingStartIsUndoneAndTheNextOneRecords() throws Exception {
        MainActivity activity = launch(true, false);
        // `BusyMicRecorder` fails at the named step. After each failure the toast must show and
        // the camera must be locked again, or the next recording could not use it.
        for (String failing : new String[] {"audio", "start"}) {
            BusyMicRecorder.sFailing = failing;
            click(activity, R.id.camera_button);
            assertEquals(failing, "failed to record", ShadowToast.getTextOfLatestToast());
            assertTrue(failing, shadowOf(camera()).isLocked());
        }
        // Null turns the failure off for the final, successful recording.
        BusyMicRecorder.sFailing = null;
        click(activity, R.id.camera_button);
        Thread.sleep(500);
        click(activity, R.id.camera_button);
        assertEquals("Video is recorded successfully", ShadowToast.getTextOfLatestToast());
    }

    /** The user says no to the permissions the scope asks for: the camera stays closed. */
    @Test
    public void deniedPermissionsKeepTheCameraClosed() {
        // No `grantAllPermissions` here, so the activity asks for permissions; the test answers
        // every one with denied.
        addBackCamera();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        String[] asked = shadowOf(mController.get()).getLastRequestedPermission().requestedPermissions;
        int[] denied = new int[asked.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        ((CameraFragment) mController.get().getSupportFragmentManager().findFragmentById(R.id.fragment_camera))
                .onRequestPermissionsResult(1037, asked, denied);
        CameraManager.get().waitDone();
        // A null camera means none was opened.
        assertNull(camera());
    }

    @Test
    public void lightButtonCyclesTorchStrobeAndOff() {
        MainActivity activity = launch(true, true);
        // First click: torch on. Second click: strobe, which starts with the flash off and flips
        // every 100 ms idle.
        click(activity, R.id.light_button);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
        click(activity, R.id.light_button);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Third click stops the strobe; 500 ms later the flash is still off, so no strobe step is
        // left pending.
        click(activity, R.id.light_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
    }

    @Test
    public void lightWithoutTorchToastsAndWithoutFlashHardwareDoesNothing() {
        // Flash hardware exists but torch is not among the modes: the click only toasts, and the
        // mode stays off.
        MainActivity activity = launch(true, false);
        click(activity, R.id.light_button);
        assertEquals("Required flash mode is not supported on device", ShadowToast.getTextOfLatestToast());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
        // Closed here so the same test can launch again; `mController` becomes null, and `@After`
        // then has nothing to do.
        closeScreen();

        // No flash feature, even with torch listed: two clicks show no toast and leave the mode
        // unchanged.
        activity = launch(false, true);
        int toasts = ShadowToast.shownToastCount();
        String mode = params().getFlashMode();
        click(activity, R.id.light_button);
        click(activity, R.id.light_button);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(mode, params().getFlashMode());
    }

    @Test
    public void transformationHelpersClampTranslationAndStoredZoom() {
        MainActivity activity = launch(true, false);
        // The camera and thermal camera controllers must clamp the same way.
        for (int id : new int[] {R.id.fragment_camera, R.id.fragment_thermal_camera}) {
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(id);
            CameraInterface camera = fragment instanceof CameraFragment
                    ? ((CameraFragment) fragment).getCameraController()
                    : ((ThermalCameraFragment) fragment).getCameraController();
            // Translation is clamped to plus or minus 100. `setTranslateX(150)` gives 100;
            // `translateX(-30)` adds to it, giving 70; `setTranslateY(-101)` gives -100;
            // `translateY(-1)` stays at -100.
            assertEquals(100, camera.setTranslateX(150));
            assertEquals(70, camera.translateX(-30));
            assertEquals(-100, camera.setTranslateY(-101));
            assertEquals(-100, camera.translateY(-1));
            Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, 9);
            // 12.9 becomes 12 and -0.5 becomes 0, both cut toward zero. Stored zoom 9 is clamped
            // to 4, and -2 below to 1.
            camera.loadStateFromPreferences(12.9f, -0.5f);
            assertEquals(12, camera.getTranslateX());
            assertEquals(0, camera.getTranslateY());
            assertEquals(4, camera.getZoom());
            Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, -2);
            camera.loadStateFromPreferences(0, 0);
            assertEquals(1, camera.getZoom());
        }
    }

    @Test
    public void timerCountsDownFreezesAndResets() {
        MainActivity activity = launch(true, false);
        // each redraw moves the host's clock by a frame; kept under the 10 ms tick so ticks don't chain
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        // Countdown mode starts from one minute.
        assertEquals("1:00.00", text(activity, R.id.timer));
        click(activity, R.id.timer_button);
        // 60.00 - 1.23 = 58.77; below one minute the minutes part is dropped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1230));
        assertEquals("58.77", text(activity, R.id.timer));
        // The second press freezes the count, so two more seconds change nothing. The third press
        // resets to the start.
        click(activity, R.id.timer_button);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("58.77", text(activity, R.id.timer));
        click(activity, R.id.timer_button);
        assertEquals("1:00.00", text(activity, R.id.timer));
    }
}
