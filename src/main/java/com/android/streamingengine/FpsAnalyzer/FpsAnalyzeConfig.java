package com.android.streamingengine.FpsAnalyzer;

/** What an fps analysis run does besides measuring: the frame dumps it writes. */
public class FpsAnalyzeConfig {
    /** Folder of the dumps, under the app's files folder. */
    public String mDumpDir = "fps_dump";
    /** Frames written per dump kind (YUV, OES texture, audio); 0 writes none. */
    public int mDumpFrameCount = 0;
}
