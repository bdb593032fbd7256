package com.lanmetro.common.library.threadpool;

import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool running jobs by priority. Each job has an id and a group: waiting jobs of the group put
 * first (setPriorityFirstByGroupId) run before the others, and within that order the job with the
 * lowest id runs first. A job's result is ignored; its exceptions are logged.
 */
public class QCL_ThreadPool {

    /** A job of the pool. */
    public interface JobCallable extends Callable<Long> {
        /**
         * Called on the pool thread just before call().
         * @param jobId     the id the job was submitted with
         * @param groupId   the group it was submitted with
         * @param waitCount how many jobs are still waiting
         */
        void onThreadStart(long jobId, int groupId, int waitCount);

        /** Asks the job to stop; with mayInterruptIfRunning its thread is interrupted too. */
        void interrupt(boolean mayInterruptIfRunning);
    }

    /** A job that remembers the thread running it, so interrupt can stop it. */
    public abstract static class QCL_Job implements JobCallable {
        private volatile Thread mRunningThread = null;
        private volatile boolean mInterrupted = false;

        @Override
        public void onThreadStart(long jobId, int groupId, int waitCount) {
        }

        @Override
        public void interrupt(boolean mayInterruptIfRunning) {
            mInterrupted = true;
            Thread thread = mRunningThread;
            if (mayInterruptIfRunning && thread != null) {
                thread.interrupt();
            }
        }

        public boolean isInterrupted() {
            return mInterrupted;
        }
    }

    private final class JobRunnable implements Runnable, Comparable<JobRunnable> {
        private final long mJobId;
        private final int mGroupId;
        private final long mSequence;
        private final JobCallable mJob;

        JobRunnable(long jobId, int groupId, JobCallable job) {
            mJobId = jobId;
            mGroupId = groupId;
            mSequence = mSubmitCount.getAndIncrement();
            mJob = job;
        }

        @Override
        public int compareTo(JobRunnable other) {
            boolean firstGroup = mGroupId == mFirstGroupId;
            boolean otherFirstGroup = other.mGroupId == mFirstGroupId;
            if (firstGroup != otherFirstGroup) {
                return firstGroup ? -1 : 1;
            }
            if (mJobId != other.mJobId) {
                return mJobId < other.mJobId ? -1 : 1;
            }
            return Long.compare(mSequence, other.mSequence);
        }

        @Override
        public void run() {
            synchronized (mRunningJobs) {
                mRunningJobs.add(mJob);
            }
            QCL_Job job = mJob instanceof QCL_Job ? (QCL_Job) mJob : null;
            if (job != null) {
                job.mRunningThread = Thread.currentThread();
            }
            try {
                mJob.onThreadStart(mJobId, mGroupId, mQueue.size());
                mJob.call();
            } catch (Exception e) {
                DebugLog.log(e);
            } finally {
                if (job != null) {
                    job.mRunningThread = null;
                }
                synchronized (mRunningJobs) {
                    mRunningJobs.remove(mJob);
                }
            }
        }
    }

    private final String mName;
    private final PriorityBlockingQueue<Runnable> mQueue = new PriorityBlockingQueue<>();
    private final ThreadPoolExecutor mExecutor;
    private final Set<JobCallable> mRunningJobs = new HashSet<>();
    private final AtomicInteger mSubmitCount = new AtomicInteger(0);
    private volatile int mFirstGroupId = Integer.MIN_VALUE;

    /**
     * @param name         names the pool's threads
     * @param singleThread true to run one job at a time, false to run as many as the device has
     *                     processors
     */
    public QCL_ThreadPool(String name, boolean singleThread) {
        mName = name;
        int size = singleThread ? 1 : Math.max(1, Runtime.getRuntime().availableProcessors());
        final AtomicInteger threadCount = new AtomicInteger(0);
        mExecutor = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, mQueue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, mName + "-" + threadCount.incrementAndGet());
            }
        });
    }

    public void SubmitJob(long jobId, int groupId, JobCallable job) {
        if (job == null || mExecutor.isShutdown()) {
            return;
        }
        mExecutor.execute(new JobRunnable(jobId, groupId, job));
    }

    /** Drops the waiting jobs submitted with jobId; a running one goes on. */
    public void removeJobById(long jobId) {
        Iterator<Runnable> it = mQueue.iterator();
        while (it.hasNext()) {
            Runnable r = it.next();
            if (r instanceof JobRunnable && ((JobRunnable) r).mJobId == jobId) {
                mQueue.remove(r);
            }
        }
    }

    /** Makes the waiting jobs of groupId run before all others. */
    public void setPriorityFirstByGroupId(int groupId) {
        mFirstGroupId = groupId;
        // The queue orders its entries when they are added, so they are added again.
        List<Runnable> waiting = new ArrayList<>();
        mQueue.drainTo(waiting);
        mQueue.addAll(waiting);
    }

    public boolean isShutdown() {
        return mExecutor.isShutdown();
    }

    /** Drops the waiting jobs and interrupts the running ones. */
    public void shutdownNow() {
        mExecutor.shutdownNow();
        synchronized (mRunningJobs) {
            for (JobCallable job : mRunningJobs) {
                job.interrupt(true);
            }
        }
    }
}
