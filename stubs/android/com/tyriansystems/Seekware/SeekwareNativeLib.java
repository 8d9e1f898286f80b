/*
 * Stand-in for the Seek thermal SDK's native library wrapper
 * (com.tyriansystems.Seekware.SeekwareNativeLib). This is NOT the real SDK: it holds only the frame
 * format the app reads.
 */
package com.tyriansystems.Seekware;

public final class SeekwareNativeLib {

    private SeekwareNativeLib() {
    }

    /** Size of one display frame: cols x rows pixels of 4 bytes (ARGB). */
    public static class frameFormat {
        private final int mCols;
        private final int mRows;

        public frameFormat(int cols, int rows) {
            mCols = cols;
            mRows = rows;
        }

        public int getCols() {
            return mCols;
        }

        public int getRows() {
            return mRows;
        }

        public int getTotalFrameSizeInBytes() {
            return mCols * mRows * 4;
        }
    }
}
