/*
 * Stand-in for the Seek thermal SDK (com.seek.swCore.SeekwareLut). This is NOT the real SDK: the
 * colour tables are simple gradients of its own.
 */
package com.seek.swCore;

/**
 * Colour tables. Each maps a frame's coldest..hottest reading (0..1) onto evenly spaced colour
 * stops, blending between neighbours.
 */
public enum SeekwareLut {
    LUT_WHITEHOT(0xFF000000, 0xFFFFFFFF),
    LUT_BLACKHOT(0xFFFFFFFF, 0xFF000000),
    LUT_REDHOT(0xFF000000, 0xFF606060, 0xFFC0C0C0, 0xFFFF0000),
    LUT_IRON(0xFF000000, 0xFF500080, 0xFFD02040, 0xFFFF9000, 0xFFFFFFA0),
    LUT_RAINBOW(0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000);

    private final int[] mStops;

    SeekwareLut(int... stops) {
        mStops = stops;
    }

    /** ARGB of position t (0 coldest, 1 hottest). */
    int argb(float t) {
        float pos = Math.max(0f, Math.min(1f, t)) * (mStops.length - 1);
        int i = Math.min((int) pos, mStops.length - 2);
        float f = pos - i;
        int from = mStops[i];
        int to = mStops[i + 1];
        int argb = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            argb |= Math.round(a + (b - a) * f) << shift;
        }
        return argb;
    }
}
