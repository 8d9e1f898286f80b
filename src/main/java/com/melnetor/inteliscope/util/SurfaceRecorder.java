/*
 * Records video from an input surface, with microphone audio, into a new MP4 file and keeps the
 * metadata tracking and record-button image in step with the recording. startRecording creates a
 * MediaRecorder when none exists and configures it in the order MediaRecorder requires: sources,
 * then format and encoders, then the output file, then prepare and start. stopRecording stops the
 * recorder, releases it and sets it to null, then reports the file or the failure through the
 * callback. getSurface returns a surface only while a recorder exists, and only on API 21 and
 * above.
 */
package com.melnetor.inteliscope.util;

import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.melnetor.inteliscope.CameraManager;
import com.melnetor.inteliscope.InteliscopeApplication;
import com.melnetor.inteliscope.R;
import com.melnetor.inteliscope.controllers.MetaDataController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class SurfaceRecorder {

    private MediaRecorder mMediaRecorder;
    private File mVideoFile;

    /**
     * Frame rate, bit rates and audio settings come from the high-quality camcorder profile. A
     * null size uses the profile's own frame size. The output format is set before the encoders,
     * as MediaRecorder requires.
     */
    private void setProfileManually(Size selectedSize) {
        final CamcorderProfile profile = CamcorderProfile.get( CamcorderProfile.QUALITY_HIGH );
        mMediaRecorder.setOutputFormat( MediaRecorder.OutputFormat.MPEG_4 );
        mMediaRecorder.setVideoFrameRate( profile.videoFrameRate );
        if( selectedSize == null ) {
            mMediaRecorder.setVideoSize( profile.videoFrameWidth, profile.videoFrameHeight );
        } else {
            mMediaRecorder.setVideoSize(selectedSize.getWidth(), selectedSize.getHeight());
        }
        mMediaRecorder.setVideoEncodingBitRate( profile.videoBitRate );
        mMediaRecorder.setVideoEncoder( MediaRecorder.VideoEncoder.H264 );
        mMediaRecorder.setAudioEncodingBitRate( profile.audioBitRate );
        mMediaRecorder.setAudioChannels( profile.audioChannels );
        mMediaRecorder.setAudioSamplingRate( profile.audioSampleRate );
        mMediaRecorder.setAudioEncoder( profile.audioCodec );
    }

    public Surface getSurface() {
        // MediaRecorder.getSurface exists only from API 21 and is valid only after prepare, so
        // callers should ask for it after startRecording has returned true.
        if ( (mMediaRecorder != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) ) {
            return mMediaRecorder.getSurface();
        }
        return null;
    }

    public boolean startRecording(CameraManager.VideoResultCallback videoResultCallback) {
        // Each recording gets a new recorder: stopRecording and a failed start release it.
        if (mMediaRecorder == null) {
            mMediaRecorder = new MediaRecorder();
        }

        // Step 1: Set sources
        mMediaRecorder.setAudioSource( MediaRecorder.AudioSource.MIC );

        mMediaRecorder.setVideoSource( MediaRecorder.VideoSource.SURFACE );

        // Step 2: Set the profile values manually
        setProfileManually(null);

        // The metadata file is derived from the video file, so each recording gets its own pair of
        // files.
        mVideoFile = Utils.generateUniqueFile();
        File metaFile = Utils.generateMetaFile( InteliscopeApplication.getInstance(), mVideoFile );
        // Step 3: Set output file
        mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());

        // Step 4: Prepare configured MediaRecorder and start recording
        try {
            // Any exception from prepare or start is caught below, not only IOException.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            // A failure in prepare or start releases the recorder, deletes the unfinished file and
            // is reported as a failed video.
            mMediaRecorder.release();
            mMediaRecorder = null;
            mVideoFile.delete();
            videoResultCallback.onVideoFailed();
            return false;
        }
        // This step is reached only after a successful start. A failure to start metadata tracking
        // only prints a stack trace, and the method still returns true.
        MetaDataController.getInstance()
                          .updateMetaDataResource( MetaDataController.MetaData.RECORD_BUTTON_FILENAME,
                                           R.drawable.camera_button_down );
        try {
            MetaDataController.getInstance().startTracking( metaFile );
        } catch ( FileNotFoundException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Needs a prior successful startRecording: mMediaRecorder and mVideoFile are used without null
     * checks.
     */
    public void stopRecording(CameraManager.VideoResultCallback videoResultCallback) {
        boolean success = true;
        MetaDataController.getInstance().stopTracking();
        MetaDataController.getInstance()
                          .updateMetaDataResource( MetaDataController.MetaData.RECORD_BUTTON_FILENAME,
                                                   R.drawable.camera_button );
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stopped right after starting; the unusable file is then deleted.
            mMediaRecorder.stop();
        } catch (Exception e) {
            success = false;
            mVideoFile.delete();
        }
        // The recorder is reset and released; the next startRecording makes a new one.
        mMediaRecorder.reset();
        mMediaRecorder.release();
        mMediaRecorder = null;
        if (success) {
            // The file is passed to the callback before mVideoFile is cleared below.
            videoResultCallback.onVideoSaved( mVideoFile );
        } else {
            videoResultCallback.onVideoFailed();
        }
        mVideoFile = null;

        try {
            // Blocks the calling thread for 500 ms after the callback has already been told the
            // result.
            Thread.sleep( 500 );
        } catch ( InterruptedException e ) {
            e.printStackTrace();
        }
    }

}
