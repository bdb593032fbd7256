package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.lanmetro.common.library.datastruct.QCL_Session;

/**
 * What every NAS background task has: the session it was started with, the daemon pid, the start
 * time shown in the list, and the state last read from the NAS. Subclasses read and cancel the
 * task through their own controller call.
 */
public abstract class BackgroundTaskBase implements BackgroundTask {

	protected QCL_Session session = null;
	protected int pid = -1;
	protected String startTime = "";
	/**
	 * Starts as a fresh state with status -1 (unknown), so the task counts as running until its
	 * first query.
	 */
	protected NasDaemonTaskState state = new NasDaemonTaskState();

	public BackgroundTaskBase(QCL_Session session, int pid, String startTime){
		this.session = session;
		this.pid = pid;
		this.startTime = startTime;
	}

	public QCL_Session getSession()
	{
		return this.session;
	}

	public int getPid()
	{
		return this.pid;
	}

	public String getStartTime()
	{
		return this.startTime;
	}

	public NasDaemonTaskState getState()
	{
		return this.state;
	}

	@Override
	public boolean isRunning() {
		return this.state.getStatus() == NasDaemonTaskState.STATUS_UNKNOWN || this.state.isProcessing();
	}

	/**
	 * Success that is no longer processing. A failed or cancelled task has ended but is not
	 * completed.
	 */
	@Override
	public boolean hasCompleted() {
		return this.state.isSuccess() && !this.state.isProcessing();
	}
}
