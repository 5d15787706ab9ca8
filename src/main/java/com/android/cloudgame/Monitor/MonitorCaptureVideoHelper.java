package com.android.cloudgame.Monitor;

import com.android.cloudgame.statistics.StreamStatistics;

/** Declared for the build; [capture] fills its behaviour. */
public class MonitorCaptureVideoHelper {
    private static final MonitorCaptureVideoHelper sInstance = new MonitorCaptureVideoHelper();

    public static MonitorCaptureVideoHelper getInstance() {
        return sInstance;
    }

    public void setCaptureReportInterval(int intervalMs) {
    }

    public StreamStatistics createStreamStatistics(String roomId, int captureType) {
        return new StreamStatistics();
    }

    public void updateStreamInfo(int rtt, double videoLossRate, boolean isPSNROn) {
    }

    public void clear() {
    }
}
