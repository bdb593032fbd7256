package com.zendavel.qsync.common.backgroundtask;

/**
 * A job that runs on the NAS after a request returned its pid (delete, copy, move, compress).
 * BackgroundTaskManager keeps the tasks and asks each one for its status until it has ended.
 */
public interface BackgroundTask {
	/** Reads the task's state from the NAS again. */
	void queryStatus();

	/** Asks the NAS to stop the task. */
	void cancel();

	BackgroundTaskItemDrawer getItemDrawer();

	/** True while the state is not known yet or the NAS still works on the task. */
	boolean isRunning();

	/** True when the NAS finished the task successfully. */
	boolean hasCompleted();
}
