/*
 * Declares one callback for each button on a team-folder list row (edit, unshare, accept, deny,
 * leave and remove-event), and each receives the clicked view, the row position and that row's
 * TeamFolderItem.
 */
package com.zendavel.qsync.teamfolder;

import android.view.View;

import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;

public interface TeamFolderItemBtnClickListener {

	public void OnEditBtnClick(View v, int position,
			qbox_team_folder.TeamFolderItem teamFolderItem);

	public void OnUnshareBtnClick(View v, int position,
			qbox_team_folder.TeamFolderItem teamFolderItem);

	public void OnAcceptBtnClick(View v, int position,
			qbox_team_folder.TeamFolderItem teamFolderItem);

	public void OnDenyBtnClick(View v, int position,
			qbox_team_folder.TeamFolderItem teamFolderItem);

	public void OnLeaveBtnClick(View v, int position,
			qbox_team_folder.TeamFolderItem teamFolderItem);

	public void OnRemoveShareEventBtnClick(View v, int position,
			qbox_team_folder.TeamFolderItem teamFolderItem);    
}
