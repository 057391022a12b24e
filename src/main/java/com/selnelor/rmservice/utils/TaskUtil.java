package com.selnelor.rmservice.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on background threads. A posted task may block (polling loops, stream readers), so
 * each one gets a thread of its own when no idle thread is left.
 */
public class TaskUtil {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void post(Runnable task) {
        EXECUTOR.execute(task);
    }
}
