/*
 * Detects which files under a local folder were added, deleted, modified or left unchanged by
 * diffing two saved "ls -alR" listings, a previous one and a current one, kept under the app's
 * external cache folder. createCompareFile, or doCompare given a folder, moves the current listing
 * into the previous slot and runs ls again through do_exec, after which parseCompareFile strips
 * summary and dot lines; createCompareFileForInitSync instead seeds the previous listing with
 * local header paths rewritten to remote ones. doCompare then parses both listings with
 * generateList into path sets and time, timestamp and size tables, classifies the shared paths by
 * the chosen CompareType and reports each non-empty group to the listener. The sets and tables are
 * instance fields shared by these steps and guarded by mComparingLock, and BY_KEEP_TIME_AND_SIZE
 * reads the server id and remote path that createCompareFileForInitSync stores.
 */
package com.zendavel.qsync.transferstatus;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.lanmetro.common.library.database.QCL_KeepFileDateTimeDatabaseManager;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

 /**
  * One process-wide instance holds all comparison state, so calls for different folders share the
  * same sets and tables and are kept apart on disk only by the result sub-folder and unique id in
  * the file paths.
  */
 public class DetectFileChange {
     /**
      * Sub-folders of the app cache folder that hold listings for different kinds of sync;
      * RE_SYNC_DIR also changes how doCompare reports paths that vanished.
      */
     public static final String SYNC_DIR = "/.sync";
     public static final String RE_SYNC_DIR = "/.resync";
     public static final String INIT_SYNC_DIR = "/.initsync";
     public static final String TEMP_DIR = "/.tmp";

     /**
      * File name prefixes for the two listings; the unique id is appended directly, so a unique id
      * of "abc" gives "/.beforeFileListabc" inside the chosen sub-folder.
      */
     public static final String BEFORE_RESULT_PATH = "/.beforeFileList";
     public static final String CURRENT_RESULT_PATH = "/.currentFileList";

     /**
      * Selects which per-path values generateList records and which compare method doCompare runs.
      */
     public enum CompareType {
         BY_TIME,
         BY_SIZE,
         BY_TIME_AND_SIZE,
         BY_KEEP_TIME_AND_SIZE,
     }

     /**
      * Receives the outcome of doCompare; each callback gets the paths of one group plus the
      * tables parsed for them, and is called only when its group is non-empty.
      */
     public interface IDetectFileChangeListener {
         void onFileAdded(Set<String> set, Hashtable<String, String> fileList);

         void onFileDeleted(Set<String> set, Hashtable<String, String> fileList);

         void onFileModified(Set<String> set, Hashtable<String, String> timeList, Hashtable<String, String> sizeList);

         void onFileIdentical(Set<String> set, Hashtable<String, String> timeList, Hashtable<String, String> timeStamp, Hashtable<String, String> sizeList, Hashtable<String, String> keepFileTimeList);

         void onFileUpload(Set<String> set, Hashtable<String, String> fileList);
     }

    private static DetectFileChange sInstance;

    private Context mContext = null;
    /**
     * Set only by createCompareFileForInitSync and read only by the BY_KEEP_TIME_AND_SIZE branch
     * of doCompare.
     */
    private String mRemotePath;
    private String mServerUniqueId;
    private DetectFileChange(Context context) {
        mContext = context;
    }

     /**
      * Lazily creates the singleton under the class lock; the context from the first call is kept
      * and contexts passed later are ignored.
      */
     public static synchronized DetectFileChange getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new DetectFileChange(context);
        }
        return sInstance;
    }

    /**
     * Before and after start as the two parsed listings and, after classification, keep only the
     * paths found in one of them (vanished and new); modified and identical collect the paths
     * found in both.
     */
    private Set<String> mBeforeSet = new HashSet<>();
    private Set<String> mAfterSet = new HashSet<>();
    private Set<String> mModifiedSet = new HashSet<>();
    private Set<String> mIdenticalSet = new HashSet<>();

    /**
     * Per-path tables keyed like the sets: the time text from the listing, the optional timestamp
     * written before a "|" in the name, and the size digits, with folders recorded as "0".
     */
    private Hashtable<String, String> mBeforeTimeSet = new Hashtable<>();
    private Hashtable<String, String> mBeforeTimeStampSet = new Hashtable<>();
    private Hashtable<String, String> mAfterTimeSet = new Hashtable<>();
    private Hashtable<String, String> mAfterTimeStampSet = new Hashtable<>();
    private Hashtable<String, String> mBeforeSizeSet = new Hashtable<>();
    private Hashtable<String, String> mAfterSizeSet = new Hashtable<>();
    /**
     * Loaded from the keep-file date-time database only in BY_KEEP_TIME_AND_SIZE mode; it stays
     * null until then, which is why clearAllSets checks it.
     */
    private Hashtable<String, String> mKeepFileDateTimeSet = null;
    /**
     * mIsComparing makes a later request or a nested getCurrentFileList return at once;
     * mComparingLock serializes file and table work with deleteCompareFile and
     * createCompareFileForInitSync, which are not synchronized on the instance.
     */
    private boolean mIsComparing = false;
    private final Object mComparingLock = new Object();

    /**
     * Refreshes the current listing when folderPath is given, checks both listing files, and when
     * their CRC32 checksums differ parses and classifies them, then calls the listener. Every
     * early return, including one after an exception, passes through the finally block and skips
     * the listener, so callbacks only follow a completed classification.
     */
    public synchronized void doCompare(CompareType type, @Nullable String folderPath, @NonNull String resultSubFolder, @NonNull String uniqueId, @NonNull IDetectFileChangeListener listener) {
         // A request that finds a comparison running is dropped rather than queued.
         if (mIsComparing) {
             DebugLog.log("DetectFileChange, Now is Comparing by other thread, skip current request");
             return;
         }

        synchronized (mComparingLock) {
            try {
                long nStartTick = System.currentTimeMillis();
                // A null folderPath compares the listings already on disk without running ls.
                if (null != folderPath) {
                    if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
                        DebugLog.log("[SYNC] - Does not has storage permission");
                        return;
                    }
                    // This runs before mIsComparing is set because getCurrentFileList returns
                    // without listing anything while the flag is true.
                    getCurrentFileList(folderPath, resultSubFolder, uniqueId);
                }

                mIsComparing = true;
                // getFileCRC returns 0 for a missing file, so 0 stands for "no listing" in the
                // checks below.
                long beforeCRC = getFileCRC(getResultPath(resultSubFolder, BEFORE_RESULT_PATH + uniqueId));
                long afterCRC = getFileCRC(getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId));

                QCL_File beforeFile = new QCL_File(mContext, getResultPath(resultSubFolder, BEFORE_RESULT_PATH + uniqueId));
                QCL_File currentFile = new QCL_File(mContext, getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId));

                DebugLog.log("DetectFileChange, beforeCRC:" + beforeCRC + ", afterCRC:" + afterCRC);

                // With no previous listing, the current one is copied in as the baseline;
                // beforeCRC is not recomputed, so unless afterCRC is also 0 the run goes on to
                // parse two equal listings, which puts every shared path in the identical group.
                if (beforeCRC == 0 && currentFile.exists() & !beforeFile.exists()) {
                    FileUtils.copyFile(currentFile, beforeFile);
                }

                // A missing current listing is restored from the previous one; both then hold the
                // same bytes, so the recomputed afterCRC equals beforeCRC and the run ends at the
                // equality check below with no callbacks.
                if (afterCRC == 0) {
                    DebugLog.log("File not found:" + CURRENT_RESULT_PATH + ", try again");
                    if(beforeFile.exists()) {
                        DebugLog.log("After File not found:" + CURRENT_RESULT_PATH + ", but " + BEFORE_RESULT_PATH + " was found");
                        try {
                            FileUtils.copyFile(beforeFile, currentFile);
                            DebugLog.log("After File not found:" + BEFORE_RESULT_PATH + ", copy back");
                        } catch (IOException e) {
                            e.printStackTrace();
                            DebugLog.log("After File not found:" + CURRENT_RESULT_PATH + ", try copy before file fail");
                            return;
                        }
                        afterCRC = getFileCRC(getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId));
                    }else {
                        DebugLog.log("After File not found:" + CURRENT_RESULT_PATH + ", try again fail");
                        return;
                    }
                }

                if (!beforeFile.exists() || !currentFile.exists()) {
                    DebugLog.log("DetectFileChange, beforeResult or currentResult is not exist");
                    return;
                }

                // Equal checksums are taken as unchanged listings, so nothing is parsed and no
                // callback fires.
                if (beforeCRC == afterCRC) {
                    DebugLog.log("DetectFileChange, File is the same");
                    return;
                }

                // Clearing first keeps entries from an earlier run out of the tables; the before
                // and after sets are then replaced by the new sets from generateList.
                clearAllSets();
                mBeforeSet = generateList(type, getResultPath(resultSubFolder, BEFORE_RESULT_PATH + uniqueId), mBeforeTimeSet, mBeforeTimeStampSet, mBeforeSizeSet);
                mAfterSet = generateList(type, getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId), mAfterTimeSet, mAfterTimeStampSet, mAfterSizeSet);
                // generateList returns null only when the listing file is missing.
                if (null == mAfterSet) {
                    DebugLog.log("DetectFileChange, mAfterSet is null");
                    return;
                }

                if (type == CompareType.BY_TIME) {
                    compareList();
                } else if (type == CompareType.BY_SIZE) {
                    compareListBySize();
                } else if (type == CompareType.BY_TIME_AND_SIZE) {
                    compareListByTimeAndSize();
                } else if (type == CompareType.BY_KEEP_TIME_AND_SIZE) {
                    // The keep-time table is looked up for the directory part of the remote path
                    // stored by createCompareFileForInitSync; FilenameUtils.getFullPath keeps the
                    // trailing separator.
                    String serverUniqeId = mServerUniqueId;
                    String filePath = FilenameUtils.getFullPath(mRemotePath);
                    QCL_KeepFileDateTimeDatabaseManager databaseManager = new QCL_KeepFileDateTimeDatabaseManager(mContext);
                    mKeepFileDateTimeSet = databaseManager.getFileDateTime(serverUniqeId, filePath);
                    compareListByKeepTimeAndSize();
                }

                long nEndTick = System.currentTimeMillis();
                DebugLog.log("DetectFileChange, cost time:" + (nEndTick - nStartTick) + "ms");

            } catch (Exception e) {
                DebugLog.log(e);
                return;
            } finally {
                mIsComparing = false;
            }

            // Reached only after a finished comparison
            if (listener != null) {
                // After classification the after set holds only new paths and the before set only
                // vanished ones; under RE_SYNC_DIR vanished paths are reported as uploads,
                // otherwise as deletions.
                if (mAfterSet != null && mAfterSet.size() > 0)
                    listener.onFileAdded(mAfterSet, mAfterSizeSet);
                if (mBeforeSet != null && mBeforeSet.size() > 0) {
                    if (resultSubFolder.equals(DetectFileChange.RE_SYNC_DIR))
                        listener.onFileUpload(mBeforeSet, mBeforeSizeSet);
                    else
                        listener.onFileDeleted(mBeforeSet, mBeforeSizeSet);
                }
                if (mModifiedSet != null && mModifiedSet.size() > 0)
                    listener.onFileModified(mModifiedSet, mAfterTimeStampSet, mAfterSizeSet);
                if (mIdenticalSet != null && mIdenticalSet.size() > 0)
                 listener.onFileIdentical(mIdenticalSet, mAfterTimeSet, mAfterTimeStampSet, mAfterSizeSet, mKeepFileDateTimeSet);
            }
        }
    }

    /**
     * Replaces the previous listing with the current one, then appends fresh ls -alR output to a
     * new current file and trims it with parseCompareFile. A trailing "/" is removed from the
     * folder first, and a missing folder leaves both listings untouched; when there is no current
     * listing yet, the result folder is created so the output file can be written.
     */
    private synchronized void getCurrentFileList(String folderPath, String resultSubFolder, String uniqueId) {
        if (mIsComparing) {
            return;
        }

        if(folderPath.endsWith("/")){
            folderPath = folderPath.substring(0, folderPath.length()-1);
        }

        if (!(new QCL_File(mContext, folderPath).exists())) {
            return;
        }

        synchronized (mComparingLock) {
            QCL_File beforeFile = new QCL_File(mContext, getResultPath(resultSubFolder, BEFORE_RESULT_PATH + uniqueId));
            QCL_File currentFile = new QCL_File(mContext, getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId));
            if(currentFile.exists()) {
                try {
                    if (beforeFile.exists()) QCL_FileUtils.forceDelete(beforeFile);
                    QCL_FileUtils.moveFile(currentFile, beforeFile);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                QCL_File resultDir = new QCL_File(mContext,getResultDir(resultSubFolder));
                if(!resultDir.exists())
                    resultDir.mkdirs();
            }
            String resultFile = getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId);
            // do_exec appends, so the move above is what lets this listing start from an empty
            // file.
            do_exec(new String[]{"ls", "-alR", folderPath}, resultFile);
            parseCompareFile(resultFile);
        }
    }

    /**
     * Rewrites a listing without the lines isMatchUnUsedInfo matches; on API 23 and lower the file
     * is left as is, where isMatchUnUsedInfo would never match anyway.
     */
    public void parseCompareFile(String fileSrc){
        if(Build.VERSION.SDK_INT  <= Build.VERSION_CODES.M){
            return;
        }
        File file = new File(fileSrc);
        if (file.exists()) {
            List<String> result = new ArrayList<String>();
            try {
                result =  FileUtils.readLines(file, Charset.defaultCharset());
                int index = 0;
                // Matching lines are nulled in place and removed together afterwards, because
                // removing inside the for-each would change the list under its iterator and throw.
                for (String s : result){
                    if(isMatchUnUsedInfo(s)){
                        result.set(index++,null);
                    } else {
                        index++;
                    }
                }
                result.removeAll(Collections.singleton(null));
                FileUtils.writeLines(file, result);
            } catch (IOException e) {
                e.printStackTrace();
            }
            result.clear();
        }
    }

    /**
     * Joins the app cache folder with the sub-folder, normalized by
     * SyncUtils.formatDirNoEndSeparator, and appends the file name, whose constants carry their
     * own leading "/".
     */
    protected final String getResultPath(String resultSubDir, String resultSubFolderName) {
        return SyncUtils.formatDirNoEndSeparator(getAppFolder() + resultSubDir) + resultSubFolderName;
    }

    private final String getResultDir(String resultSubDir){
        return SyncUtils.formatDirNoEndSeparator(getAppFolder() + resultSubDir);
    }

    /**
     * Empties every table and set in place; doCompare then replaces the before and after sets with
     * generateList's results.
     */
    private void clearAllSets() {
        mBeforeTimeSet.clear();
        mBeforeTimeStampSet.clear();
        mAfterTimeSet.clear();
        mAfterTimeStampSet.clear();
        mBeforeSizeSet.clear();
        mAfterSizeSet.clear();
        if(null != mKeepFileDateTimeSet)
            mKeepFileDateTimeSet.clear();
        mBeforeSet.clear();
        mAfterSet.clear();
        mModifiedSet.clear();
        mIdenticalSet.clear();
    }

    /**
     * Removes both listings for one sub-folder and id and resets the in-memory results, so the
     * next doCompare starts with no baseline; if a delete throws, the clearing is skipped.
     */
    public void deleteCompareFile(String resultSubFolder, String uniqueId) {
        synchronized (mComparingLock) {
            File beforeFile = new File(getResultPath(resultSubFolder, BEFORE_RESULT_PATH + uniqueId));
            File currentFile = new File(getResultPath(resultSubFolder, CURRENT_RESULT_PATH + uniqueId));
            try {
                if (beforeFile.exists()) FileUtils.forceDelete(beforeFile);
                if (currentFile.exists()) FileUtils.forceDelete(currentFile);
                clearAllSets();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The init-sync listings use an empty unique id, so their names are the bare prefixes.
     */
    public void deleteCompareFileForInitSync() {
        deleteCompareFile(INIT_SYNC_DIR, "");
    }

    /**
     * Writes a blank line and a ".:" header, which generateList reads as a folder header with no
     * entries, giving an empty path set; an existing file is left alone.
     */
    private void createEmptyCompareFile(String resultSubDir, String resultSubPathName) {
        QCL_File checkFile = new QCL_File(mContext, getResultPath(resultSubDir, resultSubPathName));
        if (!checkFile.exists()) {
            try {
                QCL_FileUtils.write(checkFile, "\n.:", Charset.defaultCharset(), true);
            }catch (IOException err){
                err.printStackTrace();
            }
        }
    }

    /**
     * Seeds the previous listing for an initial sync: ls -alR of the local folder is appended to
     * the before file, unused lines are blanked and lines starting with the local path, the folder
     * headers, are rewritten to the remote path, so the keys generateList builds name remote
     * locations. Either argument empty returns before anything is stored.
     */
    public final void createCompareFileForInitSync(String localFolder, String uniqueId, String remotePath, String resultSubDir, String resultSubPathName) {
        if (!SyncUtils.isStringNotEmpty(localFolder) || !SyncUtils.isStringNotEmpty(remotePath)) return;
        mServerUniqueId = uniqueId;
        mRemotePath = remotePath;

        String localPath = SyncUtils.formatDirNoEndSeparator(localFolder);
        String remoteSubPath =  SyncUtils.formatDirNoEndSeparator(remotePath);

        String resultFile = getResultPath(resultSubDir, BEFORE_RESULT_PATH + resultSubPathName);
        File resultPathFolder = new File(getResultPath(resultSubDir, ""));
        if(!resultPathFolder.exists())
            resultPathFolder.mkdirs();

        synchronized (mComparingLock) {
            do_exec(new String[] {"ls", "-alR", localPath}, resultFile);
            List<String> result = new ArrayList<String>();
            File file = new File(resultFile);
            if (file.exists()) {
                try {
                    result = FileUtils.readLines(file, Charset.defaultCharset());
                    int index = 0;
                    for (String s : result) {
                        if(isMatchUnUsedInfo(s)){
                            // Unlike parseCompareFile, nulled lines are not removed;
                            // FileUtils.writeLines writes them as empty lines, which generateList
                            // skips.
                            result.set(index++,null);
                        } else if (s.startsWith(localPath)) {
                            // String.replace changes every occurrence of the local path in the
                            // line, not just the leading one.
                            result.set(index++, s.replace(localPath, remoteSubPath));
                        } else {
                            index++;
                        }
                    }
                    FileUtils.writeLines(file, result);
                }catch (IOException err){
                    err.printStackTrace();
                }
                result.clear();
            }
        }
    }
    /**
     * Matches ls -a noise: a "total N" summary line, or a line ending in a colon with optional
     * digits on each side followed by whitespace and "." or "..", the entries for the folder
     * itself and its parent. Null and empty lines, and every line on API 23 or lower, never match;
     * the ".*" before "^" can only match the empty string, so "total" must start the line.
     */
    private boolean isMatchUnUsedInfo(String content){
        if(content == null || content.isEmpty()){
            return false;
        }
        if(Build.VERSION.SDK_INT  <= Build.VERSION_CODES.M){
            return false;
        }
        String totalRegex =".*";
        totalRegex  += "^total(\\s)(\\d)*$";
        String weirdDateTime = ".*";
        weirdDateTime += "(\\d)*:(\\d)*(\\s)(\\.){1,2}$";
        if(content.matches(totalRegex) || content.matches(weirdDateTime)){
            return true;
        }else{
            return false;
        }
    }

     /**
      * Records a fresh listing of localFolder without comparing, so a later doCompare with a null
      * folder compares the listing it replaced with this one; nothing happens for an empty folder
      * string or without storage permission.
      */
     public final void createCompareFile(String localFolder, String resultSubDir, String resultSubPathName) {
         if (!SyncUtils.isStringNotEmpty(localFolder)) {
             return;
         }
         if (!DynamicPermissionManager.getInstance().hasStoragePermission(mContext)) {
             DebugLog.log("[SYNC] - Does not has storage permission");
             return;
         }
         getCurrentFileList(localFolder, resultSubDir, resultSubPathName);
     }

    /**
     * Returns the CRC32 of the file contents, or 0 when reading fails, including when the file is
     * missing; an empty file also yields 0.
     */
    private long getFileCRC(String filePath) {
        File file = new File(filePath);
        long crc = 0;
        try {
            crc = FileUtils.checksumCRC32(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return crc;
    }

    /**
     * Parses one listing into a set of full paths and fills the given tables according to type. ls
     * -R prints a "<folder>:" header before each folder's entries, so a header sets the prefix and
     * each entry line is split at its time, the text before the split ending in the size and the
     * last piece being the name. Names ending in .markdelete, .download or .temp are left out,
     * folder entries get a trailing "/", and the result is null for a missing file and empty for
     * an unreadable one.
     */
    private Set<String> generateList(CompareType type, String path, Hashtable<String, String> mTimeSet, Hashtable<String, String> mTimeStampSet, Hashtable<String, String> mSizeSet) {
        File file = new File(path);
        if (!file.exists()) return null;

        if (null != mTimeSet)
            mTimeSet.clear();
        if (null != mSizeSet)
            mSizeSet.clear();

        List<String> result = new ArrayList<String>();
        try {
            result = FileUtils.readLines(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // These are declared outside the loop; the prefix carries over from an earlier header
        // line, while name, time and timestamp are set again for each entry.
        String prefix = "";
        String pathName = "";
        String pathTime = "";
        String pathTimeStamp = "";

        Set<String> compareResult = new HashSet<>();
        for (String s : result) {
            if(s.equals("")) continue;
            if (s.endsWith(":")) {
                prefix = s.substring(0, s.length() - 1);
            } else {
                // The trailing "." in the pattern swallows the character after the time, normally
                // a space, so "-rw-rw---- 1 u g 1234 <date> <time> a.txt" splits into "-rw-rw----
                // 1 u g 1234 " and "a.txt"; a line with no such time gives one piece and is
                // skipped.
                String[] itemInfo = s.split("(\\d{1,}-\\d{1,}-\\d{1,}\\s\\d{1,}:\\d{1,}).");
                int lens = itemInfo.length;
                if (lens >= 2) {
                    pathName = itemInfo[itemInfo.length - 1];
                    pathTimeStamp = "";
                    // Text before the first "|" becomes the timestamp and the rest the name; a
                    // name without "|" leaves the timestamp empty, so no timestamp entry is stored
                    // for it.
                    if(pathName.contains("|")){
                        String lastUpdateTimeStamp = pathName.substring(0, pathName.indexOf("|"));
                        pathName = pathName.substring(pathName.indexOf("|") + 1, pathName.length());
                        pathTimeStamp = lastUpdateTimeStamp;
                    }
                } else {
                    continue;
                }

                boolean skipFile = getSkipFileFilter(pathName);
                if(!skipFile) {
                    // The first column is the permission string, which starts with "d" for a
                    // folder.
                    if (s.indexOf("d") == 0)
                        pathName += "/";
                    pathName =  SyncUtils.formatDir(prefix) + pathName;
                    compareResult.add(pathName);

                    if (type == CompareType.BY_TIME) {
                        Pattern pattern = Pattern.compile("(\\d{1,}-\\d{1,}-\\d{1,}\\s\\d{1,}:\\d{1,}).");
                        Matcher matcher = pattern.matcher(s);
                        if (matcher.find())
                            pathTime = matcher.group(0).trim();
                        mTimeSet.put(pathName, pathTime);
                        if (SyncUtils.isStringNotEmpty(pathTimeStamp))
                            mTimeStampSet.put(pathName, pathTimeStamp);
                    } else if (type == CompareType.BY_SIZE) {
                        String value;
                        if (s.indexOf("d") == 0) {
                            value = "0"; //Folder size is 0
                        } else {
                            // The size is the run of digits at the end of the text before the
                            // time, "1234" in the example above, or "0" when there is none.
                            Pattern patternSize = Pattern.compile("(\\d)+$");
                            Matcher matcherSize = patternSize.matcher(itemInfo[0].trim());
                            if (matcherSize.find()) {
                                value = matcherSize.group(0);
                            } else {
                                value = "0";
                            }
                        }
                        mSizeSet.put(pathName, value);
                    } else if(type == CompareType.BY_TIME_AND_SIZE || type == CompareType.BY_KEEP_TIME_AND_SIZE){
                        Pattern pattern = Pattern.compile("(\\d{1,}-\\d{1,}-\\d{1,}\\s\\d{1,}:\\d{1,}).");
                        Matcher matcher = pattern.matcher(s);
                        if (matcher.find())
                            pathTime = matcher.group(0).trim();
                        mTimeSet.put(pathName, pathTime);
                        if (SyncUtils.isStringNotEmpty(pathTimeStamp))
                            mTimeStampSet.put(pathName, pathTimeStamp);

                        String value;
                        if (s.indexOf("d") == 0) {
                            value = "0"; //Folder size is 0
                        } else {
                            Pattern patternSize = Pattern.compile("(\\d)+$");
                            Matcher matcherSize = patternSize.matcher(itemInfo[0].trim());
                            if (matcherSize.find()) {
                                value = matcherSize.group(0);
                            } else {
                                value = "0";
                            }
                        }
                        mSizeSet.put(pathName, value);
                    }
                }
            }
        }
        result.clear();
        return compareResult;
    }

    /**
     * Moves each path present in both sets out of both, into modified when the listing times
     * differ and identical otherwise; what stays in the before set vanished and what stays in the
     * after set is new. iterator.remove keeps the loop valid while it removes.
     */
    private void compareList() {
        Iterator iterator = mBeforeSet.iterator();
        while (iterator.hasNext()) {
            String key = String.valueOf(iterator.next());
            if (mAfterSet.remove(key)) {
                if (!mBeforeTimeSet.get(key).equals(mAfterTimeSet.get(key)))
                    mModifiedSet.add(key);
                else
                    mIdenticalSet.add(key);
                iterator.remove();
            }
        }
    }

    /**
     * The same split by size text, so folders, always "0", land in identical, as does a file whose
     * new content has the same size.
     */
    private void compareListBySize() {
        Iterator iterator = mBeforeSet.iterator();
        while (iterator.hasNext()) {
            String key = String.valueOf(iterator.next());
            if (mAfterSet.remove(key)) {
                if (!mBeforeSizeSet.get(key).equals(mAfterSizeSet.get(key)))
                    mModifiedSet.add(key);
                else
                    mIdenticalSet.add(key);
                iterator.remove();
            }
        }
    }

    /**
     * Folders always count as identical; a file is modified when either its time text or its size
     * text changed.
     */
    private void compareListByTimeAndSize(){
        Iterator iterator = mBeforeSet.iterator();
        while (iterator.hasNext()) {
            String key = String.valueOf(iterator.next());
            if (mAfterSet.remove(key)) {
                String beforeTime = mBeforeTimeSet.get(key);
                String afterTime = mAfterTimeSet.get(key);
                String beforeSize = mBeforeSizeSet.get(key);
                String afterSize = mAfterSizeSet.get(key);
                boolean isFolder = SyncUtils.isDirectoryByPath(key);
                if(isFolder){
                    mIdenticalSet.add(key);
                }
                else if (!beforeTime.equals(afterTime) || !beforeSize.equals(afterSize)){
                    mModifiedSet.add(key);
                }
                else{
                    mIdenticalSet.add(key);
                }
                iterator.remove();
            }
        }
    }

    /**
     * A size change always means modified, while a time-only change is accepted as identical when
     * the database time, formatted to minutes, equals the new listing time: a listing that moved
     * from T1 to T2 with a stored value formatting to T2 stays identical. Paths absent from the
     * database count as modified on a time change, and a stored value that is not a number throws,
     * which doCompare catches, ending the run without callbacks.
     */
    private void compareListByKeepTimeAndSize(){
        Iterator iterator = mBeforeSet.iterator();
        while (iterator.hasNext()) {
            String key = String.valueOf(iterator.next());
            if (mAfterSet.remove(key)) {
                String beforeTime = mBeforeTimeSet.get(key);
                String afterTime = mAfterTimeSet.get(key);
                String beforeSize = mBeforeSizeSet.get(key);
                String afterSize = mAfterSizeSet.get(key);
                String keepFileTime = mKeepFileDateTimeSet.get(key);
                if(keepFileTime != null && !keepFileTime.isEmpty())
                    keepFileTime = translateToDateTimeString(Long.parseLong(keepFileTime));
                boolean isFolder = SyncUtils.isDirectoryByPath(key);

                if(isFolder){
                    mIdenticalSet.add(key);
                }
                else if(!beforeSize.equals(afterSize)){
                    mModifiedSet.add(key);
                }
                else if (!beforeTime.equals(afterTime) ){
                    if(keepFileTime!= null && keepFileTime.equals(afterTime))
                        mIdenticalSet.add(key);
                    else
                        mModifiedSet.add(key);
                }
                else{
                    mIdenticalSet.add(key);
                }
                iterator.remove();
            }
        }
    }

    /**
     * Formats epoch milliseconds in the default time zone and locale into the same "yyyy-MM-dd
     * HH:mm" shape generateList captures, so comparison happens at minute precision.
     */
    private String translateToDateTimeString(long dateTime) {
        Date date = new Date(dateTime);
        final String PATTERN_DATE_TIME = "yyyy-MM-dd HH:mm";
        SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN_DATE_TIME);
        return dateFormat.format(date);
    }

    /**
     * Tests the entry name only, before the folder "/" and the prefix are added.
     */
    private boolean getSkipFileFilter(String filePath){
        return filePath.endsWith(".markdelete") || filePath.endsWith(".download") || filePath.endsWith(".temp");
    }

    /**
     * Logs the before and after path sets one entry per line.
     */
    private void printResult() {
        DebugLog.log("DetectFileChange, " + "\nBeforeSet:");
        Iterator iterator0 = mBeforeSet.iterator();
        while (iterator0.hasNext()) {
            DebugLog.log("DetectFileChange, " + String.valueOf(iterator0.next()));
        }
        DebugLog.log("DetectFileChange, " + "\nAfterSet:");
        Iterator iterator1 = mAfterSet.iterator();
        while (iterator1.hasNext()) {
            DebugLog.log("DetectFileChange, " + String.valueOf(iterator1.next()));
        }

    }

    /**
     * Runs the command and appends each stdout line to resultFile with the platform line
     * separator; stderr is drained only after stdout ends, then the process is awaited and
     * destroyed. Failures are printed and leave whatever was already written.
     */
    private void do_exec(String cmd[], String resultFile) {
        Process process = null;
        BufferedReader b = null;
        BufferedWriter bw = null;
        try {
            String line;
            // The listings are read with the device's "yyyy-MM-dd HH:mm" times; a GNU ls writes
            // them so only when TIME_STYLE asks for it.
            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            processBuilder.environment().put("TIME_STYLE", "long-iso");
            process = processBuilder.start();
            b = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            // The append flag keeps existing content, so a caller needing a fresh listing must
            // move the old file away first, as getCurrentFileList does.
            FileWriter fw = new FileWriter(resultFile, true);
            bw = new BufferedWriter(fw);
            while ((line = b.readLine()) != null) {
                bw.append(line);
                bw.newLine();
            }
            bw.flush();
            bw.close();
            b.close();
        } catch (Exception err) {
            err.printStackTrace();
        } finally {
            IOUtils.closeQuietly(bw);
            IOUtils.closeQuietly(b);
            if (process != null) {
                try {
                    IOUtils.toByteArray(process.getErrorStream());
                    process.waitFor();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                process.destroy();
            }
        }
    }

     /**
      * Returns the external cache folder path from SystemConfig only when external storage is
      * mounted and write permission is granted, otherwise null.
      */
     private String getAppFolder() {
         File cacheDir;
         if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && hasExternalStoragePermission(mContext)) {
             cacheDir = SystemConfig.getExternalCacheDir(mContext);
         } else {
             cacheDir = null;
         }

         if (cacheDir == null) return null;
         return cacheDir.getAbsolutePath();
     }

     /**
      * Checks WRITE_EXTERNAL_STORAGE for the calling process or the app itself.
      */
     private static boolean hasExternalStoragePermission(Context context) {
         int perm = context.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
         return perm == PackageManager.PERMISSION_GRANTED;
     }
}
