package com.melnetor.inteliscope.util;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.controllers.CameraInterface;

/**
 * @brief Implement camera standard zoom operation (zoom in and zoom out).
 *
 */
public class ZoomController
{
    private Button mCurrentZoom;
    private Button mZoomIn;
    private Button mZoomOut;
    
    private RelativeLayout mZoomLayout;
    private CameraInterface mCameraController;

    
    /**
     * Only stores references. initZoomControls must run before any click, since the button fields
     * stay null until then.
     */
    public ZoomController(RelativeLayout pZoomLayout, CameraInterface pCameraController)
    {
        mZoomLayout = pZoomLayout;
        mCameraController = pCameraController;
    }
    
    /**
     * Initialize Zoom layout controls and link them with appropriate listeners.
     */
    public void initZoomControls()
    {
        // The zoom layout must contain zoom_plus, zoom_minus and zoom_current. A missing id gives
        // null, and setOnClickListener below then throws.
        mZoomIn = (Button) mZoomLayout.findViewById(R.id.zoom_plus);
        mZoomOut = (Button) mZoomLayout.findViewById(R.id.zoom_minus);
        mCurrentZoom = (Button) mZoomLayout.findViewById(R.id.zoom_current);
        
        mZoomIn.setOnClickListener(new ZoomListener(true));
        mZoomOut.setOnClickListener(new ZoomListener(false));
        setCurrentZoomButtonClickListener();
    }
    /**
     * Initialize the zoom button label click listener to hide zoom layout.
     */
    private void setCurrentZoomButtonClickListener()
    {
        mCurrentZoom.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View pV)
            {
                // INVISIBLE hides the controls but keeps their space in the layout, unlike GONE.
                mZoomLayout.setVisibility(View.INVISIBLE);
            }
        });
    }
    
    /**
     * Update the zoom label according to the selected zoom value.
     */
    private void updateZoom()
    {
        mCurrentZoom.setText(mCameraController.getZoom() + "x");
    }

    /**
     * Define the ZoomListener for zoom controls buttons.
     */
    private class ZoomListener implements View.OnClickListener
    {
        private final boolean mZoomIn;

        ZoomListener(boolean pZoomIn)
        {
            mZoomIn = pZoomIn;
        }

        @Override
        public void onClick(View pView)
        {
            if (mZoomIn) {
                mCameraController.zoomIn();
            }
            else {
                mCameraController.zoomOut();
            }

            // Both the stored value and the label use what the controller reports after the
            // change, not a step computed here.
            Preferences.setValue(Preferences.KEY_CAMERA_ZOOM, mCameraController.getZoom());
            updateZoom();
        }
        
    }
    
}
