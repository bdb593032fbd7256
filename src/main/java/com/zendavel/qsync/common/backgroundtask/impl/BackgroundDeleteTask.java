package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.debugtools.DebugLog;

/**
 * Tracks a delete job on the NAS by pid: the files named in one source folder. It polls
 * get_delete_status (or the daemon list on newer firmware) through ListController.
 */
public class BackgroundDeleteTask extends BackgroundTaskBase {

	public BackgroundDeleteTask(Builder builder){
		super(builder);
		this.mDrawer = new BackgroundFileTaskItemDrawer(this, android.R.drawable.ic_menu_delete,
				R.string.delete, R.string.str_deleting);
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

	public static class Builder extends BackgroundTaskBase.Builder<BackgroundDeleteTask> {

		public BackgroundDeleteTask build() {
			return new BackgroundDeleteTask(this);
		}
	}

}
