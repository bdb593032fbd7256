/*
 * Holds the app's preference key names, numeric codes, and process-wide mutable settings, plus
 * helpers that turn stored preferences into storage paths. The path helpers open the private
 * SharedPreferences file named PREFERENCES_NAME and fall back to a path computed from external or
 * internal storage when no value is stored. They add a trailing "/" to a stored path that lacks
 * one and write it back. The hash helpers build int identities from concatenated strings; list
 * lookup and NAS flag-file names both rest on them. The public static non-final fields are shared
 * by the whole process, with no synchronization.
 */
package com.zendavel.qsync.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.List;

import org.talraren.util.UtilString;

/**
 * Every member is static, so the public non-final fields below act as global state for the
 * process.
 */
public class SystemConfig
{
    /********************************************************************************
     * FOR LITE (QSync) OR SIX(QFile) SOFTWARE.
     ********************************************************************************/
    public static final boolean DEBUG = true;
    public static final boolean DEBUG_PRINT_OUT = false;
    public static final boolean SIX_SOFTWARE = false;
    public static final boolean LITE = true;

    public static final String SERVER_LIST_PATH = "server.xml";
    public static final String TAG = "SystemConfig - ";
    public static final String DEBUG_LOG_TAG = "Qsync";

    /**
     * The download, offline-destination and cache path helpers below read this SharedPreferences
     * file in MODE_PRIVATE, and the first two also write back to it.
     */
    public static final String PREFERENCES_NAME = "qsync_preferences";
    // Default user settings preference filename for one QGenie device
    public static final String PREFERENCES_NAME_QGENIE_INITIAL_SETTING = "qgenie_initial_setting";

    public static final String PREFERENCES_DEBUG_TOAST = "debug_toast";

    /**
     * Each key string is what stored data is filed under, so changing a literal leaves values
     * saved under the old string unreachable.
     */
    public static final String PREFERENCES_VERSION_CONTROL = "pref_version_control";
    public static final String PREFERENCES_DOWNLOAD_FOLDER_PATH = "download_folder_path";
    public static final String PREFERENCES_OFFLINE_DEST_FOLDER_PATH = "offline_dest_folder_path";
    public static final String PREFERENCES_CACHE_FOLDER_PATH = "cache_folder_path";
    public static final String PREFERENCES_UPLOAD_RULE = "upload_rule";
    public static final String PREFERENCES_DOWNLOAD_RULE = "download_rule";
    public static final String PREFERENCES_UPLOAD_AFTER_EDIT = "upload_after_edit";
    public static final String PREFERENCES_VIEW_PHOTO_RULE = "view_photo_rule";
    public static final String PREFERENCES_DISPLAY_PHOTO_THUMB_ON_LISTING = "display_photo_thumb_on_listing";
    public static final String PREFERENCES_VIDEO_QUALITY_RULE = "video_quality_rule";
    public static final String PREFERENCES_STARTUP_SETTING_FOLDER_SYNC = "startup_setting_folder_sync";
    public static final String PREFERENCES_SHOW_OPEN_VIDEO_MESSAGE = "show_open_video_message";
    public static final String PREFERENCES_SHOW_VIEWER360 = "show_viewer360";
    public static final String PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION = "show_transfer_status_notification";
    public static final int PREFERENCES_SHOW_TRANSFER_STATUS_NOTIFICATION_DEFAULT_VALUE = 1;
    public static final String PREFERENCES_REMEMBER_VIDEO_PLAYBACK_RESOLUTION = "remember_video_playback_resolution";
    public static final String PREFERENCES_VIDEO_PLAYBACK_RESOLUTION = "video_playback_resolution";
    public static final String PREFERENCES_VIDEO_PLAYBACK_PLAYER = "video_playback_player";
    public static final String PREFERENCES_SHOW_REALTIME_TRANSCODE_WARNING_MESSAGE = "show_realtime_transcode_warning_message";
    public static final String PREFERENCES_SSL_PLAYBACK_DONT_SHOW_AGAIN = "ssl_playback_dont_show_again";
    public static final int PREFERENCES_VIEWER360_SHOW_DEFAULT_VALUE = 1;
    public static final String PREFERENCES_STORED_LOGACTION = "stored_logaction";
    public static final String PREFERENCES_STORED_SEARCHKEY = "stored_searchkey";
    public static final String PREFERENCES_PAUSE_PHOTO_AUTO_UPLOAD = "pause_photo_auto_upload";
    public static final String PREFERENCES_PHOTO_UPLOAD_FORDER_PATH = "PreferencesPhotoUploadForderPath";
    public static final String PREFERENCES_WEBDAV_ENABLE = "webdav_enable";

