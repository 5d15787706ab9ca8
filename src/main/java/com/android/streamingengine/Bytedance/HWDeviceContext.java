package com.android.streamingengine.Bytedance;

/**
 * The hardware context a capture fills for the engine before it is created: the size and format
 * of the frames the capture device will hand over.
 */
public class HWDeviceContext {
    public int width;
    public int height;
    public int format;
}
