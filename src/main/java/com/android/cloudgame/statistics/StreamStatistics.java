package com.android.cloudgame.statistics;

/** Declared for the build; [capture] fills its behaviour. */
public class StreamStatistics {
    public void setTargetInfo(int width, int height, int maxKbps, int minKbps, int fps) {
    }

    public void onCaptureFrame(long captureElapse, int width, int height) {
    }

    public void onConvertFrame(long convertElapse) {
    }

    public void onDuplicateFrame() {
    }

    public void onPushFrame(int stride, int height, long pushTimeUs) {
    }

    public void onCaptureAudioFrame() {
    }

    public void onInputMessage() {
    }

    public void onAppLaunched() {
    }

    public void clear() {
    }
}
