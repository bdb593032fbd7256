package com.zendavel.TransferHttpServer.Database;

/**
 * One downloaded byte range of a cache file, both ends included.
 */
public class CacheFileSectionsInfo {
	private long mBeginAddr = 0;
	private long mEndAddr = 0;

	public CacheFileSectionsInfo(long beginAddr, long endAddr) {
		mBeginAddr = beginAddr;
		mEndAddr = endAddr;
	}

	public long getBeginAddr() {
		return mBeginAddr;
	}

	public void setBeginAddr(long beginAddr) {
		mBeginAddr = beginAddr;
	}

	public long getEndAddr() {
		return mEndAddr;
	}

	public void setEndAddr(long endAddr) {
		mEndAddr = endAddr;
	}
}
