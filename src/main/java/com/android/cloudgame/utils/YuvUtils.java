/*
 * Decides from luma alone whether a frame is black or gray. It scans row by row and stops at the
 * first row after which the values seen so far spread too far or turn bright.
 */
package com.android.cloudgame.utils;

/** Checks on YUV 4:2:0 frames. */
public class YuvUtils {
    /** Luma values may spread this much and the frame still counts as flat. */
    private static final int FLAT_SPREAD = 8;
    /** A flat frame at or below this luma is black or gray; above it, it is bright. */
    private static final int MAX_GRAY_LUMA = 160;
    /** Row and column step of the sampled check (algo other than 0). */
    private static final int SAMPLE_STEP = 16;

    /**
     * True when the luma plane (stride x height bytes at the start of data) is flat, every value
     * within FLAT_SPREAD of the others, at a black or gray level. Algo 0 reads every luma byte;
     * any other algo reads a grid of every SAMPLE_STEP-th byte of every SAMPLE_STEP-th row.
     */
    public static boolean isGrayFullBlack(byte[] data, int stride, int height, int algo) {
        int step = algo == 0 ? 1 : SAMPLE_STEP;
        int min = 255;
        int max = 0;
        for (int y = 0; y < height; y += step) {
            for (int i = y * stride, end = i + stride; i < end; i += step) {
                int luma = data[i] & 0xff;
                min = Math.min(min, luma);
                max = Math.max(max, luma);
            }
            // min and max run over all rows read so far. Example: values 16 and 30 spread 14 and
            // give false; a frame all at 16 gives true, as does height 0.
            if (max - min > FLAT_SPREAD || max > MAX_GRAY_LUMA) {
                return false;
            }
        }
        return true;
    }
}
