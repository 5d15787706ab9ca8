package com.android.streamingengine.Bytedance;

import com.android.streamingengine.Bytedance.FrameInfoManager.FrameInfo;

/** Declared for the build; [capture] fills its behaviour. */
public class PushPendingMgr implements GameVideoFrame.FrameRecycle {
    public PushPendingMgr(FrameInfoManager pool, int size) {
    }

    public void add(FrameInfo frame) {
    }

    @Override
    public void recycle() {
    }

    public FrameInfo getLastVideoFrame() {
        return null;
    }

    public int size() {
        return 0;
    }

    public void clear() {
    }

    public void release() {
    }
}
