package com.android.streamingengine.Bytedance;

/**
 * Passed between the engine and the library's caller; no line of the library reads its values.
 */
public enum GameMediaStreamType {
}
