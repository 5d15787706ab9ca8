package com.android.streamingengine.Bytedance;

/**
 * Receives remote audio from the engine; implemented by the library's caller.
 */
public interface GameAudioSink {
}
