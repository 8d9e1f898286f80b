/*
 * Blinks the torch by toggling the flash mode between torch and off on a main-thread timer. start
 * flips the mode once in the caller's parameters, which the caller then applies, and schedules the
 * first tick. Each tick re-reads the camera parameters, flips the mode, applies the parameters and
 * schedules the next tick. cleanup cancels the pending tick, so it must run before the strategy is
 * dropped or the blinking goes on.
 */
package com.melnetor.inteliscope.flash;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melnetor.inteliscope.CameraManager;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.util.Preferences;

class StrobeFlashStrategy implements FlashStrategy {

    private final CameraManager mCameraManager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SwapRunnable mSwapRunnable = new SwapRunnable();

    private boolean mFlashOn = false;
    private boolean mFlashEnabled = false;

    /**
     * Delay between toggles, read once from preferences when the strategy is built, and passed to
     * Handler.postDelayed, which takes milliseconds.
     */
    private final int mStrobeTick = Preferences.getValue(Preferences.KEY_STROBE_RATE);

    public StrobeFlashStrategy(CameraManager cameraManager) {
        mCameraManager = cameraManager;
    }

    @Override
    public void start(Camera.Parameters params) {
        // Strobing needs torch mode; a null list means the device reports no flash modes at all.
        mFlashEnabled =
                params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_TORCH);

        if (mFlashEnabled) {
            // Seeds the state from the current mode so the first swap inverts it: if the torch is
            // already on, the first step turns it off.
            mFlashOn = Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode());
            swapFlashMode(params);
            postSwap();
        } else {
            Toast.makeText(InteliscopeApplication.getInstance(), "Required flash mode is not supported on device",
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void swapFlashMode(Camera.Parameters params) {
        if (mFlashOn) {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        }
        mFlashOn = !mFlashOn;
    }

    @Override
    public void cleanup() {
        // Removes only the pending tick, so the flash stays in whatever mode the last tick set.
        mHandler.removeCallbacks(mSwapRunnable);
    }

    private void postSwap() {
        mHandler.postDelayed(mSwapRunnable, mStrobeTick);
    }

    // ::---------------------------<< inner classes >>-------------------------::

    private class SwapRunnable implements Runnable {
        @Override
        public void run() {
            Camera.Parameters params = mCameraManager.getParameters();

            // When no parameters come back, the loop stops: nothing is swapped and no further tick
            // is posted.
            if (params != null) {
                swapFlashMode(params);
                mCameraManager.setParameters(params);
                postSwap();
            }
        }
    }

}
