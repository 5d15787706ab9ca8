/*
 * Keeps every room's StreamStatistics in one process-wide list. createStreamStatistics builds each
 * with the current report interval and remembers it. updateStreamInfo copies the latest rtt and
 * loss into all of them, and clear ends and drops them all.
 */
package com.android.cloudgame.Monitor;

import com.android.cloudgame.statistics.StreamStatistics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Creates each room's capture statistics and feeds them the engine's latest network figures. */
public class MonitorCaptureVideoHelper {
    private static final MonitorCaptureVideoHelper mInstance = new MonitorCaptureVideoHelper();

    /**
     * Copy-on-write lets updateStreamInfo and clear iterate over a snapshot while another thread
     * adds statistics.
     */
    private final List<StreamStatistics> mStatistics = new CopyOnWriteArrayList<>();
    private volatile int mCaptureReportInterval;

    public static MonitorCaptureVideoHelper getInstance() {
        return mInstance;
    }

    /** The report interval, in ms, of statistics created from now on; 0 reports nothing. */
    public void setCaptureReportInterval(int intervalMs) {
        mCaptureReportInterval = intervalMs;
    }

    public StreamStatistics createStreamStatistics(String roomId, int captureType) {
        // The interval is read once here; changing it later leaves existing statistics at the
        // value they were built with.
        StreamStatistics statistics = new StreamStatistics(roomId, captureType, mCaptureReportInterval);
        mStatistics.add(statistics);
        return statistics;
    }

    public void updateStreamInfo(int rtt, double videoLossRate, boolean isPSNROn) {
        for (StreamStatistics statistics : mStatistics) {
            statistics.setStreamInfo(rtt, videoLossRate, isPSNROn);
        }
    }

    /** Ends every statistics created and forgets them. */
    public void clear() {
        for (StreamStatistics statistics : mStatistics) {
            statistics.clear();
        }
        mStatistics.clear();
    }
}
