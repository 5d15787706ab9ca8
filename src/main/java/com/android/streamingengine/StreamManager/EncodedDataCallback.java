/*
 * Callback interface a record node's encoder reports its output and failures through.
 */
package com.android.streamingengine.StreamManager;

/**
 * Takes what a record node's H.264 encoder produces.
 */
public interface EncodedDataCallback {
    /**
     * One encoded buffer (codec config buffers included), its presentation time in microseconds
     * and whether it is a key frame. Called on the encoder's thread.
     */
    void onEncodedData(byte[] data, long presentationTimeUs, boolean isKeyFrame);

    /**
     * Reports a failure as text instead of data.
     */
    void onEncodingError(String error);
}
