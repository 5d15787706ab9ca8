package com.android.streamingengine.AudioFrameCapture;

/**
 * Passed between the engine and the library's caller; no line of the library reads its values.
 */
public enum GameAudioChannel {
}
