/*
 * Turns a flash mode choice into a new FlashStrategy instance on every call. The caller owns that
 * instance and must call cleanup on it before replacing it.
 */
package com.melnetor.inteliscope.flash;

import com.melnetor.inteliscope.CameraManager;

public enum FlashMode {
    NONE {
        @Override
        public FlashStrategy getFlashStrategy(CameraManager cameraManager) {
            return new NoneFlashStrategy();
        }
    },
    TORCH {
        @Override
        public FlashStrategy getFlashStrategy(CameraManager cameraManager) {
            return new TorchFlashStrategy();
        }
    },
    STROBE {
        @Override
        public FlashStrategy getFlashStrategy(CameraManager cameraManager) {
            // Only the strobe strategy gets the camera manager, because it re-reads and re-applies
            // the parameters on its own timer.
            return new StrobeFlashStrategy(cameraManager);
        }
    },
    NOT_SUPPORTED {
        @Override
        public FlashStrategy getFlashStrategy(CameraManager cameraManager) {
            return new NotSupportedFlashStrategy();
        }
    };

    public abstract FlashStrategy getFlashStrategy(CameraManager cameraManager);
}
