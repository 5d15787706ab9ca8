package com.android.streamingengine.FpsAnalyzer;

import android.content.Context;

import java.nio.ByteBuffer;

/** Declared for the build; [capture] fills its behaviour. */
public class FpsAnalysisManager {
    private static final FpsAnalysisManager sInstance = new FpsAnalysisManager();

    public static FpsAnalysisManager getInstance() {
        return sInstance;
    }

    public void init(Context context) {
    }

    public void start(FpsAnalyzeConfig config) {
    }

    public void stop() {
    }

    public void setTargetFps(int fps) {
    }

    public void onVideoCaptureFrame() {
    }

    public void onVideoPushFrame() {
    }

    public void onFpsStats(int type, double fps, double renderAvgTime, double renderMaxTime, double renderMinTime) {
    }

    public void DumpYuvFrame(ByteBuffer buffer, int stride, int width, int height) {
    }

    public void DumpTextureOESFrame(int textureId, int stride, int height) {
    }

    public void DumpAudioFrame(ByteBuffer buffer) {
    }
}
