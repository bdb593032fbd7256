/*
 * Carries the data a team-folder operation produces: the folder list, user and member lists,
 * folder and AD details, and the return values of accept, deny, leave, unshare and remove. It also
 * holds an item position, pid, folder path and a response status. Every field has a plain getter
 * and setter, and TeamFolderOperationTaskResult holds an instance of this class. clear resets only
 * part of this data.
 */
package com.zendavel.qsync.teamfolder;

import com.zendavel.qsync.filestation.AcceptShareReturnValue;
import com.zendavel.qsync.filestation.AdInfoResponse;
import com.zendavel.qsync.filestation.DenyShareReturnValue;
import com.zendavel.qsync.filestation.LeaveShareReturnValue;
import com.zendavel.qsync.filestation.RemoveEventReturnValue;
import com.zendavel.qsync.filestation.UnShareReturnValue;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_info;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;

import java.util.ArrayList;

public class TeamFolderInfo {
	/**
	 * Not independent state: getTotalCounts overwrites it with the list size on every call, so a
	 * value from setTotalCounts lasts only until the next get.
	 */
	private int totalCounts = 0;
	/**
	 * Stays at -1 until set, and clear does not reset it.
	 */
	private int position = -1;
	private ArrayList<qbox_team_folder.TeamFolderItem> teamFolderList = null;
	private qbox_get_user_list userListInfo = null;
	private qbox_team_folder_get_member shareMemberUserInfo = null;
	private qbox_team_folder_get_info shareFolderInfo = null;
	private AdInfoResponse adInfo = null;
	private AcceptShareReturnValue acceptReturnInfo = null;
	private DenyShareReturnValue denyReturnInfo = null;
	private LeaveShareReturnValue leaveReturnInfo = null;
	private UnShareReturnValue unshareReturnInfo = null;
	private RemoveEventReturnValue removeEventReturnInfo = null;
	/**
	 * Empty until set; clear empties it again, along with folderPath.
	 */
	private String pid = "";
	private String folderPath = "";
	/**
	 * Stays at -1 until set; clear leaves it alone, so a reused instance keeps the previous
	 * status.
	 */
	private int responseStatus = -1;

	public TeamFolderInfo(){

	}

	/**
	 * Derives the count from teamFolderList and gives 0 when the list is null; a list of 3 items
	 * gives 3 whatever was set before.
	 */
	public int getTotalCounts() {
		totalCounts = (null != teamFolderList) ? teamFolderList.size() : 0;
		return totalCounts;
	}

	public void setTotalCounts(int totalCounts) {
		this.totalCounts = totalCounts;
	}

	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Returns the stored list itself, so items added through the returned reference change what
	 * getTotalCounts reports.
	 */
	public ArrayList<qbox_team_folder.TeamFolderItem> getTeamFolderList() {
		return teamFolderList;
	}

	public void setTeamFolderList(ArrayList<qbox_team_folder.TeamFolderItem> teamFolderList) {
		this.teamFolderList = teamFolderList;
	}

	public qbox_get_user_list getUserListInfo() {
		return userListInfo;
	}

	public void setUserListInfo(qbox_get_user_list userListInfo) {
		this.userListInfo = userListInfo;
	}

	public qbox_team_folder_get_member getShareMemberUserInfo() {
		return shareMemberUserInfo;
	}

	public void setShareMemberUserInfo(qbox_team_folder_get_member shareMemberUserInfo) {
		this.shareMemberUserInfo = shareMemberUserInfo;
	}

	public qbox_team_folder_get_info getShareFolderInfo() {
		return shareFolderInfo;
	}

	public void setShareFolderInfo(qbox_team_folder_get_info shareFolderInfo) {
		this.shareFolderInfo = shareFolderInfo;
	}

	public AdInfoResponse getAdInfo() {
		return adInfo;
	}

	public void setAdInfo(AdInfoResponse adInfo) {
		this.adInfo = adInfo;
	}

	public AcceptShareReturnValue getAcceptReturnInfo() {
		return acceptReturnInfo;
	}

	public void setAcceptReturnInfo(AcceptShareReturnValue acceptReturnInfo) {
		this.acceptReturnInfo = acceptReturnInfo;
	}

	public DenyShareReturnValue getDenyReturnInfo() {
		return denyReturnInfo;
	}

	public void setDenyReturnInfo(DenyShareReturnValue denyReturnInfo) {
		this.denyReturnInfo = denyReturnInfo;
	}

	public LeaveShareReturnValue getLeaveReturnInfo() {
		return leaveReturnInfo;
	}

	public void setLeaveReturnInfo(LeaveShareReturnValue leaveReturnInfo) {
		this.leaveReturnInfo = leaveReturnInfo;
	}

	public UnShareReturnValue getUnshareReturnInfo() {
		return unshareReturnInfo;
	}

	public void setUnshareReturnInfo(UnShareReturnValue unshareReturnInfo) {
		this.unshareReturnInfo = unshareReturnInfo;
	}

	public RemoveEventReturnValue getRemoveEventReturnInfo() {
		return removeEventReturnInfo;
	}

	public void setRemoveEventReturnInfo(RemoveEventReturnValue removeEventReturnInfo) {
		this.removeEventReturnInfo = removeEventReturnInfo;
	}

	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public int getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(int responseStatus) {
		this.responseStatus = responseStatus;
	}

	/**
	 * Resets the count, folder list, user list, member info, AD info, pid and path; position,
	 * responseStatus, shareFolderInfo and the five action return values keep their values.
	 */
	public void clear(){
		totalCounts = 0;
		teamFolderList = null;
		userListInfo = null;
		shareMemberUserInfo = null;
		adInfo = null;
		pid = "";
		folderPath="";
	}
}
