/*
 * Records the scope's display state as gzipped JSON lines on a background thread. UI code calls
 * the updateMetaData overloads, which turn each value into a string and store it in a shared map
 * with a fresh baseTime stamp. startTracking opens the output file and starts run, which about
 * every 100 ms writes only the entries that changed since the previous line. stopTracking
 * interrupts the thread, and the thread then closes its own stream. Map access is synchronized on
 * the instance, so writers and the snapshot in nextDiv do not interleave.
 */
package com.melnetor.inteliscope.controllers;

import android.util.Log;
import android.util.SparseArray;

import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataController implements Runnable {

    private static final String TAG                  = "MetaData";
    private static final String VALUE_TRUE           = "1";
    private static final String VALUE_FALSE          = "0";
    private static final long   DELAY_RECORD         = 100;
    private static final double NANO_IN_BASETIME     = TimeUnit.SECONDS
                                                             .toNanos(1);
    /**
     * Maps drawable ids to the strings recorded for button images; updateMetaDataResource stores
     * null for any id not listed here, and nextDiv never writes null values.
     */
    private static final SparseArray<String> mResources = new SparseArray<String>();
    private static final MetaDataController INSTANCE = new MetaDataController();

    static {
    	mResources.put(R.drawable.light_button_down, "is-hud-lightBtn-down");
    	mResources.put(R.drawable.light_button, "is-hud-lightBtn-up");
    	mResources.put(R.drawable.timer_button_on, "is-hud-timerBtn-down");
    	mResources.put(R.drawable.timer_button, "is-hud-timerBtn-up");
    	mResources.put(R.drawable.camera_button, "is-hud-recBtn-up");
    	mResources.put(R.drawable.camera_button_down, "is-hud-recBtn-downDk");
    }

    private Thread               mThread;
    private GZIPOutputStream     mOutputStream;
    /**
     * Latest value for each key; EnumMap keeps enum order and allows null values.
     */
    private Map<MetaData, String> mState;

    /**
     * Seeds both rotations with "0", which also stamps baseTime, so the first line of every
     * session holds at least these three keys.
     */
    public MetaDataController() {
        mState = new EnumMap<MetaData, String>(MetaData.class);

        updateMetaData(MetaData.WIND_INDICATOR_ROTATION, "0");
        updateMetaData(MetaData.RETICLE_ROTATION, "0");
    }

    /**
     * Any running session is interrupted first, and the file is replaced rather than appended to.
     * The field is set before start, so the new thread reads the new stream.
     */
    public void startTracking(File pFile) throws FileNotFoundException,
            IOException {
        stopTracking();

        mThread = new Thread(this, "Metadata controller");

        if (pFile.exists()) {
            pFile.delete();
        }

        pFile.createNewFile();
        mOutputStream = new GZIPOutputStream(new FileOutputStream(pFile));
        mThread.start();
    }

    /**
     * Does not wait for the thread: it may still write one more line before it sees the interrupt.
     * Returns true only if a thread was started and not yet stopped.
     */
    public boolean stopTracking() {
        boolean wasRunning = false;
        if (mThread != null) {
            mThread.interrupt();
            Log.i(TAG, "stop:" + mThread.isInterrupted());
            mThread = null;
            wasRunning = true;
        }

        return wasRunning;
    }

    public synchronized void updateMetaDataResource(MetaData pMetaData, int pResource) {
    	updateMetaData(pMetaData, mResources.get(pResource));
    }
    
    public synchronized void updateMetaData(MetaData pMetaData, Preferences.BooleanKey pProperty) {
        updateMetaData(pMetaData, Preferences.getValue(pProperty));
    }

    public synchronized void updateMetaData(MetaData pMetaData, boolean pValue) {
        updateMetaData(pMetaData, pValue ? VALUE_TRUE : VALUE_FALSE);
    }

    public synchronized void updateMetaData(MetaData pMetaData, int pValue) {
        updateMetaData(pMetaData, String.valueOf(pValue));
    }

    public synchronized void updateMetaData(MetaData pMetaData, float pValue) {
        updateMetaData(pMetaData, String.valueOf(pValue));
    }

    /**
     * Every update restamps baseTime, so any line that carries a change also carries a new
     * baseTime.
     */
    public synchronized void updateMetaData(MetaData pMetaData, String pValue) {
        mState.put(MetaData.BASE_TIME, getCurrentBaseTime());
        mState.put(pMetaData, pValue);
    }

    /**
     * Seconds since an arbitrary origin as a decimal, for example a nanoTime of 2500000000 gives
     * "2.5".
     */
    private String getCurrentBaseTime() {
        return String.valueOf(System.nanoTime() / NANO_IN_BASETIME);
    }

    @Override
    public void run() {
        long currentTime;
        String dataJson;
        Map<MetaData, String> lastState = new EnumMap<MetaData, String>(
                MetaData.class);

        // keep this thread's own stream, a new tracking session may replace the field
        GZIPOutputStream outputStream = mOutputStream;
        PrintWriter writer = new PrintWriter(outputStream);

        try {
            // An interrupt ends the loop either at this check or as an InterruptedException from
            // sleep; both paths reach the finally block.
            while (!Thread.interrupted()) {
                currentTime = System.currentTimeMillis();

                dataJson = nextDiv(lastState);

                writer.println(dataJson);
                writer.flush();

                // Subtracts the time this pass took, so a 30 ms pass sleeps 70 ms, and a pass over
                // 100 ms does not sleep at all.
                Thread.sleep(Math.max(0, DELAY_RECORD
                        - (System.currentTimeMillis() - currentTime)));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Utils.closeQuietly(writer);
            Utils.closeQuietly(outputStream);
        }
    }

    /**
     * Builds the JSON delta against pLastState, which only run owns, then makes it equal to the
     * current state. The first call writes every non-null entry. A pass with no updates writes
     * "{}".
     */
    private synchronized String nextDiv(Map<MetaData, String> pLastState)
            throws JSONException {
        Map<MetaData, String> currentState = new EnumMap<MetaData, String>(
                MetaData.class);

        currentState.putAll(mState);

        String value;
        String lastValue;

        JSONObject jsonObject = new JSONObject();

        for (MetaData metaData : currentState.keySet()) {
            value = currentState.get(metaData);
            lastValue = pLastState.get(metaData);

            if (value != null && !value.equals(lastValue)) {
                jsonObject.put(metaData.getName(), value);
            }
        }

        pLastState.putAll(mState);

        return jsonObject.toString();
    }

    public static MetaDataController getInstance() {
        return INSTANCE;
    }

    /**
     * Each constant carries the JSON key used for it in the recording.
     */
    public enum MetaData {
        WIND_SPEED("windSpeed"), COORDINATES("coordinates"), WIND_DIRECTION("windDirection"),
        FLIP_FOR_PAINTBALL("flipForPaintball"), DISPLAY_CLOCK("displayClock"),
        WIND_INDICATOR_ROTATION("windIndicatorRotation"), STOPWATCH_TIME("stopwatchTime"),
        COURSE_DIRECTION("courseDirection"), RECORD_BUTTON_FILENAME("recordButtonFilename"),
        DISPLAY_GUN_AMMO("displayGunAmmo"), TIMER_BUTTON_FILENAME("timerButtonFilename"),
        BASE_TIME("baseTime"), ZOOM("zoom"), RETICLE_ID("reticleId"), RETICLE_ROTATION("reticleRotation"),
        WEAPON("weapon"), ROTATE_RETICLE("rotateReticle"), ORIENTATION("orientation"),
        LIGHT_BUTTON_FILENAME("lightButtonFilename"), CURRENT_TIME("currentTime"), AMMO("ammo"),
        DISPLAY_GPS("displayGPS"), THERMAL_MODE("thermalMode"), TEMP_UNIT("temperatureUnit"),
        CENTRAL_POINT_TEMP("centralPointTemp");

        private final String mName;

        private MetaData(String pName) {
            mName = pName;
        }

        public String getName() {
            return mName;
        }
    }
}
