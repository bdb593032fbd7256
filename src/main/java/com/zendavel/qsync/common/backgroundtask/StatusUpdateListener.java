package com.zendavel.qsync.common.backgroundtask;

/**
 * Told by BackgroundTaskManager each time a task's status has been read again from the NAS. It is
 * called on the manager's update thread, not the UI thread.
 */
public interface StatusUpdateListener {
	void onUpdate(BackgroundTask task);
}
