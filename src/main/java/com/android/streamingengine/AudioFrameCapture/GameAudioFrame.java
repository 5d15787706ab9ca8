/*
 * Holds one audio frame's PCM bytes in a single public buffer.
 */
package com.android.streamingengine.AudioFrameCapture;

import java.nio.ByteBuffer;

/**
 * One frame of PCM audio.
 */
public class GameAudioFrame {
    public ByteBuffer buffer;
}
