package com.melnetor.inteliscope;

import com.melnetor.inteliscope.util.BallisticCalculator;
import com.melnetor.inteliscope.util.CompassFacade;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the reticle's drop (BallisticCalculator) and the HUD's compass names. */
public class BallisticRulesTest {

    /** Settings in MOA, one per 10 yrds (30 ft); the zero range is in yards. */
    @Test
    public void ballisticTableCrossesAtTheZeroAndDropsBeyondIt() {
        double[] carbine = BallisticCalculator.calculate(0.243, 3200, 3.05, 0, 100);
        assertEquals(31, carbine.length);
        assertEquals(0, carbine[10], 0.02);
        assertEquals(0, BallisticCalculator.calculate(0.243, 3200, 3.05, 0, 200)[20], 0.02);
        assertTrue(carbine[20] > 0.5 && carbine[30] > carbine[20]);

        // A better ballistic coefficient, a faster load or a shot up or down hill fall less.
        assertTrue(BallisticCalculator.calculate(0.5, 3200, 3.05, 0, 100)[30] < carbine[30]);
        assertTrue(BallisticCalculator.calculate(0.243, 2600, 3.05, 0, 100)[30] > carbine[30]);
        assertTrue(BallisticCalculator.calculate(0.243, 3200, 3.05, 30, 100)[30] < carbine[30]);
        assertTrue(BallisticCalculator.calculate(0.243, 3200, 3.05, -30, 100)[30] < carbine[30]);

        // A slow shot turns steeper than 3:1 before 300 yrds: the slots past that stay 0.
        double[] slow = BallisticCalculator.calculate(0.1, 150, 1.5, 0, 30);
        assertTrue(slow[29] > 1000);
        assertEquals(0, slow[30], 0);
    }

    @Test
    public void directionNamesSixteenSectorsUpperBoundInclusive() {
        String[] names = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
                "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], CompassFacade.getDirectionString(i * 22.5f));
        }
        assertEquals("N", CompassFacade.getDirectionString(11.25f));
        assertEquals("NNE", CompassFacade.getDirectionString(11.3f));
        assertEquals("NNE", CompassFacade.getDirectionString(33.75f));
        assertEquals("NNW", CompassFacade.getDirectionString(348.75f));
        assertEquals("N", CompassFacade.getDirectionString(348.8f));
        assertEquals("N", CompassFacade.getDirectionString(-45f));
        assertEquals("N", CompassFacade.getDirectionString(400f));
    }
}
