package com.zendavel.qsync.common.backgroundtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendavel.qsync.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundTaskBase;
import com.zendavel.qsync.controller.NasDaemonTaskState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskManagerTest {

    /** A NAS job that reports 50 % on its first query and is done (status 1, 100 %) on the second. */
    static class TwoStepTask extends BackgroundTaskBase {
        final AtomicInteger queries = new AtomicInteger();

        TwoStepTask(NasDaemonTaskState initial) {
            super(new BackgroundDeleteTask.Builder().setPid(7).setStartTime("2024/01/01 10:00:00").setState(initial));
        }
        public void queryStatus() {
            NasDaemonTaskState next = new NasDaemonTaskState();
            if (queries.incrementAndGet() == 1) {
                next.setStatus(NasDaemonTaskState.STATUS_PROCESSING);
                next.setPercent(50);
            } else {
                next.setStatusSuccess(pid);
            }
            state = next;
        }
        public void cancel() { }
        public BackgroundTaskItemDrawer getItemDrawer() { return null; }
    }

    @Test
    public void pollsRunningTasksToTheEndAndCountsThem() throws Exception {
        BackgroundTaskManager manager = BackgroundTaskManager.getInstance();
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicInteger updates = new AtomicInteger();
        // Like the copy listener: unregisters itself from inside onUpdate once the task ended.
        StatusUpdateListener listener = new StatusUpdateListener() {
            public void onUpdate(BackgroundTask task) {
                updates.incrementAndGet();
                if (task.hasCompleted()) {
                    BackgroundTaskManager.getInstance().setStatusUpdateListener(this, false);
                    done.countDown();
                }
            }
        };
        manager.setStatusUpdateListener(listener, true);
        manager.startUpdateStatus();
        // The manager is one per process: count from what other tests left in it.
        int incomplete = manager.getIncompleteTaskCount();
        try {
            // A delete the NAS refused is kept for the list but never asked again.
            NasDaemonTaskState refused = new NasDaemonTaskState();
            refused.setStatus(NasDaemonTaskState.STATUS_FAILED);
            TwoStepTask failed = new TwoStepTask(refused);
            manager.add(failed);
            assertEquals(0, manager.getRunningTaskCount());
            assertEquals(incomplete + 1, manager.getIncompleteTaskCount());

            // Added while the update thread waits: it wakes and polls until the job is done.
            TwoStepTask task = new TwoStepTask(null);
            manager.add(task);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            assertEquals(2, updates.get());
            Thread.sleep(1500);
            assertEquals(2, task.queries.get());
            assertEquals(0, failed.queries.get());
            assertEquals(0, manager.getRunningTaskCount());
            assertEquals(incomplete + 1, manager.getIncompleteTaskCount());
        } finally {
            manager.stopUpdateStatus();
        }
    }
}
