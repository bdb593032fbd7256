/*
 * Tracks which byte sections of a partly downloaded temporary cache file are already written and
 * keeps that record in an SQLite database through CacheFileDBHelper. A build method restores the
 * record stored under the temporary file name or starts an empty one. getHttpRange then names the
 * next missing span to fetch, and updateCacheFileSectionsInfo records each span once it is
 * written. updateToDatabase either saves the record or, when one section covers the whole file,
 * renames the temporary file to the cache name and deletes the record. The section list is the
 * shared state, and updateCacheFileSectionsInfo keeps it sorted by address with no overlapping or
 * touching sections.
 */
package com.zendavel.TransferHttpServer.Common;

import android.database.sqlite.SQLiteDatabase;

import com.zendavel.TransferHttpServer.Database.CacheFileDBHelper;
import com.zendavel.TransferHttpServer.Database.CacheFileInfo;
import com.zendavel.TransferHttpServer.Database.CacheFileSectionsInfo;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpRequest;

public class RangeCacheFile {
    private SQLiteDatabase mDatabase = null;
    private CacheFileDBHelper mCacheFileDBHelper = null;
    private String mRedirectUrl = null;
    private String mCacheFileName = null;
    private CacheFileInfo mCacheFileInfo = null;
    /**
     * Cached spans with inclusive begin and end addresses, in ascending order and separated by at
     * least one missing byte. getHttpRange and the merge logic depend on that order.
     */
    private List<CacheFileSectionsInfo> mCacheFileSectionsInfoList = null;
    /**
     * The range the client asked for. The build without a request sets it to 0 to -1, meaning from
     * byte 0 to the end.
     */
    private HttpRange mHttpRequestRange = null;

    /**
     * constructor
     */
    public RangeCacheFile() {
        mDatabase = null;
        mCacheFileDBHelper = null;
        mRedirectUrl = null;
        mCacheFileInfo = null;
        mCacheFileSectionsInfoList = null;
        mHttpRequestRange = null;
    }

    /**
     * Returns null when any argument is null or empty or the request has no URI. The record is
     * looked up by the temporary file name. It and its sections are reused only if that file still
     * exists as a regular file and the sections load. Otherwise the list starts empty: a record
     * found for a missing file keeps its row data, and no record yields a new one carrying only
     * the temporary name.
     */
    public static RangeCacheFile build(SQLiteDatabase a_database,
            CacheFileDBHelper a_CacheFileDBHelper, HttpRequest a_HttpRequest,
            String a_RedirectUrl, String a_CacheFileName) {
        if (a_database == null
                || a_CacheFileDBHelper == null
                || a_HttpRequest == null
                || a_RedirectUrl == null
                || a_RedirectUrl.length() <= 0
                || a_CacheFileName == null
                || a_CacheFileName.length() <= 0) {
            return null;
        }

        if ( a_HttpRequest.getRequestLine().getUri() == null ) {
            return null;
        }

        RangeCacheFile rangeCacheFile = new RangeCacheFile();
        rangeCacheFile.mDatabase = a_database;
        rangeCacheFile.mHttpRequestRange = HttpRange.getHttpRequestRange(a_HttpRequest);
        rangeCacheFile.mCacheFileDBHelper = a_CacheFileDBHelper;
        rangeCacheFile.mRedirectUrl = a_RedirectUrl;
        rangeCacheFile.mCacheFileName = a_CacheFileName;

        // CacheFileInfo
        rangeCacheFile.mCacheFileInfo = a_CacheFileDBHelper
                .queryCacheFileInfo(a_database,
                        CommFunc.getTempCacheFileName(rangeCacheFile.mCacheFileName));
        if (rangeCacheFile.mCacheFileInfo != null) {
            File temp_file = new File(CommFunc.getTempCacheFileName(rangeCacheFile.mCacheFileName));
            if (temp_file.exists() && temp_file.isFile()) {
                // CacheFileSectionsInfo
                rangeCacheFile.mCacheFileSectionsInfoList = a_CacheFileDBHelper
                        .queryCacheFileSectionsInfo(
                                a_database,
                                rangeCacheFile.mCacheFileInfo.getId()
                        );

                if (rangeCacheFile.mCacheFileSectionsInfoList != null) {
                    rangeCacheFile.dumpCacheFileSectionsInfo();
                    return rangeCacheFile;
                }
            }
        } else {
            rangeCacheFile.mCacheFileInfo = new CacheFileInfo();
            rangeCacheFile.mCacheFileInfo.setFileName(CommFunc.getTempCacheFileName(rangeCacheFile.mCacheFileName));
        }

        rangeCacheFile.mCacheFileSectionsInfoList = new ArrayList<CacheFileSectionsInfo>();

        return rangeCacheFile;
    }

