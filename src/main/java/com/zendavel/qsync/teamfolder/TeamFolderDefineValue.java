/*
 * Holds the team-folder list page size, the share-button action kinds, and a helper that turns a
 * 1-based page number into item bounds.
 */
package com.zendavel.qsync.teamfolder;

public class TeamFolderDefineValue {
	public static int TEAM_FOLDER_LIST_ITEMS_PER_PAGE = 100;
	
	public enum ShareBtnAction {
		SHARE_BTN_ACTION_NONE,
		SHARE_BTN_ACTION_MODIFY,
		SHARE_BTN_ACTION_ACCEPT,
		SHARE_BTN_ACTION_DENY,
		SHARE_BTN_ACTION_UNSHARE,
		SHARE_BTN_ACTION_LEAVE,
		SHARE_BTN_ACTION_REMOVE,
		SHARE_BTN_ACTION_DELINK,
		SHARE_BTN_ACTION_COPYLINK,
	}
	
	/**
	 * Page 2 with 100 items per page gives lower 100 and upper 200.
	 */
	public static int[] getListItemBound(int page, int pageItems){
		int lower = (page - 1)*pageItems;
		int upper = page*pageItems;
		return new int[]{lower,upper};
	}
}
