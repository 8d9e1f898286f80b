/*
 * Exercises `TimerHandler` on bare views and `MetaDataController` on a gzip file, outside any
 * activity. The timer test advances the main looper's clock to check the time format and the
 * stopwatch and countdown presses. The metadata test sets state, tracks for real time with one
 * change, then reads the file back. `readLines` is also used by `ScopeCameraTest` to wait for a
 * closed track.
 */
package com.melnetor.inteliscope;

import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.controllers.MetaDataController.MetaData;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.TimerHandler;

import org.json.JSONObject;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules under the scope screen's jobs: the timer's time format and the metadata track's lines. */
public class ScopeRulesTest extends AppTestBase {

    /**
     * Moves the main looper's clock forward, running the timer's posted ticks.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void timerShowsHundredthsMinutesAndHoursAndCountdownStopsAtZero() {
        TextView text = new TextView(app());
        TimerHandler timer = new TimerHandler(text, new ImageButton(app()));
        Preferences.setValue(Preferences.KEY_STOPWATCH, true);
        // Stopwatch mode starts at "00.00".
        timer.initTimer();
        assertEquals("00.00", text.getText().toString());
        timer.runTimer();
        idleFor(61_230);
        // 61.23 s shows minutes without padding, then two-digit seconds and hundredths.
        assertEquals("1:01.23", text.getText().toString());
        idleFor(3_600_000);
        // Past an hour an hours part is added.
        assertEquals("1:01:01.23", text.getText().toString());
        // While running, one press stops and the next resets the stopwatch to zero.
        timer.runTimer();
        timer.runTimer();
        assertEquals("00.00", text.getText().toString());

        Preferences.setValue(Preferences.KEY_STOPWATCH, false);
        timer.initTimer();
        assertEquals("1:00.00", text.getText().toString());
        timer.runTimer();
        idleFor(50_010);
        // 60 - 50.01 = 9.99 s, with seconds padded to two digits.
        assertEquals("09.99", text.getText().toString());
        idleFor(20_000);
        // Another 20 s would pass zero; the countdown stops at "00.00".
        assertEquals("00.00", text.getText().toString());
        // at zero the countdown holds, so the next press resets it
        timer.runTimer();
        assertEquals("1:00.00", text.getText().toString());
    }

    @Test
    public void metadataLinesCarryOnlyTheKeysChangedSinceTheLastLine() throws Exception {
        // Shared instance; state set before `startTracking` goes into the first line.
        MetaDataController meta = MetaDataController.getInstance();
        meta.updateMetaData(MetaData.ZOOM, 2);
        meta.updateMetaData(MetaData.DISPLAY_GPS, false);
        meta.updateMetaDataResource(MetaData.LIGHT_BUTTON_FILENAME, R.drawable.light_button);
        // Resource 0 leaves its key out of the lines altogether.
        meta.updateMetaDataResource(MetaData.TIMER_BUTTON_FILENAME, 0);
        File file = new File(app().getFilesDir(), "track.mp4.gzip");
        // The sleeps let lines be written before and after the zoom change.
        meta.startTracking(file);
        Thread.sleep(400);
        meta.updateMetaData(MetaData.ZOOM, 3);
        Thread.sleep(400);
        // True for the stop that ends tracking, false when already stopped.
        assertTrue(meta.stopTracking());
        assertFalse(meta.stopTracking());

        List<String> lines = new ArrayList<>();
        idleUntil("metadata file closed", () -> readLines(file, lines));
        assertTrue(lines.size() >= 4);
        JSONObject first = new JSONObject(lines.get(0));
        assertEquals("2", first.getString("zoom"));
        // False is written as "0", and the drawable as its asset name.
        assertEquals("0", first.getString("displayGPS"));
        assertEquals("is-hud-lightBtn-up", first.getString("lightButtonFilename"));
        assertFalse(first.has("timerButtonFilename"));
        int changed = 0;
        // Later lines are "{}" when nothing changed. The one line after the zoom change carries
        // only zoom and baseTime.
        for (String line : lines.subList(1, lines.size())) {
            if (!line.equals("{}")) {
                JSONObject json = new JSONObject(line);
                assertEquals("3", json.getString("zoom"));
                assertEquals(2, json.length()); // zoom and baseTime
                changed++;
            }
        }
        assertEquals(1, changed);
    }

    /** True once the gzip is complete (its trailer written); fills lines. */
    static boolean readLines(File file, List<String> lines) {
        // Cleared first so each poll starts over. Any `IOException`, such as a missing file or a
        // gzip cut short before its trailer, gives false.
        lines.clear();
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new GZIPInputStream(new FileInputStream(file))))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                lines.add(line);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