    /**
     * Like the request-based build, but for a whole-file fetch with no client request. It also
     * returns null when CommFunc.getFileSize reports the final cache file larger than 0, so a
     * finished file is not fetched again.
     */
    public static RangeCacheFile build(SQLiteDatabase a_database,
            CacheFileDBHelper a_CacheFileDBHelper, String a_RedirectUrl,
            String a_CacheFileName) {
        if (a_database == null
                || a_CacheFileDBHelper == null
                || a_RedirectUrl == null
                || a_RedirectUrl.length() <= 0
                || a_CacheFileName == null
                || a_CacheFileName.length() <= 0) {
            return null;
        }

        if ( CommFunc.getFileSize( a_CacheFileName ) > 0 ) {
            DebugLog.log(a_CacheFileName + " - cacheFile is existing !!!");
            return null;
        }

        RangeCacheFile rangeCacheFile = new RangeCacheFile();
        rangeCacheFile.mDatabase = a_database;
        rangeCacheFile.mHttpRequestRange = new HttpRange(0, -1);
        rangeCacheFile.mCacheFileDBHelper = a_CacheFileDBHelper;
        rangeCacheFile.mRedirectUrl = a_RedirectUrl;
        rangeCacheFile.mCacheFileName = a_CacheFileName;

        // CacheFileInfo
        rangeCacheFile.mCacheFileInfo = a_CacheFileDBHelper
                .queryCacheFileInfo(a_database,
                        CommFunc.getTempCacheFileName(rangeCacheFile.mCacheFileName));
        if (rangeCacheFile.mCacheFileInfo != null) {
            File temp_file = new File(CommFunc.getTempCacheFileName(rangeCacheFile.mCacheFileName));
            if (temp_file.exists() && temp_file.isFile()) {
                // CacheFileSection
                rangeCacheFile.mCacheFileSectionsInfoList = a_CacheFileDBHelper
                        .queryCacheFileSectionsInfo(
                                a_database,
                                rangeCacheFile.mCacheFileInfo.getId()
                        );
                if (rangeCacheFile.mCacheFileSectionsInfoList != null) {
                    rangeCacheFile.dumpCacheFileSectionsInfo();
                    return rangeCacheFile;
                }
            }
        } else {
            rangeCacheFile.mCacheFileInfo = new CacheFileInfo();
            rangeCacheFile.mCacheFileInfo.setFileName(CommFunc.getTempCacheFileName(rangeCacheFile.mCacheFileName));
        }

        rangeCacheFile.mCacheFileSectionsInfoList = new ArrayList<CacheFileSectionsInfo>();

        return rangeCacheFile;
    }

    public SQLiteDatabase getSQLiteDatabase() {
        return mDatabase;
    }

    public CacheFileDBHelper getCacheFileDBHelper() {
        return mCacheFileDBHelper;
    }

    public List<CacheFileSectionsInfo> getCacheFileSectionsInfoList() {
        return mCacheFileSectionsInfoList;
    }

    public HttpRange getRequestRange() {
        return mHttpRequestRange;
    }

