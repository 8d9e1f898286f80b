/*
 * Stand-in for the Seek thermal SDK (com.seek.swCore.Seekware). This is NOT the real SDK: it has only
 * the members the app calls, and its devices are simulated ones that a run plugs in through
 * SeekwareSimulator. Without that no device is attached.
 */
package com.seek.swCore;

import android.os.Handler;
import android.os.Looper;

import com.tyriansystems.Seekware.SeekwareNativeLib;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Device calls. Every callback to the client is posted to the main looper and goes to the client
 * given last to InitializeSeekware.
 */
public final class Seekware {

    /** Unit of the readings swGetImage writes into the thermal buffer. */
    public enum sw_temp_unit {
        SW_TEMP_F,
        SW_TEMP_C,
        SW_TEMP_K
    }

    public enum sw_image_type {
        SW_DISPLAY
    }

    /** Handle of one device; it stays the same object while the device is plugged in. */
    public static final class psw {
        final String mSerial;
        final String mFirmware;
        final int mCols;
        final int mRows;
        // Celsius readings, row by row; read at each swGetImage, so a run may change them.
        final float[] mCelsius;
        boolean mAttached = true;
        boolean mPermission;
        boolean mOpen;
        int mFrameIndex;
        SeekwareLut mLut = SeekwareLut.values()[0];
        sw_temp_unit mUnit = sw_temp_unit.SW_TEMP_C;
        Handler mFrameHandler;
        Runnable mFrameTask;

        psw(String serial, String firmware, int cols, int rows, float[] celsius) {
            mSerial = serial;
            mFirmware = firmware;
            mCols = cols;
            mRows = rows;
            mCelsius = celsius;
        }

        public String getSN() {
            return mSerial;
        }

        public String getFirwmareVersion() {
            return mFirmware;
        }

        /** The display image has one ARGB int per sensor pixel. */
        public SeekwareNativeLib.frameFormat getFrameFormat(sw_image_type type) {
            return new SeekwareNativeLib.frameFormat(mCols, mRows);
        }
    }

    interface ClientCall {
        void call(swAppClient client);
    }

    static final List<psw> sAttached = new ArrayList<>();
    static swAppClient sClient;

    private Seekware() {
    }

    public static void InitializeSeekware(swAppClient client) {
        sClient = client;
    }

    /** Adds the attached devices to devs, in the order they were plugged in. */
    public static void swFind(List<psw> devs) {
        devs.addAll(sAttached);
    }

    /** READY while the device is plugged in (opened or not), DETACHED after it was pulled out. */
    public static SeekwareDevice.DEVICE_STATUS swGetDeviceStatus(psw dev) {
        return dev.mAttached ? SeekwareDevice.DEVICE_STATUS.READY : SeekwareDevice.DEVICE_STATUS.DETACHED;
    }

    /** An attached device is granted at once; onDevicePermissionGranted reports it. */
    public static void swRequestPermission(final psw dev) {
        dev.mPermission = dev.mAttached;
        final boolean granted = dev.mPermission;
        deliver(new ClientCall() {
            @Override
            public void call(swAppClient client) {
                client.onDevicePermissionGranted(dev, granted);
            }
        });
    }

    /**
     * Opens the device: onDeviceOpened(Success), then onNewFrameAvailable every
     * SeekwareSimulator.FRAME_INTERVAL_MS until swClose or unplug. Opening an open device does
     * nothing; a device that was pulled out reports SeekwareResultReAttatchNeeded.
     */
    public static void swOpen(final psw dev) throws SeekwareException {
        if (!dev.mAttached) {
            deliverOpened(dev, SeekwareResult.SeekwareResultReAttatchNeeded);
            return;
        }
        if (!dev.mPermission) {
            throw new SeekwareException("no permission for device " + dev.mSerial);
        }
        if (dev.mOpen) {
            return;
        }
        dev.mOpen = true;
        dev.mFrameIndex = 0;
        deliverOpened(dev, SeekwareResult.SeekwareResultSuccess);
        dev.mFrameHandler = new Handler(Looper.getMainLooper());
        dev.mFrameTask = new Runnable() {
            @Override
            public void run() {
                if (!dev.mOpen) {
                    return;
                }
                swAppClient client = sClient;
                if (client != null) {
                    client.onNewFrameAvailable(dev, dev.mFrameIndex);
                }
                dev.mFrameIndex++;
                if (dev.mOpen) {
                    dev.mFrameHandler.postDelayed(this, SeekwareSimulator.FRAME_INTERVAL_MS);
                }
            }
        };
        dev.mFrameHandler.postDelayed(dev.mFrameTask, SeekwareSimulator.FRAME_INTERVAL_MS);
    }

    /** Stops the frames; closing a device that is not open does nothing. */
    public static void swClose(psw dev) throws SeekwareException {
        stopFrames(dev);
    }

    public static void swSetColorLUT(psw dev, SeekwareLut lut) {
        dev.mLut = lut;
    }

    public static SeekwareLut swGetColorLUT(psw dev) {
        return dev.mLut;
    }

    public static void swSetTemperatureUnit(psw dev, sw_temp_unit unit) {
        dev.mUnit = unit;
    }

    /**
     * Writes the current frame of an open device, pixel i at index i (row by row) without moving
     * the buffers' positions: thermal gets the readings in the device's unit, color one ARGB int
     * per pixel (putInt, so in the buffer's byte order) from the device's LUT, spread over the
     * frame's coldest..hottest reading. Either may be null. Raw sensor counts are not simulated,
     * so raw must be null.
     */
    public static void swGetImage(psw dev, ShortBuffer raw, FloatBuffer thermal, ByteBuffer color) {
        if (raw != null) {
            throw new IllegalArgumentException("raw counts are not available");
        }
        if (!dev.mOpen) {
            throw new IllegalStateException("device " + dev.mSerial + " is not open");
        }
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (float c : dev.mCelsius) {
            min = Math.min(min, c);
            max = Math.max(max, c);
        }
        final float span = max - min;
        for (int i = 0; i < dev.mCelsius.length; i++) {
            float c = dev.mCelsius[i];
            if (thermal != null) {
                thermal.put(i, toUnit(c, dev.mUnit));
            }
            if (color != null) {
                color.putInt(i * 4, dev.mLut.argb(span > 0 ? (c - min) / span : 0f));
            }
        }
    }

    private static float toUnit(float celsius, sw_temp_unit unit) {
        switch (unit) {
            case SW_TEMP_F:
                return celsius * 1.8f + 32f;
            case SW_TEMP_K:
                return celsius + 273.15f;
            default:
                return celsius;
        }
    }

    static void stopFrames(psw dev) {
        if (dev.mOpen) {
            dev.mOpen = false;
            dev.mFrameHandler.removeCallbacks(dev.mFrameTask);
        }
    }

    private static void deliverOpened(final psw dev, final SeekwareResult result) {
        deliver(new ClientCall() {
            @Override
            public void call(swAppClient client) {
                client.onDeviceOpened(dev, result);
            }
        });
    }

    /** Posts the call to the main looper; it goes to the client current when it runs, if any. */
    static void deliver(final ClientCall call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                swAppClient client = sClient;
                if (client != null) {
                    call.call(client);
                }
            }
        });
    }
}
