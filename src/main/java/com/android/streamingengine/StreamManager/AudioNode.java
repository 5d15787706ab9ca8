package com.android.streamingengine.StreamManager;

import android.content.Context;

import com.android.streamingengine.AudioFrameCapture.ExtAudioTrackDataFilling;

/** Declared for the build; [nodes] fills its behaviour. */
public class AudioNode {
    public void init(ExtAudioTrackDataFilling.IOnPushAudioData pusher, Context context) {
    }

    public void start() {
    }

    public void stop() {
    }

    public void relese() {
    }

    public boolean hasRecordingException() {
        return false;
    }
}