    /**
     * Finds the next byte range that is not yet cached, starting from startAddr.
     */
    public HttpRange getHttpRange(long startAddr) {
        // Needs a known file size and at least one section. Otherwise it returns first = startAddr
        // (unless negative) with last -1, an open range to the end of the file.
        HttpRange httpRange = new HttpRange();

        long fileSize = mCacheFileInfo.getFileSize();
        int cacheFileSectionsCount = mCacheFileSectionsInfoList.size();
        if (fileSize >= 0 && cacheFileSectionsCount > 0) {
            // A start outside the file is treated as 0.
            if (startAddr < 0 || startAddr >= fileSize) {
                startAddr = 0;
            }

            CacheFileSectionsInfo cacheFileSectionsInfo = null;
            long firstBytePos = 0, lastBytePos = 0;
            // Walks the ascending sections. A start before a section yields the gap up to that
            // section, and a start inside a section yields the gap after it, up to the next
            // section or the file end. A start past the last section yields start to file end, and
            // a start between two sections is handled at the next section.
            for (int i = 0; i < cacheFileSectionsCount; i++) {
                cacheFileSectionsInfo = mCacheFileSectionsInfoList.get(i);
                if (startAddr < cacheFileSectionsInfo.getBeginAddr()) {
                    firstBytePos = startAddr;
                    lastBytePos = cacheFileSectionsInfo.getBeginAddr() - 1;
                    httpRange.mFirstBytePos = firstBytePos;
                    httpRange.mLastBytePos = lastBytePos;
                    return httpRange;
                } else if (startAddr >= cacheFileSectionsInfo.getBeginAddr()
                        && startAddr <= cacheFileSectionsInfo.getEndAddr()) {
                    firstBytePos = cacheFileSectionsInfo.getEndAddr() + 1;
                    if ((i + 1) == cacheFileSectionsCount) {
                        // The last section reaches the file end, so nothing is missing after the
                        // start; the search wraps to byte 0 below.
                        if ((cacheFileSectionsInfo.getEndAddr() + 1) == fileSize) {
                            break;
                        }
                        lastBytePos = fileSize - 1;
                    } else {
                        lastBytePos = mCacheFileSectionsInfoList.get(i + 1)
                                .getBeginAddr() - 1;
                    }
                    httpRange.mFirstBytePos = firstBytePos;
                    httpRange.mLastBytePos = lastBytePos;
                    return httpRange;
                } else if ((i + 1) == cacheFileSectionsCount) {
                    firstBytePos = startAddr;
                    lastBytePos = fileSize - 1;
                    httpRange.mFirstBytePos = firstBytePos;
                    httpRange.mLastBytePos = lastBytePos;
                    return httpRange;
                }
            }

            // Example: size 1000, sections 0-99 and 500-999, startAddr 600; the loop breaks and
            // this returns 100-499. A single section 0-999 means the file is complete, and null is
            // returned.
            cacheFileSectionsInfo = mCacheFileSectionsInfoList.get(0);
            if (cacheFileSectionsInfo.getBeginAddr() > 0) {
                firstBytePos = 0;
                lastBytePos = cacheFileSectionsInfo.getBeginAddr() - 1;
                httpRange.mFirstBytePos = firstBytePos;
                httpRange.mLastBytePos = lastBytePos;
                return httpRange;
            } else {
                firstBytePos = cacheFileSectionsInfo.getEndAddr() + 1;
                if (cacheFileSectionsCount == 1) {
                    if ((cacheFileSectionsInfo.getEndAddr() + 1) == fileSize) {
                        return null;
                    }

                    lastBytePos = fileSize - 1;
                } else {
                    lastBytePos = mCacheFileSectionsInfoList.get(1)
                            .getBeginAddr() - 1;
                }
                httpRange.mFirstBytePos = firstBytePos;
                httpRange.mLastBytePos = lastBytePos;
                return httpRange;
            }
        }

        if (startAddr >= 0) {
            httpRange.mFirstBytePos = startAddr;
        }

        return httpRange;
    }

    /**
     * The total size bounds getHttpRange and lets updateToDatabase detect completion.
     */
    public void setFileSize(long addr) {
        mCacheFileInfo.setFileSize(addr);
    }

