package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.VersionHelper;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.nasfilelist.IOnListItemListener;
import com.lanmetro.base.ui.activity.userfeedback.QBU_INASDetailInfo;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.customerportallibrary.support.QCP_CustomerPortal;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class SyncUtils {

    /**
     * Splits a path into its parent directory (keeping the trailing '/') and its last name. For
     * "/a/b/c.txt", position is 4 and the result is {"/a/b/", "c.txt"}. For the directory "/a/b/",
     * position is 4, parentPosition is 2, and the result is {"/a/", "b"}.
     */
    public static String[] getNASPathFormat(String path) {
        if (path == null) {
            return null;
        }

        String[] arrPath = new String[2];
        int position = path.lastIndexOf("/");
        // parentPosition is searched only in the text before the last '/', so for a directory path
        // it finds the separator in front of the directory's own name.
        int parentPosition = path.substring(0, position).lastIndexOf("/");

        String tempPath = path;
        if (tempPath.charAt(tempPath.length() - 1) == '/') {
            //Directory target path
            arrPath[0] = path.substring(0, parentPosition + 1);
            arrPath[1] = path.substring(parentPosition + 1, position);
        } else {
            arrPath[0] = path.substring(0, position + 1);
            arrPath[1] = path.substring(position + 1);
        }

        return arrPath;
    }

    /**
     * Maps a local sync folder to its NAS counterpart by removing every occurrence of localDir
     * (with a '/' added) from nasDir and putting the rest under /home/.Qsync/Mobile/. Example:
     * nasDir "/sdcard/X/sub/" with localDir "/sdcard/X" gives "/home/.Qsync/Mobile/sub/". Returns
     * "" when localDir is not inside nasDir.
     */
    public static String getFolderSyncNasFolderDir(@QsyncAnnotation.MustDir String nasDir, String localDir) {
        if (nasDir == null || localDir == null) {
            return null;
        }
        if (!nasDir.contains(formatDir(localDir))) {
            return "";
        }
        return "/home/.Qsync/Mobile/" + nasDir.replace(formatDir(localDir), "");
    }

    /**
     * Reverse mapping: strips /home/.Qsync/Mobile/ from nasDir and appends the rest to localDir
     * exactly as given, so localDir needs its own trailing '/'. Example:
     * "/home/.Qsync/Mobile/sub/" with "/sdcard/X/" gives "/sdcard/X/sub/".
     */
    public static String getFolderSyncLocalDir(@QsyncAnnotation.MustDir String nasDir, String localDir) {
        if (nasDir == null || localDir == null) {
            return null;
        }
        return localDir + nasDir.replace(formatDir("/home/.Qsync/Mobile/"), "");
    }

    public static String getDirFromPath(String path) {
        return FilenameUtils.getFullPath(path);
    }

    /**
     * Decides only by the trailing '/'; the file system is not consulted.
     */
    public static boolean isDirectoryByPath(String path) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        return path.charAt(path.length() - 1) == '/';
    }

    /**
     * Null or empty gives "" rather than "/", so formatPath("", "a") yields "a".
     */
    public static String formatDir(String dir) {
        if (dir == null || dir.isEmpty()) {
            return "";
        }
        if (dir.charAt(dir.length() - 1) != '/') {
            return dir + "/";
        }
        return dir;
    }

    public static String formatDirNoEndSeparator(String dir) {
        if (dir == null || dir.isEmpty()) {
            return "";
        }
        if (dir.charAt(dir.length() - 1) == '/') {
            return dir.substring(0, dir.length() - 1);
        }
        return dir;
    }

    public static String formatPath(String dir, String filename) {
        return formatDir(dir) + filename;
    }

    /**
     * Remote paths get the filename appended with no separator and then a trailing '/' on the
     * whole, so ("/a/", "b") gives "/a/b/". Local paths get a separator between dir and filename
     * instead, so ("/a", "b") gives "/a/b".
     */
    public static String formatPath(boolean isRemote, String dir, String filename) {

        if (isRemote) {
            return formatDir(dir + filename);
        } else {
            return formatDir(dir) + filename;
        }
    }

    /**
     * @param first  string (b + a)
     * @param second string (b + c)
     * @return string(b + c)
     */
    @Nullable
    public static String formatConcatOverlapping(String first, String second) {
        // second is compiled as a regular expression, so any regex metacharacters in it keep their
        // regex meaning.
        Pattern pattern2 = Pattern.compile(second);
        Matcher match2 = pattern2.matcher(first);

        String overlapping = new String(second);

        int looptime = 0;
        // Each pass tests whether the current prefix of second ends first; if not, it drops the
        // prefix's last character. The empty prefix always matches \Z, so the loop stops there at
        // the latest. Example: first "/a/b/c" with second "b/c/d" tries "b/c/d", then "b/c/", then
        // matches "b/c", giving "/a/b/c/d".
        for (int i = overlapping.length() - 1; i >= looptime; i++) {
            Pattern pattern = Pattern.compile(overlapping + "\\Z");
            match2.usePattern(pattern);
            match2.reset(first);
            boolean find = match2.find();
            if (find) {
                break;
            } else {
                overlapping = overlapping.substring(0, overlapping.length() - 1);
            }
        }

        // A zero-length overlap means nothing is shared, and null is returned.
        if (overlapping.length() == 0) {
            DebugLog.log("Can not find overlapping");
        } else {
            DebugLog.log("overlapping:" + overlapping);
            return first + second.substring(overlapping.length());
        }
        return null;
    }

    /**
     * Returns false with no network at all. With a network, it returns true on Wi-Fi or when the
     * wifi_only preference is not 1. Otherwise it returns true only when the 3G check reports no
     * mobile connection.
     */
    public static boolean isNetworkAvailableWithSetting(Context context) {
        boolean ret = false;
        SharedPreferences sp = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        // 1 means transfers are allowed on Wi-Fi only
        int wifiOnly = sp.getInt("wifi_only", 0);

        boolean isNetworkConn = QCL_NetworkCheck.networkIsAvailable(context);
        boolean is3GConnected = QCL_NetworkCheck.is3GConnected();
        boolean wifiConnected = QCL_NetworkCheck.isWifiConnected();
        if (isNetworkConn) {
            if (wifiConnected || wifiOnly != 1) {
                ret = true;
            } else {
                ret = !is3GConnected;
            }
        }

        DebugLog.log("isNetworkAvailable:" + isNetworkConn + ", is3GConnected:" + is3GConnected + ", enabled:" + ret + ", wifiOnly:" + wifiOnly);

        return ret;
    }

    /**
     * Keeps the given server only if it is non-null, has the same unique ID and has a NAS uid.
     * Otherwise it loads the monitored server for that ID, passing the sync type's ordinal.
     */
    public static QCL_Server compareServer(@NonNull Context context, @NonNull String serverUniqueID, @Nullable QCL_Server server, @NonNull TransferTaskParam.SyncType syncType) {
        if (context == null || serverUniqueID == null) {
            return null;
        }
        if (server == null || !serverUniqueID.equals(server.getUniqueID()) || server.getNASUid() == null) {
            return new QBW_ServerController(context).getMonitorServer(serverUniqueID, syncType.ordinal());
        }
        return server;
    }

    public static boolean isStringNotEmpty(String src) {
        return src != null && !src.isEmpty();
    }

    /**
     * The temp file sits in parent and is named from the filename's String.hashCode, as
     * ".<hash>.download". The same filename always maps to the same temp path, and a negative hash
     * puts a '-' in the name.
     */
    public static String getDownloadTempPath(String parent, String filename) {
        return SyncUtils.formatPath(parent, "." + filename.hashCode() + ".download");
    }

    /**
     * Same hash-based naming as the temp path but with a .markdelete suffix, so both files for one
     * filename share the hash part.
     */
    public static String getDownloadedOldFilePath(String parent, String filename) {
        return SyncUtils.formatPath(parent, "." + filename.hashCode() + ".markdelete");
    }

    /**
     * True when the firmware version is at least VersionHelper.QSYNC_CLUSTER_VERSION; a null
     * version counts as not supported.
     */
    public static boolean isUseQsyncClustor(String fwName) {
        if(fwName == null)
            return false;
        int fw_version_result = VersionHelper.compare(fwName, VersionHelper.QSYNC_CLUSTER_VERSION);

        return fw_version_result >= 0;
    }

    public static boolean isAtRootFolder(String path) {
        if (!isStringNotEmpty(path)) {
            return false;
        }
        String regexRoot = "(^\\/home\\/.Qsync\\/|^\\/([^\\/])+\\/|^qtf:\\/\\/([^\\/]+)\\/)";

        return path.replaceFirst(regexRoot, "").isEmpty();
    }

    public static String getRootFolder(String path) {
        if (!isStringNotEmpty(path)) {
            return "";
        }
        String regexRoot = "(^\\/home\\/.Qsync\\/|^\\/([^\\/])+\\/|^qtf:\\/\\/([^\\/]+)\\/)";

        Pattern pattern = Pattern.compile(regexRoot);
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            return matcher.group(0);
        } else {
            return "";
        }
    }

    /**
     * Passes no monitor server, so the item's time always falls back to the local file's
     * modification time.
     */
    public static QCL_FileItem genBasicFileItem(@NonNull Context mContext, @Nullable QCL_FileItem basicFileItem, boolean isFolder, String destFolderPath, String localFilePath, String targetPath) {
        return genBasicFileItem(false, null, mContext, basicFileItem, isFolder, destFolderPath, localFilePath, targetPath);
    }

    /**
     * Fills basicFileItem, or a new item when it is null, and returns the same object.
     */
    public static QCL_FileItem genBasicFileItem(boolean isFromMonitor, QCL_Server monitorQsyncServer, @NonNull Context mContext, @Nullable QCL_FileItem basicFileItem, boolean isFolder, String destFolderPath, String localFilePath, String targetPath) {
        if (basicFileItem == null) {
            basicFileItem = new QCL_FileItem();
        }
        // The download destination is the directory part of localFilePath and the target path is
        // the directory part of destFolderPath; both keep their trailing separator.
        String folderPath = FilenameUtils.getFullPath(localFilePath);
        String path = FilenameUtils.getFullPath(destFolderPath);

        basicFileItem.setDownloadDestPath(folderPath);
        basicFileItem.setTargetPathAndDisplayPath(path, targetPath);

        // Folders get an empty name, while files take their name and extension from the local
        // path.
        if (isFolder) {
            basicFileItem.setType(CommonResource.FOLDER_TYPE);
            basicFileItem.setName("");

        } else {
            String tFileName = FilenameUtils.getName(localFilePath);
            String tExName = FilenameUtils.getExtension(localFilePath);
            basicFileItem.setName(tFileName);
            basicFileItem.setExtention(tExName);
        }

        QCL_File file = new QCL_File(mContext, localFilePath);
        // Size, path and times are set only when the local file exists; otherwise those fields
        // keep whatever a passed-in item already held.
        if (file.exists()) {
            // Folders report size 0 rather than the directory's length.
            basicFileItem.setSize(String.valueOf(isFolder ? 0 : file.length()));
            basicFileItem.setPath(localFilePath);
            basicFileItem.setLocalLastModifyTime(String.valueOf(file.lastModified()));

            QCL_FileItem fileItemInfo = null;
            if (monitorQsyncServer != null) {
                fileItemInfo = SyncProcessHelper.getInstance(mContext).getOfflineFileInfo(basicFileItem.getTargetPath(), basicFileItem.getName(), monitorQsyncServer);
            }
            // The time from the monitor server's offline record wins when present and non-empty;
            // otherwise the local modification time is used, giving the same value as
            // LocalLastModifyTime.
            String time = fileItemInfo != null ? fileItemInfo.getTime() : null;
            basicFileItem.setTime(isStringNotEmpty(time) ? time : String.valueOf(file.lastModified()));
        }

        return basicFileItem;
    }

    /**
     * 透過此方法得到QCL_FileItem with missing method
     */
    public static QCL_FileItem convertToQCLFileItem(Context mContext, String targetPath, @NonNull QCL_Server server) {
        // The local destination folder is derived from the NAS path and the server, and a trailing
        // '/' on targetPath marks the item as a folder.
        String destFolderPath = CommonResource.getDownloadDestFolderPath(mContext, targetPath, server, true);
        boolean isFolder = isDirectoryByPath(targetPath);

        String displayPath = targetPath;
        // Only team-folder paths get a separate display path; any other path is displayed as is.
        if (displayPath.startsWith("qtf://")) {
            displayPath = transferTeamFolderPathToDisplayPath(mContext, isFolder, displayPath);
        }

        //genBasicFileItem
        QCL_FileItem tQCL_FileItem = SyncFileManager.getInstance(mContext).genBasicFileItemWithMonitor(false, null, null, isFolder, targetPath, destFolderPath, displayPath);
        // The server ID is set after building, which ties the item to the server passed in.
        tQCL_FileItem.setServerUniqueId(server.getUniqueID());
        return tQCL_FileItem;
    }

    /**
     * 參考convertToQCLFileItem寫法
     * + targetPath
     * + name
     */
    public static QCL_FileItem convertToNASFileItem(Context mContext, String targetPath, @NonNull QCL_Server server) {
        // Dropping the trailing separator first makes "/a/b/" give folderPath "/a/" and name "b",
        // so the item describes that folder inside its parent.
        targetPath = FilenameUtils.getFullPathNoEndSeparator(targetPath);
        String folderPath = FilenameUtils.getFullPath(targetPath);
        String targetName = FilenameUtils.getName(targetPath);

        String destFolderPath = CommonResource.getDownloadDestFolderPath(mContext, folderPath, server, true);
        // folderPath comes from getFullPath and ends with '/' whenever a separator was present, so
        // isFolder is then true.
        boolean isFolder = isDirectoryByPath(folderPath);

        String displayFolderPath = folderPath;
        if (displayFolderPath.startsWith("qtf://")) {
            displayFolderPath = transferTeamFolderPathToDisplayPath(mContext, isFolder, displayFolderPath);
        }
        //genBasicFileItem
        QCL_FileItem tQCL_FileItem = SyncFileManager.getInstance(mContext).genBasicFileItemWithMonitor(false, null, null, isFolder, folderPath, destFolderPath, displayFolderPath);
        // Target path and name are overwritten after building so they point at the parent folder
        // and the last segment.
        tQCL_FileItem.setTargetPath(folderPath);
        tQCL_FileItem.setName(targetName);
        tQCL_FileItem.setServerUniqueId(server.getUniqueID());
        return tQCL_FileItem;
    }

    public static String transferTeamFolderPathToDisplayPath(Context mContext, boolean isFolder, String targetPath) {
        String dest = targetPath;
        // Folder paths get a trailing '/' first, so the display path of a folder also ends with
        // one.
        if (isFolder) dest = formatDir(dest);
        SharedPreferences sp = mContext.getSharedPreferences("qsync_teamfolderid_map_name", Context.MODE_PRIVATE);
        String qtfDir = SyncUtils.getTeamFolderDir(dest);
        String folderName = sp.getString(qtfDir, "");
        dest = dest.replace(qtfDir, "/Qsync/" + mContext.getString(R.string.accepted_team_folder) + "/" + folderName + "/");
        return dest;
    }

    /**
     * Util function
     */
    public static void removeNullFromList(List<?> list) {
        if (list == null) return;
        // removeAll with a singleton of null removes every null entry, not only the first.
        list.removeAll(Collections.singleton(null));
    }

    /**
     * Next conflict name for tpName, given the base name originName. With no match, "report" gives
     * "report_conflict(1)". With a plain base, "report_conflict(1)" gives "report_conflict(2)",
     * the last "(n)" plus one. A base already containing _conflict gets "(n)" appended: tpName
     * equal to the base gives "(1)", otherwise n plus one, so "a_conflict(1)(1)" with base
     * "a_conflict(1)" gives "a_conflict(1)(2)".
     */
    public static String getNewIncrIndexName(String originName, String tpName) {
        String incrName = "";
        Pattern r = Pattern.compile("(.+)(_conflict[\\([0-9]+\\)]*)(\\([0-9]+\\))");
        // 现在创建 matcher 对象
        Matcher m = r.matcher(tpName);
        if (m.matches()) {
            int groupCount = m.groupCount();
            System.out.println("groupCount:" + groupCount);
            for (int i = 1; i <= groupCount; i++) {
                System.out.println(m.group(i));
            }
            // The last group is the trailing "(n)"; its parentheses are stripped and n is parsed.
            int lastOldInt = Integer.valueOf(m.group(groupCount).replace("(", "").replace(")", ""));
            if (originName.contains("_conflict")) {//如果原檔名本身就有提供_conflict的數字
                if (originName.equals(tpName)) {//如果引用的檔名等於原檔名 直接給最小的index
                    lastOldInt = 1;
                } else {
                    lastOldInt++;
                }
                incrName = originName + "(" + lastOldInt + ")";//可能是(+n)
            } else {//改用最後一次的conflict數字+1當作新的index
                incrName = m.group(1) + m.group(2) + "(" + (lastOldInt + 1) + ")";
            }

        } else {
            incrName = tpName + "_conflict(1)";
        }
        return incrName;
    }

    /**
     * 取得nas端是否有相同檔名
     *
     * @return 新改的檔名
     */
    @QsyncAnnotation.non_UiThread
    public static String getNewNameWhenConflictAtRemote(boolean isFolder, String nasFolderDir, String fileName, boolean isHealthLTUploadShortcut, Context mContext, QCL_Session mQCL_Session, QBW_CommandResultController mQBW_CommandResultController) {
        //取得副檔名
        String fileExt = "";
        //取得去掉副檔名的檔名
        String mannualFileName = "";
        //切割檔名  secondSaveFilename="some.file.txt";
        int status[] = new int[1];
        String newName = null;
        // Queries the NAS for each candidate and returns the first name that does not exist there.
        // With the flag false, the original name is tried first; once a name exists the flag is
        // set, so every later pass moves to the next index: "a.txt", then "a_conflict(1).txt",
        // then "a_conflict(2).txt". Folders keep the whole name and get no extension.
        if (isFolder) {
            mannualFileName = fileName;
            fileExt = "";
        } else {
            fileExt = FilenameUtils.getExtension(fileName);//extension
            mannualFileName = FilenameUtils.removeExtension(fileName);//file
        }

        // getNewIncrIndexName always receives mannualFileName as its base, while this pointer
        // carries the latest candidate between passes.
        String reckonedIncrIndexPointer = mannualFileName;
        do {
            if (isHealthLTUploadShortcut) {
                reckonedIncrIndexPointer = getNewIncrIndexName(mannualFileName, reckonedIncrIndexPointer);
            }
            if (isFolder) {
                newName = reckonedIncrIndexPointer;
            } else {
                newName = reckonedIncrIndexPointer + "." + fileExt;
            }

            // Reset before every query so a 3 left from the previous pass cannot repeat the loop.
            status[0] = 0;

            // status 3 means the name already exists on the NAS
            ListController.getMediaFileMoreInfo(mQCL_Session, mContext, isFolder, nasFolderDir, newName, true, null, status, mQBW_CommandResultController);
            if (3 == status[0]) {
                isHealthLTUploadShortcut = true;
            }
        } while (3 == status[0]);

        return newName;
    }

    @QsyncAnnotation.non_UiThread
    public static String getNewNameWhenConflictAtLocal(boolean isFolder, String destDirPath, String filename) {
        //取得副檔名
        String fileExt = "";
        //取得去掉副檔名的檔名
        String mannualFileName = "";
        //切割檔名  secondSaveFilename="some.file.txt";
        String newName = null;

        String reckonedIncrIndexPointer;
        if (isFolder) {
            fileExt = "";
            mannualFileName = filename;
            reckonedIncrIndexPointer = mannualFileName;
        } else {
            fileExt = FilenameUtils.getExtension(filename);//extension
            mannualFileName = FilenameUtils.removeExtension(filename);//file
            reckonedIncrIndexPointer = mannualFileName;
        }
        // Returns null when destDirPath has no entry named filename. Otherwise it returns the
        // first conflict name that does not exist there: "a.txt" existing gives
        // "a_conflict(1).txt", or "a_conflict(2).txt" if that exists too.
        File innerfile = new File(SyncUtils.formatPath(destDirPath, filename));
        if (innerfile.exists()) {
            // Unlike the remote variant, the original name is never offered again, because the
            // first candidate is already incremented.
            do {
                reckonedIncrIndexPointer = getNewIncrIndexName(mannualFileName, reckonedIncrIndexPointer);
                newName = null;
                if (isFolder) {
                    newName = reckonedIncrIndexPointer;
                } else {
                    newName = reckonedIncrIndexPointer + "." + fileExt;
                }
            } while (new File(SyncUtils.formatPath(destDirPath, newName)).exists());
        }
        return newName;
    }

    /**
     * root
     */
    public static boolean isTeamFolderRoot(String path) {
        // Only the exact string /.Qtf_TeamFolder counts; a trailing '/' makes it false.
        if (!isStringNotEmpty(path)) {
            return false;
        }
        return path.equals("/.Qtf_TeamFolder");
    }

    /**
     * sub
     */
    public static boolean isTeamFolderSub(String path) {
        if (!isStringNotEmpty(path)) {
            return false;
        }
        // Substring test, so the root itself and any path containing it anywhere also count.
        return path.contains("/.Qtf_TeamFolder");
    }

    public static String getDisplayedPath(String path) {
        // Both branches replace the first /home/.Qsync with /Qsync: team-folder paths wherever it
        // occurs, other paths only when they start with it. replaceFirst reads the pattern as a
        // regex, so '.' matches any character.
        if (path.contains("/.Qtf_TeamFolder")) {
            path = path.replaceFirst("/home/.Qsync", "/Qsync");
        } else if (path.startsWith("/home/.Qsync")) {
            path = path.replaceFirst("/home/.Qsync", "/Qsync");
        }
        return path;
    }

    /**
     * if ! TF, keep targetPath
     * if TF, replace the qtf://<id>/ prefix with its hash code
     */
    public static String getDestinationPathByTargetPath(String targetPath) {
        if (targetPath == null) return null;
        String NewToDlRelaRemotePath = targetPath;
        if (NewToDlRelaRemotePath.startsWith("qtf://")) {
            String realPath = "";
            Pattern pattern = Pattern.compile("qtf://[a-zA-Z0-9]+/");
            Matcher matcher = pattern.matcher(NewToDlRelaRemotePath);
            if (matcher.find()) {
                realPath = matcher.group(0);
            }

            NewToDlRelaRemotePath = matcher.replaceAll(String.valueOf(realPath.hashCode()) + "/").trim();
            DebugLog.log("TeamFolder dest:" + NewToDlRelaRemotePath + ", qtf dir:" + realPath);
        }
        return NewToDlRelaRemotePath;
    }

    /**
     * QNAP Team Folder
     * Returns the qtf://[a-zA-Z0-9]+/ part of targetPath, or "" if there is none.
     */
    public static String getTeamFolderDir(String targetPath) {
        String realPath = "";
        Pattern pattern = Pattern.compile("qtf://[a-zA-Z0-9]+/");
        Matcher matcher = pattern.matcher(targetPath);
        if (matcher.find()) {
            realPath = matcher.group(0);
        }
        return realPath;
    }

    public static String ReplaceQsync(String displayPath) {
        if (displayPath == null) {
            return "";
        }
        // The optional leading '/' and the unescaped '.' make both "/home/.Qsync/a" and
        // "home/.Qsync/a" become "/Qsync/a"; only the first occurrence is replaced.
        return displayPath.replaceFirst("(\\/){0,1}home\\/.Qsync", "/Qsync");
    }

    public static String ReplaceQTFPath(Context ctx, String path) {
        return ReplaceQTFPathTo(ctx, path, ctx.getString(R.string.accepted_team_folder) + "/");
    }

    public static String ReplaceQTFPathTo(Context ctx, String path, String str) {
        if (ctx == null || !isStringNotEmpty(path)) {
            return "";
        }
        // \w also accepts '_' and the id may be empty, a wider match than the [a-zA-Z0-9]+ id used
        // by getTeamFolderDir. A null context or empty path gives "".
        return path.replaceFirst("qtf:\\/\\/[\\w]*\\/", str);
    }

    public static String ReplaceDoubleSlashToSingle(String source) {
        if (!isStringNotEmpty(source)) {
            return "";
        }
        return source.replaceAll("(\\/){2,}", "/");
    }

    /**
     * 當建立的 QCL_Server, 沒有 account 的狀況, 表示是透過 QID 伺服器所建立
     */
    public static boolean isCreateServerByQID( QCL_Server mServer )
    {
        // A null server is never counted as QID-created.
        if (mServer != null)
        {
            String mUserName = mServer.getUsername();
            if( !SyncUtils.isStringNotEmpty( mUserName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a parenthesized list such as "(1,2,3)"; one id gives "(5)", and null or empty input
     * gives "" rather than "()".
     */
    public static String createCommaStr(ArrayList<? extends Integer> ids) {
        String idCommaList = "";
        if (ids != null && ids.size() > 0) {
            for (int i = 0, len = ids.size(); i < len; i++) {
                if (i == 0) {
                    idCommaList += "(";
                }
                if (i == (len - 1)) {
                    idCommaList += String.valueOf(ids.get(i)) + ")";
                } else {
                    idCommaList += (String.valueOf(ids.get(i)) + ",");
                }
            }
        }
        return idCommaList;
    }

    public static long transferLinuxFileTimeToTimestamp(String time) {
        // Parses the text as "yyyy-MM-dd HH:mm" in the default locale; the conversion to a
        // timestamp is done by QCL_HelperUtil.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        return QCL_HelperUtil.transferDataTimeToTimestamp(formatter, time);
    }

    /**
     * A folder path such as "/a/b/c/" gives "/a/b/". A file path such as "/a/b/c.txt" gives "/a/",
     * the directory holding the file's folder.
     */
    public static String getParentFolderDir(String mPath) {
        return FilenameUtils.getFullPath(FilenameUtils.getFullPathNoEndSeparator(mPath));
    }

    /**
     * Same split as getParentFolderDir but returns the name: "/a/b/c/" gives "c" and "/a/b/c.txt"
     * gives "b".
     */
    public static String getParentFolderName(String mPath) {
        return FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(mPath));
    }

    public static void listRecursiveCheckComplete(Context mContext, boolean isRecursive, TransferTaskParam.SyncType mSyncType, String currentRemoteDir, QCL_Server mServer, IOnListItemListener mListener) {
    }

    public static void openCustomerPortal(int type, @NonNull Activity action, @Nullable QBU_INASDetailInfo mQBU_INASDetailInfo) {
        // Does nothing for a null or destroyed activity. NAS details, station name and station
        // version are set only when detail info is given, and the portal starts either way.
        if (action == null || action.isDestroyed()) return;
        QCP_CustomerPortal mQCP_CustomerPortal = new QCP_CustomerPortal(type);
        if (mQBU_INASDetailInfo != null) {
            mQCP_CustomerPortal.setFirmware(mQBU_INASDetailInfo.getFirmwareVersion());
            mQCP_CustomerPortal.setNasModel(mQBU_INASDetailInfo.getNASModel());
            mQCP_CustomerPortal.setNasDisplay(mQBU_INASDetailInfo.getNASDisplay());
            mQCP_CustomerPortal.setStationName(action.getString(R.string.qsync_station));
            mQCP_CustomerPortal.setStationVersion(SystemConfig.QSYNC_QPKG_VERSION);
        }
        mQCP_CustomerPortal.start(action);
    }

    public static void openCustomerPortal(@NonNull QCL_Server server, @NonNull Context action) {
        if (server == null || action == null) return;
        // Always opens with type 2, filling the NAS details from the server record.
        QCP_CustomerPortal mQCP_CustomerPortal = new QCP_CustomerPortal(2);
        if (server != null) {
            mQCP_CustomerPortal.setFirmware(server.getFWversion());
            mQCP_CustomerPortal.setNasModel(server.getModelName());
            mQCP_CustomerPortal.setNasDisplay(server.getDisplayModelName());
            mQCP_CustomerPortal.setStationName(action.getString(R.string.qsync_station));
            mQCP_CustomerPortal.setStationVersion(SystemConfig.QSYNC_QPKG_VERSION);
        }
        mQCP_CustomerPortal.start(action);
    }

    /**
     * Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 25
     */
    public static boolean isMarshMallowBetweenNMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1;
    }

    /**
     * Pass by value 必須用此流水號物件總管break flag
     */
    public static final class BreakFlag {
        /**
         * Starts false. Sharing one instance lets the code that receives it signal a stop back to
         * whoever checks isBreakFlag.
         */
        private boolean isBreakFlag = false;

        public BreakFlag() {
            isBreakFlag = false;
        }

        public boolean isBreakFlag() {
            return isBreakFlag;
        }

        public void setBreakFlag(boolean breakFlag) {
            isBreakFlag = breakFlag;
        }
    }
}
