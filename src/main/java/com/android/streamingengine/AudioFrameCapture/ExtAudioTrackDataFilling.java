package com.android.streamingengine.AudioFrameCapture;

/** Declared for the build; [nodes] fills its behaviour. */
public class ExtAudioTrackDataFilling {
    public interface IOnPushAudioData {
        boolean pushExternalAudioFrame(GameAudioFrame frame, long requestTime);
    }
}
