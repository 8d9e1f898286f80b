/*
 * Builds the main scope screen, with a normal camera fragment and a thermal camera fragment under
 * an overlay of reticle, compass, wind circle, GPS, clock, timer and weapon labels. onCreate finds
 * the views, wires the button listeners and creates the helper controllers. onResume starts the
 * sensor, location, clock and timer helpers and reloads the ammo offsets and the saved crosshair;
 * onPause and onStop release them again. Flash, record and isRecording all go through
 * mCameraController, which starts as the normal fragment's controller and can be replaced through
 * setCameraController. Overlay positions are recomputed from the left frame's measured size on
 * every window focus change.
 */
package com.melnetor.inteliscope;

import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.inteliscope.controllers.CalibrationReticleController;
import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.controllers.CompassViewController;
import com.melnetor.inteliscope.controllers.DistanceController;
import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.flash.FlashMode;
import com.melnetor.inteliscope.fragment.CameraFragment;
import com.melnetor.inteliscope.fragment.ThermalCameraFragment;
import com.melnetor.inteliscope.util.CameraControllerHolder;
import com.melnetor.inteliscope.util.CompassFacade;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.DateTimePrinter;
import com.melnetor.inteliscope.util.LocationObserver;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.TimerHandler;
import com.melnetor.inteliscope.util.Utils;
import com.melnetor.inteliscope.widgets.CompassView;
import com.melnetor.inteliscope.widgets.CrosshairImageView;
import com.melnetor.inteliscope.widgets.FittingImageView;
import com.squareup.picasso.Picasso;

/**
 * Implements CameraControllerHolder so it can be handed to the thermal fragment next to the
 * distance controller, and RecorderState so it can report recording state from the active camera.
 */
public class MainActivity extends BaseSplashActivity implements CameraControllerHolder, RecorderState {

    private static final String TAG = Utils.createTag(MainActivity.class);
    /**
     * Bundle key under which onSaveInstanceState writes the flash mode and restoreState reads it
     * back.
     */
    private static final String STATE_FLASH_MODE = "state-flash-mode";

    private ImageButton mCameraButton;
    private ImageButton mSettingsButton;
    private ImageButton mTimerButton;
    private ImageButton mLightButton;

    private View mZoomHUD;
    private Button mCurrentZoom;
    private RelativeLayout mDistanceLayout;
    private DistanceController mDistanceController;

    private TextView mTimerTextView;
    private TimerHandler mTimerHandler;

    private FittingImageView mLeftFrame;
    private CrosshairImageView mReticle;

    private CompassView mCompassView;
    private TextView mWindDegrees;
    private TextView mWindSpeed;
    private CompassViewController mCompassViewController;

    private TextView mDate;
    private TextView mTime;
    private DateTimePrinter mDateTimePrinter;
    private TextView mCompassDegreesTextView;
    private TextView mCompassDirectionTextView;

    private TextView mCurrentAmmoTextView;
    private TextView mCurrentGunName;

    private TextView mLatTextView;
    private TextView mLonTextView;
    private LocationObserver mLocationObserver;

    private ToggleButton mToggle;

    private CompassFacade mCompassFacade;

    /**
     * Tells which flash mode has been currently set.
     */
    private FlashMode mFlashMode = FlashMode.NONE;

