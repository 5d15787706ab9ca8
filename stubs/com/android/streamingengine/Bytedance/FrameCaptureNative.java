/*
 * Stand-in for the NV hardware-composer client, a device that isn't here. Once started, it hands
 * the listener generated I420 frames of the current target size every 33 ms until stopped. One
 * instance serves the process.
 */
package com.android.streamingengine.Bytedance;

public class FrameCaptureNative extends GeneratedFrameCapture {
    private static final FrameCaptureNative mInstance = new FrameCaptureNative();

    public static FrameCaptureNative getInstance() {
        return mInstance;
    }

    private FrameCaptureNative() {
        super("nvhwc_client_capture");
    }
}
