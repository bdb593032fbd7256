package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.debugtools.DebugLog;

/**
 * Tracks a move job on the NAS by pid: the files named in the source folder, going to the
 * destination folder. It polls get_move_status (or the daemon list) through ListController.
 */
public class BackgroundMoveTask extends BackgroundTaskBase {

	public BackgroundMoveTask(Builder builder){
		super(builder);
		this.mDrawer = new BackgroundFileTaskItemDrawer(this, R.drawable.ab_ic_action_copy,
				R.string.move, R.string.str_moving);
	}

	@Override
	public void queryStatus() {
		// If any required field is missing, no server call is made and the previous state is kept.
		if(this.checkPrecondition() == false || this.to.isEmpty()){
			DebugLog.log("BackgroundMoveTask - precondition failed, pid:" + this.pid);
			return;
		}

		this.state = ListController.getMoveStatus(this.session, String.valueOf(this.pid));
	}

	@Override
	public void cancel() {
		ListController.cancelMoveTask(this.session, String.valueOf(this.pid));
	}

	public static class Builder extends BackgroundTaskBase.Builder<BackgroundMoveTask> {

		public BackgroundMoveTask build() {
			return new BackgroundMoveTask(this);
		}
	}

}
