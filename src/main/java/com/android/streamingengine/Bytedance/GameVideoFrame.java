/*
 * The capture fills the size, format and timing fields through newFrame() and the backend, and
 * deliver() reads captureElapse and convertElapse.
 */
package com.android.streamingengine.Bytedance;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * One captured frame on its way from a capture backend through StreamNode into the engine.
 * format: 0 to 3 CPU buffers (2 is the NV21 layout TextureToYUV writes), 4 and 5 frames after
 * which the node keeps repainting, 11 an OES texture.
 */
public class GameVideoFrame {
    public ByteBuffer buffer;
    /**
     * Used by the texture formats, 4 and 11.
     */
    public int textureId;
    public long cuArray;
    public int stride;
    public int width;
    public int height;
    public int format;
    public int rotation;
    /** Nanoseconds. */
    public long timestamp;
    /**
     * Both elapses are in milliseconds as the backends measure them.
     */
    public long captureElapse;
    public long convertElapse;
    /** SEI carried with the frame. */
    public ByteBuffer extentData;
    public int mFrameDetectionAlgo;
    public List<OpInfo> mOpList;

    public long mSeiDetectId;
    public long mPodRecvDetectNano;
    /**
     * System.nanoTime() at capture, a monotonic clock unlike timestamp.
     */
    public long mPodCapFrameNano;
    public long mPodRgb2YuvBeginNano;
    public long mPodRgb2YuvEndNano;
    /**
     * Copied from BaseFrameCapture's frame counter.
     */
    public long mPodCapFrameIndex;

    /** Set in zero-copy mode: the consumer calls recycle() once it is done with the buffer. */
    public FrameRecycle frameRecycle;

    public interface FrameRecycle {
        void recycle();
    }
}
