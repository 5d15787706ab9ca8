package com.android.streamingengine.StreamManager;

/** Declared for the build; [nodes] fills its behaviour. */
public interface EncodedDataCallback {
    void onEncodingError(String error);
}
