/*
 * Declares the camera operations that controllers reach through a shared reference;
 * DistanceController calls zoomIn, zoomOut and getZoom, and can be handed a different
 * implementation later.
 */
package com.melnetor.inteliscope.controllers;

import com.melnetor.inteliscope.flash.FlashMode;

/**
 * Common camera controls: recording, flash, zoom and translation of the preview.
 */
public interface CameraInterface {

    boolean record();

    boolean isRecording();

    void loadStateFromPreferences(float translateX, float translateY);

    void setFlashMode(FlashMode flashMode);

    int zoomIn();

    int zoomOut();

    int getZoom();

    int translateX(int deltaX);

    int translateY(int deltaY);

    int setTranslateX(int translateX);

    int setTranslateY(int translateY);

    int getTranslateX();

    int getTranslateY();
}
