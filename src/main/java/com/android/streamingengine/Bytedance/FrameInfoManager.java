/*
 * Keeps a bounded pool of reusable FrameInfo objects and a rolling frame-rate counter for a named
 * stream. Frames are taken with obtain, handed back with recycle and emptied by release. Neither
 * pool call blocks, so an empty pool yields null and a full one refuses the frame. FrameStatistics
 * does not touch the pool; it only reads the clock, counts frames and drops, and logs once per
 * hundred frames.
 */
package com.android.streamingengine.Bytedance;

import com.android.cloudgame.utils.log.ALogUtil;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingDeque;

public class FrameInfoManager {

    private static final String TAG = "FrameInfoManager";
    private final LinkedBlockingDeque<FrameInfo> frames;

    /**
     * Capacity is fixed here; LinkedBlockingDeque rejects a size below 1 with
     * IllegalArgumentException.
     */
    public FrameInfoManager(int size) {
        frames = new LinkedBlockingDeque<FrameInfo>(size);
    }

    /**
     * Returns the head frame without waiting, or null when the pool is empty, so callers need
     * their own fallback for null.
     */
    public FrameInfo obtain() {
        return frames.poll();
    }

    /**
     * Returns false and discards the frame instead of waiting when the pool already holds its full
     * capacity.
     */
    public boolean recycle(FrameInfo frame) {
        return frames.offer(frame);
    }

    public int size() {
        return frames.size();
    }

    /**
     * Only frames currently sitting in the pool lose their buffers; frames that were obtained and
     * not yet recycled keep theirs.
     */
    public void release() {
        if (frames != null) {
            for (final FrameInfo iter: frames) {
                releaseFrameInfo(iter);
            }
            frames.clear();
        }
    }

    private void releaseFrameInfo(FrameInfo frameInfo) {
        if (frameInfo != null) {
            frameInfo.buffer = null;
            frameInfo.extentBuffer = null;
        }
    }

    public static class FrameStatistics {
        private final String name;
        private int frameCount;
        private int dropCount;
        private long lastTime;
        private long diffTime;
        private long currentTime;
        private double frequent;
        private String bufferType;

        public FrameStatistics(String name) {
            this.name = name;
            frameCount = 0;
            dropCount = 0;
            lastTime = 0;
            diffTime = 0;
            currentTime = 0;
            frequent = 0.0;
        }

        public void setBufferType(String type) {
            this.bufferType = type;
        }

        /**
         * Zeroing lastTime makes the next onFrame start a fresh timing window instead of measuring
         * from an old timestamp.
         */
        public void reset() {
            frameCount = 0;
            dropCount = 0;
            lastTime = 0;
            diffTime = 0;
            currentTime = 0;
            frequent = 0.0;
        }

        public void dropFrame() {
            dropCount++;
        }

        /**
         * The first call only stores the start time. When the counter reaches 100, the rate is 100
         * frames over the elapsed milliseconds, e.g. 2000 ms gives 100*1000/2000 = 50.0, and the
         * counters restart. Between reports the last computed rate is returned, 0 before the first
         * one. A zero interval makes the double division Infinity, which the int cast turns into
         * Integer.MAX_VALUE.
         */
        public int onFrame() {
            frameCount++;
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            } else if (frameCount == 100) {
                currentTime = System.currentTimeMillis();
                diffTime = currentTime - lastTime;
                frequent = 100.0 * 1000 / diffTime;
                lastTime = currentTime;
                ALogUtil.d(TAG,  name + " " +  bufferType + " fps:" + frequent + " drops:" + dropCount);
                frameCount = 0;
                dropCount = 0;
            }
            return (int)frequent;
        }
    }


    public static class FrameInfo {
        public long seiCheckId;
        public long seiOfferTimeNano;
        public long frameCaptureTimeNano;
        public long frameCaptureConvTimeNano;
        public long frameIndex;

        public ByteBuffer buffer;
        public ByteBuffer extentBuffer;
        public int width;
        public int height;
        public int stride;
        public int format;
        public int rotation;
        public long captureElapse;
        public long convertElapse;
        public long timeStamp;
        public int textureID;

        @Override
        public String toString() {
            return "FrameInfo{"
                    + "buffer=" + buffer
                    + ", width=" + width
                    + ", height=" + height
                    + ", format=" + format
                    + ", rotation=" + rotation
                    + ", captureElapse=" + captureElapse
                    + ", convertElapse=" + convertElapse
                    + ", timeStamp=" + timeStamp
                    + ", textureID=" + textureID
                    + ", stride=" + stride
                    + '}';
        }
    }
}