    public static final String PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME = "photo_upload_use_original_filename";
    public static final int PREFERENCES_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
    public static final String PREFERENCES_PHOTO_AUTO_UPLOAD_EXISTING_PHOTOS = "photo_auto_upload_existing_photos";
    public static final String PREFERENCES_RESET_PHOTO_AUTO_UPLOAD = "reset_photo_auto_upload";
    public static final String PREFERENCES_RESET_OPENIN_PHOTO_AUTO_UPLOAD = "reset_openin_photo_auto_upload";
    public static final int PREFERENCES_WIFI_ONLY_DEFAULT_VALUE = 0;
    public static final String PREFERENCES_WIFI_ONLY = "wifi_only";

    //QGenie
    public static final String PREFERENCES_PAUSE_QGENIE_PHOTO_AUTO_UPLOAD = "pause_qgenie_photo_auto_upload";
    public static final String PREFERENCES_QGENIE_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME = "qgenie_photo_upload_use_original_filename";
    public static final int PREFERENCES_QGENIE_PHOTO_UPLOAD_USE_ORIGINAL_FILENAME_DEFAULT_VALUE = 0;
    public static final String PREFERENCES_QGENIE_PHOTO_AUTO_UPLOAD_EXISTING_PHOTOS = "qgenie_photo_auto_upload_existing_photos";
    public static final String PREFERENCES_AUTO_UPLOAD_SELECT_FOLDER_QGENIE = "auto_upload_select_folder_qgenie";
    public static final String PREFERENCES_RESET_QGENIE_PHOTO_AUTO_UPLOAD = "reset_qgenie_photo_auto_upload";

    public static final String PREFERENCES_QGENIE_DONT_SHOW_AGAIN_WIFI = "qgenie_dont_show_again_wifi";
    public static final String PREFERENCES_QGENIE_DONT_SHOW_AGAIN_ADMIN = "qgenie_dont_show_again_admin";
    //QGenie End

    public static final String PREFERENCES_AUTO_SYNC_INTERVAL = "auto_sync_interval";
    public static final String PREFERENCES_AUTO_SYNC_INTERVAL_POS = "auto_sync_interval_pos";

    public static final String PREFERENCES_FOLDER_SIZE = "folder_size";

    public static final String PREFERENCES_SHOW_HIDDEN_FILES = "show_hidden_files";
    public static final String PREFERENCES_IS_LIST_VIEW_TYPE = "is list view";
    public static final String PREFERENCES_PIN_THE_LEFT_PANEL = "pin_the_left_panel";

    public static final String PREFERENCES_SYNC_SERVER = "server_name";
    public static final String PREFERENCES_SYNC_IP = "server_ip";
    public static final String PREFERENCES_SYNC_SIZE = "sync_size";
    public static final String PREFERENCES_SYNC_PATH = "sync_path";
    public static final String PREFERENCES_SYNC_HANDLE = "sync_handle";
    public static final String PREFERENCES_SYNC_MAIN = "sync_main";

    public static final String PREFERENCES_UPLOAD_LIST = "PreferencesUploadList";
    public static final String PREFERENCES_UPLOAD_LIST_CONTENT = "PreferencesUploadListContent";
    public static final int DEVICE_TYPE_NAS = 0;
    public static final int DEVICE_TYPE_QGENIE = 1;
    public static final String PREFERENCES_UPLOAD_LIST_NAME = "PreferencesUploadListName";
    public static final String PREFERENCES_UPLOAD_LIST_PATH = "PreferencesUploadListPath";

