/*
 * Binds a sync-log query response: status, end and number values plus a list of Data log entries.
 * Data is a mutable record that Jackson fills through its no-argument constructor and field
 * binding. Code can also build one with the other constructors, from stored values or from a local
 * change. A Data carries the server and local paths, the action, a folder/file flag, the sync type
 * and a server id that callers read back through its getters.
 */
package com.zendavel.qsync.jsonTypeRef;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.transferstatus.TransferTaskParam.SyncType;

import java.util.List;

@JsonAutoDetect(fieldVisibility = Visibility.ANY)
public final class qbox_get_sync_log {

	private int status = 0;
	private int end = 0;
	private int number = 0;
	/**
	 * Stays null when the response has no data array, so callers must check it before iterating.
	 */
	private List<Data> data = null;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int num) {
		this.number = num;
	}

	public List<Data> getData() {
		return data;
	}

	public void setData(List<Data> data) {
		this.data = data;
	}
	
	@JsonAutoDetect(fieldVisibility = Visibility.ANY)
	public static class Data {

		private long logdbId;
		private long log_id;
		private String user;
		private String old_filepath;
		private String filepath;
		private String fileLocalPath;
		private String displayPath;
		private String fileSize;
		private int action;
		private int isfolder;
		private String device;
        /**
         * Enum from TransferTaskParam; the two shorter constructors take it directly, and Jackson
         * binds it by field if present.
         */
        private SyncType syncType;
		private String serverUniqueId = null;


		/**
		 * Needed by Jackson to instantiate an entry before setting its fields.
		 */
		public Data() {
		}
		
		/**
		 * Copies every field; logId goes into log_id and server_id into serverUniqueId.
		 */
		public Data(long logdbId, long logId, String user,
				String oldFilepath, String filepath, String fileLocalPath, 
				String displayPath, String fileSize, int action, int isfolder, String device, SyncType syncType, String server_id) {
			super();
			this.logdbId = logdbId;
			this.log_id = logId;
			this.user = user;
			this.old_filepath = oldFilepath;
			this.filepath = filepath;
			this.fileLocalPath = fileLocalPath;
			this.displayPath = displayPath;
			this.fileSize = fileSize;
			this.action = action;
			this.isfolder = isfolder;
			this.device = device;
			this.syncType = syncType;
			this.serverUniqueId = server_id;
		}
		
		/**
		 * Leaves logdbId and log_id at 0 and user, device, fileSize, displayPath and
		 * serverUniqueId null.
		 */
		public Data(boolean isFolder, int action, String oldFilepath, String filepath, String fileLocalPath, SyncType syncType) {
			super();
			// 1 = folder, 2 = file
			this.isfolder = isFolder ? 1 : 2;
			this.action = action;
			this.old_filepath = oldFilepath;
			this.filepath = filepath;
			this.fileLocalPath = fileLocalPath;
			this.syncType = syncType;
		}
        /**
         * Runs the shorter constructor first, then adds the size and display path it does not set.
         */
        public Data(boolean isFolder, String fileSize, int action, String oldFilepath, String filepath, String fileLocalPath, String displayPath, SyncType syncType) {
            this(isFolder, action, oldFilepath, filepath, fileLocalPath, syncType);
            this.fileSize = fileSize;
            this.displayPath = displayPath;
        }

		public long getLog_id() {
			return log_id;
		}
		public void setLog_id(long log_id) {
			this.log_id = log_id;
		}
		/**
		 * Overwrites any log_id already present, including one bound from the response.
		 */
		public void setRemoteLogId(){
			/* assigns a locally generated log id to a remote log entry */
			this.log_id = FolderSyncManager.generateRemoteQsyncLogId();
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getOld_filepath() {
			return old_filepath;
		}
		public void setOld_filepath(String old_filepath) {
			this.old_filepath = old_filepath;
		}
		public String getFilepath() {
			return filepath;
		}
		public void setFilepath(String filepath) {
			this.filepath = filepath;
		}
		
		public String getFileLocalPath() {
			return fileLocalPath;
		}
		
		public void setFileLocalPath(String fileLocalPath) {
			this.fileLocalPath = fileLocalPath;
		}
		
		/**
		 * Has no setter, so displayPath is set only by a constructor or by Jackson field binding.
		 */
		public String getDisplayPath() {
			return displayPath;
		}
		
		public int getAction() {
			return action;
		}
		public void setAction(int action) {
			this.action = action;
		}
		public int getIsfolder() {
			return isfolder;
		}
		public void setIsfolder(int isfolder) {
			this.isfolder = isfolder;
		}
		public String getDevice() {
			return device;
		}
		public void setDevice(String device) {
			this.device = device;
		}
		
		public long getLogdbId() {
			return logdbId;
		}
		
		public void setLogdbId(long logdbId) {
			this.logdbId = logdbId;
		}

        public SyncType getSyncType() {
            return syncType;
        }

        public void setSyncType(SyncType syncType) {
            this.syncType = syncType;
        }

		public String getServerUniqueId() {
			return serverUniqueId;
		}

		public void setServerUniqueId(String serverUniqueId) {
			this.serverUniqueId = serverUniqueId;
		}

        public String getFileSize() {
            return fileSize;
        }
        
        public void setFileSize(String fileSize) {
            this.fileSize = fileSize;
        }
    }
}
