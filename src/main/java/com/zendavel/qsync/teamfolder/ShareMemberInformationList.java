/*
 * Holds one fetched list of share members together with the AdInfoResponse that came with it. Both
 * start as null and are set separately, so readers must handle either being absent.
 */
package com.zendavel.qsync.teamfolder;

import com.zendavel.qsync.filestation.AdInfoResponse;

import java.util.ArrayList;

public class ShareMemberInformationList {

	private ArrayList<ShareMemberInformation> informationList;
	private AdInfoResponse adInfo;

	public ShareMemberInformationList() {
		informationList = null;
		adInfo = null;
	}

	public ArrayList<ShareMemberInformation> getInformationList() {
		return informationList;
	}

	public void setInformationList(
			ArrayList<ShareMemberInformation> informationList) {
		this.informationList = informationList;
	}

	public AdInfoResponse getAdInfo() {
		return adInfo;
	}

	public void setAdInfo(AdInfoResponse adInfo) {
		this.adInfo = adInfo;
	}
}
