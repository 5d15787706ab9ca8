/*
 * Owns the session's system-audio capture and forwards start and stop to it. init must come first:
 * before it and after relese every call does nothing and hasRecordingException returns false.
 */
package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;

/**
 * The game's audio in the main process: while a session runs it captures the system audio and
 * pushes each frame through the given IOnPushAudioData (StreamManager) into every node.
 */
public class AudioNode {
    private ExtAudioTrackDataFilling mCapture;

    public void init(ExtAudioTrackDataFilling.IOnPushAudioData pusher, Context context) {
        // Each init replaces the capture with a new one bound to pusher.
        mCapture = new ExtAudioTrackDataFilling(pusher);
    }

    public void start() {
        if (mCapture != null) {
            mCapture.start();
        }
    }

    public void stop() {
        if (mCapture != null) {
            mCapture.stop();
        }
    }

    /**
     * Stops the capture and drops it; the node needs init again.
     */
    public void relese() {
        stop();
        mCapture = null;
    }

    /**
     * True once the recorder failed to start or a read failed.
     */
    public boolean hasRecordingException() {
        return mCapture != null && mCapture.hasException();
    }
}
