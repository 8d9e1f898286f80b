/*
 * Lets the user sight in the scope for one ammo entry. Arrow buttons and two drag knobs shift the
 * active camera controller's image offset by whole steps, and two labels show that offset. Two
 * controllers are held, one from the normal camera fragment and one from the thermal fragment.
 * mCameraController is whichever was last passed to setCameraController, which this activity
 * exposes to the thermal fragment as a CameraControllerHolder; it starts as the normal one. On
 * create, saved offsets are applied and then the ammo and crosshair load on background tasks; when
 * the ammo arrives its stored offsets are applied, followed again by the saved ones. Confirm
 * writes both controllers' offsets into the ammo and saves it in the background.
 */
package com.melnetor.inteliscope;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.fragment.CameraFragment;
import com.melnetor.inteliscope.fragment.ThermalCameraFragment;
import com.melnetor.inteliscope.util.CameraControllerHolder;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Utils;
import com.squareup.picasso.Picasso;


public class SightInActivity extends BaseActivity implements CameraControllerHolder{
    /**
     * Intent extra key for the ammo's database id, read back in onCreate.
     */
    private static final String EXTRA_ID = "ammo-id";

    /**
     * Normal and thermal offsets are saved under separate keys so each controller gets its own
     * values back.
     */
    private static final String STATE_TRANSLATE_X = "state-translate-x";
    private static final String STATE_TRANSLATE_Y = "state-translate-y";
    private static final String STATE_TRANSLATE_X_THERM = "state-translate-x-therm";
    private static final String STATE_TRANSLATE_Y_THERM = "state-translate-y-therm";

    /**
     * Offset change for each button press and for each full knob tick.
     */
    private static final int TRANSLATE_STEP = 1;

    /**
     * Opens this screen for the ammo with the given database id.
     */
    public static void start(Context context, int id){
        Intent intent = new Intent(context, SightInActivity.class);
        intent.putExtra(EXTRA_ID, id);
        context.startActivity(intent);
    }

    private ThermalCameraFragment thermalCameraFragment;
    /**
     * The controller that the buttons, the knobs and the position labels act on; it is reassigned
     * by setCameraController.
     */
    private CameraInterface mCameraController;
    /**
     * Fixed references used when saving, restoring, loading and confirming, so both sets of
     * offsets are handled whichever controller is active.
     */
    private CameraInterface mCameraControllerNormal;
    private CameraInterface mCameraControllerTherm;

    private TextView mVerticalPosition;
    private TextView mHorizontalPosition;
    private ImageView mCrosshair;
    private TextView mSightInInfo;

    private View mHorizontalKnob;
    private View mVerticalKnob;

    private ImageButton mConfirmButton, mCancelButton;

    private Ammo mAmmo;

    private SeekBar mSeekBar;

    private View mContentView;

    private ToggleButton mToggle;

