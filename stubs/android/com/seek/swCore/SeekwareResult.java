/*
 * Stand-in for the Seek thermal SDK (com.seek.swCore.SeekwareResult). This is NOT the real SDK.
 */
package com.seek.swCore;

/** Outcome reported by swAppClient.onDeviceOpened. */
public enum SeekwareResult {
    SeekwareResultSuccess,
    // The device was pulled out before it could be opened; it has to be plugged in again.
    SeekwareResultReAttatchNeeded
}
