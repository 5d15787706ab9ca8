/*
 * Stand-in for the NV hardware-composer client, a device that isn't here. It fills the hardware
 * context with the size and format of its frames and, once started, hands the listener generated
 * I420 frames of the current target size every 33 ms until stopped. One instance serves the
 * process.
 */
package com.android.streamingengine.Bytedance;

public class FrameCaptureNative extends GeneratedFrameCapture {
    private static final FrameCaptureNative sInstance = new FrameCaptureNative();

    public static FrameCaptureNative getInstance() {
        return sInstance;
    }

    private FrameCaptureNative() {
        super("nvhwc_client_capture");
    }

    @Override
    public void getHwContext(HWDeviceContext hwContext) {
        hwContext.width = mTargetWidth;
        hwContext.height = mTargetHeight;
        hwContext.format = FORMAT_I420;
    }
}
