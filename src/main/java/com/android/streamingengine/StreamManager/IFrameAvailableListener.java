/*
 * A one-method callback; IStreamNode extends it, so every node consumes frames.
 */
package com.android.streamingengine.StreamManager;

import com.android.streamingengine.Bytedance.GameVideoFrame;

/**
 * Where a capture backend hands each frame.
 */
public interface IFrameAvailableListener {
    void onFrameAvailable(GameVideoFrame frame);
}
