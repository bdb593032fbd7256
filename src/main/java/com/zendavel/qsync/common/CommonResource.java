package com.zendavel.qsync.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zendavel.TransferHttpServer.Service.TransferHttpServer;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.controller.VideoTranscodeController;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.multizone.OutputDeviceInfo;
import com.zendavel.qsync.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qsync.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qsync.service.DownloadService;
import com.zendavel.qsync.service.UploadService;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

/**
 * State and helpers shared by the screens, the transfer engines and the players: file type
 * constants and extension tables, the folder path being browsed, local download/offline folders
 * and their size limits, the counters of the legacy transfer services and the auto photo upload,
 * and media URL helpers.
 */
public class CommonResource {
    private final static String TAG = "CommonResource - ";

    //************************************************************************
    // File types. Every folder type starts with FOLDER_TYPE (QCL_FileItem.isFolderType relies on it).
    //************************************************************************
    public static final String FOLDER_TYPE = QCL_FileItem.FOLDER_TYPE;
    /** The "Qsync" entry of the share root (/home/.Qsync). */
    public static final String FOLDER_TYPE_QSYNC = FOLDER_TYPE + "Qsync";
    /** The "team folder" entry inside Qsync (/home/.Qsync/.Qtf_TeamFolder). */
    public static final String FOLDER_TYPE_QSYNC_TEAM = FOLDER_TYPE + "QsyncTeam";
    /** One team folder shared with the user (qtf://<id>). */
    public static final String FOLDER_TYPE_QSYNC_TEAM_SUB = FOLDER_TYPE + "QsyncTeamSub";
    /** A shared folder of the NAS share root. */
    public static final String FOLDER_TYPE_SHARE_FOLDER = FOLDER_TYPE + "ShareFolder";
    /** A folder of a listing that is itself shared as team folder (qbox_type 4). */
    public static final String FOLDER_TYPE_TEAM_SHARED = FOLDER_TYPE + "TeamShared";

    public static final String PHOTO_TYPE = "image";
    public static final String AUDIO_TYPE = "audio";
    public static final String VIDEO_TYPE = "video";
    public static final String DOCUMENT_TYPE = "document";
    public static final String ARCHIVE_TYPE = "archive";
    public static final String SUBTITLE_TYPE = "subtitle";

