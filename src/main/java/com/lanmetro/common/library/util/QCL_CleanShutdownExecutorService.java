package com.lanmetro.common.library.util;

import com.lanmetro.debugtools.DebugLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A fixed-size thread pool whose shutdown waits a moment for the running jobs, then interrupts
 * what is still running.
 */
public class QCL_CleanShutdownExecutorService extends ThreadPoolExecutor {

    private static final long SHUTDOWN_WAIT_SECONDS = 5;

    public QCL_CleanShutdownExecutorService(int poolSize) {
        super(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    @Override
    public void shutdown() {
        super.shutdown();
        try {
            if (!awaitTermination(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS)) {
                shutdownNow();
            }
        } catch (InterruptedException e) {
            DebugLog.log(e);
            shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
