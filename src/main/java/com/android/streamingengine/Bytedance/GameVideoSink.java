package com.android.streamingengine.Bytedance;

/**
 * Receives remote video from the engine; implemented by the library's caller.
 */
public interface GameVideoSink {
}
