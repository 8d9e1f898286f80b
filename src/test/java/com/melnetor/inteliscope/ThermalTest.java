/*
 * Runs the scope with a simulated Seek device to check switching between the camera and thermal
 * views, thermal zoom, thermal recording and the device settings in Config. SeekwareSimulator.plug
 * and unplug simulate attaching and detaching the hardware. The app reacts on the main looper, so
 * each step idles it before asserting, for 250 ms after a plug. The click and choose helpers idle
 * after acting, so toggles and dialogs are settled when they are read. The second test forces the
 * recorder to fail on start and destroys the scope before another device arrives, checking only
 * that the run completes.
 */
package com.melnetor.inteliscope;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.fragment.CameraFragment;
import com.melnetor.inteliscope.fragment.ThermalCameraFragment;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;
import com.seek.swCore.Seekware;
import com.seek.swCore.SeekwareLut;
import com.seek.swCore.SeekwareSimulator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Seek thermal camera on the scope screen, and its settings in Config. */
public class ThermalTest extends AppTestBase {

    /**
     * Advances the main looper's clock by ms and runs whatever became due; idle(0) runs only what
     * is already queued.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Clicks row item of the newest dialog's list, passing the position as the id as well, then
     * settles the looper.
     */
    private static void choose(int item) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle(0);
    }

    @Test
    public void seekDeviceSwitchesToThermalViewRecordsAndIsConfigured() {
        grantAllPermissions();
        addBackCamera();
        // The test expects unit 0 to show Fahrenheit and LUT mode 3 to show Iron. Weapon 2 selects
        // whose ammo supplies the thermal offsets.
        Preferences.setValue(Preferences.KEY_UNIT, 0);
        Preferences.setValue(Preferences.KEY_LUT_MODE, 3);
        Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, 1);
        Preferences.setValue(Preferences.KEY_WEAPON_SELECTED, 2);
        DataBaseAdapter ammos = new DataBaseAdapter(app());
        Ammo ammo = ammos.getCurrentAmmo(2); // sighted in on the thermal camera earlier
        // Thermal offsets saved on the selected weapon's ammo before startup become the thermal
        // controller's translation, as the next asserts check.
        ammo.setXOffsetTherm(30);
        ammo.setYOffsetTherm(-20);
        ammos.updateAddAmmo(ammo);
        ActivityController<MainActivity> scope = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = scope.get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.btn_switch_toggle);
        CameraInterface thermal = ((ThermalCameraFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_thermal_camera)).getCameraController();
        assertEquals(30, thermal.getTranslateX());
        assertEquals(-20, thermal.getTranslateY());

        // No device: the notice, and the camera stays.
        click(activity, R.id.btn_switch_toggle);
        assertEquals(app().getString(R.string.dialog_no_thermal_title),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
        assertFalse(toggle.isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.thermal_cam_surface).getVisibility());

        // Plugged in: permission, open, thermal view; 20 C in the centre (row 2, column 2) shows as 68.0 F.
        float[] celsius = new float[4 * 4];
        // Index 4 * 2 + 2 = 10 is row 2, column 2 in row-major order. The same index is read back
        // in kelvin further down.
        Arrays.fill(celsius, 10f);
        celsius[4 * 2 + 2] = 20f;
        Seekware.psw device = SeekwareSimulator.plug("SN-0042", "1.2.3", 4, 4, celsius);
        // 250 ms covers the permission request and the open that follow a plug; after it the
        // toggle is on without any click.
        idle(250);
        assertTrue(toggle.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thermal_cam_surface).getVisibility());
        assertEquals("68.0 F", text(activity, R.id.txt_color));
        // Stored mode 3 was applied to the device as the iron colour table.
        assertEquals(SeekwareLut.LUT_IRON, Seekware.swGetColorLUT(device));

        // Zoom goes to the thermal controller.
        click(activity, R.id.zoom_plus);
        assertEquals("2x", text(activity, R.id.zoom_current));
        assertEquals(2, thermal.getZoom());
        // The regular camera keeps zoom 1, so only the thermal controller moved, while the saved
        // zoom follows the thermal value.
        assertEquals(1, ((CameraInterface) ((CameraFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_camera)).getCameraController()).getZoom());
        assertEquals(2, Preferences.getValue(Preferences.KEY_CAMERA_ZOOM));

        // Thermal recording: a files row "Seek" for the new video, with its metadata.
        click(activity, R.id.camera_button);
        // The toggle stays hidden for as long as the recording runs and comes back when it stops.
        assertEquals(View.GONE, toggle.getVisibility());
        // Records for 300 ms before the second press stops the recording.
        idle(300);
        click(activity, R.id.camera_button);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        assertEquals("Video is recorded successfully", ShadowToast.getTextOfLatestToast());
        // The files table is read straight from the app's database. Filetype Seek marks the
        // thermal recording, and its metadata file is located from the recorded path.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("inteliscope.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        Cursor row = db.rawQuery("SELECT filename, filetype FROM files", null);
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("Seek", row.getString(1));
        assertTrue(Utils.generateMetaFile(app(), new File(row.getString(0))).exists());
        row.close();
        db.close();

        // Config shows the device; a colour mode and a unit go to the device and the preferences.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        click(settings, R.id.tab_config);
        assertEquals("SN-0042", text(settings, R.id.serial));
        assertEquals("1.2.3", text(settings, R.id.firmware));
        assertEquals("Iron", text(settings, R.id.select_mode));
        click(settings, R.id.select_mode);
        // List item 4 sets rainbow on the device and is stored as 4, so the list position and the
        // stored mode match, as with 3 for Iron.
        choose(4);
        assertEquals(SeekwareLut.LUT_RAINBOW, Seekware.swGetColorLUT(device));
        assertEquals(4, Preferences.getValue(Preferences.KEY_LUT_MODE));
        click(settings, R.id.select_units);
        // Unit item 2 is kelvin and is stored as 2.
        choose(2);
        assertEquals("K", text(settings, R.id.select_units));
        assertEquals(2, Preferences.getValue(Preferences.KEY_UNIT));
        FloatBuffer reading = FloatBuffer.allocate(celsius.length);
        Seekware.swGetImage(device, null, reading, null);
        // Index 10 holds 20 C; with kelvin chosen, the device returns 20 + 273.15 = 293.15.
        assertEquals(293.15f, reading.get(10), 0.01f);

        // Unplugged: back on the camera.
        SeekwareSimulator.unplug(device);
        // After the unplug, idle(0) is enough, because the switch back only needs the already
        // queued work.
        idle(0);
        assertFalse(toggle.isChecked());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.thermal_cam_surface).getVisibility());
    }

    /** A thermal recording that can't start, then a device that opens after the scope has closed. */
    @Test
    @Config(shadows = BusyMicRecorder.class)
    public void failedThermalRecordingAndLateDeviceKeepTheAppRunning() {
        grantAllPermissions();
        addBackCamera();
        ActivityController<MainActivity> scope = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = scope.get();
        ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.btn_switch_toggle);
        SeekwareSimulator.plug("SN-7", "1.0", 2, 2, new float[] {20, 21, 22, 23});
        idle(250);
        assertTrue(toggle.isChecked());

        // BusyMicRecorder is given start before the click. The test then expects a failure toast
        // and the toggle visible again.
        BusyMicRecorder.sFailing = "start";
        click(activity, R.id.camera_button);
        assertEquals("failed to record", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, toggle.getVisibility());

        // The scope is fully destroyed before the second plug, so the device opens with no
        // activity left. The test has no assert after this point; it passes if the final idle
        // completes.
        scope.pause().stop().destroy();
        SeekwareSimulator.plug("SN-8", "1.0", 2, 2, new float[] {20, 21, 22, 23});
        idle(250);
    }
}
