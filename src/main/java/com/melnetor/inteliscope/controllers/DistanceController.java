/*
 * Drives the distance picker and zoom buttons in the distance layout. The picker offers 30 yard
 * values from 10 to 300, and the zoom buttons forward to a CameraInterface that
 * setCameraController can replace. A zoom click or picker change makes the picker, the
 * current-zoom label and the calibrate button visible, and each is hidden again when its 4-second
 * animation ends. The constructor only stores references; initDistanceController must run before
 * any other method, since it looks up the views.
 */
package com.melnetor.inteliscope.controllers;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.util.CameraControllerHolder;
import com.melnetor.inteliscope.util.Preferences;

public class DistanceController implements CameraControllerHolder {

    private RelativeLayout mDistanceLayout;
    private NumberPicker mNumberPicker;
    private Button mCurrentZoom;
    private View mAlign;
    private View mZoomIn;
    private View mZoomOut;
    /**
     * Set in the picker listener when a change moves to a different value; read through
     * isChangeDistance.
     */
    private boolean numberPickerState = false;
    private Context mContext;
    private CameraInterface mCameraController;

    public DistanceController(Context context, RelativeLayout distanceLayout, CameraInterface cameraController) {
        mContext = context;
        mDistanceLayout = distanceLayout;
        mCameraController = cameraController;
    }

    @Override
    public void setCameraController(CameraInterface cameraController) {
        mCameraController = cameraController;
    }

    public void initDistanceController() {
        mZoomIn = mDistanceLayout.findViewById(R.id.zoom_plus);
        mZoomOut = mDistanceLayout.findViewById(R.id.zoom_minus);
        mAlign = mDistanceLayout.findViewById(R.id.calibrate_button);
        mCurrentZoom = (Button) mDistanceLayout.findViewById(R.id.zoom_current);

        mZoomIn.setOnClickListener(new ZoomListener(true));
        mZoomOut.setOnClickListener(new ZoomListener(false));

        mNumberPicker = (NumberPicker) mDistanceLayout.findViewById(R.id.numberPicker);
        String[] valueSet = generateValueSet();
        // Picker index 0 to 29 maps to the labels "10 yrds" through "300 yrds".
        mNumberPicker.setDisplayedValues(valueSet);
        mNumberPicker.setMinValue(0);
        mNumberPicker.setMaxValue(valueSet.length - 1);

        mNumberPicker.setFocusable(true);
        mNumberPicker.setFocusableInTouchMode(true);
        mNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPicker.setWrapSelectorWheel(false);

        setDistanceChangeListener();

        // All three controls start hidden and appear only through fade.
        mNumberPicker.setVisibility(View.INVISIBLE);
        mCurrentZoom.setVisibility(View.INVISIBLE);
        mAlign.setVisibility(View.INVISIBLE);
    }


    @Override
    public void updateZoom() {
        mCurrentZoom.setText(mCameraController.getZoom() + "x");
    }

    /**
     * Index is i / step - 1, so 10 goes to slot 0 and 300 to slot 29, exactly filling the
     * 30-element array.
     */
    private String[] generateValueSet() {
        int minValue = 10;
        int maxValue = 300;
        int step = 10;
        String[] valueSet = new String[30];
        for (int i = minValue; i <= maxValue; i += step) {
            valueSet[(i / step) - 1] = String.valueOf(i) + " yrds";
        }
        return valueSet;
    }

    private void setDistanceChangeListener() {
        mNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Cleared first and set again only when the value actually moved, so a change to
                // the same value reads as no change.
                numberPickerState = false;
                fade();
                if (oldVal != newVal) {
                    numberPickerState = true;
                }
            }
        });
    }

    public int getCurrentDistance() {
        // Converts the zero-based index back to yards, e.g. index 4 gives 50, the same as its
        // label.
        return (mNumberPicker.getValue() + 1) * 10;
    }

    public int getPosition() {
        // One-based position in the list, i.e. yards divided by 10.
        return mNumberPicker.getValue() + 1;
    }

    public boolean isChangeDistance() {
        return numberPickerState;
    }

    /**
     * The alpha animations serve as a 4-second display timer: each listener makes its view visible
     * at the start and hides it at the end. A new call replaces the previous listener on each
     * view.
     */
    private void fade() {
        mNumberPicker.setVisibility(View.VISIBLE);
        mCurrentZoom.setVisibility(View.VISIBLE);

        mAlign.animate().alpha(1.0f).setDuration(4000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mAlign.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mAlign.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        mNumberPicker.animate().alpha(1.0f).setDuration(4000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mNumberPicker.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mNumberPicker.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mCurrentZoom.animate().alpha(1.0f).setDuration(4000).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mCurrentZoom.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentZoom.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private class ZoomListener implements View.OnClickListener {
        private final boolean mZoomIn;

        ZoomListener(boolean zoomIn) {
            mZoomIn = zoomIn;
        }

        @Override
        public void onClick(View v) {
            if (mZoomIn) {
                mCameraController.zoomIn();
            } else {
                mCameraController.zoomOut();
            }

            fade();
            // Saves the zoom after the camera has changed it, then refreshes the label to match.
            Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, mCameraController.getZoom());
            updateZoom();
        }
    }
}
