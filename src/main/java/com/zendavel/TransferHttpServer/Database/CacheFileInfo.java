package com.zendavel.TransferHttpServer.Database;

/**
 * A partly downloaded cache file: its temp file name, the full size of the file being fetched and
 * when its row was last written. The id is set by CacheFileDBHelper when the row is stored.
 */
public class CacheFileInfo {
	String mId = null;
	private String mFileName = "";
	private long mFileSize = -1;
	String mUpdateTime = "";

	public String getId() {
		return mId;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}
}
