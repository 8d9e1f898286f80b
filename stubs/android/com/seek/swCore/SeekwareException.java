/*
 * Stand-in for the Seek thermal SDK (com.seek.swCore.SeekwareException). This is NOT the real SDK.
 */
package com.seek.swCore;

/** Thrown when a device cannot be opened, e.g. without permission. */
public class SeekwareException extends Exception {
    public SeekwareException(String message) {
        super(message);
    }
}
