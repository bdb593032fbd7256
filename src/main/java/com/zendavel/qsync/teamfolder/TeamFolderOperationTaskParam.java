/*
 * Bundles the inputs for a team-folder operation and builds them through the nested Builder. Each
 * Builder setter stores one value and returns the builder for chaining, and build hands the
 * builder to the private constructor, which copies every field across. Any field the caller leaves
 * unset keeps the builder's default: event type ALL, local user, share policy ALLOW, null lists
 * and AD info, zero bounds, position -1 and empty strings. Apart from setAdInfo, the built object
 * exposes only getters.
 */
package com.zendavel.qsync.teamfolder;

import com.zendavel.qsync.filestation.AdInfoResponse;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.filestation.ShareMemberInfo;

import java.util.ArrayList;

public class TeamFolderOperationTaskParam {
	/**
	 * The constructor overwrites these initial values with the builder's, so the builder's
	 * defaults are the ones that take effect.
	 */
	private QtsFileStationDefineValue.EventType eventType = QtsFileStationDefineValue.EventType.ALL;
	private QtsFileStationDefineValue.UserType userType = QtsFileStationDefineValue.UserType.LOCAL_USER;
	private QtsFileStationDefineValue.SharePolicy sharePolicy = QtsFileStationDefineValue.SharePolicy.ALLOW;
	private ArrayList<ShareMemberInfo> shareMemberInfoList = null;
	private ArrayList<String> userList = null;
	private AdInfoResponse adInfo = null;
	/**
	 * Range bounds that stay 0 unless the builder sets them, so an unset range looks the same as
	 * an explicit range from 0 to 0.
	 */
	private int lower = 0;
	private int upper = 0;
	private int userNumber = 0;
	/**
	 * Stays at -1 when no position is given.
	 */
	private int position = -1;
	private String eventId = "";
	private String shareId = "";
	private String netbios = "";
	private String domain = "";
	private String filter = "";
	private String folderPath = "";
	private String pid = "";
	private String displayName = "";
	
	/**
	 * The only way to create an instance; it copies each builder field, so later builder changes
	 * do not touch a param already built. The two lists and adInfo are shared references, so
	 * changes made to those objects stay visible here.
	 */
	private TeamFolderOperationTaskParam(Builder builder) {
		this.eventType = builder.eventType;
		this.userType = builder.userType;
		this.sharePolicy = builder.sharePolicy;
		this.shareMemberInfoList = builder.shareMemberInfoList;
		this.userList = builder.userList;
		this.adInfo = builder.adInfo;
		this.lower = builder.lower;
		this.upper = builder.upper;
		this.userNumber = builder.userNumber;
		this.position = builder.position;
		this.eventId = builder.eventId;
		this.shareId = builder.shareId;
		this.netbios = builder.netbios;
		this.domain = builder.domain;
		this.filter = builder.filter;
		this.folderPath = builder.folderPath;
		this.pid = builder.pid;
		this.displayName = builder.displayName;
	}
	
	public QtsFileStationDefineValue.EventType getEventType() {
		return this.eventType;
	}

	public QtsFileStationDefineValue.UserType getUserType() {
		return userType;
	}

	public QtsFileStationDefineValue.SharePolicy getSharePolicy() {
		return sharePolicy;
	}

	/**
	 * Returns the list the builder received, not a copy, and gives null when none was set.
	 */
	public ArrayList<ShareMemberInfo> getShareMemberInfoList() {
		return shareMemberInfoList;
	}
	
	public ArrayList<String> getUserList() {
		return userList;
	}

	public AdInfoResponse getAdInfo() {
		return adInfo;
	}
	
	/**
	 * The only mutator after build; it lets adInfo be replaced on an existing param.
	 */
	public void setAdInfo(AdInfoResponse adInfo) {
		this.adInfo = adInfo;
	}
	
	public int getLower() {
		return lower;
	}

	public int getUpper() {
		return upper;
	}
	
	public int getUserNumber() {
		return userNumber;
	}

	public int getPosition() {
		return position;
	}

	public String getEventId() {
		return eventId;
	}

	public String getShareId() {
		return shareId;
	}

	public String getNetbios() {
		return netbios;
	}

	public String getDomain() {
		return domain;
	}
	
	public String getFilter() {
		return filter;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public String getPid() {
		return pid;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Each setter assigns without checks, so null or empty values pass straight into the built
	 * param, and calling a setter twice keeps the last value.
	 */
	public static class Builder {
		private QtsFileStationDefineValue.EventType eventType = QtsFileStationDefineValue.EventType.ALL;
		private QtsFileStationDefineValue.UserType userType = QtsFileStationDefineValue.UserType.LOCAL_USER;
		private QtsFileStationDefineValue.SharePolicy sharePolicy = QtsFileStationDefineValue.SharePolicy.ALLOW;
		private ArrayList<ShareMemberInfo> shareMemberInfoList = null;
		private ArrayList<String> userList = null;
		private AdInfoResponse adInfo = null;
		private int lower = 0;
		private int upper = 0;
		private int userNumber = 0;
		private int position = -1;
		private String eventId = "";
		private String shareId = "";
		private String netbios = "";
		private String domain = "";
		private String filter = "";
		private String folderPath = "";
		private String pid = "";
		private String displayName = "";

		public Builder setEventType(QtsFileStationDefineValue.EventType eventType) {
			this.eventType = eventType;
			return this;
		}

		public Builder setUserType(QtsFileStationDefineValue.UserType userType) {
			this.userType = userType;
			return this;
		}
		
		public Builder setSharePolicy(QtsFileStationDefineValue.SharePolicy sharePolicy) {
			this.sharePolicy = sharePolicy;
			return this;
		}
		
		public Builder setShareMemberInfoList(ArrayList<ShareMemberInfo> shareMemberInfoList) {
			this.shareMemberInfoList = shareMemberInfoList;
			return this;
		}
		
		public Builder setUserList(ArrayList<String> userList) {
			this.userList = userList;
			return this;
		}
		
		public Builder setAdInfo(AdInfoResponse adInfo) {
			this.adInfo = adInfo;
			return this;
		}
		
		public Builder setLower(int lower) {
			this.lower = lower;
			return this;
		}
		
		public Builder setUpper(int upper) {
			this.upper = upper;
			return this;
		}
		
		public Builder setUserNumber(int userNumber) {
			this.userNumber = userNumber;
			return this;
		}

		public Builder setPosition(int position) {
			this.position = position;
			return this;
		}

		public Builder setEventId(String eventId) {
			this.eventId = eventId;
			return this;
		}

		public Builder setShareId(String shareId) {
			this.shareId = shareId;
			return this;
		}

		public Builder setNetbios(String netbios) {
			this.netbios = netbios;
			return this;
		}
		
		public Builder setDomain(String domain) {
			this.domain = domain;
			return this;
		}
		
		public Builder setFilter(String filter) {
			this.filter = filter;
			return this;
		}
		
		public Builder setFolderPath(String folderPath) {
			this.folderPath = folderPath;
			return this;
		}

		public Builder setPid(String pid) {
			this.pid = pid;
			return this;
		}

		public Builder setDisplayName(String displayName) {
			this.displayName = displayName;
			return this;
		}

		/**
		 * A builder can be reused: each call makes a fresh param from the builder's current
		 * values.
		 */
		public TeamFolderOperationTaskParam build() {
			return new TeamFolderOperationTaskParam(this);
		}
	}
}
