/*
 * Stand-in for the Seek thermal SDK (com.seek.swCore.SeekwareDevice). This is NOT the real SDK: it
 * holds only the device status the app checks.
 */
package com.seek.swCore;

public final class SeekwareDevice {

    /** READY: plugged in and usable (opened or not). DETACHED: the device was pulled out. */
    public enum DEVICE_STATUS {
        READY,
        DETACHED
    }

    private SeekwareDevice() {
    }
}
