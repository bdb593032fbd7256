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
import com.zendavel.qsync.filestation.ShareMemberInfo;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.util.ArrayList;

/**
 * Changes the members of a team folder (ModifyShareMemberSettingActivity): lists its members with
 * their state, lets the user tick or untick them, and Done sends the changes: an unticked member
 * who was invited or had accepted is removed, a ticked member who had declined or left is invited
 * again. The owner row cannot be changed. The screen closes once the NAS has taken the changes.
 */
public class ModifyShareMemberSettingFragment extends QBU_BaseFragment {

	private static final String ARG_SHARE_ID = "share_id";
	private static final String ARG_FOLDER_PATH = "share_folder_path";
	private static final String ARG_POSITION = "position";
	private static final String ARG_DATA = "data";
	private static final int MEMBER_LIST_LIMIT = 1000;

	/**
	 * Member states, as ModifyShareMemberSettingAdapter shows them.
	 */
	private static final int STATUS_WAITING = 8;
	private static final int STATUS_ACCEPTED = 32;

	private Activity mActivity;
	private QCL_Server mServer;
	private String mShareId = "";
	private String mFolderPath = "";
	private ArrayList<ShareMemberInformation> mMemberList = new ArrayList<ShareMemberInformation>();
	private ModifyShareMemberSettingAdapter mAdapter;
	private TextView mEmptyNotice;
	private Button mDoneButton;
	private TeamFolderOperationAsyncTask mOperationTask = null;

	/**
	 * @param shareId    id of the team folder
	 * @param folderPath its NAS folder
	 * @param position   position of the folder in the caller's list, -1 when none
	 * @param data       extra data of the caller, may be null
	 */
	public static ModifyShareMemberSettingFragment newInstance(String shareId, String folderPath, int position, Bundle data) {
		ModifyShareMemberSettingFragment fragment = new ModifyShareMemberSettingFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SHARE_ID, shareId);
		args.putString(ARG_FOLDER_PATH, folderPath);
		args.putInt(ARG_POSITION, position);
		args.putBundle(ARG_DATA, data);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Whether the member belongs to the team folder on the NAS: invited and still waiting, or
	 * accepted.
	 */
	static boolean isMember(ShareMemberInformation member) {
		int status = member.getShareMemberUserInfo().getEvent_status();
		return status == STATUS_WAITING || status == STATUS_ACCEPTED;
	}

	/**
	 * Whether the row is ticked: the user's choice once made, else the NAS state.
	 */
	static boolean isTicked(ShareMemberInformation member) {
		return member.getSelected() == -1 ? isMember(member) : member.getSelected() == 1;
	}

	/**
	 * The changes to send: removal of unticked members, new invitation of ticked former members.
	 * The owner is never changed.
	 */
	static ArrayList<ShareMemberInfo> getChanges(ArrayList<ShareMemberInformation> members, String ownerName) {
		ArrayList<ShareMemberInfo> changes = new ArrayList<ShareMemberInfo>();
		for (ShareMemberInformation member : members) {
			qbox_team_folder_get_member.Datas info = member.getShareMemberUserInfo();
			if (info.getName() == null || info.getName().equals(ownerName)) {
				continue;
			}
			if (isMember(member) && !isTicked(member)) {
				changes.add(new ShareMemberInfo(info.getName(), ShareMemberInfo.EventAction.KICK_OUT, info.getEvent_id()));
			} else if (!isMember(member) && isTicked(member)) {
				changes.add(new ShareMemberInfo(info.getName(), ShareMemberInfo.EventAction.SHARE_TO, ""));
			}
		}
		return changes;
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
			mShareId = getArguments().getString(ARG_SHARE_ID, "");
			mFolderPath = getArguments().getString(ARG_FOLDER_PATH, "");
		}
		if (mServer == null) {
			return false;
		}
		ListView listView = (ListView) rootView.findViewById(R.id.listView_member);
		mEmptyNotice = (TextView) rootView.findViewById(R.id.textView_emptyNotice);
		mDoneButton = (Button) rootView.findViewById(R.id.button_apply);
		mDoneButton.setText(R.string.done);
		mAdapter = new ModifyShareMemberSettingAdapter(mActivity, mServer, mMemberList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareMemberInformation member = mMemberList.get(position);
				if (mServer.getUsername().equals(member.getShareMemberUserInfo().getName())) {
					return;
				}
				member.setSelected(isTicked(member) ? 0 : 1);
				mAdapter.notifyDataSetChanged();
			}
		});
		mDoneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSetShareMember();
			}
		});
		doGetShareMember();
		return true;
	}

	private boolean isTaskRunning() {
		return mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING;
	}

	private void doGetShareMember() {
		if (isTaskRunning()) {
			return;
		}
		TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
				.setShareId(mShareId)
				.setFolderPath(mFolderPath)
				.setLower(0)
				.setUpper(MEMBER_LIST_LIMIT)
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
				mMemberList.clear();
				qbox_team_folder_get_member members = result.getTeamFolderInfo().getShareMemberUserInfo();
				if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS && members != null && members.getDatas() != null) {
					for (qbox_team_folder_get_member.Datas member : members.getDatas()) {
						mMemberList.add(new ShareMemberInformation(member));
					}
				}
				mAdapter.setData(mMemberList);
				mAdapter.notifyDataSetChanged();
				mEmptyNotice.setVisibility(mMemberList.isEmpty() ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onCancelled() {
			}
		});
		mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_MEMBER_USER_LIST);
	}

	private void doSetShareMember() {
		if (isTaskRunning()) {
			return;
		}
		ArrayList<ShareMemberInfo> changes = getChanges(mMemberList, mServer.getUsername());
		if (changes.isEmpty()) {
			mActivity.finish();
			return;
		}
		mDoneButton.setEnabled(false);
		TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
				.setShareId(mShareId)
				.setFolderPath(mFolderPath)
				.setShareMemberInfoList(changes)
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
					mActivity.finish();
				} else {
					Toast.makeText(mActivity, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
					mDoneButton.setEnabled(true);
				}
			}

			@Override
			public void onCancelled() {
				if (isAdded()) {
					mDoneButton.setEnabled(true);
				}
			}
		});
		mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.SET_SHARE_MEMBER_LIST);
	}
}
