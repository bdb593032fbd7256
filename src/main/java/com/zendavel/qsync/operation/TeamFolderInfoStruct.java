/*
 * Keeps an ordered list of event results for one team folder, with each newly added result placed
 * at the front.
 */
package com.zendavel.qsync.operation;

import com.zendavel.qsync.filestation.MyEventResult;

import java.util.ArrayList;

public class TeamFolderInfoStruct {

	private ArrayList<MyEventResult> myEventResultList = new ArrayList<MyEventResult>();

	@SuppressWarnings("unused")
	public TeamFolderInfoStruct(){
	}

	@SuppressWarnings("unused")
	public ArrayList<MyEventResult> getMyEventResult(){
		return myEventResultList;
	}

	@SuppressWarnings("unused")
	public MyEventResult getFirstMyEventResult(){
		// Returns the most recently added result and throws IndexOutOfBoundsException when the
		// list is empty.
		return myEventResultList.get(0);
	}

	@SuppressWarnings("unused")
	public void add(MyEventResult myEventResult){
		myEventResultList.add(0,myEventResult);
	}
}