    // Kept so that offsets restored from it win over the loaded ammo's stored ones.
    private Bundle mSavedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sight_in);

        mContentView = findViewById(android.R.id.content);
        CameraFragment cameraFragment = (CameraFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_camera);
        thermalCameraFragment = (ThermalCameraFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment_thermal_camera);

        // Both fields start as the normal camera's controller; only mCameraController can be
        // switched later.
        mCameraController = cameraFragment.getCameraController();
        mCameraControllerNormal = cameraFragment.getCameraController();
        mCameraControllerTherm = thermalCameraFragment.getCameraController();

        mToggle = (ToggleButton) findViewById(R.id.btn_switch_toggle);
        thermalCameraFragment.setToggler(mToggle);
        // Starts in normal mode; the click handler only forwards to the thermal fragment, which
        // was handed the toggle on the line above.
        mToggle.setChecked(false);
        mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thermalCameraFragment.toggleMode();
            }
        });

        // Registers this activity as a holder, which is how setCameraController and updateZoom are
        // reached from outside, and passes the current controller.
        thermalCameraFragment.setDistanceAndCameraController(new CameraControllerHolder[]{SightInActivity.this}, mCameraController);

        // Saved offsets are applied now, and mSavedState lets LoadAmmoAsyncTask apply them again
        // after the ammo's own offsets.
        restoreState(savedInstanceState);
        mSavedState = savedInstanceState;

        // One listener serves all four arrows and branches on the view id.
        TransformationListener translateListener = new TransformationListener();
        findViewById(R.id.btn_up).setOnClickListener(translateListener);
        findViewById(R.id.btn_down).setOnClickListener(translateListener);
        findViewById(R.id.btn_left).setOnClickListener(translateListener);
        findViewById(R.id.btn_right).setOnClickListener(translateListener);

        mHorizontalPosition = (TextView) findViewById(R.id.horizontal_position);
        mVerticalPosition = (TextView) findViewById(R.id.vertical_position);

        // Shows offsets before the ammo has loaded; LoadAmmoAsyncTask refreshes the labels when it
        // finishes.
        updatePosition();

        mHorizontalKnob = findViewById(R.id.horizontal_knob);
        mVerticalKnob = findViewById(R.id.vertical_knob);

        // true makes the knob measure horizontal drag against its width; false measures vertical
        // drag against its height.
        mHorizontalKnob.setOnTouchListener(new ScrollListener(this, true));
        mVerticalKnob.setOnTouchListener(new ScrollListener(this, false));

        mConfirmButton = (ImageButton)findViewById(R.id.btn_confirm);
        mCancelButton = (ImageButton)findViewById(R.id.btn_cancel);

        mConfirmButton.setOnClickListener(new ConfirmListener());
        mCancelButton.setOnClickListener(new CancelListener());

        mCrosshair = (ImageView)findViewById(R.id.crosshair_img);
        mSightInInfo = (TextView) findViewById(R.id.sight_info);

        mSeekBar = (SeekBar)findViewById(R.id.seek_bar);
        // The slider starts at the stored mount point and writes the preference on every progress
        // change, including each change during a drag.
        mSeekBar.setProgress(Preferences.getValue(Preferences.KEY_SIGHT_IN_MOUNT_POINT));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Preferences.setValue(Preferences.KEY_SIGHT_IN_MOUNT_POINT, progress);
            }
        });

        // Loads the selected crosshair's image on the default AsyncTask executor.
        new getCrosshairAsyncTask().execute(Preferences.getValue(Preferences.KEY_CROSSHAIR_SELECTED));

        // With no extra, the id is 0. The task runs on the shared thread pool instead of the serial
        // AsyncTask executor.
        new LoadAmmoAsyncTask(getIntent().getIntExtra(EXTRA_ID, 0)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        setSightInfo();

    }

    /**
     * Fills the info text from the zoom preference. Each zoom level from 1 to 5 supplies its own
     * second format argument, and any other value leaves the text as the layout set it. Only
     * levels 1 and 2 also log the message.
     */
    private void setSightInfo(){
        int zoom = Preferences.getValue(Preferences.KEY_CAMERA_ZOOM);
        switch (zoom){
            case 1:
                mSightInInfo.setText(String.format(getString(R.string.sight_in_message), zoom, String.valueOf(4)));
                Log.d("TAG", String.format(getString(R.string.sight_in_message), zoom, String.valueOf(4)));
                break;
            case 2:
                mSightInInfo.setText(String.format(getString(R.string.sight_in_message), zoom, String.valueOf(3)));
                Log.d("TAG", String.format(getString(R.string.sight_in_message), zoom, String.valueOf(3)));
                break;
            case 3:
                mSightInInfo.setText(String.format(getString(R.string.sight_in_message), zoom, String.valueOf(2)));
                break;
            case 4:
                mSightInInfo.setText(String.format(getString(R.string.sight_in_message), zoom, String.valueOf(1.3f)));
                break;
            case 5:
                mSightInInfo.setText(String.format(getString(R.string.sight_in_message), zoom, ".8"));
                break;
        }
    }

    /**
     * A null bundle (first launch) changes nothing. Any key missing from a bundle reads as 0.
     */
    private void restoreState(Bundle savedInstanceState) {
        if(savedInstanceState!=null){
            int translateX = savedInstanceState.getInt(STATE_TRANSLATE_X);
            mCameraControllerNormal.setTranslateX(translateX);

            int translateY = savedInstanceState.getInt(STATE_TRANSLATE_Y);
            mCameraControllerNormal.setTranslateY(translateY);

            translateX = savedInstanceState.getInt(STATE_TRANSLATE_X_THERM);
            mCameraControllerTherm.setTranslateX(translateX);

            translateY = savedInstanceState.getInt(STATE_TRANSLATE_Y_THERM);
            mCameraControllerTherm.setTranslateY(translateY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both controllers are saved, not only the active one.
        outState.putInt(STATE_TRANSLATE_X, mCameraControllerNormal.getTranslateX());
        outState.putInt(STATE_TRANSLATE_Y, mCameraControllerNormal.getTranslateY());

        outState.putInt(STATE_TRANSLATE_X_THERM, mCameraControllerTherm.getTranslateX());
        outState.putInt(STATE_TRANSLATE_Y_THERM, mCameraControllerTherm.getTranslateY());
    }

    /**
     * The vertical label negates Y so that moving up reads positive: two presses of up give
     * translateY -2 and show "+2".
     */
    private void updatePosition(){
        mHorizontalPosition.setText(formatPosition(mCameraController.getTranslateX()));
        mVerticalPosition.setText(formatPosition(-mCameraController.getTranslateY()));
    }

    /**
     * Zero and positive values get a plus sign: 0 gives "+0", 3 gives "+3", -2 gives "-2".
     */
    private static String formatPosition(int value){
        return value>=0?"+" + String.valueOf(value) : String.valueOf(value);
    }

    @Override
    public void setCameraController(CameraInterface cameraController) {
        // Only changes which controller later presses and drags move; the labels are not refreshed
        // here.
        mCameraController = cameraController;
    }

    @Override
    public void updateZoom() {
        // Refreshes the labels from the active controller.
        updatePosition();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added on each resume and removed on each pause, so the layout callback only runs while
        // the screen is in the foreground.
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mContentView.getViewTreeObserver().removeGlobalOnLayoutListener(mOnGlobalLayoutListener);
    }

    private class TransformationListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Up and left subtract a step, down and right add one.
            switch (v.getId()){
                case R.id.btn_up:
                    mCameraController.translateY(-TRANSLATE_STEP);
                    break;
                case R.id.btn_down:
                    mCameraController.translateY(TRANSLATE_STEP);
                    break;
                case R.id.btn_left:
                    mCameraController.translateX(-TRANSLATE_STEP);
                    break;
                case R.id.btn_right:
                    mCameraController.translateX(TRANSLATE_STEP);
                    break;
            }
            // The labels refresh after every click, even one from an unmatched id.
            updatePosition();
        }
    }

    /**
     * Turns drags on a knob into whole steps. A drag across the full knob length counts as five
     * ticks, and leftover partial drag is carried between scroll events until it adds up to a full
     * tick.
     */
    private class ScrollListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private static final int TICKS_FOR_FULL_SCROLL = 5;

        private final GestureDetector mDetector;
        private final boolean mHorizontal;

        private float mOneTickDistance;

        private float mScrollDistance;

        private View mView;

        ScrollListener(Context context, boolean horizontal) {
            mDetector = new GestureDetector(context, this);
            mHorizontal = horizontal;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mView == null){
                mView = v;
                // The tick length is measured once, on the first touch, from the knob's size at
                // that moment: a 200 px wide knob gives 40 px per tick.
                mOneTickDistance = (mHorizontal? v.getWidth() : v.getHeight()) / (float)TICKS_FOR_FULL_SCROLL;
            }

            return mDetector.onTouchEvent(event);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new press resets the carry, so leftover drag from the previous gesture is
            // dropped.
            mScrollDistance = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolls that arrive before onTouch has measured the knob are ignored.
            if (mView == null){
                return false;
            }

            // GestureDetector distances are the previous position minus the current one, so
            // dragging right or down adds negative values.
            if (mHorizontal){
                mScrollDistance += distanceX;
            } else {
                mScrollDistance += distanceY;
            }

            int ticks = getFullTicks();
            if (ticks != 0){
                mScrollDistance -= ticks * mOneTickDistance;

                // With 40 px ticks and a carry of -90, ticks is -2, the carry becomes -10, and
                // translateX(+2) is applied; the minus sign makes a drag right or down raise the
                // offset.
                int steps = -ticks * TRANSLATE_STEP;
                if (mHorizontal){
                    mCameraController.translateX(steps);
                } else {
                    mCameraController.translateY(steps);
                }

                updatePosition();
            }

            return true;
        }

        /**
         * Rounds toward zero so only full ticks count: 2.7 gives 2, -2.25 gives -2, and anything
         * between -1 and 1 gives 0.
         */
        private int getFullTicks(){
            float inexectValue = mScrollDistance / mOneTickDistance;
            return inexectValue > 0 ? (int)Math.floor(inexectValue) :
                    (inexectValue < 0 ? (int)Math.ceil(inexectValue) : 0);
        }
    }

    /**
     * Loads the ammo by id. If none is found, both controllers start at 0,0 and mAmmo stays null.
     * Offsets restored from a saved state are applied again afterwards.
     */
    private class LoadAmmoAsyncTask extends AsyncTask<Void, Void, Ammo>{
        int id = 0;
        LoadAmmoAsyncTask(int id){
            this.id = id;
        }

        @Override
        protected Ammo doInBackground(Void... voids) {
            // Each run opens its own adapter and closes it before returning.
            DataBaseAdapter dataBaseAdapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            dataBaseAdapter.open();
            Ammo ammo = dataBaseAdapter.getCurrentAmmo(id);
            dataBaseAdapter.close();
            return ammo;
        }

        @Override
        protected void onPostExecute(Ammo ammo) {
            super.onPostExecute(ammo);
            if (ammo != null){
                Log.d("Sight", "ammo != null");
                // Once mAmmo is set, Confirm can save; before that, a confirm only closes the
                // screen.
                mAmmo = ammo;
                mCameraControllerNormal.loadStateFromPreferences(ammo.getXOffset(), ammo.getYOffset());
                mCameraControllerTherm.loadStateFromPreferences(ammo.getxOffsetTherm(), ammo.getYOffsetTherm());
            } else {
                Log.d("Sight", "ammo == null");
                mCameraControllerNormal.loadStateFromPreferences(0, 0);
                mCameraControllerTherm.loadStateFromPreferences(0, 0);
            }
            restoreState(mSavedState);
            updatePosition();
        }
    }

    private class ConfirmListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // With no loaded ammo nothing is written. Offsets come from the fixed normal and
            // thermal controllers, whichever one is currently active.
            if (mAmmo != null){
                mAmmo.setXOffset(mCameraControllerNormal.getTranslateX());
                mAmmo.setYOffset(mCameraControllerNormal.getTranslateY());
                mAmmo.setXOffsetTherm(mCameraControllerTherm.getTranslateX());
                mAmmo.setYOffsetTherm(mCameraControllerTherm.getTranslateY());
                // The write runs on the thread pool and touches no views, so it can finish after
                // the activity is gone.
                new UpdateAddAmmoAsyncTask(mAmmo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            SightInActivity.this.finish();
        }
    }

    private class CancelListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Closes without writing, so the ammo's stored offsets stay as they were.
            SightInActivity.this.finish();
        }
    }

    private class UpdateAddAmmoAsyncTask extends AsyncTask<Void, Void, Void> {

        private Ammo ammo;
        public UpdateAddAmmoAsyncTask(Ammo ammo){
            this.ammo = ammo;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            DataBaseAdapter dataBaseAdapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            dataBaseAdapter.open();
            dataBaseAdapter.updateAddAmmo(ammo);
            dataBaseAdapter.close();
            return null;
        }
    }

    private class getCrosshairAsyncTask extends AsyncTask<Integer, Void, Crosshair>{
        @Override
        protected Crosshair doInBackground(Integer... ide) {
            // Unlike the ammo tasks, this uses the activity as the adapter's context.
            DataBaseAdapter dataBaseAdapter = new DataBaseAdapter(SightInActivity.this);
            dataBaseAdapter.open();
            // Only the first id passed to execute is read.
            Crosshair c = dataBaseAdapter.getCrosshair(ide[0]);
            dataBaseAdapter.close();
            return c;
        }

        @Override
        protected void onPostExecute(Crosshair ccrosshair) {
            super.onPostExecute(ccrosshair);
            String uri = "file:///android_asset/crosshairs/"+ccrosshair.getImageName();

            Picasso.with(SightInActivity.this).load(uri).into(mCrosshair);
        }
    }

    /**
     * Runs on every global layout pass, so both buttons are placed again after each layout change,
     * at fixed fractional coordinates given to Utils.placeViewByPercentage.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Utils.placeViewByPercentage(mConfirmButton, 0.11f, 0.555f);
            Utils.placeViewByPercentage(mCancelButton, 0.145f, 0.735f);
        }
    };
}