    public long getFileSize() {
        return mCacheFileInfo.getFileSize();
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getCacheFileName() {
        return mCacheFileName;
    }

    public void updateCacheFileSectionsInfo(long beginAddr, long endAddr) {
        // Records bytes beginAddr..endAddr (inclusive) as cached; a negative begin or a begin past
        // the end is ignored. The span goes in before the first section it lies wholly before with
        // a gap, is merged into the first section it overlaps or touches, or is appended. Example:
        // sections 0-99 and 200-299 plus 100-199 become one section 0-299.
        if ( beginAddr < 0 ) {
            return;
        }

        if ( beginAddr > endAddr ) {
            return;
        }

        // check cacheFileSectionsInfoList have information and update it.
        CacheFileSectionsInfo cacheFileSectionsInfo = null;
        int size = mCacheFileSectionsInfoList.size();
        for (int i=0; i < size; i++) {
            cacheFileSectionsInfo = mCacheFileSectionsInfoList.get(i);
            if (beginAddr < cacheFileSectionsInfo.getBeginAddr()) {
                // At least one byte separates the span from this section, so it is inserted as its
                // own section to keep the order.
                if ((endAddr + 1) < cacheFileSectionsInfo.getBeginAddr()) {
                    mCacheFileSectionsInfoList.add(i,
                            new CacheFileSectionsInfo(beginAddr, endAddr));
                    return;
                }

                // The span starts earlier and reaches this section, so the section grows at the
                // front and may also grow past its end.
                cacheFileSectionsInfo.setBeginAddr(beginAddr);
                updateEndAddrForCacheFileSectionsInfo(cacheFileSectionsInfo, size, i, endAddr);
                return;
            } else if (beginAddr <= (cacheFileSectionsInfo.getEndAddr() + 1)) {
                updateEndAddrForCacheFileSectionsInfo(cacheFileSectionsInfo, size, i, endAddr);
                return;
            }
        }

        // not have information and add into cacheFileSectionsInfolist.
        mCacheFileSectionsInfoList.add(new CacheFileSectionsInfo(beginAddr, endAddr));
    }

    /**
     * Extends the section's end address and merges the following sections it now overlaps.
     */
    private void updateEndAddrForCacheFileSectionsInfo(
            CacheFileSectionsInfo cacheFileSectionsInfo,
            int cacheFileSectionsCount, int cacheFileSectionIndex,
            long requestEndAddr) {
        // A span ending inside the section adds nothing.
        if (requestEndAddr <= cacheFileSectionsInfo.getEndAddr()) {
            return;
        }

        cacheFileSectionsInfo.setEndAddr(requestEndAddr);

        CacheFileSectionsInfo tmpCacheFileSectionsInfo = null;
        int index = cacheFileSectionIndex + 1;
        // Each following section that now overlaps or touches the new end is removed. The count
        // drops as the list shrinks, so the same index reaches the next section. A removed section
        // that reached further passes on its end. Example: 0-99 extended to 250, followed by
        // 200-299 and 400-499, gives 0-299 and 400-499.
        while (index < cacheFileSectionsCount) {
            tmpCacheFileSectionsInfo = mCacheFileSectionsInfoList.get(index);
            if ((requestEndAddr + 1) < tmpCacheFileSectionsInfo.getBeginAddr()) {
                return;
            }

            mCacheFileSectionsInfoList.remove(index);
            cacheFileSectionsCount--;

            if (requestEndAddr <= tmpCacheFileSectionsInfo.getEndAddr()) {
                cacheFileSectionsInfo
                        .setEndAddr(tmpCacheFileSectionsInfo.getEndAddr());
                return;
            }
        }
    }

    public synchronized void updateToDatabase() {
        // Synchronized, so calls on one object run one at a time. Completion is detected only if
        // setFileSize has stored the full size; otherwise the record and sections are written back
        // so the download can resume.
        DebugLog.log("RangeCacheFile: updateToDatabase");

        // download complete and get temp file size and original file size are equal or not?
        if ( mCacheFileSectionsInfoList.size() == 1 ) {
            // The file is complete when the only section spans byte 0 through file size minus 1.
            CacheFileSectionsInfo tempCacheFileSectionsInfo = mCacheFileSectionsInfoList.get(0);
            if ((tempCacheFileSectionsInfo.getBeginAddr() == 0) &&
                    ((tempCacheFileSectionsInfo.getEndAddr() + 1) == mCacheFileInfo.getFileSize())) {
                // rename temp file to the cache file name
                CommFunc.renameFile(
                        CommFunc.getTempCacheFileName(getCacheFileName()),
                        getCacheFileName()
                );
                // delete CacheFileInfo table
                mCacheFileDBHelper.deleteCacheFileInfo(mDatabase, mCacheFileInfo.getId());
                // delete CacheFileSectionsInfo table
                mCacheFileDBHelper.deleteCacheFileSectionsInfo(mDatabase, mCacheFileInfo.getId());
                return;
            }
        }

        // update CacheFileInfo table
        mCacheFileDBHelper.updateCacheFileInfo(mDatabase, mCacheFileInfo);

        // update CacheFileSectionsInfo table
        mCacheFileDBHelper.updateCacheFileSectionsInfo(mDatabase, mCacheFileInfo.getId(), mCacheFileSectionsInfoList);
    }

    public void dumpCacheFileInfo() {
        // Logs the record's id, name, size and update time for debugging.
        DebugLog.log("dumpCacheFileInfo: start");
        DebugLog.log("id=" + mCacheFileInfo.getId());
        DebugLog.log("fileName=" + mCacheFileInfo.getFileName());
        DebugLog.log("fileSize=" + mCacheFileInfo.getFileSize());
        DebugLog.log("updateTime=" + mCacheFileInfo.getUpdateTime());
        DebugLog.log("dumpCacheFileInfo: stop");
    }

    public void dumpCacheFileSectionsInfo() {
        // Logs each section's begin and end address in list order.
        int size = mCacheFileSectionsInfoList.size();

        DebugLog.log("dumpCacheFileSectionsInfo: start ( count=" + size + " )");

        CacheFileSectionsInfo cacheFileSectionsInfo = null;
        for (int i = 0; i < size; i++) {
            cacheFileSectionsInfo = mCacheFileSectionsInfoList.get(i);
            DebugLog.log("beginAddr=" + cacheFileSectionsInfo.getBeginAddr() + ", endAddr=" + cacheFileSectionsInfo.getEndAddr());
        }

        DebugLog.log("dumpCacheFileSectionsInfo: stop");
    }

    public void dumpHttpRange(HttpRange httpRange) {
        // Null is skipped, so the null result of getHttpRange for a complete file can be passed
        // in.
        if ( httpRange == null ) {
            return;
        }

        DebugLog.log("dumpHttpRange: start");
        DebugLog.log("firstBytePos=" + httpRange.mFirstBytePos + ", lastBytePos=" + httpRange.mLastBytePos);
        DebugLog.log("dumpHttpRange: stop");
    }
}
