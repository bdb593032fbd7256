package com.zendavel.qsync.teamfolder;

import android.app.Activity;
import android.os.AsyncTask;

import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.filestation.AcceptShareReturnValue;
import com.zendavel.qsync.filestation.DenyShareReturnValue;
import com.zendavel.qsync.filestation.LeaveShareReturnValue;
import com.zendavel.qsync.filestation.RemoveEventReturnValue;
import com.zendavel.qsync.filestation.ShareMemberReturnValue;
import com.zendavel.qsync.filestation.ShareToReturnValue;
import com.zendavel.qsync.filestation.UnShareReturnValue;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_info;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

/**
 * Runs team folder operations on the NAS off the UI thread, one ActionCode after the other, with
 * the values of one TeamFolderOperationTaskParam, and reports to the callback on the UI thread:
 * onPreparing before, then onCompleted with the result of the last action, or onCancelled.
 * The result always carries a TeamFolderInfo holding the param's position and folder path, so a
 * callback can name the folder even when the action failed. Its action result is
 * TeamFolderOperationTaskDefineValue.SUCCESS when the NAS did the action, the NAS status when it
 * refused, -1 when there was no usable reply, and FOLDER_UNAVAILABLE for the actions on a folder
 * path (share info, share check, unshare by folder) that could not be done on that folder.
 */
public class TeamFolderOperationAsyncTask extends AsyncTask<TeamFolderOperationTaskDefineValue.ActionCode, Void, TeamFolderOperationTaskResult> {

	/**
	 * Action result of a folder path action that could not be done on that folder: its share
	 * information could not be read or its unshare failed.
	 */
	public static final int FOLDER_UNAVAILABLE = -17;

	/**
	 * Event status filter of the team folder list: 0 lists every status.
	 */
	private static final int EVENT_STATUS_ALL = 0;

	private Activity mActivity;
	private QCL_Server mServer;
	private TeamFolderOperationTaskParam mParam;
	private TeamFolderOperationTaskCallback mCallback;
	private QBW_CommandResultController mCommandResultController = new QBW_CommandResultController();

	public TeamFolderOperationAsyncTask(OperationTaskInitInfo initInfo, TeamFolderOperationTaskParam param, TeamFolderOperationTaskCallback callback) {
		mActivity = initInfo.getActivity();
		mServer = initInfo.getServer();
		mParam = param != null ? param : new TeamFolderOperationTaskParam.Builder().build();
		mCallback = callback;
	}

	@Override
	protected void onPreExecute() {
		if (mCallback != null) {
			mCallback.onPreparing();
		}
	}

