package com.selnelor.rmservice.utils;

import android.os.SystemClock;

import com.selnelor.rmservice.LogHelper;

/**
 * Polls isCorrectState() every mTimeStep ms until it returns true, mTimeout ms pass, or cancel()
 * is called; the loop blocks the calling thread.
 */
public class CheckStateTask implements Runnable {
    private static final String TAG = "CheckStateTask";
    private long mTimeout;
    private long mTimeStep;
    /**
     * Volatile so that cancel() called from another thread is seen by the polling loop.
     */
    private volatile boolean mIsStop = false;

    /**
     * @param timeout the check state timeout
     * @param timeStep the time interval of each check
     */
    public CheckStateTask(long timeout, long timeStep) {
        mTimeout = timeout;
        mTimeStep = timeStep;
    }

    @Override
    public void run() {

        long startTime = SystemClock.elapsedRealtime();
        // poll the state until it is correct, the timeout expires or the task is cancelled
        while (!mIsStop) {
            if (isCorrectState()) {
                long costTime = SystemClock.elapsedRealtime() - startTime;
                LogHelper.debug(TAG, "get correct state! cost " + costTime + "ms.");
                onSuccess();
                return;
            }

            // Checked after the state test, so a state that turns correct on the last poll still
            // succeeds. The real wait can pass mTimeout by up to one mTimeStep plus one
            // isCorrectState() call.
            if (SystemClock.elapsedRealtime() - startTime > mTimeout) {
                LogHelper.warning(TAG, "wait state timeout.");
                onTimeout();
                return;
            }

            SystemClock.sleep(mTimeStep);
        }

        // The loop only ends here after cancel(), so cancellation is reported through onTimeout().
        if (mIsStop) {
            LogHelper.debug(TAG, "cancel check state task");
            onTimeout();
        }

    }

    /**
     * cancel() leaves mIsStop set, so a later run() without reset() goes straight to onTimeout().
     */
    public void reset() {
        mIsStop = false;
    }

    /**
     * cancel to check the state, then execute onTimeout
     */
    public void cancel() {
        mIsStop = true;
    }

    /**
     * the action when the state is correct
     */
    protected void onSuccess() {}

    /**
     * the action when times out
     */
    protected void onTimeout() {}

    /**
     * check whether state is correct.
     * @return true if the state is correct, otherwise return false.
     */
    protected boolean isCorrectState() {
        return false;
    }
}
