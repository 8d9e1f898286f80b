/*
 * Lets the user zero the reticle's heading: pressing the calibrate button in the distance layout
 * computes a new calibration offset from the reticle's current rotation, stores it on the reticle
 * and in preferences, then redraws the reticle.
 */
package com.melnetor.inteliscope.controllers;

import android.view.View;
import android.widget.RelativeLayout;

import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.widgets.AutoStateImageButton;
import com.melnetor.inteliscope.widgets.CrosshairImageView;

public class CalibrationReticleController {

    private RelativeLayout mDistanceLayout;
    private AutoStateImageButton mCalibrateButton;
    private CrosshairImageView mReticle;

    public CalibrationReticleController(RelativeLayout distanceLayout, CrosshairImageView reticle) {
        mDistanceLayout = distanceLayout;
        mCalibrateButton = (AutoStateImageButton) mDistanceLayout.findViewById(R.id.calibrate_button);
        mReticle = reticle;
    }

    /**
     * Drops all view references; after this, a click or another initCalibrationReticleController
     * call would dereference null fields.
     */
    public void release() {
        mDistanceLayout = null;
        mCalibrateButton = null;
        mReticle = null;
    }

    /**
     * Must follow the constructor, which has already looked up the calibrate button this binds to.
     */
    public void initCalibrationReticleController() {
        setCalibrateButtonClickListener();
    }

    // Bind the click listener to the CalibrateButton
    private void setCalibrateButtonClickListener() {
        mCalibrateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Folds the old offset back out of the rotation before inverting it, e.g. rotation
                // 30 and old offset 10 give 360 - 20 = 340; the float result is truncated to an
                // int.
                int calibrationOffset = (int) (360 - (mReticle.getRotation() - mReticle.getCalibrationOffset()));
                mReticle.setCalibrationOffset(calibrationOffset);
                // Stored so the same offset can be restored later from preferences.
                Preferences.setValue(Preferences.CALIBRATIONOFFSET, calibrationOffset);
                mReticle.invalidate();
            }

        });
    }


}
