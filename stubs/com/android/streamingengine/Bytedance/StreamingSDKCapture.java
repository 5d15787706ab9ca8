/*
 * Stand-in for the in-container streaming SDK's CPU capture, which isn't here. Once started it
 * hands the listener generated I420 frames of the current target size every 33 ms until stopped.
 * In zero-copy mode each frame's buffer comes from a pool and goes back to it when the consumer
 * calls frameRecycle.
 */
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;
import com.android.streamingengine.StreamManager.StreamNode;

public class StreamingSDKCapture extends GeneratedFrameCapture {
    private static final int POOL_SIZE = 6;
    private final boolean mIsZeroCopy;
    private final FrameInfoManager mPool = new FrameInfoManager(POOL_SIZE);

    public StreamingSDKCapture(StreamNode node, Boolean isZeroCopy) {
        super("streaming_sdk_capture");
        mIsZeroCopy = isZeroCopy;
    }

    @Override
    protected GameVideoFrame generate(long index) {
        if (!mIsZeroCopy) {
            return super.generate(index);
        }
        FrameInfo info = mPool.obtain();
        if (info == null) {
            info = new FrameInfo();
        }
        GameVideoFrame frame = i420Frame(info.buffer, index);
        info.buffer = frame.buffer;
        final FrameInfo held = info;
        frame.frameRecycle = () -> mPool.recycle(held);
        return frame;
    }

    @Override
    protected void close() {
        super.close();
        mPool.release();
    }
}
