/*
 * Stand-in part shared by the capture devices and SDKs that can't be had here (FrameCaptureNative,
 * StreamingSDKCapture, StreamingSDKTextureCapture). Once started it hands the listener one frame
 * of plain generated content at the current target size every 33 ms until stopped.
 */
package com.android.streamingengine.Bytedance;

import android.os.Handler;

import com.android.cloudgame.utils.BlockingRunnable;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

abstract class GeneratedFrameCapture extends BaseFrameCapture {
    private static final long FRAME_PERIOD_MS = 33;
    private ScheduledExecutorService mClock;
    private ByteBuffer mBuffer;
    private long mCount = 0;

    GeneratedFrameCapture(String name) {
        super(name);
    }

    /** Runs on the backend's thread. */
    private final Runnable mTick = () -> {
        if (mStarted) {
            long begin = System.currentTimeMillis();
            GameVideoFrame frame = generate(mCount++);
            frame.convertElapse = System.currentTimeMillis() - begin;
            deliver(frame);
        }
    };

    /**
     * A clock of its own paces the frames, each run on the backend's thread; a frame that takes
     * longer than the period delays the next one rather than piling up. The clock's thread is a
     * daemon, as a shared instance is never released.
     */
    @Override
    protected void open() throws Exception {
        Handler handler = mHandler;
        mClock = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, mName + "_clock");
            thread.setDaemon(true);
            return thread;
        });
        mClock.scheduleAtFixedRate(() -> new BlockingRunnable(mTick).postAndWait(handler, 0),
                0, FRAME_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    protected void resize() throws Exception {
    }

    @Override
    protected void close() {
        mClock.shutdownNow();
        mBuffer = null;
    }

    /** By default an I420 frame in one buffer that is reused for the next frame. */
    protected GameVideoFrame generate(long index) {
        GameVideoFrame frame = i420Frame(mBuffer, index);
        mBuffer = frame.buffer;
        return frame;
    }

    /**
     * An I420 frame of the target size written into buffer, or into a new buffer when buffer is
     * missing or of another size: a gray ramp that moves with index, neutral chroma.
     */
    protected GameVideoFrame i420Frame(ByteBuffer buffer, long index) {
        GameVideoFrame frame = newFrame(FORMAT_I420);
        int lumaSize = frame.width * frame.height;
        int size = lumaSize + 2 * ((frame.width + 1) / 2) * ((frame.height + 1) / 2);
        if (buffer == null || buffer.capacity() != size) {
            buffer = ByteBuffer.allocate(size);
        }
        fillRamp(buffer.array(), frame.width, frame.height, index);
        Arrays.fill(buffer.array(), lumaSize, size, (byte) 128);
        frame.buffer = buffer;
        return frame;
    }

    /** Each of the rows rowBytes long takes the value (row + index) mod 256. */
    protected static void fillRamp(byte[] data, int rowBytes, int rows, long index) {
        for (int row = 0; row < rows; row++) {
            Arrays.fill(data, row * rowBytes, (row + 1) * rowBytes, (byte) (row + index));
        }
    }
}
