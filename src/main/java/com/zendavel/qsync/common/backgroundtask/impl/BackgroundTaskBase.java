package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.lanmetro.common.library.datastruct.QCL_Session;

import java.util.ArrayList;

/**
 * What every NAS background task has: the session it was started with, the daemon pid, the start
 * time shown in the list, the source folder, destination and file names, and the state last read
 * from the NAS. Subclasses read and cancel the task through their own controller call.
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
	protected String from = "";
	protected String to = "";
	protected ArrayList<String> files = null;
	/**
	 * Set by a status listener once it has handled the end of the task, so later updates are
	 * ignored.
	 */
	private boolean mEndOfTask = false;
	protected BackgroundTaskItemDrawer mDrawer = null;

	public BackgroundTaskBase(Builder<?> builder){
		this.session = builder.session;
		this.pid = builder.pid;
		this.startTime = builder.startTime;
		this.from = builder.from;
		this.to = builder.to;
		this.files = builder.files;
		// A state handed over from the request is kept, so a failed request shows as failed
		// without any query.
		if (builder.state != null) {
			this.state = builder.state;
		}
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

	public String getSource()
	{
		return this.from;
	}

	public String getDestination()
	{
		return this.to;
	}

	public ArrayList<String> getFiles()
	{
		return this.files;
	}

	public boolean isEndOfTask()
	{
		return this.mEndOfTask;
	}

	public void setEndOfTask(boolean endOfTask)
	{
		this.mEndOfTask = endOfTask;
	}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer()
	{
		return this.mDrawer;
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

	/**
	 * False when a field every task needs is missing: then no server call is made and the previous
	 * state is kept. A task with a destination checks it as well.
	 */
	protected boolean checkPrecondition(){
		if(this.session == null)
			return false;
		if(this.pid < 0)
			return false;
		if(this.from.isEmpty())
			return false;
		if(this.files == null || this.files.size() == 0)
			return false;
		return !this.startTime.isEmpty();
	}

	//
	// Builder class
	//
	public static abstract class Builder<T extends BackgroundTaskBase> {

		private QCL_Session session = null;
		private int pid = -1;
		private String from = "";
		private String to = "";
		private ArrayList<String> files = null;
		private String startTime = "";
		private NasDaemonTaskState state = null;

		public Builder<T> setSession(QCL_Session session){
			this.session = new QCL_Session(session);
			return this;
		}

		public Builder<T> setPid(int pid){
			this.pid = pid;
			return this;
		}

		public Builder<T> setSource(String from){
			this.from = from;
			return this;
		}

		public Builder<T> setDestination(String to){
			this.to = to;
			return this;
		}

		public Builder<T> setStartTime(String startTime){
			this.startTime = startTime;
			return this;
		}

		/**
		 * Keeps a copy of the names, so later changes to the caller's list do not reach the task.
		 */
		public Builder<T> setFileList(ArrayList<String> files){
			this.files = new ArrayList<String>(files);
			return this;
		}

		public Builder<T> setState(NasDaemonTaskState state){
			this.state = state;
			return this;
		}

		public abstract T build();
	}
}
