/*
 * Contract for applying a flash setting to camera parameters and undoing it.
 */
package com.melnetor.inteliscope.flash;

import android.hardware.Camera;

public interface FlashStrategy {
    void start(Camera.Parameters params);

    void cleanup();
}
