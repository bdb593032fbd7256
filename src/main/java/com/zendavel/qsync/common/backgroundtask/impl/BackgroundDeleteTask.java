package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * Tracks a delete job on the NAS by pid: the files named in one source folder. It polls
 * get_delete_status (or the daemon list on newer firmware) through ListController.
 */
public class BackgroundDeleteTask extends BackgroundTaskBase {

	private String from = "";
	private ArrayList<String> files = null;
	private BackgroundFileTaskItemDrawer mDrawer = null;

	public BackgroundDeleteTask(Builder builder){
		super(builder.session, builder.pid, builder.startTime);
		this.from = builder.from;
		this.files = builder.files;
		// A state handed over from the delete request is kept, so a failed request shows as
		// failed without any query.
		if (builder.state != null) {
			this.state = builder.state;
		}
		this.mDrawer = new BackgroundFileTaskItemDrawer(this, android.R.drawable.ic_menu_delete,
				R.string.delete, R.string.str_deleting, this.from, "", this.files);
	}

	@Override
	public void queryStatus() {
		// If any required field is missing, no server call is made and the previous state is kept.
		if(this.checkPrecondition() == false){
			DebugLog.log("BackgroundDeleteTask - precondition failed, pid:" + this.pid);
			return;
		}

		this.state = ListController.getDeleteStatus(this.session, String.valueOf(this.pid));
	}

	@Override
	public void cancel() {
		ListController.cancelDeleteTask(this.session, String.valueOf(this.pid));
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
		if(this.from.isEmpty())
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
		private ArrayList<String> files = null;
		private String startTime = "";
		private NasDaemonTaskState state = null;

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

		public Builder setState(NasDaemonTaskState state){
			this.state = state;
			return this;
		}

		public BackgroundDeleteTask build() {
			return new BackgroundDeleteTask(this);
		}
	}

}