	@Override
	protected TeamFolderOperationTaskResult doInBackground(TeamFolderOperationTaskDefineValue.ActionCode... actionCodes) {
		TeamFolderOperationTaskResult result = newResult(TeamFolderOperationTaskDefineValue.ActionCode.NONE);
		if (actionCodes == null) {
			return result;
		}
		QCL_Session session = null;
		try {
			session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, mCommandResultController);
		} catch (Exception e) {
			DebugLog.log(e);
		}
		for (TeamFolderOperationTaskDefineValue.ActionCode actionCode : actionCodes) {
			if (isCancelled()) {
				break;
			}
			result = newResult(actionCode);
			result.session = session;
			try {
				doAction(actionCode, session, result);
			} catch (Exception e) {
				DebugLog.log(e);
				result.actionResult = -1;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(TeamFolderOperationTaskResult result) {
		if (mCallback != null) {
			mCallback.onCompleted(result);
		}
	}

	@Override
	protected void onCancelled() {
		if (mCallback != null) {
			mCallback.onCancelled();
		}
	}

	private TeamFolderOperationTaskResult newResult(TeamFolderOperationTaskDefineValue.ActionCode actionCode) {
		TeamFolderOperationTaskResult result = new TeamFolderOperationTaskResult();
		TeamFolderInfo info = new TeamFolderInfo();
		info.setPosition(mParam.getPosition());
		info.setFolderPath(mParam.getFolderPath());
		result.teamFolderInfo = info;
		result.actionCode = actionCode;
		result.actionResult = -1;
		return result;
	}

	private static int statusToActionResult(int status) {
		return status == 0 ? TeamFolderOperationTaskDefineValue.SUCCESS : status;
	}

	private void doAction(TeamFolderOperationTaskDefineValue.ActionCode actionCode, QCL_Session session, TeamFolderOperationTaskResult result) {
		TeamFolderInfo info = result.teamFolderInfo;
		switch (actionCode) {
		case GET_TEAM_FOLDER_LIST: {
			qbox_team_folder data = ListController.getTeamFolderList(session, mActivity, mParam.getEventType(), EVENT_STATUS_ALL,
					mParam.getLower(), mParam.getUpper(), mCommandResultController);
			if (data != null) {
				int total = 0;
				try {
					total = Integer.parseInt(data.getTotal());
				} catch (Exception e) {
					DebugLog.log(e);
				}
				info.setTotalCounts(total);
				info.setTeamFolderList(data.getTeam_folder());
				result.actionResult = TeamFolderOperationTaskDefineValue.SUCCESS;
			}
			break;
		}
		case ACCEPT_TEAM_FOLDER: {
			AcceptShareReturnValue ret = session != null
					? ListController.acceptShare(session, mActivity, mParam.getEventId(), mParam.getDisplayName(), mParam.getShareId(), null, mCommandResultController)
					: new AcceptShareReturnValue();
			info.setAcceptReturnInfo(ret);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		case DENY_TEAM_FOLDER: {
			DenyShareReturnValue ret = ListController.denyShare(session, mActivity, mParam.getEventId(), mParam.getShareId(), null, mCommandResultController);
			info.setDenyReturnInfo(ret);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		case LEAVE_TEAM_FOLDER: {
			LeaveShareReturnValue ret = ListController.leaveShare(session, mActivity, mParam.getEventId(), mParam.getShareId(), null, mCommandResultController);
			info.setLeaveReturnInfo(ret);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		case REMOVE_LOG: {
			RemoveEventReturnValue ret = ListController.removeEvent(session, mActivity, mParam.getEventId(), null, mCommandResultController);
			info.setRemoveEventReturnInfo(ret);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		case UNSHARE_TEAM_FOLDER: {
			UnShareReturnValue ret = ListController.unshare(session, mActivity, mParam.getShareId(), null, mCommandResultController);
			info.setUnshareReturnInfo(ret);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		case GET_SHARE_FOLDER_INFO: {
			qbox_team_folder_get_info shareInfo = ListController.getShareFolderInfo(session, mActivity, mParam.getFolderPath(), null, mCommandResultController);
			info.setShareFolderInfo(shareInfo);
			result.actionResult = shareInfo != null ? TeamFolderOperationTaskDefineValue.SUCCESS : FOLDER_UNAVAILABLE;
			break;
		}
		case IS_SHARE_FOLDER_CAN_SHARE: {
			if (session == null) {
				result.actionResult = FOLDER_UNAVAILABLE;
				break;
			}
			// The NAS status goes to the caller as is: 0 or -6 may be shared, -12/-13/-14 name the
			// reason it may not.
			info.setResponseStatus(ListController.isFolderCanBeShare(session, mActivity, mParam.getFolderPath(), null, mCommandResultController));
			result.actionResult = TeamFolderOperationTaskDefineValue.SUCCESS;
			break;
		}
		case UNSHARE_TEAM_FOLDER_BY_DIR: {
			// The NAS unshares by team folder id, so the folder's id is read first.
			qbox_team_folder_get_info shareInfo = ListController.getShareFolderInfo(session, mActivity, mParam.getFolderPath(), null, mCommandResultController);
			info.setShareFolderInfo(shareInfo);
			String shareId = shareInfo != null ? shareInfo.getShare_id() : null;
			if (shareId == null || shareId.isEmpty() || shareId.equals("---")) {
				result.actionResult = FOLDER_UNAVAILABLE;
				break;
			}
			UnShareReturnValue ret = ListController.unshare(session, mActivity, shareId, null, mCommandResultController);
			info.setUnshareReturnInfo(ret);
			result.actionResult = ret.getStatus() == 0 ? TeamFolderOperationTaskDefineValue.SUCCESS : FOLDER_UNAVAILABLE;
			break;
		}
		case GET_USER_LIST: {
			qbox_get_user_list userList = ListController.getUserList(session, mActivity, mParam.getUserType(), mParam.getLower(), mParam.getUpper(),
					mParam.getNetbios(), mParam.getDomain(), mParam.getFilter(), null, mCommandResultController);
			info.setUserListInfo(userList);
			if (userList != null) {
				info.setTotalCounts(userList.getTotal());
				result.actionResult = TeamFolderOperationTaskDefineValue.SUCCESS;
			}
			break;
		}
		case SHARE_TO: {
			// ListController.shareTo takes the user count, the users and the folder path.
			if (mParam.getUserList() == null || mParam.getUserList().isEmpty()) {
				break;
			}
			ShareToReturnValue ret = ListController.shareTo(session, mActivity, mParam.getUserList().size(), mParam.getUserList(), mParam.getFolderPath(), null, mCommandResultController);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		case GET_SHARE_MEMBER_USER_LIST: {
			// ListController.getShareMemberInfo takes the team folder id, the bounds, the user type,
			// then netbios, domain and the name filter.
			qbox_team_folder_get_member members = ListController.getShareMemberInfo(session, mActivity, mParam.getShareId(), mParam.getLower(), mParam.getUpper(),
					mParam.getUserType(), mParam.getNetbios(), mParam.getDomain(), mParam.getFilter(), null, mCommandResultController);
			info.setShareMemberUserInfo(members);
			if (members != null) {
				info.setTotalCounts(members.getTotal());
				result.actionResult = TeamFolderOperationTaskDefineValue.SUCCESS;
			}
			break;
		}
		case SET_SHARE_MEMBER_LIST: {
			// The count of changes goes where ListController.setShareMemberInfo names a permission.
			if (mParam.getShareMemberInfoList() == null || mParam.getShareMemberInfoList().isEmpty()) {
				break;
			}
			ShareMemberReturnValue ret = ListController.setShareMemberInfo(session, mActivity, mParam.getShareId(), mParam.getShareMemberInfoList().size(),
					mParam.getShareMemberInfoList(), null, mCommandResultController);
			result.actionResult = statusToActionResult(ret.getStatus());
			break;
		}
		default:
			break;
		}
	}
}
