/*
 * Tests the Optics tab of SettingsActivity and ReticleActivity against the seeded reticle packs,
 * where buying and restoring leave a pack unowned. nothingBoughtYet clears the recorded purchases
 * before each test. openOptics waits until the grid holds the given number of packs and has laid
 * out a cell for each. openPack finds a pack by code in the full grid, taps it, and builds the
 * ReticleActivity from the intent the tap recorded; code() reads a pack's code from the grid's
 * adapter item.
 */
package com.melnetor.inteliscope;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnetor.inteliscope.util.DataBaseHelper;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings > Optics and ReticleActivity on the seed packs and the unpaid store. */
public class OpticsReticleTest extends AppTestBase {

    @Before
    public void nothingBoughtYet() {
        // Clearing both the purchase info and the all-purchased flag leaves only the starter pack
        // owned; the crosshair selection starts at 12 in every test.
        Preferences.resetPurcaseInfo();
        Preferences.setValue(Preferences.KEY_ALL_PURCHASED, false);
        Preferences.setValue(Preferences.KEY_CROSSHAIR_SELECTED, 12);
    }

    /** Picasso hands its images over after a delay on its own looper, so the clock must move on. */
    private static String code(GridView grid, int position) {
        return ((ReticlePack) grid.getItemAtPosition(position)).getReticlePack();
    }

    private static GridView openOptics(SettingsActivity settings, int packs) {
        GridView grid = (GridView) settings.findViewById(R.id.optics_grid);
        // The child count is checked as well as the item count so the tests can read each laid-out
        // cell.
        idleUntil(packs + " packs in the grid", () -> grid.getAdapter() != null
                && grid.getCount() == packs && grid.getChildCount() == packs);
        return grid;
    }

    /** Taps the pack in the Optics grid and opens the screen the tap asked for. */
    private static ReticleActivity openPack(String code) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GridView grid = openOptics(settings, 3);
        // Linear search by code over the full grid of three packs.
        int position = 0;
        while (!code(grid, position).equals(code)) {
            position++;
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent started = shadowOf(settings).getNextStartedActivity();
        ReticleActivity pack = Robolectric.buildActivity(ReticleActivity.class, started).setup().get();
        ListView list = (ListView) pack.findViewById(R.id.reticle_list);
        // Four crosshair rows and a preview image mark the pack screen as loaded.
        idleUntilShown("crosshairs and preview", () -> list.getChildCount() == 4
                && ((ImageView) pack.findViewById(R.id.reticle_preview)).getDrawable() != null);
        return pack;
    }

    /** The owned-only toggle, pressed before the packs have loaded, filters them once they have. */
    @Test
    public void ownedToggleBeforeTheFirstLoadFiltersTheGrid() {
        SettingsActivity settings;
        synchronized (DataBaseHelper.class) { // the packs' load waits for the database meanwhile
            settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.btn_optics_switcher).performClick();
        }
        // Because the owned-only toggle is already on when the load finishes, only the starter
        // pack shows.
        assertEquals("STARTER", code(openOptics(settings, 1), 0));
    }

    @Test
    public void opticsGridShowsPacksFiltersOwnedAndOpensPack() {
        // Records one paid pack as bought: the full grid still lists all three packs in order, and
        // the owned-only toggle leaves the starter pack and that one.
        recordPurchase("com.melnetor.inteliscope.rp201402_3");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        GridView grid = openOptics(settings, 3);
        for (int i = 0; i < 3; i++) {
            ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.pack_image);
            idleUntilShown("pack image " + i, () -> image.getDrawable() != null);
        }
        assertEquals("STARTER", code(grid, 0));
        assertEquals("RP201401_2", code(grid, 1));
        assertEquals("RP201402_3", code(grid, 2));

        settings.findViewById(R.id.btn_optics_switcher).performClick();
        grid = openOptics(settings, 2);
        assertEquals("STARTER", code(grid, 0));
        assertEquals("RP201402_3", code(grid, 1));

        // Tapping the second owned cell opens ReticleActivity with PackId 3, which is that pack's
        // id and not its grid position.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(ReticleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("PackId", 0));
    }

    @Test
    public void ownedPackStoresPickedCrosshairOnBack() {
        ReticleActivity pack = openPack("STARTER");
        assertEquals("Starter Pack", ((TextView) pack.findViewById(R.id.title)).getText().toString());
        assertEquals("Four basic reticles that come with the app.",
                ((TextView) pack.findViewById(R.id.subtitle)).getText().toString());
        // An owned pack shows no price.
        assertEquals("", ((TextView) pack.findViewById(R.id.text_price)).getText().toString());
        ListView list = (ListView) pack.findViewById(R.id.reticle_list);
        // With KEY_CROSSHAIR_SELECTED at 12, row 3 starts checked; tapping row 0 and then Back
        // stores 9, and Back also finishes the screen.
        assertEquals(3, list.getCheckedItemPosition());
        for (int i = 0; i < 4; i++) {
            ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.reticle_image);
            idleUntilShown("crosshair image " + i, () -> image.getDrawable() != null);
        }

        list.performItemClick(list.getChildAt(0), 0, 0);
        pack.findViewById(R.id.btn_back).performClick();
        assertEquals(9, Preferences.getValue(Preferences.KEY_CROSSHAIR_SELECTED));
        assertTrue(pack.isFinishing());
    }

    @Test
    public void paidPackStaysUnownedWhenBuyingOrRestoringFromTheUnpaidStore() {
        ReticleActivity pack = openPack("RP201401_2");
        assertEquals("Tactical Pack", ((TextView) pack.findViewById(R.id.title)).getText().toString());
        assertEquals("$1.99", ((TextView) pack.findViewById(R.id.text_price)).getText().toString());

        // Buy opens the PurchaseDialog fragment, which offers this pack at its price. Tapping
        // either purchase option changes nothing: the purchase info stays STARTER, the
        // all-purchased flag stays false and the price stays shown.
        pack.findViewById(R.id.btn_buy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) pack.getFragmentManager().findFragmentByTag("PurchaseDialog");
        assertNotNull(dialog);
        assertEquals("Buy only this pack for $1.99", ((TextView) dialog.getDialog()
                .findViewById(R.id.text_special_disagree)).getText().toString());
        dialog.getDialog().findViewById(R.id.purchase_one_layout).performClick();
        dialog.getDialog().findViewById(R.id.purchase_all_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("STARTER", Preferences.getPurchaseInfo());
        assertFalse(Preferences.getValue(Preferences.KEY_ALL_PURCHASED));
        assertEquals("$1.99", ((TextView) pack.findViewById(R.id.text_price)).getText().toString());

        // Restore ends in the restore_purchase_error toast, and the pack stays unowned.
        dialog.getDialog().findViewById(R.id.restore_purchase_layout).performClick();
        String error = pack.getString(R.string.restore_purchase_error);
        idleUntil("restore answer", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Utils.isPackOwned("RP201401_2"));

        ListView list = (ListView) pack.findViewById(R.id.reticle_list);
        // In a pack that is not owned, picking row 1 and then Back leaves the selection at 12.
        list.performItemClick(list.getChildAt(1), 1, 1);
        pack.findViewById(R.id.btn_back).performClick();
        assertEquals(12, Preferences.getValue(Preferences.KEY_CROSSHAIR_SELECTED));
    }
}
