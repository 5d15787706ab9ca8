package com.android.cloudgame.utils;

import android.os.Handler;

/** Declared for the build; [capture] fills its behaviour. */
public class BlockingRunnable {
    private final Runnable mTask;

    public BlockingRunnable(Runnable task) {
        mTask = task;
    }

    public boolean postAndWait(Handler handler, long timeout) {
        mTask.run();
        return true;
    }
}
