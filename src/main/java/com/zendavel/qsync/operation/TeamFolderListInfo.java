/*
 * Holds a list of team folder entries, which is set and read as a whole.
 */
package com.zendavel.qsync.operation;

import java.util.ArrayList;

public class TeamFolderListInfo {
	/**
	 * Stays null until a list is set, so the getter can return null.
	 */
	private ArrayList<TeamFolderInfoStruct> teamFolderInfoList = null;
    public TeamFolderListInfo(){        
    }
    
    public ArrayList<TeamFolderInfoStruct> getTeamFolderInfoList(){
		return teamFolderInfoList;
    }

    public void setTeamFolderInfoList(ArrayList<TeamFolderInfoStruct> teamFolderInfoList){
		this.teamFolderInfoList = teamFolderInfoList;
    }


}
