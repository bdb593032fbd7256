/*
 * Runs a Callable on a new single-thread executor and blocks the constructor until the task
 * finishes or the timeout passes. On timeout the task is cancelled with an interrupt and isTimeout
 * reports true. The callable's result and any exception it throws are discarded.
 */
package com.zendavel.qsync.common.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ThreadTimeOut {

    private boolean mIsTimeout = false;

    public ThreadTimeOut(Callable<String> threadCallable, int timeout, TimeUnit timeUnit) {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<String> future = executorService.submit(threadCallable);
        try {
            // Blocks the constructing thread for up to timeout units. Interrupt and execution
            // failures are swallowed and count as not timed out.
            future.get(timeout, timeUnit);
        } catch (InterruptedException | ExecutionException e) {

        } catch (TimeoutException e) {
            future.cancel(true);
            mIsTimeout = true;
        }
        // Runs on every path, so each instance's thread is used for one task and then stopped.
        executorService.shutdownNow();
    }

    public ThreadTimeOut(Callable<String> threadCallable, int timeout) {
        this(threadCallable, timeout, TimeUnit.SECONDS);
    }

    public boolean isTimeout() {
        return mIsTimeout;
    }
}
