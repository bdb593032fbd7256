package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.debugtools.DebugLog;

/**
 * Tracks a copy job on the NAS by pid: the files named in the source folder, going to the
 * destination folder. It polls get_copy_status (or the daemon list) through ListController.
 */
public class BackgroundCopyTask extends BackgroundTaskBase {

	public BackgroundCopyTask(Builder builder){
		super(builder);
		this.mDrawer = new BackgroundFileTaskItemDrawer(this, R.drawable.ab_ic_action_copy,
				R.string.str_copy, R.string.str_copying);
	}

	@Override
	public void queryStatus() {
		// If any required field is missing, no server call is made and the previous state is kept.
		if(this.checkPrecondition() == false || this.to.isEmpty()){
			DebugLog.log("BackgroundCopyTask - precondition failed, pid:" + this.pid);
			return;
		}

		this.state = ListController.getCopyStatus(this.session, String.valueOf(this.pid));
	}

	@Override
	public void cancel() {
		ListController.cancelCopyTask(this.session, String.valueOf(this.pid));
	}

	public static class Builder extends BackgroundTaskBase.Builder<BackgroundCopyTask> {

		public BackgroundCopyTask build() {
			return new BackgroundCopyTask(this);
		}
	}

}
