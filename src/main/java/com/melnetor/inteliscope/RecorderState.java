package com.melnetor.inteliscope;

/**
 * Lets other components ask whether recording is in progress.
 */
public interface RecorderState {

    /**
     * Tells whether the camera is currently recording.
     * 
     * @return whether the camera is currently recording
     */
    boolean isRecording();
}
