/*
 * Tracks a server-side compress job by pid, using ZipController to poll its status into the
 * inherited state and to cancel it. The constructor attaches the item drawer, and Builder creates
 * instances.
 */
package com.zendavel.qsync.common.backgroundtask.impl;

import com.zendavel.qsync.controller.ZipController;
import com.lanmetro.debugtools.DebugLog;

public class BackgroundZipTask extends BackgroundTaskBase {

	public BackgroundZipTask(Builder builder){
		super(builder);
        this.mDrawer = new BackgroundZipTaskItemDrawer(this);
	}

	@Override
	public void queryStatus() {
		// Polling is skipped when the base precondition fails or the destination is empty; state
		// then keeps its last value.
		if(this.checkPrecondition() == false || this.to.isEmpty()){
			DebugLog.log("BackgroundZipTask - precondition failed, pid:" + this.pid);
			return;
		}
		
		this.state = ZipController.getCompressStatus(this.session, String.valueOf(this.pid));
	}
	
	@Override
	public void cancel() {
		ZipController.cancelCompressTask(this.session, String.valueOf(this.pid));
	}

    public boolean hasCompleted()
    {
        // Completion is read as status 1 in the most recently polled state.
        return this.state.getStatus() == 1;
    }

	public static class Builder extends BackgroundTaskBase.Builder<BackgroundZipTask> {

		public BackgroundZipTask build() {
			return new BackgroundZipTask(this);
		}
	}

}