    public static final String PREFERENCES_AUTO_UPLOAD_SELECT_FOLDER = "auto_upload_select_folder";
    public static final String ACTION_QID_LOGIN = "qidlogin";
    public static final String PREFERENCES_QID_SIGN_IN = "qid_signin";
    public static final String PREFERENCES_QID_ACCOUNT_LIST = "qid_account_list";

    public static final String CURRENTLY_PLAYED_PLAYLIST_NAME = "Recently Play List";
    public static final String CACHE_FOLDER_NAME = "cache";
    public static final String DOWNLOAD_FOLDER_NAME = "localfolder";

    public static final String STATUS_AUDIO_IS_PLAYING = "is playing";
    public static final String STATUS_AUDIO_IS_PAUSED = "is paused";
    public static final String STATUS_AUDIO_IS_STOPED = "is stoped";

    public static final String PREFERENCES_FILELIST_TEXT_MARQUEE = "filelist_text_marquee";
    public static final int PREFERENCES_FILELIST_TEXT_MARQUEE_DEFAULT_VALUE = 1;
    public static final String PREFERENCES_FILE_LIST_SORTING_TYPE = "file_list_sorting_type";
    public static final String PREFERENCES_FILE_LIST_SORTING_DIRECTION = "file_list_sorting_direction";
    public static final String PREFERENCES_AUTO_LOGIN = "auto_login";
    public static final String PREFERENCES_FOLDER_SYNC_IS_ENABLED = "folder_sync_is_enabled";
    public static final String PREFERENCES_FOLDER_SYNC_STOPPING = "folder_sync_stopping";
    public static final String PREFERENCES_FOLDER_SYNC_GET_CURRENT_QSYNC_LOG = "folder_sync_get_current_qsync_log";
    public static final String PREFERENCES_FOLDER_SYNC_PROBLEM_DIALOG_SHOW = "folder_sync_problem_dialog_show";

    public static final String PREFERENCES_FOLDER_SYNC_INIT_SCAN_OK = "folder_sync_init_scan_ok";

    public static final String PREFERENCES_FOLDER_SYNC_FOLDER_PATH = "folder_sync_folder_path";
    public static final String PREFERENCES_FOLDER_SYNC_USERNAME = "folder_sync_folder_username";
    public static final String PREFERENCES_FOLDER_SYNC_PASSWD = "folder_sync_folder_passwd";
    public static final String PREFERENCES_FOLDER_SYNC_SERVER_NAME = "folder_sync_server_name";
    public static final String PREFERENCES_FOLDER_SYNC_SERVER_UID = "folder_sync_server_uid";
    public static final String PREFERENCES_FOLDER_SYNC_SERVER_UNIQUEID = "folder_sync_server_uniqueid";

    public static final String PREFERENCES_ADVANCE_SEARCH_FILE_SIZE = "advance_search_file_size";
    public static final String PREFERENCES_SERVER_USERID_MAP_LOGINID = "qsync_server_uid_map_loginid";
    public static final String PREFERENCES_TEAMFOLDERID_MAP_NAME = "qsync_teamfolderid_map_name";

    public static final String PREFERENCES_SECOND_LAUNCH = "second_launch";
    public static final String PREFERENCES_LOGIN_SERVER_UNIQUEID = "serverID";
    public static final String DEFAULT_SONG_CACHE_NUMBER = "500";

    /********************************************************************************
     * CUSTOMIZED SETTING AREA
     ********************************************************************************/
    public static final String INTENT_KEY_GOTO_SETTINGS = "GoToSettings";

