/*
 * Screen for changing the members of an existing team folder. It reads the folder path and share
 * id from the launching intent, places a ModifyShareMemberSettingFragment in its container, and
 * sets the action bar title and up navigation.
 */
package com.zendavel.qsync.teamfolder;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

public class ModifyShareMemberSettingActivity extends CommonActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);

		// The extras must carry "share_folder_path" and "share_id"; a missing extras bundle fails
		// here.
		Bundle bundle = getIntent().getExtras();

		String shareFolderPath = bundle.getString("share_folder_path");
		String shareFolderId = bundle.getString("share_id");
		Bundle dataBundle = null;

		// The -1 argument and the null data bundle are passed on unchanged to the fragment's
		// factory.
		ModifyShareMemberSettingFragment modifyShareMemberSettingFragment = ModifyShareMemberSettingFragment
				.newInstance(shareFolderId, shareFolderPath, -1, dataBundle);
		// replace() ensures only one fragment sits in the container when this method runs.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.modify_share_member_setting_container,
						modifyShareMemberSettingFragment).commit();
		String str = mActivity.getString(R.string.modify_the_team_folder);
		if (null != mActionBar) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(str);
		}
		return true;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_modify_share_member_setting;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected boolean processBackPressed() {
		return false;
	}
}
