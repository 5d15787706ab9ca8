/*
 * Every method is synchronized, because frames are added on the producer side while recycle()
 * comes from the consumer. Example: add A, add B, then recycle() makes A the last frame; a second
 * recycle() makes B the last and returns A to the pool.
 */
package com.android.streamingengine.Bytedance;

import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;

import java.util.ArrayDeque;

/**
 * Zero-copy hand-back: holds pushed frames until the consumer calls recycle() through
 * GameVideoFrame.frameRecycle, oldest first. The frame let go last stays as the one to resend,
 * and the one it replaces goes back to the pool.
 */
public class PushPendingMgr implements GameVideoFrame.FrameRecycle {
    private final FrameInfoManager mPool;
    /**
     * The size is only an initial capacity; add() never refuses a frame.
     */
    private final ArrayDeque<FrameInfo> mPending;
    /**
     * Kept out of the pool so it can be sent again.
     */
    private FrameInfo mLastFrame;

    public PushPendingMgr(FrameInfoManager pool, int size) {
        mPool = pool;
        mPending = new ArrayDeque<>(size);
    }

    /** Holds a frame handed to the consumer. */
    public synchronized void add(FrameInfo frame) {
        mPending.add(frame);
    }

    /** The consumer is done with the oldest held frame. */
    @Override
    public synchronized void recycle() {
        FrameInfo frame = mPending.poll();
        if (frame == null) {
            return;
        }
        // The identity check keeps a frame that was added twice from going back to the pool while
        // it is still the last frame.
        if (mLastFrame != null && mLastFrame != frame) {
            mPool.recycle(mLastFrame);
        }
        mLastFrame = frame;
    }

    public synchronized FrameInfo getLastVideoFrame() {
        return mLastFrame;
    }

    /** The number of frames the consumer still holds. */
    public synchronized int size() {
        return mPending.size();
    }

    /** Drops the held frames without returning them to the pool. */
    public synchronized void clear() {
        // mLastFrame is kept.
        mPending.clear();
    }

    /** Drops the held frames and the last one. */
    public synchronized void release() {
        mPending.clear();
        mLastFrame = null;
    }
}
