package com.android.streamingengine.Bytedance;

/**
 * The hardware context handed to the engine's init, which a capture may fill (getHwContext); it
 * holds nothing here.
 */
public class HWDeviceContext {
}
