package com.zendavel.qsync.operation;

import android.app.Activity;

import com.lanmetro.common.library.datastruct.QCL_Server;

/**
 * What an operation task needs from the screen that starts it: the activity (context and UI
 * thread) and the server the operation runs on. TeamFolderFragment and NasFileListFragment build
 * one in onCreate and hand it to every TeamFolderOperationAsyncTask they start.
 */
public class OperationTaskInitInfo {

	private Activity mActivity = null;
	private QCL_Server mServer = null;

	public OperationTaskInitInfo(Activity activity, QCL_Server server) {
		mActivity = activity;
		mServer = server;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public QCL_Server getServer() {
		return mServer;
	}
}
