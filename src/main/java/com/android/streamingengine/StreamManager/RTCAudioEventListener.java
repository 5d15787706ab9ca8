package com.android.streamingengine.StreamManager;

/**
 * The caller's listener for the engine's audio events; handed through to the engine.
 */
public interface RTCAudioEventListener {
}
