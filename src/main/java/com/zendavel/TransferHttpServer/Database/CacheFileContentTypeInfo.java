package com.zendavel.TransferHttpServer.Database;

/**
 * The content type the server sent for a cache file, kept so a later range request can answer
 * with it before the file is complete.
 */
public class CacheFileContentTypeInfo {
	private String mFileName = "";
	private String mFileContentType = "";

	String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public String getFileContentType() {
		return mFileContentType;
	}

	public void setFileContentType(String fileContentType) {
		mFileContentType = fileContentType;
	}
}
