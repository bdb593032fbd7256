package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Tracks a copy job on the NAS by pid: the files named in the source folder, going to the
 * destination folder. It polls get_copy_status (or the daemon list) through ListController.
 */
public class BackgroundCopyTask extends BackgroundTaskBase {

	private String from = "";
	private String to = "";
	private ArrayList<String> files = null;
	/**
	 * Set by a status listener once it has handled the end of the task, so later updates are
	 * ignored.
	 */
	private boolean mEndOfTask = false;
	private BackgroundFileTaskItemDrawer mDrawer = null;

	public BackgroundCopyTask(Builder builder){
		super(builder.session, builder.pid, builder.startTime);
		this.from = builder.from;
		this.to = builder.to;
		this.files = builder.files;
		this.mDrawer = new BackgroundFileTaskItemDrawer(this, R.drawable.ab_ic_action_copy,
				R.string.str_copy, R.string.str_copying, this.from, this.to, this.files);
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
	public void queryStatus() {
		// If any required field is missing, no server call is made and the previous state is kept.
		if(this.checkPrecondition() == false){
			DebugLog.log("BackgroundCopyTask - precondition failed, pid:" + this.pid);
			return;
		}

		this.state = ListController.getCopyStatus(this.session, String.valueOf(this.pid));
	}

	@Override
	public void cancel() {
		ListController.cancelCopyTask(this.session, String.valueOf(this.pid));
	}

	@Override
	public BackgroundTaskItemDrawer getItemDrawer()
	{
		return this.mDrawer;
	}

	//
	// private method
	//
	private boolean checkPrecondition(){
		if(this.session == null)
			return false;
		if(this.pid < 0)
			return false;
		if(this.from.isEmpty() || this.to.isEmpty())
			return false;
		if(this.files == null || this.files.size() == 0)
			return false;
		return !this.startTime.isEmpty();
	}
	//
	// Builder class
	//
	public static class Builder {

		private QCL_Session session = null;
		private int pid = -1;
		private String from = "";
		private String to = "";
		private ArrayList<String> files = null;
		private String startTime = "";

		public Builder(){

		}

		public Builder setSession(QCL_Session session){
			this.session = new QCL_Session(session);
			return this;
		}

		public Builder setPid(int pid){
			this.pid = pid;
			return this;
		}

		public Builder setSource(String from){
			this.from = from;
			return this;
		}

		public Builder setDestination(String to){
			this.to = to;
			return this;
		}

		public Builder setStartTime(String startTime){
			this.startTime = startTime;
			return this;
		}

		/**
		 * Keeps a copy of the names, so later changes to the caller's list do not reach the task.
		 */
		public Builder setFileList(ArrayList<String> files){
			this.files = new ArrayList<String>(files);
			return this;
		}

		public BackgroundCopyTask build() {
			return new BackgroundCopyTask(this);
		}
	}

}