    /** Lower-case extension -> file type. */
    public static final HashMap<String, String> PHOTO_TYPE_LIST = typeList(PHOTO_TYPE,
            "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "webp", "heic", "heif");
    public static final HashMap<String, String> AUDIO_TYPE_LIST = typeList(AUDIO_TYPE,
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "oga", "wma", "aif", "aiff", "ape", "mid", "midi", "amr", "opus");
    public static final HashMap<String, String> VIDEO_TYPE_LIST = typeList(VIDEO_TYPE,
            "mp4", "m4v", "mov", "avi", "mkv", "wmv", "flv", "3gp", "3g2", "mpg", "mpeg", "ts", "m2ts", "mts", "webm", "rm", "rmvb", "asf", "vob");
    public static final HashMap<String, String> DOCUMENT_TYPE_LIST = typeList(DOCUMENT_TYPE,
            "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "odt", "ods", "odp", "csv", "html", "htm", "xml", "pages", "numbers", "key");
    public static final HashMap<String, String> ARCHIVE_TYPE_LIST = typeList(ARCHIVE_TYPE,
            "zip", "rar", "7z", "tar", "gz", "tgz", "bz2", "tbz", "xz");
    public static final HashMap<String, String> SUBTITLE_TYPE_LIST = typeList(SUBTITLE_TYPE,
            "srt", "ass", "ssa", "smi", "sub", "vtt");

    private static HashMap<String, String> typeList(String type, String... extensions) {
        HashMap<String, String> list = new HashMap<String, String>();
        for (String ext : extensions) {
            list.put(ext, type);
        }
        return list;
    }

    private final static String TEAM_FOLDER_PATH_PREFIX = "qtf://";
    private final static int THUMBNAIL_SIZE = 320;

    private static Context mContext = null;

    // Folder path being browsed, and the list shown for it
    private static LinkedList<FolderInfo> mCurrentFolderPath = new LinkedList<FolderInfo>();
    private static ArrayList<QCL_FileItem> mFileList = null;
    private static ArrayList<QCL_FileItem> mSearchPathList = null;
    private static String mCurrentExtractFolderPath = "";
    private static String mAdvancedSearchLocation = "";
    private static boolean mInAdvancedSearchMode = false;

    // Content shared from another app (ACTION_SEND / ACTION_SEND_MULTIPLE)
    private static Uri mSharingUri = null;
    private static ArrayList<Uri> mSharingUris = new ArrayList<Uri>();

    // Counters of the legacy transfer services and of the auto photo upload
    private static DownloadService mDownloadService = null;
    private static UploadService mUploadService = null;
    private static String[] mDownloadInfo = {"0", "0", "0", "0"};
    private static String[] mUploadInfo = {"0", "0", "0", "0"};
    private static String mAutoPhotoUploadTotalCount = "0";
    private static String mAutoPhotoUploadCompletedCount = "0";
    private static String mAutoPhotoUploadIncompleteCount = "0";
    private static float mAutoPhotoUploadAverageSpeed = 0;
    private static ArrayList<OnAutoPhotoUploadListener> mAutoPhotoUploadListeners = new ArrayList<OnAutoPhotoUploadListener>();
    private static ArrayList<OnAutoPhotoUploadTransferListener> mAutoPhotoUploadTransferListeners = new ArrayList<OnAutoPhotoUploadTransferListener>();

    // Media output chosen for the players
    private static int mRenderDeviceOutputMode = 0;
    private static OutputDeviceInfo mOutputDeviceInfo = null;

    private static TransferHttpServer mTransferHttpServer = null;
    private static ProgressDialog mLoadingProgressDialog = null;

    //************************************************************************
    // Application state
    //************************************************************************
    /**
     * Clears the browsing and counter state at application start.
     */
    public static synchronized void init() {
        mCurrentFolderPath = new LinkedList<FolderInfo>();
        mFileList = null;
        mSearchPathList = null;
        mCurrentExtractFolderPath = "";
        mAdvancedSearchLocation = "";
        mInAdvancedSearchMode = false;
        resetAutoPhotoUploadInfo();
        DebugLog.log(TAG + "init");
    }

    public static void setContext(Context context) {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    public static Context getApplicationContext() {
        return mContext;
    }

    /**
     * The app version sent to the NAS as Qsync_client_version at login.
     */
    public static String getInternalVersion() {
        return QsyncApplication.getVersion();
    }

    //************************************************************************
    // File types
    //************************************************************************
    public static boolean isFolderType(String type) {
        return type != null && type.startsWith(FOLDER_TYPE);
    }

    /**
     * Folders listed and entered like any folder of a listing (the Qsync, team and share root
     * entries have their own handling).
     */
    public static boolean isFolderTypeOnList(String type) {
        return FOLDER_TYPE.equals(type) || FOLDER_TYPE_TEAM_SHARED.equals(type);
    }

    public static boolean isImage(String fileName) {
        return fileName != null && PHOTO_TYPE_LIST.get(getExtension(fileName)) != null;
    }

    private static String getExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    //************************************************************************
    // Folder path being browsed
    //************************************************************************
    /**
     * The given list itself is kept, not a copy, so the caller's later changes to it show here.
     */
    public static synchronized void setCurrentFolderPath(LinkedList<FolderInfo> folderPath) {
        mCurrentFolderPath = folderPath != null ? folderPath : new LinkedList<FolderInfo>();
    }

    public static synchronized LinkedList<FolderInfo> getCurrentFolderPathLinkedList() {
        return mCurrentFolderPath;
    }

    /**
     * The innermost folder, or null at the share root.
     */
    public static synchronized FolderInfo getCurrentFolderInfo() {
        return mCurrentFolderPath.isEmpty() ? null : mCurrentFolderPath.getLast();
    }

    /**
     * The NAS path of the folder being browsed, ending with "/" ("" at the share root). Inside a
     * team folder it is the team folder path, e.g. "qtf://12/Docs/".
     */
    public static synchronized String getCurrentFolderPath() {
        String path = "";
        for (FolderInfo folder : mCurrentFolderPath) {
            path += folder.getRealName();
        }
        return getValidCurrentPath(SyncUtils.formatDir(path));
    }

    /**
     * The path of the folder being browsed as shown to the user, ending with "/".
     */
    public static synchronized String getCurrentFolderDisplayPath() {
        String path = "";
        for (FolderInfo folder : mCurrentFolderPath) {
            path += folder.getDisplayName();
        }
        return SyncUtils.formatDir(path);
    }

    /**
     * A path joined from the folder levels passes through the team folder entry and then the team
     * folder itself ("/home/.Qsync/.Qtf_TeamFolder/qtf://12/Docs/"); the NAS knows it by the part
     * from "qtf://" on. Other paths are returned as they are.
     */
    public static String getValidCurrentPath(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf(TEAM_FOLDER_PATH_PREFIX);
        return index > 0 ? path.substring(index) : path;
    }

    public static synchronized void setFileList(ArrayList<QCL_FileItem> fileList) {
        mFileList = fileList;
    }

    public static synchronized ArrayList<QCL_FileItem> getFileList() {
        return mFileList;
    }

    /**
     * The share root list, which holds the folders a search can start from.
     */
    public static synchronized void setSearchPathList(ArrayList<QCL_FileItem> searchPathList) {
        mSearchPathList = searchPathList;
    }

    public static void setCurrentExtractFolderPath(String path) {
        mCurrentExtractFolderPath = path != null ? path : "";
    }

    public static String getCurrentExtractFolderPath() {
        return mCurrentExtractFolderPath;
    }

    public static void setAdvancedSearchLocation(String location) {
        mAdvancedSearchLocation = location != null ? location : "";
    }

    /**
     * Set by the advanced search screen while its results are shown; the file lists then leave
     * file commands to their base class.
     */
    public static void setAdvancedSearchMode(boolean inAdvancedSearchMode) {
        mInAdvancedSearchMode = inAdvancedSearchMode;
    }

    public static boolean isInAdvancedSearchMode() {
        return mInAdvancedSearchMode;
    }

    //************************************************************************
    // Path helpers
    //************************************************************************
    /**
     * "/Music/a.mp3" gives "/Music/"; a path without "/" gives "".
     */
    public static String getFolderPath(String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        return index < 0 ? "" : path.substring(0, index + 1);
    }

    /**
     * "/Music/a.mp3" gives "a.mp3".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A folder path as the NAS lists it: starting and ending with "/".
     */
    public static String getNASPath(String folderPath) {
        if (folderPath == null || folderPath.equals("")) {
            return "/";
        }
        return SyncUtils.formatDir(folderPath.startsWith("/") ? folderPath : "/" + folderPath);
    }

    public static boolean isExternalStorageExist() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    //************************************************************************
    // Local download and offline folders
    //************************************************************************
    /**
     * The local offline folder of a server: the offline destination setting plus a folder named
     * after the server, ending with "/". "" when no offline folder can be used.
     */
    public static String getOfflineFileDestFolder(Context context, QCL_Server server) {
        String base = SystemConfig.getOfflineFileDestPath(context);
        if (base == null || base.equals("")) {
            return "";
        }
        return SyncUtils.formatDir(base) + getServerFolderName(server);
    }

    /**
     * The local folder a NAS folder is downloaded to: the offline folder of the server for offline
     * and sync copies (isOffline), else the download folder of the server, followed by the NAS
     * path without its leading "/". A folder path (ending with "/", or the root) gives a folder
     * ending with "/"; a file's path gives the local file's path. A team folder path "qtf://<id>/..." is
     * kept under a folder named after the hash of its "qtf://<id>/" part.
     */
    public static String getDownloadDestFolderPath(Context context, String nasFolderPath, QCL_Server server, boolean isOffline) {
        String base = isOffline ? getOfflineFileDestFolder(context, server)
                : SyncUtils.formatDir(SystemConfig.getDownloadPath(context)) + getServerFolderName(server);
        String relative = SyncUtils.getDestinationPathByTargetPath(nasFolderPath != null ? nasFolderPath : "");
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return relative.isEmpty() || relative.endsWith("/") ? SyncUtils.formatDir(base + relative) : base + relative;
    }

    private static String getServerFolderName(QCL_Server server) {
        if (server == null || server.getName() == null || server.getName().equals("")) {
            return "";
        }
        return server.getName().replace('/', '_') + "/";
    }

    /**
     * The download folder size limit in bytes (R.array.limit_value by pref folder_size); 0 is no
     * limit.
     */
    public static long getConfigAvailableDownloadSize(Context context) {
        return getLimitSize(context, getSizeSelection(context, 0));
    }

    /**
     * Type 0 is the download folder with its limit pref folder_size, type 1 the offline folder with
     * sync_size (the same pair GlobalSettingsFragment.getFolderSize reads).
     */
    private static int getSizeSelection(Context context, int type) {
        SharedPreferences pref = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        return pref.getInt(type == 1 ? SystemConfig.PREFERENCES_SYNC_SIZE : SystemConfig.PREFERENCES_FOLDER_SIZE, 0);
    }

    private static long getLimitSize(Context context, int selection) {
        String[] limits = context.getResources().getStringArray(R.array.limit_value);
        try {
            return Long.parseLong(limits[Math.max(0, Math.min(selection, limits.length - 1))]);
        } catch (NumberFormatException e) {
            DebugLog.log(e);
            return 0;
        }
    }

    private static File getFolderOfType(Context context, int type) {
        return new File(type == 1 ? SystemConfig.getOfflineFileDestPath(context) : SystemConfig.getDownloadPath(context));
    }

    private static long getUsedSize(File folder) {
        try {
            return folder.exists() ? QCL_FileSizeConvert.getFileListSize(folder) : 0;
        } catch (Exception e) {
            DebugLog.log(e);
            return 0;
        }
    }

    /**
     * Free bytes of the storage holding the folder (its nearest existing parent when it does not
     * exist yet).
     */
    private static long getFreeSpace(File folder) {
        File existing = folder;
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return 0;
        }
        StatFs stat = new StatFs(existing.getPath());
        return stat.getAvailableBytes();
    }

    /**
     * Whether what the folder of the type already holds fits the limit at the given index of
     * R.array.limit_value (index 0, no limit, always fits).
     */
    public static boolean checkDownloadFolderAvailableSizeFromIndex(Activity activity, int type, int selection) {
        long limit = getLimitSize(activity, selection);
        return limit == 0 || getUsedSize(getFolderOfType(activity, type)) <= limit;
    }

    /**
     * 0 when the folder of the type fits its chosen limit, 1 when it already holds more (out of
     * space).
     */
    public static int checkOfflineFolderAvailableSize(Activity activity, int type) {
        return checkDownloadFolderAvailableSizeFromIndex(activity, type, getSizeSelection(activity, type)) ? 0 : 1;
    }

    /**
     * Whether the download folder exists or can be made; a message is shown when not.
     */
    public static boolean checkDownloadFolderAvailable(Activity activity) {
        File folder = new File(SystemConfig.getDownloadPath(activity));
        if (folder.isDirectory() || folder.mkdirs()) {
            return true;
        }
        showToast(activity, R.string.noExternalStorageMounted);
        return false;
    }

    /**
     * Whether the storage of the download folder has room for a file of the given size (bytes as
     * text; an unreadable size counts as 0). A message is shown when not.
     */
    public static boolean hasAvailableSize(Activity activity, String fileName, String fileSize) {
        long size = parseSize(fileSize);
        if (size <= getFreeSpace(new File(SystemConfig.getDownloadPath(activity)))) {
            return true;
        }
        DebugLog.log(TAG + "no space for " + fileName + ", size: " + size);
        showToast(activity, R.string.str_out_of_space);
        return false;
    }

    /**
     * Whether downloading the file would take the download folder over its size limit. A message
     * is shown when it would.
     */
    public static boolean isFileSizeOverLimitation(Context context, QCL_FileItem fileItem) {
        long limit = getConfigAvailableDownloadSize(context);
        if (limit == 0 || fileItem == null || isFolderType(fileItem.getType())) {
            return false;
        }
        long used = getUsedSize(new File(SystemConfig.getDownloadPath(context)));
        if (used + parseSize(fileItem.getSize()) <= limit) {
            return false;
        }
        showToast(context, R.string.str_out_of_space);
        return true;
    }

    /**
     * True when the file must not be downloaded: no usable download folder, no room on the
     * storage, or over the folder limit.
     */
    public static boolean checkFile(Activity activity, QCL_FileItem fileItem) {
        if (!checkDownloadFolderAvailable(activity)) {
            return true;
        }
        if (isFolderType(fileItem.getType())) {
            return false;
        }
        return !hasAvailableSize(activity, fileItem.getName(), fileItem.getSize())
                || isFileSizeOverLimitation(activity, fileItem);
    }

    /**
     * True when the file must not be kept offline: the offline folder is not usable, its storage
     * has no room for the file, or the file takes it over its limit (pref sync_size).
     */
    public static boolean checkFileForOffline(Context context, QCL_FileItem fileItem) {
        String offlinePath = SystemConfig.getOfflineFileDestPath(context);
        if (offlinePath == null || offlinePath.equals("")) {
            showToast(context, R.string.noExternalStorageMounted);
            return true;
        }
        if (fileItem == null || isFolderType(fileItem.getType())) {
            return false;
        }
        File folder = new File(offlinePath);
        long size = parseSize(fileItem.getSize());
        long limit = getLimitSize(context, getSizeSelection(context, 1));
        if (size > getFreeSpace(folder) || (limit != 0 && getUsedSize(folder) + size > limit)) {
            showToast(context, R.string.str_out_of_space);
            return true;
        }
        return false;
    }

    private static long parseSize(String size) {
        try {
            return size == null || size.equals("") ? 0 : Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void showToast(final Context context, final int resId) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * A NAS reported this device as wiped (isWiped, or the flag kept on the server): the offline
     * copies of that server and their records are removed.
     */
    public static void deviceWipedOfflineFileProcess(Context context, QCL_Server server, boolean isWiped) {
        if (context == null || server == null || (!isWiped && !server.isDeviceWiped())) {
            return;
        }
        DebugLog.log(TAG + "device wiped, removing offline files of " + server.getUniqueID());
        String folder = getOfflineFileDestFolder(context, server);
        if (!folder.equals("") && !getServerFolderName(server).equals("")) {
            FileUtils.deleteQuietly(new File(folder));
        }
        new QCL_OfflineFileInfoDatabaseManager(context).deleteByServerUniqueId(server.getUniqueID());
    }

    //************************************************************************
    // Content shared from another app
    //************************************************************************
    public static void setSharingUri(Uri uri) {
        mSharingUri = uri;
    }

    public static Uri getSharingUri() {
        return mSharingUri;
    }

    public static void setSharingUris(ArrayList<Uri> uris) {
        mSharingUris = uris != null ? uris : new ArrayList<Uri>();
    }

    public static ArrayList<Uri> getSharingUris() {
        return mSharingUris;
    }

    /**
     * Copies the shared content into the app's cache and queues its upload to the NAS folder.
     */
    public static void saveFileToNas(String nasFolderPath, Uri uri, ContentResolver contentResolver, QCL_Session session) {
        if (uri == null || session == null || mContext == null) {
            DebugLog.log(TAG + "saveFileToNas: nothing to save");
            return;
        }
        File localFile = copyToCache(uri, contentResolver);
        if (localFile == null) {
            return;
        }
        QCL_Server server = session.getServer();
        TransferManager transferManager = TransferManager.initialize(mContext, server);
        // the folder selector gives "/Public" (no closing "/"); the file item's folder needs "/Public/"
        String folderPath = nasFolderPath.endsWith("/") ? nasFolderPath : nasFolderPath + "/";
        QCL_FileItem fileItem = SyncUtils.genBasicFileItem(mContext, null, false, folderPath, localFile.getAbsolutePath(), folderPath);
        SyncFileManager.getInstance(mContext).uploadFileToRemoteFolderSyncDirectory("saveFileToNas", transferManager, server,
                fileItem.getPath(), fileItem, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
    }

    public static void saveFilesToNas(String nasFolderPath, ArrayList<Uri> uris, ContentResolver contentResolver, QCL_Session session) {
        if (uris == null) {
            return;
        }
        for (Uri uri : uris) {
            saveFileToNas(nasFolderPath, uri, contentResolver, session);
        }
    }

    private static File copyToCache(Uri uri, ContentResolver contentResolver) {
        String name = getFileNameByUri(uri, contentResolver);
        if (name == null || name.equals("")) {
            name = "shared_" + System.currentTimeMillis();
        }
        File folder = new File(mContext.getCacheDir(), "shared");
        folder.mkdirs();
        File localFile = new File(folder, new File(name).getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = contentResolver.openInputStream(uri);
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(localFile);
            IOUtils.copy(in, out);
            return localFile;
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * The display name of a content or file uri.
     */
    public static String getFileNameByUri(Uri uri, ContentResolver contentResolver) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getLastPathSegment();
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The file path of a media content uri (its _data column), "" when the provider has none.
     */
    public static String getFilePathFromContentUri(Uri uri, ContentResolver contentResolver) {
        if (uri == null) {
            return "";
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    //************************************************************************
    // Counters of the legacy transfer services and of the auto photo upload
    //************************************************************************
    /**
     * Counts of DownloadService: total, completed, failed, incomplete.
     */
    public static synchronized void setDownloadInfo(String total, String completed, String failed, String incomplete) {
        mDownloadInfo = new String[]{total, completed, failed, incomplete};
    }

    public static synchronized void setUploadInfo(String total, String completed, String failed, String incomplete) {
        mUploadInfo = new String[]{total, completed, failed, incomplete};
    }

    public static synchronized String getDownloadIncompleteCount() {
        return mDownloadInfo[3];
    }

    public static synchronized String getUploadIncompleteCount() {
        return mUploadInfo[3];
    }

    public static DownloadService getDownloadService() {
        return mDownloadService;
    }

    public static UploadService getUploadService() {
        return mUploadService;
    }

    /**
     * Counts of the auto photo upload: total, completed and not yet completed tasks. The
     * registered listeners are told (status 1 while tasks are left, else 0).
     */
    public static void setAutoPhotoUploadInfo(String total, String completed, String incomplete) {
        ArrayList<OnAutoPhotoUploadListener> listeners;
        synchronized (CommonResource.class) {
            mAutoPhotoUploadTotalCount = total;
            mAutoPhotoUploadCompletedCount = completed;
            mAutoPhotoUploadIncompleteCount = incomplete;
            listeners = new ArrayList<OnAutoPhotoUploadListener>(mAutoPhotoUploadListeners);
        }
        int left = (int) parseSize(incomplete);
        for (OnAutoPhotoUploadListener listener : listeners) {
            listener.onAutoPhotoUpload(left > 0 ? 1 : 0, (int) parseSize(completed), (int) parseSize(total));
        }
    }

    public static void resetAutoPhotoUploadInfo() {
        setAutoPhotoUploadInfo("0", "0", "0");
        setAutoPhotoUploadAverageSpeed(0);
    }

    public static synchronized String getAutoPhotoUploadTotalCount() {
        return mAutoPhotoUploadTotalCount;
    }

    public static synchronized String getAutoPhotoUploadCompletedCount() {
        return mAutoPhotoUploadCompletedCount;
    }

    public static synchronized String getAutoPhotoUploadIncompleteCount() {
        return mAutoPhotoUploadIncompleteCount;
    }

    /**
     * The upload speed in bytes per second; the transfer listeners get the tasks left and the
     * speed.
     */
    public static void setAutoPhotoUploadAverageSpeed(float bytesPerSecond) {
        ArrayList<OnAutoPhotoUploadTransferListener> listeners;
        synchronized (CommonResource.class) {
            mAutoPhotoUploadAverageSpeed = bytesPerSecond;
            listeners = new ArrayList<OnAutoPhotoUploadTransferListener>(mAutoPhotoUploadTransferListeners);
        }
        int left = (int) parseSize(mAutoPhotoUploadIncompleteCount);
        for (OnAutoPhotoUploadTransferListener listener : listeners) {
            listener.onAutoPhotoUploadTransfer(left, bytesPerSecond);
        }
    }

    /**
     * Adds (register) or removes the listener.
     */
    public static synchronized void setOnAutoPhotoUploadListener(OnAutoPhotoUploadListener listener, boolean register) {
        mAutoPhotoUploadListeners.remove(listener);
        if (register && listener != null) {
            mAutoPhotoUploadListeners.add(listener);
        }
    }

    public static synchronized void setOnAutoPhotoUploadTransferListener(OnAutoPhotoUploadTransferListener listener, boolean register) {
        mAutoPhotoUploadTransferListeners.remove(listener);
        if (register && listener != null) {
            mAutoPhotoUploadTransferListeners.add(listener);
        }
    }

    /**
     * Shows the transfer status notification with the download, upload and auto upload counts.
     * The legacy transfer services call it with themselves, which makes them reachable through
     * getDownloadService / getUploadService.
     */
    public static void updateNotification(Context context) {
        if (context == null) {
            return;
        }
        int downloadTotal;
        int downloadIncomplete;
        int uploadTotal;
        int uploadIncomplete;
        synchronized (CommonResource.class) {
            if (context instanceof DownloadService) {
                mDownloadService = (DownloadService) context;
            } else if (context instanceof UploadService) {
                mUploadService = (UploadService) context;
            }
            downloadTotal = (int) parseSize(mDownloadInfo[0]);
            downloadIncomplete = (int) parseSize(mDownloadInfo[3]);
            uploadTotal = (int) parseSize(mUploadInfo[0]) + (int) parseSize(mAutoPhotoUploadTotalCount);
            uploadIncomplete = (int) parseSize(mUploadInfo[3]) + (int) parseSize(mAutoPhotoUploadIncompleteCount);
        }
        NotificationMgr.getInstance().showNotificationTransferring(context.getApplicationContext(), null,
                downloadTotal, downloadIncomplete, 0, 0, uploadTotal, uploadIncomplete);
    }

    //************************************************************************
    // Connections
    //************************************************************************
    /**
     * Lets an https connection to the NAS through when the user accepted its certificate.
     */
    public static void setConnectionInfo(HttpsURLConnection connection, String serverUniqueId, boolean sslCertificatePass, Context context) {
        QCL_QNAPCommonResource.setConnectionInfo(connection, serverUniqueId, sslCertificatePass, context != null ? context : mContext);
    }

    /**
     * A connection without a known server has no accepted certificate: the system checks stay.
     */
    public static void setConnectionPass(HttpsURLConnection connection, Context context) {
        QCL_QNAPCommonResource.setConnectionInfo(connection, "", false, context != null ? context : mContext);
    }

    //************************************************************************
    // Thumbnails
    //************************************************************************
    public static synchronized ImageLoader getImageLoaderInstance(Context context) {
        if (mContext == null && context != null) {
            mContext = context.getApplicationContext();
        }
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited() && context != null) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return imageLoader;
    }

    /**
     * The get_thumb URL of a NAS image or video; without a session, a local file's own URL.
     */
    public static String generateThumbUrl(QCL_Session session, QCL_FileItem fileItem, int size) {
        if (session == null) {
            return isLocalFile(fileItem.getPath()) ? getLocalFileUrl(fileItem, true) : "";
        }
        try {
            String folder = fileItem.getSearchPath() != null && fileItem.getSearchPath().length() > 0
                    ? fileItem.getSearchPath() : fileItem.getTargetPath();
            String path = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(folder, "UTF-8"));
            String name = QCL_EncodeStringHelper.replaceBlank(URLEncoder.encode(fileItem.getName(), "UTF-8"));
            return CgiResult.genUrlGetThumb(session, path, name, size);
        } catch (Exception e) {
            DebugLog.log(e);
            return "";
        }
    }

    /**
     * Shows the file's icon, then loads its thumbnail: from the NAS with a session, else from the
     * local copy of an image.
     */
    public static void showThumbnailByImageLoader(Context context, QCL_Session session, QCL_FileItem fileItem,
                                                  ImageView imageView, DisplayImageOptions.Builder optionsBuilder) {
        if (fileItem == null || imageView == null) {
            return;
        }
        int iconResId = MultiIconUtil.getIconResIdByFileItem(fileItem);
        imageView.setImageResource(iconResId);
        String uri = null;
        String type = fileItem.getType() != null ? fileItem.getType() : "";
        if (session != null) {
            if (type.equals(PHOTO_TYPE) || type.equals(VIDEO_TYPE)) {
                uri = generateThumbUrl(session, fileItem, THUMBNAIL_SIZE);
            }
        } else if (isImage(fileItem.getName())) {
            File localFile = new File(getLocalFilePath(fileItem));
            if (localFile.exists()) {
                uri = Uri.fromFile(localFile).toString();
            }
        }
        if (uri == null || uri.equals("")) {
            return;
        }
        DisplayImageOptions.Builder builder = optionsBuilder != null ? optionsBuilder : new DisplayImageOptions.Builder();
        DisplayImageOptions options = builder.showImageOnLoading(iconResId).showImageOnFail(iconResId)
                .showImageForEmptyUri(iconResId).build();
        getImageLoaderInstance(context).displayImage(uri, imageView, options);
    }

    /**
     * The MediaStore content uri of a local image, which the image loader reads its thumbnail
     * from; "" when the image is not in the MediaStore.
     */
    public static String getMediaStoreThumbnailContentUriPath(Context context, String localFilePath) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                    new String[]{localFilePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * The overlay drawn centred on the bitmap (a play mark on a video thumbnail).
     */
    public static Bitmap bitmapOverlay(Bitmap bitmap, Bitmap overlay) {
        if (bitmap == null || overlay == null) {
            return bitmap;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawBitmap(overlay, (bitmap.getWidth() - overlay.getWidth()) / 2f,
                (bitmap.getHeight() - overlay.getHeight()) / 2f, null);
        return result;
    }

    //************************************************************************
    // Media playback
    //************************************************************************
    /**
     * A path on the device rather than a NAS URL.
     */
    public static boolean isLocalFile(String path) {
        return path != null && (path.startsWith("/") || path.startsWith("file:") || path.startsWith("content:"));
    }

    public static String removeFileUrl(String url) {
        if (url == null) {
            return "";
        }
        return url.startsWith("file://") ? url.substring("file://".length()) : url;
    }

    /**
     * The local copy of a file: the picked file, else the downloaded copy, else the file in its
     * folder.
     */
    private static String getLocalFilePath(QCL_FileItem fileItem) {
        String original = fileItem.getOriginalPath();
        if (original != null && !original.equals("") && new File(original).isFile()) {
            return original;
        }
        String dest = fileItem.getDownloadDestPath();
        if (dest != null && !dest.equals("") && new File(SyncUtils.formatPath(dest, fileItem.getName())).isFile()) {
            return SyncUtils.formatPath(dest, fileItem.getName());
        }
        return SyncUtils.formatPath(fileItem.getPath(), fileItem.getName());
    }

    /**
     * The local file of the item, as a "file://" URL (withScheme) or a plain path.
     */
    public static String getLocalFileUrl(QCL_FileItem fileItem, boolean withScheme) {
        String path = getLocalFilePath(fileItem);
        return withScheme ? "file://" + path : path;
    }

    /**
     * The URL of the app's local transfer server that serves the NAS URL (or local file) to a
     * player or a cast device; the server is started for the NAS when not listening.
     */
    public static synchronized String getUrlFromTransferHttpServer(Context context, String url, String serverId) {
        if (mTransferHttpServer == null) {
            mTransferHttpServer = new TransferHttpServer(context.getApplicationContext());
        }
        if (!mTransferHttpServer.isHttpServerListening()) {
            mTransferHttpServer.startHttpServer(serverId != null ? serverId : "");
        }
        String transferUrl = mTransferHttpServer.getTransferUrl(url);
        return transferUrl != null ? transferUrl : url;
    }

    /**
     * Only a NAS file with an http(s) URL can be streamed.
     */
    public static boolean checkFileSupportStreaming(QCL_FileItem fileItem) {
        return fileItem != null && fileItem.getPath() != null && fileItem.getPath().startsWith("http");
    }

    /**
     * The viewer URL of a NAS video for the quality rule (SystemConfig.VIDEO_QUALITY_RULE_*):
     * low 240p, high 360p, realtime transcoding; original leaves it as it is.
     */
    public static String getTranscodingFilePath(QCL_FileItem fileItem, int videoQualityRule) {
        String url = fileItem.getHttpPath() != null && !fileItem.getHttpPath().equals("")
                ? fileItem.getHttpPath() : fileItem.getPath().replace("func=download", "func=get_viewer");
        switch (videoQualityRule) {
            case SystemConfig.VIDEO_QUALITY_RULE_LOW:
                return url + "&format=mp4_240";
            case SystemConfig.VIDEO_QUALITY_RULE_HIGH:
                return url + "&format=mp4_360";
            case SystemConfig.VIDEO_QUALITY_RULE_REALTIME_TRANSCODING:
                return url + "&rtt=1";
            default:
                return url;
        }
    }

    /**
     * Real-time transcoding needs a transcoding service on the NAS: hardware transcoding of the
     * media library, QTranscode or the mmCodex package (func=hwts).
     */
    public static boolean checkVideoStationStatus(QCL_Session session) {
        if (session == null || session.getServer() == null) {
            return false;
        }
        VideoTranscodeController.VideoTranscodeCapability capability = VideoTranscodeController.fetchCapability(session);
        return capability.hasHardwareTranscodeSupport() || capability.isQtranscodeInstalled() || capability.isMmCodexInstalled();
    }

    /**
     * Plays a NAS video: the URL for the stored resolution is built by VideoPlaybackProcess, which
     * hands it to streamingVideoPlaybackProcess.
     */
    public static void startOnlineVideoStreamingProcess(Activity activity, QCL_Session session, QCL_FileItem fileItem) {
        SharedPreferences pref = activity.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        int resolution = pref.getInt(SystemConfig.PREFERENCES_VIDEO_PLAYBACK_RESOLUTION, 0);
        boolean realTimeTranscode = SystemConfig.VIDEO_QUALITY_RULE == SystemConfig.VIDEO_QUALITY_RULE_REALTIME_TRANSCODING;
        VideoInfo videoInfo = new VideoInfo(resolution, realTimeTranscode);
        new VideoPlaybackProcess(activity, session, fileItem, videoInfo).process();
    }

    /**
     * Opens the video URL in the player chosen in the settings.
     */
    public static void streamingVideoPlaybackProcess(Activity activity, QCL_Session session, QCL_FileItem fileItem, VideoInfo videoInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(videoInfo.getMediaURL()), "video/*");
        intent.putExtra(Intent.EXTRA_TITLE, fileItem.getName());
        playVideo(activity, session, fileItem, intent);
    }

    /**
     * Opens a local video in the player chosen in the settings.
     */
    public static void showVideoPlayerSelectDlg(FragmentActivity activity, QCL_Session session, QCL_FileItem fileItem, VideoInfo videoInfo) {
        String path = videoInfo != null && !videoInfo.getMediaURL().equals("") ? videoInfo.getMediaURL() : getLocalFilePath(fileItem);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = path.startsWith("/") ? QCL_Uri.fromFile(new File(path), activity, intent) : Uri.parse(path);
        intent.setDataAndType(uri, "video/*");
        playVideo(activity, session, fileItem, intent);
    }

    /**
     * The setting video_playback_player (R.array.video_player_lists) picks the player: 0 the app's
     * own, 1 the system's, 2 one the user picks among the other apps, 3 asks each time.
     */
    private static void playVideo(final Activity activity, final QCL_Session session, final QCL_FileItem fileItem, final Intent viewIntent) {
        int player = activity.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(SystemConfig.PREFERENCES_VIDEO_PLAYBACK_PLAYER, SystemConfig.VIDEO_PLAYBACK_ALWAYS_ASK_ME);
        if (player == SystemConfig.VIDEO_PLAYBACK_ALWAYS_ASK_ME) {
            String[] players = activity.getResources().getStringArray(R.array.video_player_lists);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.video_playback_player)
                    .setItems(Arrays.copyOf(players, 3), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startVideoPlayer(activity, session, fileItem, viewIntent, which);
                        }
                    }).show();
        } else {
            startVideoPlayer(activity, session, fileItem, viewIntent, player);
        }
    }

    private static void startVideoPlayer(Activity activity, QCL_Session session, QCL_FileItem fileItem, Intent viewIntent, int player) {
        try {
            if (player == SystemConfig.VIDEO_PLAYBACK_VLC_PALYER) {
                VideoPlayerActivity.setVideoFile(fileItem, session);
                Intent intent = new Intent(activity, VideoPlayerActivity.class);
                if (session != null) {
                    intent.putExtra("server", session.getServer());
                    intent.putExtra("session", session);
                }
                activity.startActivity(intent);
            } else if (player == SystemConfig.VIDEO_PLAYBACK_NATIVE_PALYER) {
                activity.startActivity(viewIntent);
            } else {
                activity.startActivity(Intent.createChooser(viewIntent, activity.getString(R.string.video_playback_player)));
            }
        } catch (Exception e) {
            DebugLog.log(e);
            Toast.makeText(activity, R.string.str_please_check_you_have_appropriate_video_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The output the players use (AudioPlayerService.OUTPUTMODE_*) and, for a media renderer, the
     * device.
     */
    public static synchronized void setRenderDeviceOutput(int outputMode, OutputDeviceInfo device) {
        mRenderDeviceOutputMode = outputMode;
        mOutputDeviceInfo = device;
    }

    public static synchronized int getRenderDeviceOutputMode() {
        return mRenderDeviceOutputMode;
    }

    public static synchronized OutputDeviceInfo getOutputDeviceInfo() {
        return mOutputDeviceInfo;
    }

    /**
     * Media renderers driven through DmcController: the DLNA and AirPlay outputs.
     */
    public static boolean isNetworkMediaDevice(int outputMode) {
        return outputMode == AudioPlayerService.OUTPUTMODE_DMC_DEVICE_DLNA || outputMode == AudioPlayerService.OUTPUTMODE_DMC_DEVICE_AIRPLAY;
    }

    //************************************************************************
    // Loading dialog
    //************************************************************************
    public static synchronized void showLoadingProgressDialog(Activity activity, boolean cancelable, boolean canceledOnTouchOutside) {
        dismissLoadingProgressDialog();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mLoadingProgressDialog = new ProgressDialog(activity);
        mLoadingProgressDialog.setMessage(activity.getString(R.string.loading));
        mLoadingProgressDialog.setCancelable(cancelable);
        mLoadingProgressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        mLoadingProgressDialog.show();
    }

    public static synchronized void dismissLoadingProgressDialog() {
        if (mLoadingProgressDialog != null) {
            try {
                mLoadingProgressDialog.dismiss();
            } catch (Exception e) {
                DebugLog.log(e);
            }
            mLoadingProgressDialog = null;
        }
    }
}
