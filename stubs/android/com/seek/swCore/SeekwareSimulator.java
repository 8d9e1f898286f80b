/*
 * Part of the stand-in for the Seek thermal SDK; NOT in the real SDK. Runs and tests use it to plug
 * a simulated device in and out.
 */
package com.seek.swCore;

/**
 * Plugs simulated devices in and out. Call from the main (test) thread; the client hears of it
 * through the main looper, like every other device event.
 */
public final class SeekwareSimulator {

    /** Time between two onNewFrameAvailable calls of an open device. */
    public static final long FRAME_INTERVAL_MS = 100;

    private SeekwareSimulator() {
    }

    /**
     * Plugs in a device with cols x rows Celsius readings (row by row). The array is kept, not
     * copied, so changing it changes the following frames. Posts onDeviceAttached.
     */
    public static Seekware.psw plug(String serial, String firmware, int cols, int rows, float[] celsius) {
        if (celsius.length != cols * rows) {
            throw new IllegalArgumentException("need " + cols * rows + " readings, got " + celsius.length);
        }
        final Seekware.psw dev = new Seekware.psw(serial, firmware, cols, rows, celsius);
        Seekware.sAttached.add(dev);
        Seekware.deliver(new Seekware.ClientCall() {
            @Override
            public void call(swAppClient client) {
                client.onDeviceAttached(dev);
            }
        });
        return dev;
    }

    /** Pulls the device out: its frames stop at once, then onDeviceRemoved is posted. */
    public static void unplug(final Seekware.psw dev) {
        if (!Seekware.sAttached.remove(dev)) {
            return;
        }
        Seekware.stopFrames(dev);
        dev.mAttached = false;
        dev.mPermission = false;
        Seekware.deliver(new Seekware.ClientCall() {
            @Override
            public void call(swAppClient client) {
                client.onDeviceRemoved(dev);
            }
        });
    }

    /** Forgets all devices and the client without any callback (for a test's clean-up). */
    public static void reset() {
        for (Seekware.psw dev : Seekware.sAttached) {
            Seekware.stopFrames(dev);
            dev.mAttached = false;
            dev.mPermission = false;
        }
        Seekware.sAttached.clear();
        Seekware.sClient = null;
    }
}
