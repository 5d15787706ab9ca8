/*
 * The counting calls and target changes take the object's lock. The network figures are volatile
 * and written without it, so setStreamInfo never waits on a thread that is counting. No timer
 * runs: each counting call checks whether its window is due, so a room whose pipeline goes quiet
 * reports nothing until its next frame or message.
 */
package com.android.cloudgame.statistics;

import android.os.SystemClock;

import com.android.cloudgame.Monitor.MonitorEngineHelper;

/**
 * Counts one room's capture pipeline in windows of the report interval: captured, converted,
 * duplicated and pushed frames with their times, audio frames and input messages. When a window
 * has lasted the interval (none when it is 0), the next count reports its rates and average
 * times, with the target and the latest rtt and loss, as a "stream_capture_stats" event, and a
 * new window starts. clear() ends the statistics.
 */
public class StreamStatistics {
    private final String mRoomId;
    private final int mCaptureType;
    private final int mReportInterval;
    /**
     * Reports carry -1 until the first setStreamInfo.
     */
    private volatile int mRtt = -1;
    private volatile double mVideoLossRate;
    private volatile boolean mPSNROn;
    private int mTargetWidth;
    private int mTargetHeight;
    private int mTargetMaxKbps;
    private int mTargetMinKbps;
    private int mTargetFps;
    private boolean mAppLaunched;
    /**
     * Once set by clear() it stays set; counting goes on but reportIfDue returns early.
     */
    private boolean mEnded;

    /**
     * The first window starts when the object is built, not at the first frame.
     */
    private long mWindowStart = SystemClock.elapsedRealtime();
    private int mCaptureWidth;
    private int mCaptureHeight;
    private int mCaptured;
    private long mCaptureMs;
    private int mConverted;
    private long mConvertMs;
    private int mDuplicated;
    private int mPushed;
    private long mPushUs;
    private int mAudioFrames;
    private int mInputMessages;

    public StreamStatistics(String roomId, int captureType, int reportIntervalMs) {
        mRoomId = roomId;
        mCaptureType = captureType;
        mReportInterval = reportIntervalMs;
    }

    public synchronized void setTargetInfo(int width, int height, int maxKbps, int minKbps, int fps) {
        mTargetWidth = width;
        mTargetHeight = height;
        mTargetMaxKbps = maxKbps;
        mTargetMinKbps = minKbps;
        mTargetFps = fps;
    }

    /** The latest network figures, carried by the following reports. */
    public void setStreamInfo(int rtt, double videoLossRate, boolean isPSNROn) {
        mRtt = rtt;
        mVideoLossRate = videoLossRate;
        mPSNROn = isPSNROn;
    }

    public synchronized void onCaptureFrame(long captureElapse, int width, int height) {
        mCaptured++;
        mCaptureMs += captureElapse;
        mCaptureWidth = width;
        mCaptureHeight = height;
        reportIfDue();
    }

    public synchronized void onConvertFrame(long convertElapse) {
        mConverted++;
        mConvertMs += convertElapse;
        reportIfDue();
    }

    public synchronized void onDuplicateFrame() {
        mDuplicated++;
        reportIfDue();
    }

    public synchronized void onPushFrame(int stride, int height, long pushTimeUs) {
        mPushed++;
        mPushUs += pushTimeUs;
        reportIfDue();
    }

    public synchronized void onCaptureAudioFrame() {
        mAudioFrames++;
        reportIfDue();
    }

    public synchronized void onInputMessage() {
        mInputMessages++;
        reportIfDue();
    }

    /** Marks the reports from now on as after the app's launch. */
    public synchronized void onAppLaunched() {
        mAppLaunched = true;
    }

    /** Ends the statistics: no more reports. */
    public synchronized void clear() {
        mEnded = true;
    }

    /**
     * Called only from the synchronized counting methods, so it runs under the lock that guards
     * the counters.
     */
    private void reportIfDue() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - mWindowStart;
        // Example: interval 5000 and a window started at 10000; a frame at 14999 returns here, and
        // one at 15020 reports an interval_ms of 5020, the real length, not 5000.
        if (mEnded || mReportInterval <= 0 || elapsed < mReportInterval) {
            return;
        }
        // Capture and convert averages are in ms and push in µs, as their callers pass them;
        // capture size, target and app_launched are not reset and carry into later windows.
        MonitorEngineHelper.report(mRoomId, "stream_capture_stats",
                "capture_type", mCaptureType, "interval_ms", elapsed, "app_launched", mAppLaunched,
                "capture_size", mCaptureWidth + "x" + mCaptureHeight,
                "capture_fps", rate(mCaptured, elapsed), "capture_ms", average(mCaptureMs, mCaptured),
                "convert_fps", rate(mConverted, elapsed), "convert_ms", average(mConvertMs, mConverted),
                "duplicate_fps", rate(mDuplicated, elapsed),
                "push_fps", rate(mPushed, elapsed), "push_us", average(mPushUs, mPushed),
                "audio_fps", rate(mAudioFrames, elapsed), "input_messages", mInputMessages,
                "target", mTargetWidth + "x" + mTargetHeight + "@" + mTargetFps,
                "target_kbps", mTargetMinKbps + "-" + mTargetMaxKbps,
                "rtt", mRtt, "video_loss_rate", mVideoLossRate, "psnr_on", mPSNROn);
        mWindowStart = now;
        // The next window starts at this report, not at the planned boundary, so windows drift by
        // however late the triggering call came.
        mCaptured = mConverted = mDuplicated = mPushed = mAudioFrames = mInputMessages = 0;
        mCaptureMs = mConvertMs = mPushUs = 0;
    }

    private static double rate(int count, long elapsedMs) {
        // elapsedMs is never 0 here, since a report needs at least the positive interval to have
        // passed. Example: 300 frames in 5020 ms gives 59.76 fps.
        return count * 1000.0 / elapsedMs;
    }

    private static double average(long total, int count) {
        // A kind with no frames in the window reports 0 instead of dividing by zero. Example: 1500
        // ms over 300 captures gives 5.0 ms.
        return count == 0 ? 0 : (double) total / count;
    }
}
