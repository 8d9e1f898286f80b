/*
 * Turns on the continuous torch when the device lists torch among its supported flash modes.
 * Otherwise it shows a short toast and leaves the parameters unchanged, and there is nothing to
 * undo in cleanup.
 */
package com.melnetor.inteliscope.flash;

import android.hardware.Camera;
import android.widget.Toast;

import com.melnetor.inteliscope.InteliscopeApplication;

import java.util.List;

class TorchFlashStrategy implements FlashStrategy {

    public TorchFlashStrategy() {

    }

    @Override
    public void start(Camera.Parameters params) {
        List<String> supportedFlashModes = params.getSupportedFlashModes();

        // A null list means the device reports no flash modes, which is treated the same as torch
        // being absent.
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        } else {
            Toast.makeText(InteliscopeApplication.getInstance(), "Required flash mode is not supported on device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void cleanup() {

    }

}
