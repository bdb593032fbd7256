/*
 * Holds the outcome of a team-folder operation: the TeamFolderInfo it produced, the ActionCode
 * that ran, a numeric result and the session. The fields are protected and have no setters here,
 * so subclasses or code in the same package fill them.
 */
package com.zendavel.qsync.teamfolder;

import com.lanmetro.common.library.datastruct.QCL_Session;

public class TeamFolderOperationTaskResult {
	protected TeamFolderInfo teamFolderInfo = null;
	protected TeamFolderOperationTaskDefineValue.ActionCode actionCode = TeamFolderOperationTaskDefineValue.ActionCode.NONE;
	/**
	 * Defaults to -1, which matches neither SUCCESS nor PERMISSION_DENIED.
	 */
	protected int actionResult = -1;
	protected QCL_Session session = null;
	
	public TeamFolderInfo getTeamFolderInfo() {
		return teamFolderInfo;
	}

	public TeamFolderOperationTaskDefineValue.ActionCode getActionCode() {
		return actionCode;
	}

	public int getActionResult() {
		return actionResult;
	}
	
	public QCL_Session getSession() {
		return session;
	}
}