    /**
     * DEFAULT_ANDROID_CONFIG_ON_NAS ends with "/", so the flag-file helpers can append a subfolder
     * name to it directly.
     */
    public static final String DEFAULT_FOLDER_SYNC_REMOTE_FOLDER_PATH = "/home/.Qsync/Mobile/";
    public static final String DEFAULT_FOLDER_SYNC_REMOTE_FOLDER_NAME = "Qsync/Mobile";
    public static final String DEFAULT_ANDROID_CONFIG_ON_NAS = "/home/.Qsync/.qsync/android/";
    // MD column
    public static final String FILE_MD = "item_file_last_date";
    // File name column
    public static final String FILE_BUNDLE = "item_file_bundle";
    public static final String FILE_NAME = "item_file_name";
    // File Type column
    public static final String FILE_TYPE = "item_file_type";
    // File size column
    public static final String FILE_SIZE = "item_file_size";

    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_AUDEO = 3;
    public static final int TYPE_DOCUMENT = 4;

    public static final String INTENT_QSYNC_SERVERUNIQUE_ID = "intent_qsync_serverunique_id";
    public static final String INTENT_OPEN_FROM_QSYNC = "fromQsync";
    /********************************************************************************
     * DATA SECTION AREA
     ********************************************************************************/

    public static final int ADVANCE_SEARCH_FILE_SIZE_AMY = 0;
    public static final int ADVANCE_SEARCH_FILE_SIZE_BIGGER = 1;
    public static final int ADVANCE_SEARCH_FILE_SIZE_SMALLER = 2;

    public static final byte ITEM_NOT_SET_OFFLINE = 0;
    public static final byte ITEM_SET_OFFLINE = 1;
    public static final byte ITEM_IS_FOLDER = 2;
    public static final int DATABASE_VERSION = 6;
    public static final int VIDEO_QUALITY_RULE_LOW = 0;
    public static final int VIDEO_QUALITY_RULE_HIGH = 1;
    public static final int VIDEO_QUALITY_RULE_ORIGINAL = 2;
    public static final int VIDEO_QUALITY_RULE_REALTIME_TRANSCODING = 3;
    /**
     * This single mutable instance is shared process-wide and holds a fresh DisplayMetrics's
     * default values until some code fills it in.
     */
    public static DisplayMetrics DISPLAY_METRICS = new DisplayMetrics();
    public static int ACTION_GET_CONTENT = 0;
    public static int ACTION_SEND = 0;
    public static int ACTION_SEND_MULTIPLE = 0;
    public static boolean ACTION_SEND_ADD_TO_UPLOAD = false;
    /**
     * The starting value 2 equals VIDEO_QUALITY_RULE_ORIGINAL.
     */
    public static int VIDEO_QUALITY_RULE = 2;
    /**
     * These three ints have no initializer, so they read 0 until assigned.
     */
    public static int DENSITY_DPI;
    public static int WINDOW_WIDTH;
    public static int WINDOW_HEIGHT;
    public static int WEBDAV_TURNON = 0;
    public static String WEBDAV_PORT = "80";
    public static int DISPLAY_PHOTO_THUMB = 1;
    public static int VIDEOPLAYER_TURNON = 0;
    public static int ENABLE_DEBUG_TOAST = 0;
    public static boolean ENABLE_INTERNAL_DEBUG_MODE = false;
    public static String CURRENTLY_PLAYED_PLAYLIST_ID = "";
    public static int titleTextEllipsizeMarqueeEnable = 0;
    public static boolean IS_EXTERNAL_STORAGE_WRITEABLE = false;
    public static boolean SHOW_SSL_CERTIFICATE_AUTO_UPLOAD = true;
    public static boolean PIN_THE_LEFT_PANEL = false;
    public static boolean UPDATE_SERVERLIST = false;

    //This is used to make upload and download rule work. 1:ASK_ME , 0:AUTO
    public static int UPLOAD_WRITE_RULE = 1;
    /**
     * With no initializer this starts at 0, AUTO by the comment above, while UPLOAD_WRITE_RULE
     * starts at ASK_ME.
     */
    public static int DOWNLOAD_WRITE_RULE;
    public static int MOVE_WRITE_RULE = 0;

