/*
 * Each entry pairs an operation string with its time and index.
 */
package com.android.streamingengine.Bytedance;

/**
 * A touch operation attached to the next frame for the touch dump.
 */
public class OpInfo {
    public String mOpStr;
    public long mOpTimeMs;
    public long mIndex;
}
