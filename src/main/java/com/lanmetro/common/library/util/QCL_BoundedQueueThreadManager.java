/*
 * Owns a Vector of threads and a QCL_CleanShutdownExecutorService pool, both sized by the
 * constructor and created in init; deinit shuts the pool down. init succeeds only while both
 * fields are null, and deinit only once both are set. deinit leaves both fields set, so a second
 * init on the same instance returns FAILED.
 */
package com.lanmetro.common.library.util;

import java.util.Vector;

public class QCL_BoundedQueueThreadManager {
    public static final int DEFAULT_TASK_QUEUE_SIZE = 10;
    public enum ErrorCode{
        SUCCESS,
        FAILED,
        UNKNOWN,
    }
    private int mTaskQueueSize = DEFAULT_TASK_QUEUE_SIZE;
    private int mThreadPoolSize = 5;
    private Vector<Thread> mTaskQueue;
    private QCL_CleanShutdownExecutorService mThreadPool;

    public QCL_BoundedQueueThreadManager() {
        mTaskQueue = null;
        mThreadPool = null;
    }

    /**
     * A negative taskQueueSize makes the Vector constructor in init throw
     * IllegalArgumentException.
     */
    public QCL_BoundedQueueThreadManager(int taskQueueSize, int threadPoolSize) {
        this();
        mTaskQueueSize = taskQueueSize;
        mThreadPoolSize = threadPoolSize;
    }

    public ErrorCode init(){
        if(mTaskQueue != null) return ErrorCode.FAILED;
        if(mThreadPool != null) return ErrorCode.FAILED;
        mTaskQueue = new Vector<Thread>(mTaskQueueSize);
        mThreadPool = new QCL_CleanShutdownExecutorService(mThreadPoolSize);
        return ErrorCode.SUCCESS;
    }

    public ErrorCode deinit(){
        if(mTaskQueue == null) return ErrorCode.FAILED;
        if(mThreadPool == null) return ErrorCode.FAILED;
        mThreadPool.shutdown();
        return ErrorCode.SUCCESS;
    }
}
