/*
 * Stand-in for the Seek thermal SDK (com.seek.swCore.swAppClient). This is NOT the real SDK.
 */
package com.seek.swCore;

import android.content.Context;

/** Receives the device events; Seekware posts every call to the main looper. */
public interface swAppClient {
    Context getApplicationContext();

    void onDeviceAttached(Seekware.psw dev);

    void onDevicePermissionGranted(Seekware.psw dev, boolean permissionGranted);

    void onDeviceOpened(Seekware.psw dev, SeekwareResult status);

    void onNewFrameAvailable(Seekware.psw dev, int frameIndex);

    void onDeviceRemoved(Seekware.psw dev);
}
