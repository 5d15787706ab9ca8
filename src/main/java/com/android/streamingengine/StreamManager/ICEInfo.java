package com.android.streamingengine.StreamManager;

/**
 * An ICE server entry held in StreamingConfig.mIceInfos for the engine.
 */
public class ICEInfo {
}
