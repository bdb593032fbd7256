package com.zendavel.qsync.teamfolder;

import com.zendavel.qsync.jsonTypeRef.qbox_get_user_list;

/**
 * One user row of the share-to-users screen: the NAS user and whether it is ticked (1) or not
 * (0).
 */
public class UserInformation {

	private qbox_get_user_list.Datas mUserInfo;
	private int mSelected = 0;

	public UserInformation(qbox_get_user_list.Datas userInfo) {
		mUserInfo = userInfo;
	}

	public qbox_get_user_list.Datas getUserInfo() {
		return mUserInfo;
	}

	public int getSelected() {
		return mSelected;
	}

	public void setSelected(int selected) {
		mSelected = selected;
	}
}
