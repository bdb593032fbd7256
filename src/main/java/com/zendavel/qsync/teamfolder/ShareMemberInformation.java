package com.zendavel.qsync.teamfolder;

import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;

/**
 * One member row of the modify-members screen: the member as the NAS lists it, and the user's
 * choice. Selected is -1 while the user has not touched the row (the row then shows the NAS
 * state: invited and accepted members ticked), 1 when ticked and 0 when unticked.
 */
public class ShareMemberInformation {

	private qbox_team_folder_get_member.Datas mShareMemberUserInfo;
	private int mSelected = -1;

	public ShareMemberInformation(qbox_team_folder_get_member.Datas shareMemberUserInfo) {
		mShareMemberUserInfo = shareMemberUserInfo;
	}

	public qbox_team_folder_get_member.Datas getShareMemberUserInfo() {
		return mShareMemberUserInfo;
	}

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int selected) {
		mSelected = selected;
	}
}
