/*
 * Runs all Camera and MediaRecorder work on one background looper thread. Each public method posts
 * a message to CameraHandler and returns at once, except waitDone and getParameters, which block
 * the caller on a shared ConditionVariable until the handler opens it. One looper drains the
 * queue, so messages run in the order they were sent, and a caller can post open,
 * setPreviewTexture and startPreview back to back. The handler tracks a State, and most messages
 * assert the state they need, giving the order open, startPreview, startRecording, stopRecording,
 * stopPreview, release. Recording results return to the main thread through VideoResultRunnable.
 */
package com.melnetor.inteliscope;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.melnetor.inteliscope.controllers.MetaDataController;
import com.melnetor.inteliscope.util.Size;
import com.melnetor.inteliscope.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CameraManager {
    private static final String TAG = Utils.createTag(CameraManager.class);

    private static final int MSG_OPEN = 1;

    private static final int MSG_START_PREVIEW = 2;

    private static final int MSG_STOP_PREVIEW = 3;

    private static final int MSG_RELEASE = 4;

    private static final int MSG_GET_PARAMETERS = 5;

    private static final int MSG_SET_PARAMETERS = 6;

    private static final int MSG_SET_PREVIEW_TEXTURE = 7;

    private static final int MSG_SET_DISPLAY_ORIENTATION = 8;

    private static final int MSG_WAIT_DONE = 100;

    private static final int MSG_START_RECORDING = 200;

    private static final int MSG_STOP_RECORDING = 201;

    /**
     * OPENED means the camera is held with no preview running, and STARTED means the preview is
     * running. PREPARING and STOPPING last only while a recording starts or stops, and
     * startRecording refuses while the handler is in either of them.
     */
    private static enum State {
        CLOSED,
        OPENED,
        STARTED,
        RECORDING,
        PREPARING,
        STOPPING
    }

    public  static interface VideoResultCallback {
        public  void  onVideoSaved(File videoFile);
        public  void  onVideoFailed();
    }

    private static CameraManager sInstance;

    /**
     * Tried in this order; the first size that the camera lists with exactly the same width and
     * height wins.
     */
    private static final Size[] PREFERRED_VIDEO_SIZES = {
            new Size(1920, 1080),
            new Size(1280, 720),
            new Size(720, 480)
    };

    /**
     * Shared by waitDone and getParameters. Each closes it before posting, so an earlier open
     * cannot end the wait, and the handler opens it once the message is handled.
     */
    private final ConditionVariable mSync = new ConditionVariable();

    /**
     * The instance initializer starts the thread during construction, so the next field can take
     * its looper, since getLooper waits until the looper exists. Field order matters: declaring
     * the handler above this field would leave it with no looper.
     */
    private final HandlerThread mCameraThread = new HandlerThread("CameraThread") {
        {
            start();
        }
    };

    private final CameraHandler mCameraHandler = new CameraHandler(mCameraThread.getLooper());

    /**
     * Result callbacks are posted here, so VideoResultCallback methods run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private CameraManager() {
    }

    /**
     * Created lazily under the class lock; the first call also starts the camera thread.
     */
    public static synchronized CameraManager get() {
        if (sInstance == null) {
            sInstance = new CameraManager();
        }
        return sInstance;
    }

    /**
     * MSG_WAIT_DONE is queued behind every message already sent, so returning from here means all
     * of them have been handled.
     */
    public void waitDone() {
        mSync.close();
        mCameraHandler.sendEmptyMessage(MSG_WAIT_DONE);
        mSync.block();
    }

    public void open() {
        mCameraHandler.sendEmptyMessage(MSG_OPEN);
    }

    public void release() {
        mCameraHandler.sendEmptyMessage(MSG_RELEASE);
    }

    public void startPreview() {
        mCameraHandler.sendEmptyMessage(MSG_START_PREVIEW);
    }

    public void stopPreview() {
        mCameraHandler.sendEmptyMessage(MSG_STOP_PREVIEW);
    }

    /**
     * Blocks until the camera thread has read the parameters. Returns null if reading them threw,
     * for example when no camera is open and the call hits a null camera.
     */
    public Parameters getParameters() {
        ObjectHolder holder = new ObjectHolder();
        mSync.close();
        mCameraHandler.obtainMessage(MSG_GET_PARAMETERS, holder).sendToTarget();
        mSync.block();
        return (Parameters) holder.object;
    }

    public void setParameters(Parameters parameters) {
        mCameraHandler.obtainMessage(MSG_SET_PARAMETERS, parameters).sendToTarget();
    }

    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        mCameraHandler.obtainMessage(MSG_SET_PREVIEW_TEXTURE, surfaceTexture).sendToTarget();
    }

    public void setDisplayOrientation(int angle) {
        // The angle travels boxed in msg.obj, and the handler also remembers it as the orientation
        // hint for later recordings.
        mCameraHandler.obtainMessage(MSG_SET_DISPLAY_ORIENTATION, angle).sendToTarget();
    }

    /**
     * A true result only means the request was queued. A later failure comes back as
     * onVideoFailed, posted to the main thread like the stop result.
     */
    public boolean startRecording(VideoResultCallback callback) {
        // The state is read on the calling thread, and the AtomicReference makes the handler's
        // latest write visible. Other states such as CLOSED pass this check and are then reported
        // through onVideoFailed from the camera thread.
        boolean canRecord = !mCameraHandler.isState(State.PREPARING) && !mCameraHandler.isState(State.STOPPING);
        if (canRecord) {
            mCameraHandler.obtainMessage(MSG_START_RECORDING, callback).sendToTarget();
        }
        return  canRecord;
    }

    public void stopRecording(VideoResultCallback callback) {
        // Returns at once; the outcome arrives later on the main thread as onVideoSaved or
        // onVideoFailed.
        mCameraHandler.obtainMessage(MSG_STOP_RECORDING, callback).sendToTarget();
    }

    private static class ObjectHolder {

        /**
         * Written on the camera thread and read by the caller after the ConditionVariable opens;
         * volatile makes that write visible to the caller's thread.
         */
        private volatile Object object;

    }

    private class CameraHandler extends Handler {

        /**
         * Atomic because startRecording reads it from other threads while the handler writes it.
         */
        private AtomicReference<State> mState = new AtomicReference<>(State.CLOSED);

        private Camera mCamera;

        private MediaRecorder mMediaRecorder;

        private File mVideoFile;

        /**
         * The last angle passed to setDisplayOrientation, used as the recording's orientation
         * hint; release resets it to 0.
         */
        private int mDispayOrientation = 0;

        public CameraHandler(Looper looper) {
            super(looper);
        }

        private void assertState(State state) {
            Utils.Assert(isState(state));
        }

        /**
         * Both outer catches turn a thrown exception or AssertionError into a stack trace and a
         * short toast, so one failed message leaves the thread running for later ones.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_OPEN:
                        assertState(State.CLOSED);

                        mCamera = Camera.open();
                        setState(State.OPENED);
                        break;

                    case MSG_START_PREVIEW:
                        assertState(State.OPENED);

                        // Preview errors are swallowed and the state still becomes STARTED, so
                        // later messages see a started preview either way.
                        try {
                            mCamera.startPreview();
                        } catch (Exception e) {
                            // ignore
                        }
                        setState(State.STARTED);
                        break;

                    case MSG_STOP_PREVIEW:
                        assertState(State.STARTED);

                        mCamera.stopPreview();
                        setState(State.OPENED);
                        break;

                    case MSG_RELEASE:
                        // Needs OPENED, so stopPreview must come before release. The recorder and
                        // the stored orientation are dropped too, so a reopened camera starts from
                        // defaults.
                        assertState(State.OPENED);
                        mCamera.release();
                        mCamera = null;

                        if (mMediaRecorder != null) {
                            mMediaRecorder.release();
                            mMediaRecorder = null;
                        }

                        mDispayOrientation = 0;

                        setState(State.CLOSED);
                        break;

                    case MSG_GET_PARAMETERS:
                        ObjectHolder holder = (ObjectHolder) msg.obj;
                        // mSync is opened on both paths, so the blocked caller always wakes,
                        // receiving null on failure.
                        try {
                            holder.object = mCamera.getParameters();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            Toast.makeText(InteliscopeApplication.getInstance(), "Camera is busy! Restart the device", Toast.LENGTH_SHORT).show();
                            holder.object = null;
                        }

                        mSync.open();
                        break;

                    case MSG_SET_PARAMETERS:
                        mCamera.setParameters((Parameters) msg.obj);
                        break;

                    case MSG_SET_PREVIEW_TEXTURE:
                        assertState(State.OPENED);

                        try {
                            mCamera.setPreviewTexture((SurfaceTexture) msg.obj);
                        } catch (IOException e) {
                            // The IOException becomes an AssertionError, which lands in the outer
                            // catch and its toast.
                            throw new AssertionError();
                        }
                        break;

                    case MSG_SET_DISPLAY_ORIENTATION:
                        int angle = (Integer) msg.obj;
                        mCamera.setDisplayOrientation(angle);
                        mDispayOrientation = angle;
                        break;

                    case MSG_WAIT_DONE:
                        mSync.open();
                        break;

                    case MSG_START_RECORDING:
                        // Any AssertionError or runtime exception from the checks, the recorder
                        // setup, unlock, prepare or start returns the state to STARTED and reports
                        // failure; a start that failed part way is then undone.
                        try {
                            assertState(State.STARTED);
                            setState(State.PREPARING);
                            // doStartRecording returns false only when the camera lists no sizes
                            // at all, which happens before the camera is unlocked, so nothing
                            // needs undoing on that path.
                            if (doStartRecording()) {
                                setState(State.RECORDING);
                            } else {
                                setState(State.STARTED);
                                mMainHandler.post(new VideoResultRunnable(false, (VideoResultCallback) msg.obj, null));
                            }
                        } catch (AssertionError | RuntimeException e) {
                            boolean undo = isState(State.PREPARING);
                            setState(State.STARTED);
                            mMainHandler.post(new VideoResultRunnable(false, (VideoResultCallback) msg.obj, null));
                            // The failure callback is posted before the undo runs. An IOException
                            // from reconnect inside the undo reaches the outer catch and its
                            // toast.
                            if (undo) {
                                undoStartRecording();
                            }
                        }
                        break;

                    case MSG_STOP_RECORDING:
                        // A stop while only previewing is ignored and calls neither callback; any
                        // state other than STARTED or RECORDING fails the assertion.
                        if (!isState(State.STARTED)) {
                            assertState(State.RECORDING);
                            setState(State.STOPPING);
                            doStopRecording((VideoResultCallback) msg.obj);
                            // The state stays STOPPING through doStopRecording's half-second
                            // sleep, so startRecording returns false until that sleep ends.
                            setState(State.STARTED);
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(InteliscopeApplication.getInstance(), "Camera is busy!", Toast.LENGTH_SHORT).show();

            } catch (AssertionError e) {
                e.printStackTrace();
                Toast.makeText(InteliscopeApplication.getInstance(), "Camera is busy!", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The order of steps matters. The camera is unlocked before MediaRecorder.setCamera, the
         * sources are set before the output format, and the format before the encoders and sizes.
         * The output file and orientation hint are set before prepare. A failure in unlock,
         * prepare or start is rethrown as AssertionError for the catch in handleMessage.
         */
        private boolean doStartRecording() {
            Size selected = selectVideoSize();
            if (selected == null) {
                return false;
            }

            try {
                mCamera.unlock();
            } catch (Exception e) {
                throw new AssertionError(e);
            }

            // The recorder is kept across recordings and reset after each stop, so an existing one
            // is reused here.
            if (mMediaRecorder == null) {
                mMediaRecorder = new MediaRecorder();
            }
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            setProfileManually(selected);


            mVideoFile = Utils.generateUniqueFile();

            // The metadata file is derived from the video file, so it can only be generated after
            // mVideoFile.
            File metaFile = Utils.generateMetaFile(InteliscopeApplication.getInstance(), mVideoFile);

            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mMediaRecorder.setOrientationHint(mDispayOrientation);
            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();
            } catch (Exception e) {
                throw new AssertionError(e);
            }

            // Tracking starts only once the recorder is running. An IOException here is only
            // printed, so recording goes on without metadata.
            MetaDataController.getInstance()
                    .updateMetaDataResource(MetaDataController.MetaData.RECORD_BUTTON_FILENAME, R.drawable.camera_button_down);
            try {
                MetaDataController.getInstance().startTracking(metaFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        }

        /**
         * Resets the recorder, deletes the unfinished video file and takes the camera back, so
         * that the next recording starts afresh.
         */
        private void undoStartRecording() throws IOException {
            if (mMediaRecorder != null) {
                mMediaRecorder.reset();
            }
            if (mVideoFile != null) {
                mVideoFile.delete();
                mVideoFile = null;
            }
            mCamera.reconnect();
        }

        private void setProfileManually(Size selected) {
            // Frame rate, bit rates and audio settings come from the device's QUALITY_HIGH
            // profile. The size comes from selectVideoSize, and the video codec is fixed to H264.
            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoFrameRate(profile.videoFrameRate);
            if (selected == null) {
                mMediaRecorder.setVideoSize(profile.videoFrameWidth, profile.videoFrameHeight);
            } else{
                mMediaRecorder.setVideoSize(selected.getWidth(), selected.getHeight());
            }

            mMediaRecorder.setVideoEncodingBitRate(profile.videoBitRate);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

            mMediaRecorder.setAudioEncodingBitRate(profile.audioBitRate);
            mMediaRecorder.setAudioChannels(profile.audioChannels);
            mMediaRecorder.setAudioSamplingRate(profile.audioSampleRate);
            mMediaRecorder.setAudioEncoder(profile.audioCodec);
        }

        private Size selectVideoSize() {
            // Falls back to preview sizes when the camera lists no video sizes, and returns null
            // only if both lists are null.
            Parameters parameters = mCamera.getParameters();
            List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();

            if (videoSizes == null) {
                videoSizes = parameters.getSupportedPreviewSizes();
                if (videoSizes == null) {
                    return null;
                }
            }

            // Example: if the camera supports 1280x720 and 640x480, 1920x1080 finds no match and
            // 1280x720 is returned.
            for (Size size : PREFERRED_VIDEO_SIZES) {
                for (Camera.Size supported : videoSizes) {
                    if (size.getWidth() == supported.width && size.getHeight() == supported.height) {
                        return size;
                    }
                }
            }

            // If none of preferred sizes are supported return biggest size from supported
            Size biggest = new Size(0, 0);
            // Largest by area wins: with 800x600 and 640x480, 480000 beats 307200, so 800x600 is
            // chosen. An empty list returns the 0x0 starting value.
            for (Camera.Size size : videoSizes) {
                if (size.width * size.height > biggest.getWidth() * biggest.getHeight()) {
                    biggest = Size.fromCameraSize(size);
                }
            }
            return biggest;
        }

        private void doStopRecording(final VideoResultCallback callback) {
            // Tracking stops and the button image is reset before the recorder stops, so both
            // happen even when stop fails.
            MetaDataController.getInstance().stopTracking();

            MetaDataController.getInstance()
                    .updateMetaDataResource(MetaDataController.MetaData.RECORD_BUTTON_FILENAME,
                            R.drawable.camera_button);

            boolean success = true;
            try {
                // MediaRecorder.stop throws when no valid data was recorded, for example when
                // stopped right after starting; the file is then deleted and failure is reported.
                mMediaRecorder.stop();
            } catch (Exception e) {
                success = false;
                mVideoFile.delete();
            }
            // reset returns the recorder to idle for reuse, and reconnect takes back the camera
            // that doStartRecording unlocked.
            mMediaRecorder.reset();
            try {
                mCamera.reconnect();
            } catch (IOException e) {
                throw new AssertionError();
            }

            // The runnable keeps its own reference to the file, so clearing the field afterwards
            // does not affect it. On failure that file is the deleted one, and run ignores it.
            mMainHandler.post(new VideoResultRunnable(success, callback, mVideoFile));
            mVideoFile = null;

            try {
                // The pause holds the camera thread, so every message queued behind the stop waits
                // about 500 ms.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public void setState(State state) {
            mState.set(state);
        }

        public boolean isState(State state) {
            return mState.get() == state;
        }
    }

    private static class VideoResultRunnable implements Runnable {
        private final boolean mSuccess;

        private final VideoResultCallback mCallback;

        private final File mVideoFile;

        public VideoResultRunnable(boolean success, VideoResultCallback callback, File videoFile) {
            mSuccess = success;
            mCallback = callback;
            mVideoFile = videoFile;
        }

        /**
         * Runs on the main thread through mMainHandler; the callback passed to startRecording or
         * stopRecording must not be null.
         */
        @Override
        public void run() {
            if (mSuccess) {
                mCallback.onVideoSaved(mVideoFile);
            } else {
                mCallback.onVideoFailed();
            }
        }
    }
}
