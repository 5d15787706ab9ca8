package com.android.streamingengine;

/**
 * Identifies a remote stream; the library only passes it between the engine and its caller.
 */
public class GameStreamInfo {
}
