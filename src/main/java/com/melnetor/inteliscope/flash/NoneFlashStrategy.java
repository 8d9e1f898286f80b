/*
 * Forces the flash off by writing the off mode into the given parameters, and needs no cleanup.
 */
package com.melnetor.inteliscope.flash;

import android.hardware.Camera;

class NoneFlashStrategy implements FlashStrategy {

    @Override
    public void start(Camera.Parameters params) {
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    @Override
    public void cleanup() {

    }
}
