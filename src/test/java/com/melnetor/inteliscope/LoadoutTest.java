/*
 * Exercises the loadout screens against the seeded database. The Loadout tab of SettingsActivity
 * swaps a list and a form in and out of one screen, and SightInActivity edits a loadout's aiming
 * offsets. Each test starts from openLoadoutTab, which fixes the preferences, opens the tab and
 * waits for the two seeded rows. list() and text() look views up again on each call because the
 * list and the form replace each other. row() reads the stored loadout straight from the database,
 * so the asserts check what was saved rather than what is shown.
 */
package com.melnetor.inteliscope;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.seek.swCore.SeekwareSimulator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings > Loadout, the loadout form and SightInActivity on the seed loadouts. */
public class LoadoutTest extends AppTestBase {

    private SettingsActivity mSettings;

    @Before
    public void openLoadoutTab() {
        // The preferences are written before the activity is built, so it reads them when it is
        // created; the wait then covers the loadouts loading after the tab opens.
        Preferences.setValue(Preferences.KEY_WEAPON_SELECTED, 2);
        Preferences.setValue(Preferences.KEY_CROSSHAIR_SELECTED, 12);
        Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, 1);
        mSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        mSettings.findViewById(R.id.tab_loadout).performClick();
        idleUntil("seed loadouts", () -> list().getChildCount() == 2);
    }

    /**
     * Returns null while the form is shown, and the waits below use that to tell that the form is
     * up.
     */
    private ListView list() {
        return (ListView) mSettings.findViewById(R.id.loadout_list);
    }

    private String text(int id) {
        return ((TextView) mSettings.findViewById(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) mSettings.findViewById(id)).setText(value);
    }

    /**
     * Opens a fresh adapter for each read; an id with no stored loadout gives null, which the
     * empty-name test relies on.
     */
    private static Ammo row(int id) {
        return new DataBaseAdapter(app()).getCurrentAmmo(id);
    }

    @Test
    public void listSelectsAndFormUpdatesOrInsertsLoadouts() throws InterruptedException {
        ListView list = list();
        assertEquals("Bolt Rifle", ((TextView) list.getChildAt(0).findViewById(R.id.weapon_name)).getText().toString());
        assertEquals("5.56x45 55gr FMJ", ((TextView) list.getChildAt(1).findViewById(R.id.ammo_name)).getText().toString());
        // With KEY_WEAPON_SELECTED at 2 the checked row is position 1, and tapping position 0
        // stores 1, so for the seeds a row's position is its id minus one.
        assertEquals(1, list.getCheckedItemPosition());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(1, Preferences.getValue(Preferences.KEY_WEAPON_SELECTED));

        // Edit opens the loadout just selected, loadout 1, in the form in place of the list.
        mSettings.findViewById(R.id.btn_edit).performClick();
        idleUntil("loadout 1 in the form", () -> mSettings.findViewById(R.id.loadout_list) == null
                && "Bolt Rifle".equals(text(R.id.weapon_name)));
        type(R.id.ammo_name, "7.62x51 175gr SMK");
        ((ViewGroup) mSettings.findViewById(R.id.velocity)).getChildAt(0).performClick();
        mSettings.findViewById(R.id.btn_save).performClick();
        idleUntil("loadout 1 saved", () -> "7.62x51 175gr SMK".equals(row(1).getAmmoName()));
        assertEquals(2800, row(1).getInitialVelocity());
        assertEquals(0.46, row(1).getBallisticCoefficient(), 1e-6);
        idleUntil("back on the list", () -> list().getChildCount() == 2);

        // New opens an empty form, and the loadout it saves becomes id 3. The asserts at the end
        // check the velocity and zero range left untouched (2500 and 100), a G factor of 1, and
        // 0.1 from the tap on the coefficient picker's third child.
        mSettings.findViewById(R.id.btn_new).performClick();
        idleUntil("empty form", () -> mSettings.findViewById(R.id.loadout_list) == null);
        type(R.id.weapon_name, "Lever Gun");
        type(R.id.ammo_name, ".30-30 150gr");
        ((ViewGroup) mSettings.findViewById(R.id.ballistic_coefficient)).getChildAt(2).performClick();
        // Another connection's write lock holds the save back, as a slow device would, while the
        // list is made; the list must still show the new loadout.
        SQLiteDatabase lock = SQLiteDatabase.openDatabase(app().getDatabasePath("inteliscope.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        // Opening a transaction on this second connection takes SQLite's reserved lock, so the
        // save's write waits until endTransaction below.
        lock.beginTransactionNonExclusive();
        mSettings.findViewById(R.id.btn_save).performClick();
        idleUntil("list made", () -> list() != null);
        // Real time passes so the save reaches the lock after the list is already built, and then
        // the main looper runs whatever was posted in the meantime.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        lock.endTransaction();
        lock.close();
        // Releasing the lock lets the save finish; the list was built before that write landed,
        // yet it must end with three rows.
        idleUntil("list loaded", () -> list().getAdapter() != null);
        assertEquals(3, list().getCount());
        idleUntil("loadout 3 saved", () -> row(3) != null);
        assertEquals("Lever Gun", row(3).getGunName());
        assertEquals(2500, row(3).getInitialVelocity());
        assertEquals(100, row(3).getZeroRange());
        assertEquals(0.1, row(3).getBallisticCoefficient(), 1e-6);
        assertEquals(1, row(3).getgFactor());
    }

    @Test
    public void emptyWeaponOrAmmoNameShowsFieldEmptyAndSavesNothing() {
        // Each pair leaves exactly one name empty. Either way, Save shows the field_empty toast,
        // the form stays up under its configure title, and no third row is written.
        String fieldEmpty = mSettings.getString(R.string.field_empty);
        mSettings.findViewById(R.id.btn_new).performClick();
        idleUntil("empty form", () -> mSettings.findViewById(R.id.loadout_list) == null);
        String[][] names = {{"Lever Gun", ""}, {"", ".30-30 150gr"}};
        for (String[] pair : names) {
            // Clearing the toasts makes the assert fail if this pass shows no toast, instead of
            // matching the previous pass's toast.
            ShadowToast.reset();
            type(R.id.weapon_name, pair[0]);
            type(R.id.ammo_name, pair[1]);
            mSettings.findViewById(R.id.btn_save).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fieldEmpty, ShadowToast.getTextOfLatestToast());
            assertEquals(mSettings.getString(R.string.confugure_options), text(R.id.title));
        }
        assertNull(row(3));
    }

    /** In a comma locale the pickers still step from the value they show. */
    @Test
    public void formPickersStepInACommaLocale() {
        Locale locale = Locale.getDefault();
        // German formats decimals with a comma; the finally block restores the default so later
        // tests keep their own locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            mSettings.findViewById(R.id.btn_edit).performClick();
            idleUntil("loadout 2 in the form", () -> mSettings.findViewById(R.id.loadout_list) == null
                    && "Carbine".equals(text(R.id.weapon_name)));
            ((ViewGroup) mSettings.findViewById(R.id.ballistic_coefficient)).getChildAt(0).performClick();
            mSettings.findViewById(R.id.btn_save).performClick();
            idleUntil("loadout 2 saved", () -> Math.abs(row(2).getBallisticCoefficient() - 0.49) < 1e-6);
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** An open adapter looks a loadout up by id and then lists them all. */
    @Test
    public void openAdapterLooksUpThenLists() {
        // The lookup and the listing both run on the adapter returned by open(), and the cursor is
        // closed before the adapter.
        DataBaseAdapter adapter = new DataBaseAdapter(app()).open();
        assertEquals("Bolt Rifle", adapter.getCurrentAmmo(1).getGunName());
        Cursor all = adapter.getAmmoData();
        assertEquals(2, all.getCount());
        all.close();
        adapter.close();
    }

    /**
     * Sends a down, a move and an up event to the knob, 10 ms apart from one shared down time.
     * Along the drag axis, the down lands at fromPart of the knob's width or height and both later
     * events land at toPart; the other axis stays at 10 px. For a knob 200 px wide, 0.2 to 0.7
     * presses at 40 and lifts at 140.
     */
    private static void drag(View knob, boolean horizontal, float fromPart, float toPart) {
        float size = horizontal ? knob.getWidth() : knob.getHeight();
        float[] at = {fromPart * size, toPart * size};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            float p = at[Math.min(i, 1)];
            knob.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action,
                    horizontal ? p : 10, horizontal ? 10 : p, 0));
        }
    }

    private static String shown(SightInActivity sightIn, int id) {
        return ((TextView) sightIn.findViewById(id)).getText().toString();
    }

    /** Opens sight-in from the checked row (loadout 2), its thermal camera attached and shown. */
    private ActivityController<SightInActivity> openSightIn() {
        // Row 1 is loadout 2, the checked row, and its sight-in button must be visible before it
        // is tapped.
        View sightInButton = list().getChildAt(1).findViewById(R.id.btn_sight_in);
        assertEquals(View.VISIBLE, sightInButton.getVisibility());
        sightInButton.performClick();
        // Robolectric only records the start, so the activity is built by hand from the recorded
        // intent. The wait covers the thermal camera switching on and the thermal horizontal
        // offset of 5 being shown.
        Intent started = shadowOf(mSettings).getNextStartedActivity();
        ActivityController<SightInActivity> controller = Robolectric.buildActivity(SightInActivity.class, started).setup();
        SightInActivity sightIn = controller.get();
        idleUntil("thermal view and loadout 2 offsets", () -> ((ToggleButton) sightIn.findViewById(R.id.btn_switch_toggle)).isChecked()
                && "+5".equals(shown(sightIn, R.id.horizontal_position)));
        return controller;
    }

    @Test
    public void sightInMovesBothCamerasOffsetsAndConfirmWritesThem() {
        // Stores offsets of 3 and 1 for the day camera and 5 and -4 for the thermal camera, then
        // plugs in a simulated thermal camera so the thermal view can switch on.
        Ammo ammo = row(2);
        ammo.setXOffset(3);
        ammo.setYOffset(1);
        ammo.setXOffsetTherm(5);
        ammo.setYOffsetTherm(-4);
        new DataBaseAdapter(app()).updateAddAmmo(ammo);
        SeekwareSimulator.plug("SN-1", "1.0", 2, 2, new float[] {20, 21, 22, 23});

        ActivityController<SightInActivity> cancelled = openSightIn();
        cancelled.get().findViewById(R.id.btn_up).performClick();
        // The stored thermal -4 reads +4 and Up makes it +5, so the vertical readout is the stored
        // Y offset with its sign flipped. Cancel finishes without writing, which leaves -4 in the
        // row.
        assertEquals("+5", shown(cancelled.get(), R.id.vertical_position));
        cancelled.get().findViewById(R.id.btn_cancel).performClick();
        assertTrue(cancelled.get().isFinishing());
        cancelled.pause().stop().destroy();
        assertEquals(-4f, row(2).getYOffsetTherm(), 0f);

        ActivityController<SightInActivity> controller = openSightIn();
        SightInActivity sightIn = controller.get();
        assertEquals("+4", shown(sightIn, R.id.vertical_position));
        sightIn.findViewById(R.id.btn_right).performClick();
        assertEquals("+6", shown(sightIn, R.id.horizontal_position));
        // Turned before confirming: the stored offsets, loaded again, don't replace the moved one.
        SightInActivity turned = controller.recreate().get();
        // The recreated activity loads the loadout again after it is created; reading mAmmo by
        // reflection tells when that load is done.
        idleUntil("loadout 2 loaded again", () -> ReflectionHelpers.getField(turned, "mAmmo") != null
                && ((ToggleButton) turned.findViewById(R.id.btn_switch_toggle)).isChecked());
        sightIn = turned;
        assertEquals("+6", shown(sightIn, R.id.horizontal_position));
        sightIn.findViewById(R.id.btn_switch_toggle).performClick();
        // The toggle shows the other camera's own offsets: 3, and 1 shown as -1.
        assertEquals("+3", shown(sightIn, R.id.horizontal_position));
        assertEquals("-1", shown(sightIn, R.id.vertical_position));
        drag(sightIn.findViewById(R.id.horizontal_knob), true, 0.2f, 0.7f);
        sightIn.findViewById(R.id.btn_left).performClick();
        // +3, then the drag, then one Left tap reads +4, so the drag moved the offset two steps
        // right. Likewise, -1 with one Up tap and the upward drag ends at +2.
        assertEquals("+4", shown(sightIn, R.id.horizontal_position));
        sightIn.findViewById(R.id.btn_up).performClick();
        drag(sightIn.findViewById(R.id.vertical_knob), false, 0.7f, 0.2f);
        assertEquals("+2", shown(sightIn, R.id.vertical_position));

        sightIn.findViewById(R.id.btn_confirm).performClick();
        // Confirm writes both cameras. The day camera gets 4 and -2 (the +2 readout flipped); the
        // thermal camera keeps the 6 moved before the turn and the unchanged -4.
        idleUntil("offsets saved", () -> row(2).getXOffset() == 4f);
        assertEquals(-2f, row(2).getYOffset(), 0f);
        assertEquals(6f, row(2).getxOffsetTherm(), 0f);
        assertEquals(-4f, row(2).getYOffsetTherm(), 0f);
        assertTrue(sightIn.isFinishing());
    }
}
