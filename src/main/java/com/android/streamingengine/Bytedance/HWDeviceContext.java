package com.android.streamingengine.Bytedance;

/**
 * The hardware context a capture fills for the engine before it is created.
 */
public class HWDeviceContext {
}
