/*
 * Screen for sharing a folder with users. It takes the folder path from the launching intent,
 * places a ShareToUserSettingFragment in its container, and sets the action bar title and up
 * navigation.
 */
package com.zendavel.qsync.teamfolder;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;

public class ShareToUserSettingActivity extends CommonActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);

		// The extras must contain "share_folder_path"; unlike the modify-members screen, no share
		// id is read.
		Bundle bundle = getIntent().getExtras();

		String shareFolderPath = bundle.getString("share_folder_path");
		Bundle dataBundle = null;

		// The -1 argument and the null bundle are passed on unchanged to the fragment's factory.
		ShareToUserSettingFragment shareToUserSettingFragment = ShareToUserSettingFragment
				.newInstance(shareFolderPath, -1, dataBundle);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.share_to_user_setting_container,
						shareToUserSettingFragment).commit();

		String str = mActivity.getString(R.string.share_with_users);
		if (null != mActionBar) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(str);
		}

		return true;
	}

	@Override
	protected int getIdMainContentLayout() {
		return R.layout.activity_share_to_user_setting;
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