    /**
     * The active controller that flash, record and isRecording use; it can be swapped at run time,
     * unlike the two fixed references below.
     */
    private CameraInterface mCameraController;
    /**
     * Kept apart from the active controller so initCurrentAmmoTextView can load separate ammo
     * offsets into both cameras, whichever one is showing.
     */
    private CameraInterface mCameraControllerNormal;
    private CameraInterface mCameraControllerTherm;
    private CameraFragment cameraFragment;
    private ThermalCameraFragment thermalCameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scope);

        // restore States
        restoreState(savedInstanceState);

        // Both fragments are declared in the layout, so they exist once setContentView has run and
        // can be looked up by id here.
        cameraFragment = (CameraFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_camera);
        thermalCameraFragment = (ThermalCameraFragment) this.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_thermal_camera);

        mCameraControllerNormal = cameraFragment.getCameraController();
        mCameraControllerTherm = thermalCameraFragment.getCameraController();


        // The normal camera is active at start, and it receives the flash mode that restoreState
        // has already set, so a restored TORCH or a NOT_SUPPORTED device state reaches it right
        // away.
        mCameraController = cameraFragment.getCameraController();
        mCameraController.setFlashMode(mFlashMode);

       RelativeLayout relativeLayoutSensorsData = (RelativeLayout)
                findViewById(R.id.sensors_data_layout);
        // Each bringToFront puts its view above those raised earlier, so the order here leaves the
        // distance layout and then the reticle on top of the sensor data.
        relativeLayoutSensorsData.bringToFront();

        RelativeLayout relativeLayoutOverlay = (RelativeLayout) findViewById(R.id.sensors_data_linear_layout);
        relativeLayoutOverlay.bringToFront();

        mToggle = (ToggleButton) this.findViewById(R.id.btn_switch_toggle);


        thermalCameraFragment.setToggler(mToggle);

        // The toggle always starts unchecked; its clicks are handed to the thermal fragment's
        // toggleMode, which was given the same toggle just above.
        mToggle.setChecked(false);
        mToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                thermalCameraFragment.toggleMode();
            }
        });

        mDistanceLayout = (RelativeLayout) findViewById(R.id.zoom_controls_layout);
        mDistanceLayout.bringToFront();
        mCurrentZoom = (Button) mDistanceLayout.findViewById(R.id.zoom_current);

        mReticle = (CrosshairImageView) findViewById(R.id.reticle);
        mReticle.bringToFront();

        mCameraButton = (ImageButton) findViewById(R.id.camera_button);
        mLightButton = (ImageButton) findViewById(R.id.light_button);
        mSettingsButton = (ImageButton) findViewById(R.id.settings_button);
        mTimerButton = (ImageButton) findViewById(R.id.timer_button);
	    mLeftFrame = (FittingImageView) findViewById(R.id.frame_left);

        // Bind flash button event handler.
        setFlashButtonClickListener();
        mTimerTextView = (TextView) findViewById(R.id.timer);

        mDate = (TextView) findViewById(R.id.date);
        mTime = (TextView) findViewById(R.id.date_time);
        // The printer writes into the date and time views; it is started in onResume and stopped
        // in onStop.
        mDateTimePrinter = new DateTimePrinter(mDate, mTime);

        mCompassDegreesTextView = (TextView) findViewById(R.id.compass_degrees);
        mCompassDirectionTextView = (TextView) findViewById(R.id.compass_direction);

        mCompassFacade = new CompassFacade(InteliscopeApplication.getInstance(),
                mCompassDegreesTextView, mCompassDirectionTextView);

        // Created before setTimerButtonClickListener, which calls initTimer on it at once and
        // would fail on a null handler.
        mTimerHandler = new TimerHandler(mTimerTextView, mTimerButton);
        setTimerButtonClickListener();
        setCameraRecordButtonClickListener();
        setSettingsButtonClickListener();
        setCurrentZoomButtonClickListener();

        // These two views get the coordinate values from the observer, while mLatTextView and
        // mLonTextView are the labels whose visibility initViews sets from the GPS preference.
        TextView lon = (TextView) findViewById(R.id.lon_degrees);
        TextView lat = (TextView) findViewById(R.id.lat_degrees);
        mLatTextView = (TextView) findViewById(R.id.lat);
        mLonTextView = (TextView) findViewById(R.id.lon);
        mLocationObserver = new LocationObserver(InteliscopeApplication.getInstance());
        mLocationObserver.setLocationTextView(lon, lat);

        mCurrentAmmoTextView = (TextView) findViewById(R.id.ammo_name);
        mCurrentGunName = (TextView) findViewById(R.id.gun_name);
        mCompassView = (CompassView)findViewById(R.id.wind_circle);
        mWindDegrees = (TextView) findViewById(R.id.wind_degrees);
        mWindSpeed = (TextView) findViewById(R.id.wind_speed);
        mCompassViewController = new CompassViewController(mCompassView, mWindSpeed, mWindDegrees);

        // Receives the controller that is active at this moment; setCameraController later
        // reassigns only this activity's field, not the reference already passed here. It must
        // exist before onResume, because initCurrentAmmoTextView calls updateZoom on it.
        mDistanceController = new DistanceController(this, mDistanceLayout, mCameraController);
        mDistanceController.initDistanceController();

        // bind the Zoom (distance) controller to the Thermal Camera Fragment
        thermalCameraFragment.setDistanceAndCameraController(new CameraControllerHolder[] {
                mDistanceController, this }, mCameraController);

        // set up the reticle calibration controls
        new CalibrationReticleController(mDistanceLayout, mReticle).initCalibrationReticleController();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground, for example after the settings screen, so the
        // clock and reticle rotation preferences are read again each time.
        MetaDataController.getInstance().updateMetaData(
                MetaDataController.MetaData.DISPLAY_CLOCK, Preferences.KEY_TIMESTAMP);
        MetaDataController.getInstance().updateMetaData(
                MetaDataController.MetaData.ROTATE_RETICLE, Preferences.KEY_RETICLE_ROTATION);
        mDateTimePrinter.start();
        // The reticle's sensor listener is registered here and dropped by release in onPause, so
        // it is only active while the activity is in the foreground.
        mReticle.registerSensorEventListener();
        mReticle.setCalibrationOffset(Preferences.getValue(Preferences.CALIBRATIONOFFSET));
        mReticle.invalidateReticle();

        // The wind controller is registered with the observer before the provider connection is
        // opened. The observer is released in onPause and disconnected in onStop.
        mLocationObserver.registerListener(mCompassViewController);
        mLocationObserver.connectToLocationProvider();
        mCompassViewController.startWindDirectionListener();
        mCompassFacade.registerOrientationListener();
        mTimerHandler.initTimer();
        initCurrentAmmoTextView();

        // Load the selected crosshair stored in the preferences
        new CrosshairLoadAsyncTask().execute(Preferences.getValue(Preferences.KEY_CROSSHAIR_SELECTED));

        // Resets the record button image to match the active controller, so a recording still in
        // progress shows as pressed after the activity resumes.
        updateCameraButton();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the reticle and location observer stop at pause; clock, wind, compass and provider
        // connection keep running until onStop.
        mReticle.release();
        mLocationObserver.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the timer handler set up in onCreate; the wind controller reference is dropped
        // after it was stopped in onStop.
        mTimerHandler.releaseResources();
        mCompassViewController = null;
    }

    /**
     * Places the overlay widgets at fixed fractions of the left frame's size. Rotation and scale
     * pivot at the view centre by default, so setting X to fraction times width minus half the
     * view width centres the view at that fraction. For a 400 px wide frame and a 200 px compass
     * view: scaleX = 0.37 × 400 / 200 = 0.74 and X = 0.15 × 400 − 100 = −40, which puts the centre
     * at 60 px.
     */
    private void initViews() {
        int width = mLeftFrame.getWidth();
        int height = mLeftFrame.getHeight();
        Rect bounds = new Rect();
        int wind_degrees_height;
        int wind_speed_height;
        int wind_degrees_width;
        int wind_speed_width;
        Paint textPaint = mWindDegrees.getPaint();
        // Bounds are measured for whatever text the wind labels hold at this moment, so their
        // placement follows the current text length.
        textPaint.getTextBounds(mWindDegrees.getText().toString(),0,mWindDegrees.getText().length(),bounds);
        wind_degrees_height =  bounds.height();
        wind_degrees_width =  bounds.width();
        textPaint = mWindSpeed.getPaint();
        textPaint.getTextBounds(mWindSpeed.getText().toString(),0,mWindSpeed.getText().length(),bounds);
        wind_speed_height =  bounds.height();
        wind_speed_width =  bounds.width();
        mCompassView.setScaleX((float) (0.37 * width) / mCompassView.getWidth());
        mCompassView.setScaleY((float) (0.3 * height) / mCompassView.getHeight());
        mCompassView.setX((float)(0.15*width - mCompassView.getWidth()/ 2));
        mCompassView.setY((float) (0.11 * height - mCompassView.getHeight()/ 2));
        mCameraButton.setScaleX((float) (0.23 * width) / mCameraButton.getWidth());
        mCameraButton.setScaleY((float) (0.19 * height) / mCameraButton.getHeight());
        mLightButton.setScaleX((float) (0.16 * width) / mLightButton.getWidth());
        mLightButton.setScaleY((float) (0.13 * height) / mLightButton.getHeight());
        mLightButton.setX((float)(0.14 * width - mLightButton.getWidth() / 2));
        mLightButton.setY((float) (0.56 * height - mLightButton.getHeight() / 2));
        mTimerButton.setScaleX((float) (0.16 * width) / mTimerButton.getWidth());
        mTimerButton.setScaleY((float) (0.13 * height) / mTimerButton.getHeight());
        mSettingsButton.setScaleX((float) (0.15 * width) / mSettingsButton.getWidth());
        mSettingsButton.setScaleY((float) (0.12 * height) / mSettingsButton.getHeight());
        mCameraButton.setX((float)(0.14 * width - mCameraButton.getWidth() / 2));
        mCameraButton.setY((float) (0.36 * height - mCameraButton.getHeight() / 2));
        mTimerButton.setX((float)(0.18 * width - mTimerButton.getWidth() / 2));
        mTimerButton.setY((float) (0.73 * height - mTimerButton.getHeight() / 2));
        mSettingsButton.setX((float)(0.39 * width - mSettingsButton.getWidth() / 2));
        mSettingsButton.setY((float) (0.05 * height - mSettingsButton.getHeight() / 2));
        // Both wind labels are placed around the compass view's centre: the degrees label 1.8 text
        // heights above it and the speed label 0.4 heights above it, so speed sits lower. For
        // example, a centre X of 60 and a 34 px wide degrees text give X = 60 − 34 / 1.7 = 40.
        mWindDegrees.setX((float) (mCompassView.getX() + mCompassView.getWidth() / 2 - wind_degrees_width / 1.7));
        mWindDegrees.setY((float) (mCompassView.getY() + mCompassView.getHeight() / 2 - wind_degrees_height * 1.8));
        mWindSpeed.setX((float) (mCompassView.getX() + mCompassView.getWidth() / 2 - wind_speed_width / 1.8));
        mWindSpeed.setY((float) (mCompassView.getY() + mCompassView.getHeight() / 2 - wind_speed_height * 0.4));
        // Latitude and longitude labels are hidden first and shown again only when the GPS
        // preference is on; the gun and ammo labels are set in both branches below.
        mLatTextView.setVisibility(View.INVISIBLE);
        mLonTextView.setVisibility(View.INVISIBLE);
        MetaDataController.getInstance().updateMetaDataResource(
                MetaDataController.MetaData.LIGHT_BUTTON_FILENAME, R.drawable.light_button);

        MetaDataController.getInstance().updateMetaData(
                MetaDataController.MetaData.DISPLAY_GPS, Preferences.KEY_GPS);

        MetaDataController.getInstance().updateMetaData(
                MetaDataController.MetaData.DISPLAY_GUN_AMMO, Preferences.KEY_WEAPON);

        if (Preferences.getValue(Preferences.KEY_GPS)) {
            mLatTextView.setVisibility(View.VISIBLE);
            mLonTextView.setVisibility(View.VISIBLE);
        }

        if (Preferences.getValue(Preferences.KEY_WEAPON)) {
            mCurrentGunName.setVisibility(View.VISIBLE);
            mCurrentAmmoTextView.setVisibility(View.VISIBLE);
        } else {
            mCurrentGunName.setVisibility(View.INVISIBLE);
            mCurrentAmmoTextView.setVisibility(View.INVISIBLE);
        }

        mReticle.setCalibrationOffset(Preferences.getValue(Preferences.CALIBRATIONOFFSET));
        mReticle.invalidate();
    }

    private void setFlashButtonClickListener() {
        mLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles NONE → TORCH → STROBE → NONE, with the pressed image for both lit modes.
                // NOT_SUPPORTED matches none of the branches, so that state stays as it is and is
                // passed on unchanged.
                if (mFlashMode == FlashMode.NONE) {
                    mLightButton.setImageResource(R.drawable.light_button_down);
                    MetaDataController.getInstance().updateMetaDataResource(
                            MetaDataController.MetaData.LIGHT_BUTTON_FILENAME, R.drawable.light_button_down);
                    mFlashMode = FlashMode.TORCH;
                } else if (mFlashMode == FlashMode.TORCH) {
                    mLightButton.setImageResource(R.drawable.light_button_down);
                    MetaDataController.getInstance().updateMetaDataResource(
                            MetaDataController.MetaData.LIGHT_BUTTON_FILENAME, R.drawable.light_button_down);
                    mFlashMode = FlashMode.STROBE;
                } else if (mFlashMode == FlashMode.STROBE) {
                    mLightButton.setImageResource(R.drawable.light_button);
                    MetaDataController.getInstance().updateMetaDataResource(
                            MetaDataController.MetaData.LIGHT_BUTTON_FILENAME, R.drawable.light_button);
                    mFlashMode = FlashMode.NONE;
                }

                // Sent to whichever controller is active at the time of the click, normal or
                // thermal.
                mCameraController.setFlashMode(mFlashMode);
            }
        });
    }

    private void setTimerButtonClickListener() {
        // initTimer is called here once and again on every onResume.
        mTimerHandler.initTimer();
        mTimerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTimerHandler.runTimer();
            }
        });
    }

    /**
     * Looks up the ammo for the selected weapon, publishes its names to the metadata and labels,
     * then loads the normal and thermal offsets into their own controllers before recomputing
     * zoom.
     */
    private void initCurrentAmmoTextView() {
        DataBaseAdapter dataBaseAdapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
        Ammo currentAmmo = dataBaseAdapter.getCurrentAmmo(Preferences.getValue(Preferences.KEY_WEAPON_SELECTED));
        MetaDataController.getInstance().updateMetaData(
                MetaDataController.MetaData.AMMO, currentAmmo.getAmmoName());
        MetaDataController.getInstance().updateMetaData(
                MetaDataController.MetaData.WEAPON, currentAmmo.getGunName());
        mCurrentAmmoTextView.setText(currentAmmo.getAmmoName());
        mCurrentGunName.setText(currentAmmo.getGunName());

        // normal camera offset values
        mCameraControllerNormal.loadStateFromPreferences(currentAmmo.getXOffset(), currentAmmo.getYOffset());

        // thermal camera offset values
        mCameraControllerTherm.loadStateFromPreferences(currentAmmo.getxOffsetTherm(), currentAmmo.getYOffsetTherm());
        // must update offsets
        mDistanceController.updateZoom();
    }

    private void setCameraRecordButtonClickListener() {
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // record returns whether recording is now running; while it is, the camera toggle
                // and settings button are hidden, and they come back once it returns false.
                if (mCameraController.record()) {
                    mCameraButton.setImageResource(R.drawable.camera_button_down);
                    mToggle.setVisibility(View.GONE);
                    mSettingsButton.setVisibility(View.GONE);
                } else {
                    mCameraButton.setImageResource(R.drawable.camera_button);
                    mToggle.setVisibility(View.VISIBLE);
                    mSettingsButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Null checks on both the button and the controller; called from onResume.
     */
    private void updateCameraButton() {
        if (mCameraButton != null) {
            if (mCameraController != null && mCameraController.isRecording()) {
                mCameraButton.setImageResource(R.drawable.camera_button_down);

            } else {
                mCameraButton.setImageResource(R.drawable.camera_button);

            }
        }
    }

    /**
     * Updates the recording button image on the UI thread.
     *
     * @param pValue
     *            The corresponding value
     */
    public void updateRecordButton(final boolean pValue) {
        // Posts the image change to the UI thread, so this can be called from any thread. A true
        // value shows the released image and false shows the pressed one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pValue) {
                    mCameraButton.setImageResource(R.drawable.camera_button);
                } else {
                    // display the button pressed
                    mCameraButton.setImageResource(R.drawable.camera_button_down);
                }
            }
        });
    }

    private void setSettingsButtonClickListener() {
        mSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SettingsActivity.start(MainActivity.this);
            }
        });
    }

    private void setCurrentZoomButtonClickListener() {
        mCurrentZoom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The reticle is redrawn only when the distance controller reports a change, using
                // its current distance and position.
                if(mDistanceController.isChangeDistance()) {
                    mReticle.invalidateReticle(mDistanceController.getCurrentDistance(),
                        mDistanceController.getPosition());
                }
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged");
        // Runs on every focus change, gained or lost, because view sizes are zero until layout has
        // run, so onCreate cannot place the overlay.
        initViews();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStop() {
        // Stops the clock, wind listener, location connection and compass orientation listener
        // started in onResume.
        mDateTimePrinter.stop();
        mCompassViewController.stopWindDirectionListener();
        mLocationObserver.disconnect();
        mCompassFacade.unregisterOrientationListener();
        super.onStop();
    }

    /**
     * Restores the state of the activity.
     *
     * @param savedInstanceState
     *            The previously saved state
     */
    private void restoreState(Bundle savedInstanceState) {
        // A saved bundle takes priority. On a fresh start, a device without a camera flash gets
        // NOT_SUPPORTED, which the flash button cycle never leaves.
        if (savedInstanceState != null) {
            mFlashMode = (FlashMode) savedInstanceState.get(STATE_FLASH_MODE);
        }
        else {
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                mFlashMode = FlashMode.NOT_SUPPORTED;
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An enum value is Serializable, so it can be stored directly and cast back in
        // restoreState.
        outState.putSerializable(STATE_FLASH_MODE, mFlashMode);

    }

    @Override
    public void setCameraController(CameraInterface cameraController) {
        // Later flash, record and isRecording calls go to this controller; mDistanceController
        // keeps the reference it got in onCreate.
        mCameraController = cameraController;
    }

    @Override
    public void updateZoom() {
    }

    @Override
    public boolean isRecording() {
        // Delegates to the active controller, so the answer follows any swap made through
        // setCameraController.
        return mCameraController.isRecording();
    }

    /**
     * Reads the crosshair row off the UI thread, then loads its image from the app assets into the
     * reticle view in onPostExecute, which runs on the UI thread.
     */
    private class CrosshairLoadAsyncTask extends AsyncTask<Integer, Void, Crosshair> {
        @Override
        protected Crosshair doInBackground(Integer... params) {
            // Load the crosshair with the given ID from the database in the background
            DataBaseAdapter adapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            adapter.open();
            // The only argument is the crosshair id from the KEY_CROSSHAIR_SELECTED preference
            // passed by onResume.
            Crosshair c = adapter.getCrosshair(params[0]);
            adapter.close();
            return c;
        }

        @Override
        protected void onPostExecute(Crosshair c) {
            super.onPostExecute(c);
            String imageUri = "file:///android_asset/crosshairs/" + c.getImageName();
            MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.RETICLE_ID, c.getRawImageName());
            Picasso.with(MainActivity.this).load(imageUri).into(mReticle);
        }
    }
}
