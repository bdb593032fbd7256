/*
 * Loads the NAS user list once when the view is set up, shows it through
 * ShareToUserSettingAdapter, and sends the ticked names with the folder path as one SHARE_TO
 * request. The list load and the share both run as TeamFolderOperationAsyncTask and share one task
 * field, and neither starts while the stored task is running. mUserList is the same list object
 * the adapter reads, so the fragment fills it and then only has to tell the adapter to redraw.
 * Tick state lives in each UserInformation and decides whether the Share button is enabled.
 */
package com.zendavel.qsync.teamfolder;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * Shares a folder as a team folder (ShareToUserSettingActivity): lists the NAS users, lets the
 * user tick them, and Share invites the ticked users to the folder. The signed-in user is the
 * owner and cannot be ticked. The screen closes once the NAS has shared the folder.
 */
public class ShareToUserSettingFragment extends QBU_BaseFragment {

	private static final String ARG_FOLDER_PATH = "share_folder_path";
	private static final String ARG_POSITION = "position";
	private static final String ARG_DATA = "data";
	/**
	 * Upper bound of the one user list request, with lower bound 0; the list is fetched only once,
	 * from init.
	 */
	private static final int USER_LIST_LIMIT = 1000;

	private Activity mActivity;
	private QCL_Server mServer;
	private String mFolderPath = "";
	/**
	 * The adapter receives this same instance, so clearing and refilling it in onCompleted changes
	 * what the adapter shows.
	 */
	private ArrayList<UserInformation> mUserList = new ArrayList<UserInformation>();
	private ShareToUserSettingAdapter mAdapter;
	private TextView mEmptyNotice;
	private Button mShareButton;
	/**
	 * Holds the task started last, list load or share; isTaskRunning checks only this one.
	 */
	private TeamFolderOperationAsyncTask mOperationTask = null;

	/**
	 * @param folderPath the NAS folder to share
	 * @param position   position of the folder in the caller's list, -1 when none
	 * @param data       extra data of the caller, may be null
	 */
	public static ShareToUserSettingFragment newInstance(String folderPath, int position, Bundle data) {
		ShareToUserSettingFragment fragment = new ShareToUserSettingFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FOLDER_PATH, folderPath);
		args.putInt(ARG_POSITION, position);
		args.putBundle(ARG_DATA, data);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getIdFragmentContentLayout() {
		return R.layout.fragment_team_folder_member_setting;
	}

	@Override
	protected boolean init(ViewGroup rootView) {
		mActivity = getActivity();
		if (mActivity instanceof IServer) {
			mServer = ((IServer) mActivity).getServer();
		}
		if (getArguments() != null) {
			mFolderPath = getArguments().getString(ARG_FOLDER_PATH, "");
		}
		if (mServer == null) {
			return false;
		}
		ListView listView = (ListView) rootView.findViewById(R.id.listView_member);
		mEmptyNotice = (TextView) rootView.findViewById(R.id.textView_emptyNotice);
		mShareButton = (Button) rootView.findViewById(R.id.button_apply);
		mShareButton.setText(R.string.appui_share);
		// Starts disabled because nothing is ticked yet; every row click sets it again from the
		// ticked names.
		mShareButton.setEnabled(false);
		mAdapter = new ShareToUserSettingAdapter(mActivity, mServer, mUserList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserInformation user = mUserList.get(position);
				// The signed-in user's row never toggles, so the owner can never end up in the
				// invited names.
				if (mServer.getUsername().equals(user.getUserInfo().getName())) {
					return;
				}
				// Any value other than 1 counts as unticked and becomes 1, so 1 becomes 0 and 0 or
				// -1 become 1.
				user.setSelected(user.getSelected() == 1 ? 0 : 1);
				mAdapter.notifyDataSetChanged();
				mShareButton.setEnabled(!getSelectedUserNames().isEmpty());
			}
		});
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doShareTo();
			}
		});
		doGetUserList();
		return true;
	}

	/**
	 * Names are in list order and come only from rows whose selected value is exactly 1; the
	 * result is empty when none are ticked.
	 */
	private ArrayList<String> getSelectedUserNames() {
		ArrayList<String> names = new ArrayList<String>();
		for (UserInformation user : mUserList) {
			if (user.getSelected() == 1) {
				names.add(user.getUserInfo().getName());
			}
		}
		return names;
	}

	private boolean isTaskRunning() {
		return mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void doGetUserList() {
		if (isTaskRunning()) {
			return;
		}
		TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
				.setLower(0)
				.setUpper(USER_LIST_LIMIT)
				.build();
		mOperationTask = new TeamFolderOperationAsyncTask(new OperationTaskInitInfo(mActivity, mServer), param, new TeamFolderOperationTaskCallback() {
			@Override
			public void onPreparing() {
			}

			@Override
			public void onCompleted(TeamFolderOperationTaskResult result) {
				// When the fragment is no longer attached, the reply is dropped and neither the
				// list nor the views are touched.
				if (!isAdded()) {
					return;
				}
				// The list is cleared before refilling, so a failed or empty reply leaves an empty
				// list and shows the empty notice.
				mUserList.clear();
				qbox_get_user_list userList = result.getTeamFolderInfo().getUserListInfo();
				if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS && userList != null && userList.getDatas() != null) {
					for (qbox_get_user_list.Datas user : userList.getDatas()) {
						mUserList.add(new UserInformation(user));
					}
				}
				mAdapter.setData(mUserList);
				mAdapter.notifyDataSetChanged();
				mEmptyNotice.setVisibility(mUserList.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onCancelled() {
			}
		});
		mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_USER_LIST);
	}

	private void doShareTo() {
		ArrayList<String> names = getSelectedUserNames();
		// The names are worked out before the guard, so an empty selection sends nothing even if
		// the button were enabled.
		if (isTaskRunning() || names.isEmpty()) {
			return;
		}
		// Disabled while the request runs so a second tap cannot send it twice; a failure or a
		// cancel enables it again.
		mShareButton.setEnabled(false);
		TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
				.setFolderPath(mFolderPath)
				.setUserList(names)
				.build();
		mOperationTask = new TeamFolderOperationAsyncTask(new OperationTaskInitInfo(mActivity, mServer), param, new TeamFolderOperationTaskCallback() {
			@Override
			public void onPreparing() {
			}

			@Override
			public void onCompleted(TeamFolderOperationTaskResult result) {
				if (!isAdded()) {
					return;
				}
				if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS) {
					Toast.makeText(mActivity, R.string.str_message_succeeded, Toast.LENGTH_SHORT).show();
					// The screen closes only when the share succeeded; on failure it stays open
					// with the same ticks, so Share can be pressed again.
					mActivity.finish();
				} else {
					Toast.makeText(mActivity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
					mShareButton.setEnabled(true);
				}
			}

			@Override
			public void onCancelled() {
				if (isAdded()) {
					mShareButton.setEnabled(true);
				}
			}
		});
		mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.SHARE_TO);
	}
}
