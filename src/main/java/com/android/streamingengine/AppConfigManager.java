/*
 * A single instance with public volatile flags, so a flag set on one thread is seen by readers on
 * other threads without locking.
 */
package com.android.streamingengine;

/**
 * Process-wide switches the library's caller sets; all are off until set.
 */
public class AppConfigManager {
    private static final AppConfigManager mInstance = new AppConfigManager();

    public volatile boolean mFixedRotation = false;
    public volatile boolean mEnableCamera = false;
    public volatile boolean mEnableMic = false;

    public static AppConfigManager getInstance() {
        return mInstance;
    }
}