    public static final int UPLOAD_ALWAYS = 0;
    public static final int UPLOAD_NO_ACTION = 1;
    public static final int UPLOAD_ALWAYS_ASK_ME = 2;

    public static final int VIEW_PHOTO_RULE_LOW = 0;
    public static final int VIEW_PHOTO_RULE_HIGH = 1;

    /**
     * The starting value 0 equals VIEW_PHOTO_RULE_LOW.
     */
    public static int VIEW_PHOTO_RULE = 0;

    public static final int REQUEST_CODE_QID_LOGIN = 10200;
    public static final int REQUEST_CODE_SYSTEMSETTING = 10201;
    public static final int REQUEST_CODE_QID_LOGOUT = 10202;

    public static final int VIDEO_PLAYBACK_VLC_PALYER = 0;
    public static final int VIDEO_PLAYBACK_NATIVE_PALYER = 1;
    public static final int VIDEO_PLAYBACK_OTHER_PALYER = 2;
    public static final int VIDEO_PLAYBACK_ALWAYS_ASK_ME = 3;

    public static final int FILE_LIST_SORTING_TYPE_FILE_NAME = 0;
    public static final int FILE_LIST_SORTING_TYPE_DATE_MODIFIED = 1;
    public static final int FILE_LIST_SORTING_TYPE_FILE_SIZE = 2;
    public static final int FILE_LIST_SORTING_TYPE_FILE_TYPE = 3;

    public static final int FILE_LIST_SORTING_DIRECTION_A2Z = 0;
    public static final int FILE_LIST_SORTING_DIRECTION_Z2A = 1;

    //Auto Upload
    public static final int AUTO_UPLOAD_NULL = 0;
    public static final int AUTO_UPLOAD_ALL_CONTENT = 1;
    public static final int AUTO_UPLOAD_CAMERA_ROLL_ONLY = 2;
    public static final int AUTO_UPLOAD_CUSTOM = 3;

    //Auto Upload Existing Photos
    public static final int PHOTO_AUTO_UPLOAD_EXISTING_YES = 1;
    public static final int PHOTO_AUTO_UPLOAD_EXISTING_NO = 0;

    /**
     * Every other int code in this class is zero or greater, so a negative -1 cannot collide with
     * any of them.
     */
    public static final int DEFAULT_VALUE = -1;

    public static String QSYNC_QPKG_VERSION = "";

    /**
     * Only hasExternalStoragePermission reads this permission name.
     */
    private static final String EXTERNAL_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";

    /**
     * The anonymous object's finalize logs a message when the collector finalizes it. A static
     * field keeps it reachable, so this can only happen after the class itself is unloaded.
     */
    private static final Object FINAL = new Object()
    {
        @Override
        protected void finalize() throws Throwable
        {
            super.finalize();
            DebugLog.log("SystemConfig has been finalized!!!");
        }
    };

    /**
     * Runs once, when the class is first initialized. Reading a compile-time constant such as a
     * static final String or int is inlined by the compiler and does not trigger this block.
     */
    static
    {
        DebugLog.log("SystemConfig has been initialized!!!");
    }

    /**
     * Returns only the computed default, external storage root plus the local folder path, with no
     * preference lookup and no trailing "/" added.
     */
    public static String getDefaultDownloadPath(Context context)
    {
        return android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath() + UtilString.getLocalFolderPath(context);
    }

    /**
     * The computed default is used only when no value is stored under
     * PREFERENCES_DOWNLOAD_FOLDER_PATH. A stored value always wins, even an empty one.
     */
    public static String getDownloadPath(Context context)
    {
        String pref_download_folder_path = android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath() + UtilString.getLocalFolderPath(context);
        SharedPreferences settings = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
        pref_download_folder_path = settings.getString(SystemConfig.PREFERENCES_DOWNLOAD_FOLDER_PATH, pref_download_folder_path);
        // The write-back happens only for a non-empty path lacking a trailing slash. For example,
        // a stored "/sdcard/dl" becomes "/sdcard/dl/" and is saved, so the next call finds the
        // slash and skips the write.
        if (pref_download_folder_path != null && !pref_download_folder_path.equals("") && !pref_download_folder_path.endsWith("/"))
        {
            pref_download_folder_path += "/";
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(PREFERENCES_DOWNLOAD_FOLDER_PATH, pref_download_folder_path);
            // commit writes synchronously, so the normalized path is saved before this method
            // returns.
            editor.commit();
        }
        return pref_download_folder_path;
    }

