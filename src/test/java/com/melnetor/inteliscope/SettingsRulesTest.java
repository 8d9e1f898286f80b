/*
 * Checks three rules behind the settings screens, using the app's utility classes and, for the
 * pickers, a live settings activity. Ownership of a pack is read from the cost of a pack object,
 * or from the stored purchase record when only a product id is given.
 * BillingUtils.updatePreferences replaces that record and sets the all-packs flag. Each test
 * resets or rebuilds the shared preferences it reads, because the state carries over from one call
 * to the next within a test.
 */
package com.melnetor.inteliscope;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.inteliscope.util.BillingUtils;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under the optics, reticle pack and loadout screens: pack ownership, the restored purchase list, the loadout form's pickers. */
public class SettingsRulesTest extends AppTestBase {

    @Test
    public void packOwnershipFollowsCostAndPurchaseRecord() {
        Preferences.resetPurcaseInfo();
        ReticlePack free = new ReticlePack(1, "STARTER", 0f, "Starter Pack", "");
        ReticlePack paid = new ReticlePack(2, "RP201401_2", 1.99f, "Tactical Pack", "");
        ReticlePack freeNotRecorded = new ReticlePack(4, "RP201402_5", 0f, "Gift", "");
        // A zero-cost pack object counts as owned even when it is not recorded. Asking by id alone
        // consults only the record, so the same gift is not owned by id.
        assertTrue(Utils.isPackOwned(free));
        assertTrue(Utils.isPackOwned(freeNotRecorded));
        assertFalse(Utils.isPackOwned("RP201402_5"));
        assertFalse(Utils.isPackOwned(paid));
        assertFalse(Utils.isPackOwned("RP201401_2"));

        // Once the paid id is recorded, both the object and the id forms report ownership, and the
        // starter id stays owned.
        Preferences.addPurhcaseInfo("RP201401_2");
        assertTrue(Utils.isPackOwned(paid));
        assertTrue(Utils.isPackOwned("RP201401_2"));
        assertTrue(Utils.isPackOwned("STARTER"));
    }

    @Test
    public void restoredPurchasesReplaceTheRecordAndSetAllPacks() {
        Preferences.resetPurcaseInfo();
        Preferences.addPurhcaseInfo("RP201402_3");
        // A restore listing two products discards the earlier RP201402_3 entry rather than merging
        // with it.
        BillingUtils.updatePreferences(new ArrayList<>(Arrays.asList(BillingUtils.Products.SKU_RP201401_2,
                BillingUtils.Products.SKU_DOWNLOAD)));
        assertTrue(Utils.isPackOwned("RP201401_2"));
        assertTrue(Utils.isPackOwned(BillingUtils.Products.SKU_DOWNLOAD));
        assertFalse(Utils.isPackOwned("RP201402_3"));
        assertTrue(Utils.isPackOwned("STARTER"));
        // Owning single products leaves the all-packs flag unset.
        assertFalse(Preferences.getValue(Preferences.KEY_ALL_PURCHASED));

        // Restoring only the all-packs product sets the flag and again replaces the record, so the
        // RP201401_2 entry from the previous call is gone.
        BillingUtils.updatePreferences(new ArrayList<>(Arrays.asList(BillingUtils.Products.SKU_ALL_PACKS)));
        assertTrue(Preferences.getValue(Preferences.KEY_ALL_PURCHASED));
        assertFalse(Utils.isPackOwned("RP201401_2"));

        // An empty restore leaves only STARTER in the record and clears the flag.
        BillingUtils.updatePreferences(new ArrayList<String>());
        assertEquals("STARTER", Preferences.getPurchaseInfo());
        assertFalse(Preferences.getValue(Preferences.KEY_ALL_PURCHASED));
    }

    /** Presses the picker's up (child 0) or down (child 2) button and returns the text it shows. */
    private static String press(SettingsActivity settings, int picker, int button, int times) {
        // Child 1 of each picker group is the text view between the up and down buttons, and it is
        // read after all clicks are done.
        ViewGroup view = (ViewGroup) settings.findViewById(picker);
        for (int i = 0; i < times; i++) {
            view.getChildAt(button).performClick();
        }
        return ((TextView) view.getChildAt(1)).getText().toString();
    }

    @Test
    public void loadoutFormPickersStepAndClampToTheirBounds() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.tab_loadout).performClick();
        // Idling the main looper lets the work posted by the tab finish before the new-loadout
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.btn_new).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Nineteen up presses reach 290, and two more show only 300, so the top end clamps there.
        // Forty down presses end at 10, the floor.
        assertEquals("290", press(settings, R.id.zero_range, 0, 19));
        assertEquals("300", press(settings, R.id.zero_range, 0, 2));
        assertEquals("10", press(settings, R.id.zero_range, 2, 40));

        int bc = R.id.ballistic_coefficient;
        // Zero presses just read the starting 0.35. The pinned sequence is uneven: one down press
        // goes straight to 0.10; up presses go 0.20, 0.25, 0.50 and then stop; down presses
        // retrace 0.25, 0.15, 0.10. The coefficient therefore does not step through one fixed
        // list.
        assertEquals("0.35", press(settings, bc, 0, 0));
        assertEquals("0.10", press(settings, bc, 2, 1));
        assertEquals("0.10", press(settings, bc, 2, 1));
        assertEquals("0.20", press(settings, bc, 0, 1));
        assertEquals("0.25", press(settings, bc, 0, 1));
        assertEquals("0.50", press(settings, bc, 0, 1));
        assertEquals("0.50", press(settings, bc, 0, 1));
        assertEquals("0.25", press(settings, bc, 2, 1));
        assertEquals("0.15", press(settings, bc, 2, 1));
        assertEquals("0.10", press(settings, bc, 2, 1));
    }
}
