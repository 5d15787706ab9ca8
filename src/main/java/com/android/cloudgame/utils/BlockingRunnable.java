/*
 * Wraps one task with a one-shot latch. postAndWait posts a wrapper that counts the latch down
 * after the task, whether the task returns or throws, and the caller waits on that latch.
 */
package com.android.cloudgame.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Runs a task on a handler's thread and waits until it has run there. */
public class BlockingRunnable {
    private final Runnable mTask;
    private final CountDownLatch mDone = new CountDownLatch(1);

    public BlockingRunnable(Runnable task) {
        mTask = task;
    }

    /**
     * Posts the task to the handler and returns once it has run, or false when the timeout (ms, 0
     * for no limit) passes first or the handler's looper is quitting. On the handler's own thread
     * the task runs at once.
     */
    public boolean postAndWait(Handler handler, long timeout) {
        // On the handler's own thread, waiting would block the looper that must run the task, so
        // it runs inline.
        if (Looper.myLooper() == handler.getLooper()) {
            mTask.run();
            return true;
        }
        if (!handler.post(() -> {
            try {
                mTask.run();
            } finally {
                mDone.countDown();
            }
        })) {
            return false;
        }
        try {
            if (timeout <= 0) {
                mDone.await();
                return true;
            }
            // After a timeout the posted task still runs later; false only means the caller
            // stopped waiting.
            return mDone.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