    /**
     * Picks a base directory, preferring external storage when mounted, then lets a stored
     * preference override it. An empty string means no usable directory was found.
     */
    public static String getOfflineFileDestPath(Context context)
    {
        File cachedir = null;
        String diskState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(diskState))
        {
            // We can read and write the media
            cachedir = getExternalOfflineFileDestDir(context);
        }

        // Reached when media is not mounted or the external offline folder could not be created.
        // This internal "offline" File is not created here, so it passes the exists check below
        // only if it is already there.
        if (cachedir == null)
        {
            // External storage not mounted or the directory could not be created.
            // NOTE: the app should always be able to write to its own data directory.
            // Therefore, if the external storage cannot be used, find the directory directly.
            cachedir = new File(context.getFilesDir(), "offline");
        }

        // The stored preference is consulted only after a base directory exists. With no usable
        // directory, any saved path is ignored and "" is returned.
        if (cachedir != null && cachedir.exists())
        {
            String fileDestPath = cachedir.getAbsolutePath();
            SharedPreferences settings = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE);
            // The computed absolute path has no trailing slash, so when nothing is stored the
            // normalization below adds one and saves that path as the preference.
            fileDestPath = settings.getString(SystemConfig.PREFERENCES_OFFLINE_DEST_FOLDER_PATH, fileDestPath);
            if (fileDestPath != null && !fileDestPath.equals("") && !fileDestPath.endsWith("/"))
            {
                fileDestPath += "/";
                SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                editor.putString(PREFERENCES_OFFLINE_DEST_FOLDER_PATH, fileDestPath);
                editor.commit();
            }
            return fileDestPath;
        }
        else
        {
            DebugLog.log("Can't define system files directory! The app should be re-installed.");
            // An empty result is the failure signal, so callers that join it with a file name get
            // a relative path.
            return "";
        }
    }

    /**
     * True when nothing is stored, because the computed default is then compared with itself. The
     * comparison is exact, so a stored path that differs only by a trailing "/" counts as not the
     * default.
     */
    public static boolean isSetToDefaultDownloadPath(Context context)
    {
        String pref_download_folder_path = android.os.Environment.getExternalStorageDirectory()
                .getAbsolutePath() + UtilString.getLocalFolderPath(context);
        return pref_download_folder_path.compareTo(context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(SystemConfig.PREFERENCES_DOWNLOAD_FOLDER_PATH, pref_download_folder_path)) == 0;
    }

    /**
     * Starts from the external cache dir, falling back to internal cache when that is null or
     * missing. A non-empty stored value is then treated as a subfolder of it, for example "thumbs"
     * gives <cache>/thumbs.
     */
    @Deprecated
    public static File getAvailableCacheDirectory(Context context)
    {
        File cachedir = null;
        String prefpath;

        cachedir = context.getExternalCacheDir();
        if (cachedir == null || !cachedir.exists())
        {
            cachedir = context.getCacheDir();
        }

        prefpath = context.getSharedPreferences(SystemConfig.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(SystemConfig.PREFERENCES_CACHE_FOLDER_PATH, "");
        // An empty preference, which is also the lookup default, leaves the base cache directory
        // unchanged.
        if (prefpath.length() > 0)
        {
            cachedir = new File(cachedir, prefpath);
            // If the subfolder neither exists nor can be created, the result drops back to the
            // internal cache root, not to the external base.
            if (!cachedir.exists() && !cachedir.mkdirs())
            {
                cachedir = context.getCacheDir();
            }
        }

        return cachedir;
    }

    /**
     * Builds <external storage>/Android/data/<package name> itself rather than asking Context,
     * then creates it if missing. It returns null when creation fails.
     */
    public static QCL_File getExternalCacheDir(Context context)
    {
        // Directory is /storage/sdcard/Android/data/package_name
        final File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        final File cacheDir = new File(dataDir, context.getPackageName());

        QCL_File extCacheDir = new QCL_File(context, cacheDir);
        if (!extCacheDir.exists() && !extCacheDir.mkdirs())
        {
            DebugLog.log("Unable to create external cache directory");
            return null;
        }
        return extCacheDir;
    }

    /**
     * Same construction as getExternalCacheDir but ending in files/offline. Its null result on
     * failure is what sends getOfflineFileDestPath to the internal fallback.
     */
    private static File getExternalOfflineFileDestDir(Context context)
    {
        // Directory is /storage/sdcard/Android/data/package_name/files/offline
        final File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        final File filesDir = new File(new File(new File(dataDir, context.getPackageName()), "files"), "offline");

        QCL_File extCacheDir = new QCL_File(context, filesDir);
        if (!extCacheDir.exists() && !extCacheDir.mkdirs())
        {
            DebugLog.log("Unable to create external cache offline directory");
            return null;
        }
        return extCacheDir;
    }

    /**
     * True only when checkCallingOrSelfPermission reports PERMISSION_GRANTED for write access to
     * external storage.
     */
    private static boolean hasExternalStoragePermission(Context context)
    {
        int res = context.checkCallingOrSelfPermission(EXTERNAL_STORAGE_PERMISSION);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * The file name is the decimal hash of _NAS plus _smbPath with an empty file name. It may
     * carry a leading minus sign, since hashCode can be negative.
     */
    public static String getFolderSyncFlagFilePath(String _NAS, String _smbPath)
    {
        return DEFAULT_ANDROID_CONFIG_ON_NAS + "folder_sync_enable/" + getNasFileHashCode(_NAS, _smbPath, "");
    }

    /**
     * Identity is the hash of server unique id, target path, name and new remote path joined with
     * no separator. A null part joins as the text "null".
     */
    public static int getNasFileHashCode(QCL_FileItem _fileItem)
    {
        return (_fileItem.getServerUniqueId() + _fileItem.getTargetPath() + _fileItem.getName() + _fileItem.getNewRemotePath()).hashCode();
    }

    /**
     * Joining with no separator lets different splits collide: ("nas1", "/a", "b") and ("nas1/a",
     * "", "b") both hash "nas1/ab".
     */
    public static int getNasFileHashCode(String _nas, String _smbPath, String _fileName)
    {
        return (_nas + _smbPath + _fileName).hashCode();
    }

    /**
     * Returns the index of the first item whose identity hash equals the target's, or -1 when
     * either argument is null or nothing matches. An empty list also gives -1.
     */
    public static int findFileItemInList(List<QCL_FileItem> fileList, QCL_FileItem fileItem)
    {
        if (fileList == null || fileItem == null)
        {
            return -1;
        }
        else
        {
            int targetFileHash = getNasFileHashCode(fileItem);
            int listPosition = 0;
            for (QCL_FileItem item : fileList)
            {
                // Only hashes are compared, so two distinct items with equal hashes count as a
                // match and the earlier one is returned.
                if (targetFileHash == getNasFileHashCode(item))//server name and path unique.
                {
                    return listPosition;
                }
                listPosition++;
            }
            return -1;
        }
    }

    /**
     * This must stay the same prefix that getFolderSyncFlagFilePath builds, or flag files would be
     * looked up in a different folder than they are written to.
     */
    public static String getFolderSyncFlagFileDir()
    {
        return DEFAULT_ANDROID_CONFIG_ON_NAS + "folder_sync_enable/";
    }

    /**
     * Declaration order fixes the ordinals from PREPARING as 0 to STOP as 3.
     */
    public enum PlayerStatus
    {
        PREPARING, PLAYING, PAUSED, STOP
    }
}
