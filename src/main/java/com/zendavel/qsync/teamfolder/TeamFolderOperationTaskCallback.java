/*
 * Reports the stages of a team-folder operation: preparing, completed with its result, or
 * cancelled.
 */
package com.zendavel.qsync.teamfolder;

public interface TeamFolderOperationTaskCallback {
	void onPreparing();
	void onCompleted(TeamFolderOperationTaskResult result);
	void onCancelled();
}
