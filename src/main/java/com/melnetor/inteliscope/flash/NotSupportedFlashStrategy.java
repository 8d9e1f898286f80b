/*
 * Leaves the parameters and the flash untouched, since start and cleanup both do nothing.
 */
package com.melnetor.inteliscope.flash;

import android.hardware.Camera;

public class NotSupportedFlashStrategy implements FlashStrategy {
    @Override
    public void start(Camera.Parameters params) {
    }

    @Override
    public void cleanup() {

    }

}
