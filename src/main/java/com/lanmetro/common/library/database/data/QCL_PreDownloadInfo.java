package com.lanmetro.common.library.database.data;

/**
 * A file fetched ahead into the cache: its cache path, and the NAS and cache modification times
 * at fetch time, so a later open can tell whether the cached copy is still current.
 */
public class QCL_PreDownloadInfo {
    private String mServeruniqueId = "";
    private String mFileName = "";
    private String mLastNASFileTime = "";
    private String mLastCacheFileTime = "";

    public String getmServeruniqueId() {
        return mServeruniqueId;
    }

    public void setmServeruniqueId(String serverUniqueId) {
        mServeruniqueId = serverUniqueId;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getmLastNASFileTime() {
        return mLastNASFileTime;
    }

    public void setmLastNASFileTime(String lastNASFileTime) {
        mLastNASFileTime = lastNASFileTime;
    }

    public String getmLastCacheFileTime() {
        return mLastCacheFileTime;
    }

    public void setmLastCacheFileTime(String lastCacheFileTime) {
        mLastCacheFileTime = lastCacheFileTime;
    }
}
