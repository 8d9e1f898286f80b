/*
 * Carries a width and height as final ints; fromCameraSize copies them out of a Camera.Size, whose
 * fields stay mutable, so later changes there do not reach it.
 */
package com.melnetor.inteliscope.util;

import android.hardware.Camera;

/**
 * Immutable width and height pair in pixels.
 */
public class Size {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public static Size fromCameraSize(Camera.Size size) {
        return new Size(size.width, size.height);
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
