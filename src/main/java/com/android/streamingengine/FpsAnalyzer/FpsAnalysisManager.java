/*
 * Counts captured and pushed video frames and, once a second on its own thread, logs both rates
 * with the target fps and the latest render stats; it also writes a limited number of frame and
 * audio dumps. start resets the counters, makes the dump folder when dumps are wanted and
 * schedules the first log. stop clears mConfig, which every counter and dump call checks, and
 * quits the thread. init must run before a start that dumps, because the folder lies under the
 * context's files folder.
 */
package com.android.streamingengine.FpsAnalyzer;

import android.content.Context;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.android.cloudgame.utils.TextureToYUV;
import com.android.cloudgame.utils.log.ALogUtil;
import com.android.streamingengine.Bytedance.DumpHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Between start and stop, measures capture and push fps each second and logs them against the
 * target fps and the render stats last given; when the config asks for dumps, the Dump calls write
 * up to its number of frames per kind to files in its folder. Outside start and stop it does
 * nothing.
 */
public class FpsAnalysisManager {
    private static final String TAG = "FpsAnalysis";
    private static final long PERIOD_MS = 1000;
    private static final FpsAnalysisManager mInstance = new FpsAnalysisManager();

    private Context mContext;
    /**
     * Non-null exactly between start and stop; the counter and dump calls read it without the
     * lock, hence volatile.
     */
    private volatile FpsAnalyzeConfig mConfig;
    private File mDumpDir;
    private HandlerThread mThread;
    private Handler mHandler;
    private final AtomicInteger mCaptured = new AtomicInteger();
    private final AtomicInteger mPushed = new AtomicInteger();
    /**
     * Frames taken so far for each dump file name; each distinct name has its own quota.
     */
    private final Map<String, Integer> mDumped = new ConcurrentHashMap<>();
    /**
     * Start of the current measuring window, reset at each log so the rates use the real elapsed
     * time.
     */
    private long mWindowStart;
    private volatile int mTargetFps;
    private volatile String mRenderStats = "none";

    public static FpsAnalysisManager getInstance() {
        return mInstance;
    }

    public void init(Context context) {
        mContext = context;
    }

    public synchronized void start(FpsAnalyzeConfig config) {
        // Ends any previous run first, so calling start twice leaves a single logging thread.
        stop();
        mCaptured.set(0);
        mPushed.set(0);
        mDumped.clear();
        // The folder is made only when dumps are wanted; with 0 frames takeDump never passes.
        if (config.mDumpFrameCount > 0) {
            mDumpDir = new File(mContext.getFilesDir(), config.mDumpDir);
            mDumpDir.mkdirs();
        }
        mConfig = config;
        mThread = new HandlerThread("FpsAnalysis");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mWindowStart = SystemClock.elapsedRealtime();
        mHandler.postDelayed(this::logFps, PERIOD_MS);
        ALogUtil.i(TAG, "start, dumps " + config.mDumpFrameCount + " to " + mDumpDir);
    }

    public synchronized void stop() {
        if (mConfig == null) {
            return;
        }
        mConfig = null;
        // quitSafely lets messages already due run and drops the pending delayed log; a log that
        // still runs sees mConfig null and stops rescheduling.
        mThread.quitSafely();
        mThread = null;
        ALogUtil.i(TAG, "stop");
    }

    private synchronized void logFps() {
        if (mConfig == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: 62 captured frames over a 1.03 s window log as 60.2 fps; getAndSet(0) reads and
        // zeroes each counter at once, so frames counted meanwhile go to the next window.
        double seconds = (now - mWindowStart) / 1000.0;
        mWindowStart = now;
        ALogUtil.i(TAG, String.format("capture fps %.1f push fps %.1f target %d render %s",
                mCaptured.getAndSet(0) / seconds, mPushed.getAndSet(0) / seconds, mTargetFps, mRenderStats));
        // Reschedules itself, giving one log per period until stop.
        mHandler.postDelayed(this::logFps, PERIOD_MS);
    }

    public void setTargetFps(int fps) {
        mTargetFps = fps;
    }

    public void onVideoCaptureFrame() {
        if (mConfig != null) {
            mCaptured.incrementAndGet();
        }
    }

    public void onVideoPushFrame() {
        if (mConfig != null) {
            mPushed.incrementAndGet();
        }
    }

    public void onFpsStats(int type, double fps, double renderAvgTime, double renderMaxTime, double renderMinTime) {
        if (mConfig != null) {
            // Kept as a formatted string, so logFps shows only the latest stats and older ones are
            // overwritten.
            mRenderStats = String.format("type %d fps %.1f avg %.1f max %.1f min %.1f",
                    type, fps, renderAvgTime, renderMaxTime, renderMinTime);
        }
    }

    /** True when the dump of this name has frames left; counts the frame. */
    private boolean takeDump(String name) {
        FpsAnalyzeConfig config = mConfig;
        // merge adds one to the name's count and returns the new value. Example: with
        // mDumpFrameCount 3, calls return 1, 2 and 3 (dumped), then 4 onward (skipped); the count
        // keeps growing after the quota is used.
        return config != null && mDumped.merge(name, 1, Integer::sum) <= config.mDumpFrameCount;
    }

    private void dump(String name, ByteBuffer buffer) {
        // Every frame of one name goes to the same path in mDumpDir.
        DumpHelper.dumpByteBuffer(buffer, new File(mDumpDir, name).getPath(), true);
    }

    public void DumpYuvFrame(ByteBuffer buffer, int stride, int width, int height) {
        // The name carries the size and stride, so frames of a new size start their own file and
        // quota.
        String name = "video_" + width + "x" + height + "_stride" + stride + ".yuv";
        if (buffer != null && takeDump(name)) {
            dump(name, buffer);
        }
    }

    /**
     * Converts the OES texture to NV21 at stride x height and dumps it; runs on the thread whose GL
     * context holds the texture.
     */
    public void DumpTextureOESFrame(int textureId, int stride, int height) {
        String name = "texture_" + stride + "x" + height + ".nv21";
        if (!takeDump(name)) {
            return;
        }
        TextureToYUV converter = new TextureToYUV();
        // The converter is made and torn down for each dumped frame, using the calling thread's
        // current EGL display.
        int rowStride = converter.InitContext(EGL14.eglGetCurrentDisplay(), stride, height, 1);
        // NV21 holds 1.5 bytes per pixel: a row stride of 1088 and height 1920 give 1088*1920*3/2
        // = 3,133,440 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * height * 3 / 2);
        converter.TextureToYUV(textureId, buffer, 0f);
        converter.UninitContext();
        dump(name, buffer);
    }

    public void DumpAudioFrame(ByteBuffer buffer) {
        if (buffer != null && takeDump("audio.pcm")) {
            dump("audio.pcm", buffer);
        }
    }
}
