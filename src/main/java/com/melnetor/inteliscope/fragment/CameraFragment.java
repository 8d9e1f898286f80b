/*
 * Shows the live camera preview in a TextureView and drives recording, flash and digital pan and
 * zoom. The preview starts only once the fragment is resumed and the surface texture exists; the
 * resume path opens the camera after permissions, the surface callback supplies the texture, and
 * both call tryStartPreview. Each start first configures the largest preview size, a preferred
 * focus mode and a flash strategy. onPause stops recording, cleans up the flash, stops the preview
 * and releases the camera, in that order. Pan and zoom never reach the camera:
 * TransformationHelper applies them as a view matrix, and CameraController exposes them to the
 * activity.
 */
package com.melnetor.inteliscope.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melnetor.inteliscope.BaseActivity;
import com.melnetor.inteliscope.CameraManager;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.MainActivity;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.controllers.CameraInterface;
import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.flash.FlashMode;
import com.melnetor.inteliscope.flash.FlashStrategy;
import com.melnetor.inteliscope.network.remote.data.BumperType;
import com.melnetor.inteliscope.util.DataBaseAdapter;
import com.melnetor.inteliscope.util.Preferences;
import com.melnetor.inteliscope.util.Size;
import com.melnetor.inteliscope.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CameraFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = Utils.createTag(CameraFragment.class);

    /**
     * Focus modes in order of preference; the first one the camera supports wins, and if none is
     * supported the camera's focus mode is left unchanged.
     */
    private static final String[] PREFERRED_FOCUSES = {
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
            Camera.Parameters.FOCUS_MODE_INFINITY
    };
    /**
     * Request code sent with the runtime permission request in requestAllPermissions.
     */
    static final int PERMISSION_ALL = 1037;
    private final CameraManager mCameraManager = CameraManager.get();

    private TextureView mTextureView;
    private TransformationHelper mTransformationHelper;

    /**
     * Built from mFlashMode in configureCamera and replaced by setFlashMode; it stays null until
     * parameters have been configured once.
     */
    private FlashStrategy mFlashStrategy;

    /**
     * This flag and mSurfaceTextureAvailable must both be true for tryStartPreview to do anything.
     */
    private boolean mActivityResumed = false;
    private boolean mPreviewStarted = false;
    /**
     * True only when the camera manager reported a successful start; it is cleared on stop and in
     * the failure callback.
     */
    private boolean mRecordingStarted = false;
    private boolean mSurfaceTextureAvailable = false;

    /**
     * The chosen flash mode survives preview restarts, because each configureCamera builds a new
     * strategy from it.
     */
    private FlashMode mFlashMode = FlashMode.NONE;
    /**
     * Orientation and display rotation in degrees, captured once when the activity is created.
     */
    private int mOriginalOrintation = 0;
    private int mOriginalRotation = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera, container, false);

        mTextureView = (TextureView) view.findViewById(R.id.preview);
        mTextureView.setSurfaceTextureListener(new SurfaceTextureListenerImpl());

        mTransformationHelper = new TransformationHelper(mTextureView);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both helpers read from the activity, so they can only run once it exists.
        mOriginalOrintation = getOrinationRotation();
        mOriginalRotation = getDiplayRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityResumed = true;
        // The permission flow ends in initializeCamera, so the camera is opened again on every
        // resume after onPause released it.
        requestAllPermissions();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivityResumed = false;

        // Recording is stopped before the preview is torn down and the camera released.
        if (mRecordingStarted) {
            stopRecording();
            mCameraManager.waitDone();
        }

        if (mPreviewStarted) {
            // Flash cleanup comes first so that a strobe timer is cancelled before the preview
            // stops.
            deconfigureCamera();
            stopPreview();
        }

        // Release runs on every pause, even when the preview never started.
        mCameraManager.release();
    }

    /**
     * Both the resume path and the surface callback call this, and only the later of the two
     * actually starts the preview. A preview that is already running is torn down first so that
     * the new configuration takes effect.
     */
    private void tryStartPreview() {
        if (mActivityResumed && mSurfaceTextureAvailable) {
            if (mPreviewStarted) {
                deconfigureCamera();
                stopPreview();
            }

            // Parameters are applied before the texture is attached and the preview starts.
            configureCamera();
            mCameraManager.setPreviewTexture(mTextureView.getSurfaceTexture());
            startPreview();
        }
    }

    /**
     * If the camera manager returns no parameters, only the display orientation is set and no
     * flash strategy is built.
     */
    private void configureCamera() {
        setCameraDisplayOrientation();
        Camera.Parameters params = mCameraManager.getParameters();

        if (params != null) {
            selectPreviewSize(params);
            selectFocusMode(params);

            // A new strategy is made on every configure; a previous one was cleaned up in
            // deconfigureCamera before the restart.
            mFlashStrategy = mFlashMode.getFlashStrategy(mCameraManager);
            mFlashStrategy.start(params);

            mCameraManager.setParameters(params);
        }
    }

    /**
     * Picks the supported size with the largest pixel area, and because the comparison is strict
     * the first listed wins on equal area. For example, 1920x1080 (2,073,600 pixels) beats
     * 1280x960 (1,228,800). With an empty list the size stays 0x0.
     */
    private void selectPreviewSize(Camera.Parameters params) {
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();

        Size maxSize = new Size(0, 0);

        for (Camera.Size size : sizes) {
            if (maxSize.getWidth() * maxSize.getHeight() < size.width * size.height) {
                maxSize = Size.fromCameraSize(size);
            }
        }

        params.setPreviewSize(maxSize.getWidth(), maxSize.getHeight());
        // The helper needs the preview's aspect ratio to undo the stretching in the view.
        mTransformationHelper.setPreviewSize(maxSize);
    }

    private void deconfigureCamera() {
        if (mFlashStrategy != null) {
            mFlashStrategy.cleanup();
        }
    }

    private void selectFocusMode(Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();

        // Stops at the first supported entry, so a later, less preferred mode never overrides it.
        for (String preferredFocus : PREFERRED_FOCUSES) {
            if (focusModes.contains(preferredFocus)) {
                params.setFocusMode(preferredFocus);
                break;
            }
        }
    }

    private void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo( 0, info );
        int degrees = getOrinationRotation();
        int rotation = (mOriginalOrintation + degrees - mOriginalRotation) % 360;
        // The rotation sent to the camera is only ever 0 or 180, chosen by the flip-screen
        // preference.
        rotation = Preferences.getValue(Preferences.KEY_FLIP_SCREEN) ? 180 : 0;
        mCameraManager.setDisplayOrientation(rotation);
    }

    /**
     * Returns degrees. When isAutoRotateOption() is false it uses the live display rotation;
     * otherwise it maps the activity's requested fixed orientation, and any other requested
     * orientation gives 0. The host activity must be a BaseActivity.
     */
    private int getOrinationRotation() {
        int rotation = 0;
        if (!((BaseActivity) getActivity()).isAutoRotateOption()) {
            rotation = getDiplayRotation();
        } else {
            switch (getActivity().getRequestedOrientation()) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                    rotation = 0;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    rotation = 90;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                    rotation = 180;
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                    rotation = 270;
                    break;
            }
        }
        return rotation;
    }

    /**
     * Converts the display's Surface rotation constant to degrees; ROTATION_0 or any other value
     * gives 0.
     */
    private int getDiplayRotation(){
        int rotation = 0;
        switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = 270;
                break;
        }
        return rotation;
    }

    private void startPreview() {
        mCameraManager.startPreview();
        mPreviewStarted = true;
    }

    private void stopPreview() {
        mCameraManager.stopPreview();
        mPreviewStarted = false;
    }

    private void startRecording() {
        // The flag follows the manager's result, so a recording that fails to start leaves it
        // false.
        mRecordingStarted = mCameraManager.startRecording(new VideoResultCallbackImpl());
    }

    private void stopRecording() {
        // The flag is cleared at once, before any save or failure callback arrives.
        mCameraManager.stopRecording(new VideoResultCallbackImpl());
        mRecordingStarted = false;
    }

    /**
     * Each call returns a new controller, but every one acts on this fragment's shared state.
     */
    public CameraController getCameraController() {
        return new CameraController();
    }

    // ::--------------------------<< inner classes >>--------------------------::

    private static class TransformationHelper {
        /**
         * Pan and zoom are applied to the TextureView as a transform matrix rather than sent to
         * the camera. Both sizes stay null until the surface and the camera configuration supply
         * them, and until then apply only publishes the zoom metadata.
         */
        private Size mViewSize;
        private Size mPreviewSize;

        /**
         * Aspect correction factors: after updateRatio runs, one of them is exactly 1 and the
         * other is at least 1.
         */
        private float mRatioScaleX = 1.0f;
        private float mRatioScaleY = 1.0f;

        /**
         * Pan is in percent of half the larger scaled view dimension, clamped to the range -100 to
         * 100.
         */
        private int mTranslateX = 0;
        private int mTranslateY = 0;
        private int mZoom = 1;

        private Matrix mMatrix = new Matrix();

        private final TextureView mTextureView;

        public TransformationHelper(TextureView textureView) {
            mTextureView = textureView;
        }

        public void setViewSize(Size size) {
            mViewSize = size;
            updateRatio();
            apply();
        }

        public void setPreviewSize(Size size) {
            mPreviewSize = size;
            updateRatio();
            apply();
        }

        /**
         * Until both sizes are known, the factors keep their earlier values, which start at 1. For
         * example, a 1080x1920 view showing a 1920x1080 preview gives a view ratio of 0.5625, a
         * preview ratio of 1.7778 and a correction of 0.316. So x is stretched by about 3.16 and y
         * stays at 1.
         */
        private void updateRatio() {
            if (mViewSize == null || mPreviewSize == null) {
                return;
            }

            float viewRatio = (float) mViewSize.getWidth() / mViewSize.getHeight();
            float previewRatio = (float) mPreviewSize.getWidth() / mPreviewSize.getHeight();
            float ratioCorrection = viewRatio / previewRatio; // > 1: view is relatively wider than the preview

            if (ratioCorrection >= 1) { // y coordinates should be corrected
                mRatioScaleX = 1.0f;
                mRatioScaleY = ratioCorrection;
            } else { // x coordinates should be corrected
                mRatioScaleX = 1 / ratioCorrection;
                mRatioScaleY = 1.0f;
            }
        }

        private static final int MAX_ZOOM = 4;
        private static final int MIN_ZOOM = 1;
        private static final int MAX_TRANSLATE = 100;

        private void apply() {
            // The zoom metadata is published even when the sizes are still missing.
            MetaDataController.getInstance().updateMetaData(MetaDataController.MetaData.ZOOM, mZoom);
            if (mViewSize == null || mPreviewSize == null) {
                return;
            }

            int viewCenterX = mViewSize.getWidth() / 2;
            int viewCenterY = mViewSize.getHeight() / 2;

            mMatrix.reset();
            // Order matters: aspect correction about the view center comes first, then the pan,
            // then zoom about the center, so zoom also magnifies the pan offset.
            mMatrix.postScale(mRatioScaleX, mRatioScaleY, viewCenterX, viewCenterY);

            float maxDimension = Math.max(mViewSize.getWidth() * mRatioScaleX, mViewSize.getHeight() * mRatioScaleY);

            // For example, with a larger dimension of 1000 pixels and mTranslateX at 100, the
            // shift is 100*1000/100/2 = 500 pixels, half that dimension.
            float actualTranslateX = mTranslateX * maxDimension / 100 / 2;
            float actualTranslateY = mTranslateY * maxDimension / 100 / 2;

            mMatrix.postTranslate(actualTranslateX, actualTranslateY);
            mMatrix.postScale(mZoom, mZoom, viewCenterX, viewCenterY);

            mTextureView.setTransform(mMatrix);
        }

        /**
         * Returns the clamped value so callers can see where the pan actually ended up.
         */
        public int setTranslateX(int value) {
            value = checkTranslateBounds(value);
            mTranslateX = value;
            apply();
            return mTranslateX;
        }

        public int setTranslateY(int value) {
            value = checkTranslateBounds(value);
            mTranslateY = value;
            apply();
            return mTranslateY;
        }

        public int getTranslateX() {
            return mTranslateX;
        }

        public int getTranslateY() {
            return mTranslateY;
        }

        /**
         * Clamps to the range -100 to 100; for example, 150 becomes 100 and -130 becomes -100.
         */
        private static int checkTranslateBounds(int value) {
            if (value > MAX_TRANSLATE) {
                value = MAX_TRANSLATE;
            } else if (value < -MAX_TRANSLATE) {
                value = -MAX_TRANSLATE;
            }
            return value;
        }

        /**
         * Zoom is a whole-number factor clamped to 1..4; for example, 0 becomes 1 and 7 becomes 4.
         */
        public int setZoom(int value) {
            if (value < MIN_ZOOM) {
                value = MIN_ZOOM;
            } else if (value > MAX_ZOOM) {
                value = MAX_ZOOM;
            }

            mZoom = value;
            apply();

            return mZoom;
        }

        public int getZoom() {
            return mZoom;
        }
    }

    /**
     * Bridge the activity uses to reach the fragment: it toggles recording, switches flash modes
     * and routes pan and zoom to TransformationHelper.
     */
    private class CameraController implements CameraInterface {

        @Override
        public boolean record() {
            // Returns the new state, so a start that the manager refuses returns false.
            if (mRecordingStarted) {
                stopRecording();
            } else {
                startRecording();
            }

            return mRecordingStarted;
        }

        @Override
        public boolean isRecording() {
            return mRecordingStarted;
        }

        /**
         * Reports false when the camera manager has no parameters.
         */
        public boolean isTorchSupported() {
            if (mCameraManager.getParameters() == null) {
                return false;
            }
            List<String> flashModes = mCameraManager.getParameters().getSupportedFlashModes();
            return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

        }

        @Override
        public void loadStateFromPreferences(float translateX, float translateY) {
            mTransformationHelper.setTranslateX((int)translateX);
            mTransformationHelper.setTranslateY((int)translateY);
            int zoom = Preferences.getValue(Preferences.KEY_CAMERA_ZOOM);
            mTransformationHelper.setZoom(zoom);
        }

        @Override
        public int translateX(int step) {
            int translateX = mTransformationHelper.getTranslateX();
            return mTransformationHelper.setTranslateX(translateX + step);
        }

        @Override
        public int setTranslateX( int value) {
            return mTransformationHelper.setTranslateX(value);
        }

        @Override
        public int getTranslateX() {
            return mTransformationHelper.getTranslateX();
        }

        @Override
        public int translateY(int step) {
            int translateY = mTransformationHelper.getTranslateY();
            return mTransformationHelper.setTranslateY(translateY + step);
        }

        @Override
        public int setTranslateY( int value){
            return mTransformationHelper.setTranslateY(value);
        }


        @Override
        public int getTranslateY() {
            return mTransformationHelper.getTranslateY();
        }

        @Override
        public void setFlashMode(FlashMode mode) {
            if (mFlashMode != mode) {
                mFlashMode = mode;
                if (mPreviewStarted) {
                    mFlashStrategy.cleanup();
                    mFlashStrategy = mode.getFlashStrategy(mCameraManager);
                    Camera.Parameters params = mCameraManager.getParameters();
                    if (params != null) {
                        mFlashStrategy.start(params);
                        mCameraManager.setParameters(params);
                    }
                }
            }
        }

        public int setZoom(int value) {
            return mTransformationHelper.setZoom(value);
        }

        @Override
        public int getZoom() {
            return mTransformationHelper.getZoom();
        }

        @Override
        public int zoomIn() {
            int zoom = mTransformationHelper.getZoom();
            return mTransformationHelper.setZoom(zoom + 1);
        }

        @Override
        public int zoomOut() {
            int zoom = mTransformationHelper.getZoom();
            return mTransformationHelper.setZoom(zoom - 1);
        }

    }

    private class SurfaceTextureListenerImpl implements TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mSurfaceTextureAvailable = true;

            mTransformationHelper.setViewSize(new Size(width, height));
            tryStartPreview();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            mSurfaceTextureAvailable = false;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            // invoked every time there's a new Camera preview frame
        }

    }

    private class VideoResultCallbackImpl implements CameraManager.VideoResultCallback {

        @Override
        public void onVideoSaved(File videoFile) {
            Toast.makeText(InteliscopeApplication.getInstance(), "Video is recorded successfully", Toast.LENGTH_LONG).show();

            InteliscopeApplication.getInstance().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(videoFile)));

            DataBaseAdapter databaseAdapter = new DataBaseAdapter(InteliscopeApplication.getInstance());
            databaseAdapter.putFileType(videoFile.getAbsolutePath(), BumperType.REGULAR.toString());
        }

        @Override
        public void onVideoFailed() {
            Toast.makeText(InteliscopeApplication.getInstance(), "failed to record", Toast.LENGTH_LONG).show();
            mRecordingStarted = false;
            if(getActivity() != null) {
                ((MainActivity) getActivity()).updateRecordButton(!mRecordingStarted);
            }
        }

    }

    /**
     * Opens the camera and tries to start the preview; if the surface is not ready yet, the
     * surface callback starts the preview later.
     */
    public void initializeCamera() {
        mCameraManager.open();
        tryStartPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The camera opens only when the user has granted the camera and the storage.
        if (permissions.length == grantResults.length
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            initializeCamera();
        }
    }

    // Request runtime permitions
    public void requestAllPermissions() {
        List<String> requestedPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            requestedPermissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (requestedPermissions.isEmpty()) {
            // All permissions are already granted
            initializeCamera();
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    requestedPermissions.toArray(new String[0]), PERMISSION_ALL);
        }

    }
}
