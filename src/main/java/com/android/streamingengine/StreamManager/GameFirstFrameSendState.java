package com.android.streamingengine.StreamManager;

/**
 * Passed between the engine and the library's caller; no line of the library reads its values.
 */
public enum GameFirstFrameSendState {
}
