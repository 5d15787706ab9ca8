/*
 * Callers set the profile piece by piece as they learn it, and getTargetStreamDsp computes the
 * description from one consistent snapshot, since every public method locks the instance. Nothing
 * is derived until that call. reset clears everything except the two encode percents, which stay
 * at 0 and 100 until setEncodeInfo changes them.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;

/**
 * The video profile of one node: what it asked for (target), what the config expects, the fps
 * and bitrate configured, crop, orientation and codec. getTargetStreamDsp() turns them into the
 * description the engine encodes with. Values of 0 or below leave a setting as it is.
 */
public class VideoConfigManager {
    /** The codec type the engine reports for H.265 (1 is H.264). */
    private static final int CODEC_H265 = 2;

    private int mTargetWidth;
    private int mTargetHeight;
    private int mTargetFps;
    private int mTargetKbps;
    private int mExpectWidth;
    private int mExpectHeight;
    private int mConfigureKbps;
    /**
     * With 0, minKbps stays 0 until setEncodeInfo is called.
     */
    private int mMinBitratePercent = 0;
    /**
     * With 100, an H.265 stream keeps the H.264 bitrate.
     */
    private int mH265BitratePercent = 100;
    private int mCropWidth;
    private int mCropHeight;
    private boolean mCropMode;
    private int mRotation;
    private int mCodecType;

    public synchronized void setTargetResolution(int width, int height) {
        if (width > 0 && height > 0) {
            mTargetWidth = width;
            mTargetHeight = height;
        }
    }

    /** A set expected resolution wins over the target one. */
    public synchronized void setExpectResolution(int width, int height) {
        if (width > 0 && height > 0) {
            mExpectWidth = width;
            mExpectHeight = height;
        }
    }

    public synchronized void setTargetFps(int fps) {
        if (fps > 0) {
            mTargetFps = fps;
        }
    }

    public synchronized void setTargetKbps(int kbps) {
        if (kbps > 0) {
            mTargetKbps = kbps;
        }
    }

    /**
     * Keeps the bitrate configured for the stream; the fps is not kept. Forced, the bitrate
     * replaces the one configured; otherwise it only fills one not configured yet.
     */
    public synchronized void setConfigureFpsKbps(int fps, int kbps, boolean force) {
        // A kbps of 0 or below is ignored even when forced.
        if (kbps > 0 && (force || mConfigureKbps == 0)) {
            mConfigureKbps = kbps;
        }
    }

    public synchronized int getConfigureBitrate() {
        return mConfigureKbps;
    }

    /**
     * minBitratePercent: minKbps as a percent of maxKbps. h265BitratePercent: the bitrate an
     * H.265 stream gets, as a percent of the H.264 one.
     */
    public synchronized void setEncodeInfo(int minBitratePercent, int h265BitratePercent) {
        // Unlike the other setters, these take any int without a range check.
        mMinBitratePercent = minBitratePercent;
        mH265BitratePercent = h265BitratePercent;
    }

    public synchronized void setVideoCropInfo(int width, int height, boolean cropMode) {
        // No range check: a zero or negative side means no crop size, which turns off both crop
        // and orientation lock.
        mCropWidth = width;
        mCropHeight = height;
        mCropMode = cropMode;
    }

    /** Crop the screen to the crop size rather than scale it: crop mode with a size set. */
    public synchronized boolean getCrop() {
        return mCropMode && hasCropSize();
    }

    /** A crop size fixes the picture, so its orientation is locked. */
    public synchronized boolean getLockOrientation() {
        return hasCropSize();
    }

    private boolean hasCropSize() {
        return mCropWidth > 0 && mCropHeight > 0;
    }

    /** Rotation in degrees; 90 and 270 are landscape. */
    public synchronized void setVideoOrientation(int rotation) {
        mRotation = rotation;
    }

    /** Returns true only when the codec changed. */
    public synchronized boolean setVideoCodecType(int codecType) {
        if (codecType == mCodecType) {
            return false;
        }
        // The codec starts at 0, so the first call with any non-zero codec reports a change.
        mCodecType = codecType;
        return true;
    }

    /**
     * The expected size if set, else the target one, swapped in landscape; the target fps; the
     * target bitrate, scaled for H.265, and the minimum bitrate from it.
     */
    public synchronized VideoStreamDescription getTargetStreamDsp() {
        VideoStreamDescription des = new VideoStreamDescription();
        // Both expected sides must be positive to be used; if nothing was set at all, the
        // description is 0x0.
        boolean expect = mExpectWidth > 0 && mExpectHeight > 0;
        des.width = expect ? mExpectWidth : mTargetWidth;
        des.height = expect ? mExpectHeight : mTargetHeight;
        // Only exactly 90 and 270 swap, so -90 or 450 keep the unswapped order; e.g. 1280x720 at
        // 90 becomes 720x1280.
        if (mRotation == 90 || mRotation == 270) {
            int tmp = des.width;
            des.width = des.height;
            des.height = tmp;
        }
        des.frameRate = mTargetFps;
        // Integer math rounds down: 4000 kbps with H.265 at 70 percent gives 4000*70/100 = 2800
        // max, and a 50 percent minimum then gives 1400.
        des.maxKbps = mCodecType == CODEC_H265 ? mTargetKbps * mH265BitratePercent / 100 : mTargetKbps;
        des.minKbps = des.maxKbps * mMinBitratePercent / 100;
        return des;
    }

    public synchronized int getTargetWidth() {
        return mTargetWidth;
    }

    public synchronized int getTargetHeight() {
        return mTargetHeight;
    }

    public synchronized int getTargetFps() {
        return mTargetFps;
    }

    public synchronized int getTargetKbps() {
        return mTargetKbps;
    }

    /** Forgets the profile of the session; the encode percents stay. */
    public synchronized void reset() {
        mTargetWidth = mTargetHeight = mTargetFps = mTargetKbps = 0;
        mExpectWidth = mExpectHeight = 0;
        mConfigureKbps = 0;
        mCropWidth = mCropHeight = 0;
        mCropMode = false;
        mRotation = 0;
        mCodecType = 0;
    }
}
