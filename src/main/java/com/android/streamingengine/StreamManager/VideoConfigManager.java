package com.android.streamingengine.StreamManager;

import com.android.streamingengine.CaptureConfigure.VideoStreamDescription;

/** Declared for the build; [clarity] fills its behaviour. */
public class VideoConfigManager {
    public void setTargetResolution(int width, int height) {
    }

    public void setExpectResolution(int width, int height) {
    }

    public void setTargetFps(int fps) {
    }

    public void setTargetKbps(int kbps) {
    }

    public void setConfigureFpsKbps(int fps, int kbps, boolean force) {
    }

    public int getConfigureBitrate() {
        return 0;
    }

    public void setEncodeInfo(int minBitratePercent, int h265BitratePercent) {
    }

    public void setVideoCropInfo(int width, int height, boolean cropMode) {
    }

    public boolean getCrop() {
        return false;
    }

    public boolean getLockOrientation() {
        return false;
    }

    public void setVideoOrientation(int rotation) {
    }

    public boolean setVideoCodecType(int codecType) {
        return false;
    }

    public VideoStreamDescription getTargetStreamDsp() {
        return new VideoStreamDescription();
    }

    public int getTargetWidth() {
        return 0;
    }

    public int getTargetHeight() {
        return 0;
    }

    public int getTargetFps() {
        return 0;
    }

    public int getTargetKbps() {
        return 0;
    }

    public void reset() {
    }
}
