/*
 * Holds the URL templates for the NAS CGI endpoints that the sync client calls, plus a few
 * response keys and a helper that picks a relative CGI path. Every full template is built by
 * concatenating onto CGI_BASE, so each one starts with "://" and its first two placeholders are
 * host and port. Callers prepend a scheme and fill host and port first, then the remaining
 * placeholders in the order they appear. Most commands come in two parallel families: FS_ under
 * filemanager/utilRequest.cgi and QS_ under qsync/qsyncsrv.cgi, often with the same query
 * parameters. getCgiFile chooses between those same two CGIs, without host or query.
 */
package com.zendavel.qsync.filestation;

import com.zendavel.qsync.transferstatus.SyncUtils;

public class HttpRequestConfig {

    /**
     * Scheme-less on purpose of format: for example String.format(QS_COMMAND_GET_POLICY, "nas",
     * "8080", "abc") yields "://nas:8080/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_policy&sid=abc",
     * and the caller adds "http" or "https" in front.
     */
    public static final String CGI_BASE = "://%s:%s/cgi-bin/";

    private static final String AppName = "Qsync";

    /**
     * Base for the FS_ family; the templates below it all resolve to filemanager/utilRequest.cgi
     * except the login, prepare and version entries.
     */
    public static final String FS_BASE = CGI_BASE + "filemanager/";
    /**
     * Base for the QS_ family; most of its templates mirror an FS_ one but go to qsyncsrv.cgi,
     * sometimes with a different func name, such as qbox_team_folder_get_info instead of
     * qbox_get_share_info.
     */
    public static final String QS_BASE = CGI_BASE + "qsync/";
    /**
     * Plain prefix string, not built on CGI_BASE, so it carries no host or port placeholders.
     */
    public static final String QSYNC_TEAM_FOLDER_PATH_PREFIX = "qtf://";

    /**
     * No query string, only the host and port placeholders to fill.
     */
    public static final String SYSTEM_COMMAND_GET_INFO = CGI_BASE + "authLogin.cgi";
    /**
     * String.format inserts user, password and service exactly as given, with no URL encoding, so
     * reserved characters in them reach the query unchanged.
     */
    public static final String SYSTEM_COMMAND_LOGIN = CGI_BASE + "authLogin.cgi?user=%s&pwd=%s&service=%s";

    public static final String QS_COMMAND_ACCEPT_SHARE = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_accept_share&sid=%s&display_name=%s&share_id=%s";
    /**
     * After host and port it takes six values in order: sid, file_name, path, check path, file
     * size and file time; the folder variant below drops size and time and sets
     * check_qbox_file_type=1, leaving four.
     */
    public static final String QS_COMMAND_DELETE_FILE = QS_BASE + "utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
    public static final String QS_COMMAND_DELETE_FOLDER = QS_BASE + "utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
    public static final String QS_COMMAND_DENY_SHARE = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_deny_share&sid=%s&share_id=%s";
    public static final String QS_COMMAND_FOLDER_CAN_SHARE_TO = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_check_nested&sid=%s&path=%s";
    public static final String QS_COMMAND_GET_AD_INFO = QS_BASE + "qsyncsrv.cgi?func=get_ad_info&sid=%s";
    /**
     * source_total is %d, so it needs an integer argument; passing a String makes String.format
     * throw IllegalFormatConversionException.
     */
    public static final String QS_COMMAND_GET_DOWNLOAD_FILE = QS_BASE + "qsyncsrv.cgi?func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d";
    /**
     * Concatenating this prefix with the postfix below gives the same text as
     * QS_COMMAND_GET_DOWNLOAD_FILE.
     */
    public static final String QS_COMMAND_GET_DOWNLOAD_FILE_PREFIX = QS_BASE + "qsyncsrv.cgi?";
    /**
     * Has no CGI_BASE, so it has only four placeholders: sid, source path, source file and an
     * integer total.
     */
    public static final String QS_COMMAND_GET_DOWNLOAD_FILE_POSTFIX = "func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d";
    /**
     * limit and start are both %d and appear in that order, so paging arguments must be integers
     * passed limit first.
     */
    public static final String QS_COMMAND_GET_LIST_IN_FOLDER = QS_BASE + "qsyncsrv.cgi?func=get_list&sid=%s&list_mode=all&path=%s&limit=%d&start=%d";
    public static final String QS_COMMAND_GET_MEDIA_FILE_LITE = QS_BASE + "qsyncsrv.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s";
    /**
     * lower and upper bound the range of events returned, given here as %s rather than integers.
     */
    public static final String QS_COMMAND_GET_MY_EVENT = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_get_list&sid=%s&event_type=%s&event_status=%s&lower=%s&upper=%s";
    public static final String QS_COMMAND_GET_NAS_STATUS = QS_BASE + "qsyncsrv.cgi?func=qbox_get_nas_status&sid=%s";
    /**
     * Takes only the user name and no sid, so it can be sent before any login.
     */
    public static final String QS_COMMAND_GET_NAS_UID_WITHOUT_LOGIN = QS_BASE + "qsyncsrvPrepare.cgi?&user=%s";
    public static final String QS_COMMAND_GET_POLICY = QS_BASE + "qsyncsrv.cgi?func=qbox_get_policy&sid=%s";
    public static final String QS_COMMAND_GET_PROGRESS = QS_BASE + "qsyncsrv.cgi?func=qbox_get_progress&sid=%s&pid=%s";
    public static final String QS_COMMAND_GET_SHARE_INFO = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_get_info&sid=%s&path=%s";
    /**
     * After host and port it takes eight values in order: sid, share_id, lower, upper, user_type,
     * netbios, domain and filter.
     */
    public static final String QS_COMMAND_GET_SHARE_MEMBER = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_get_member&sid=%s&share_id=%s&lower=%s&upper=%s&user_type=%s&netbios=%s&domain=%s&filter=%s";
    public static final String QS_COMMAND_GET_SYNCING_FOLDER_LIST = QS_BASE + "qsyncsrv.cgi?func=qbox_get_syncing_folder_list&sid=%s";
    /**
     * size is %d; option=3 is fixed here and has no counterpart in FS_COMMAND_GET_THUMBNAIL.
     */
    public static final String QS_COMMAND_GET_THUMBNAIL = QS_BASE + "qsyncsrv.cgi?func=get_thumb&sid=%s&path=%s&name=%s&size=%d&option=3";
    public static final String QS_COMMAND_GET_USER_LIST = QS_BASE + "qsyncsrv.cgi?func=qbox_get_user_list&sid=%s&user_type=%s&lower=%s&upper=%s&netbios=%s&domain=%s&filter=%s";
    public static final String QS_COMMAND_LEAVE_SHARE = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_leave_share&sid=%s&share_id=%s";
    public static final String QS_COMMAND_REMOVE_EVENT = QS_BASE + "qsyncsrv.cgi?func=qbox_remove_event&sid=%s&event_id=%s";
    public static final String QS_COMMAND_SET_POLICY = QS_BASE + "qsyncsrv.cgi?func=qbox_set_policy&sid=%s&share_policy=%s";
    public static final String QS_COMMAND_SET_SHARE_MEMBER = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_set_member&sid=%s&share_id=%s&user_number=%s";
    public static final String QS_COMMAND_SHARE_TO = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_share_to&sid=%s&target_number=%s&file=%s";
    public static final String QS_COMMAND_SYNC_DONE = QS_BASE + "qsyncsrv.cgi?func=qbox_sync_done&sid=%s&number=%s";
    public static final String QS_COMMAND_SYNC_START = QS_BASE + "qsyncsrv.cgi?func=qbox_sync_start&sid=%s&channel=%s";
    public static final String QS_COMMAND_UNSHARE = QS_BASE + "qsyncsrv.cgi?func=qbox_team_folder_unshare_ex&sid=%s&share_id=%s";
    /**
     * Carries only sid and no func parameter.
     */
    public static final String QS_COMMAND_VERIFY_NAS_STATUS = QS_BASE + "qsyncsrv.cgi?sid=%s";
    public static final String S1_COMMAND_GET_SHARE_PATH = QS_BASE + "qsyncsrv.cgi?func=qbox_get_share_path&sid=%s&share_id=%s";
    /**
     * Eight values follow host and port: sid, lower, upper, user filter, computer, action filter,
     * keyword and type; sort and genQboxLog are fixed.
     */
    public static final String QS_COMMAND_GET_ALL_QSYNC_LOG = QS_BASE + "qboxRequest.cgi?sid=%s&subfunc=qbox&sort=1&genQboxLog=1&lower=%s&upper=%s&filteruser=%s&computer=%s&filteraction=%s&keyword=%s&type=%s";
    public static final String QS_COMMAND_GET_AUTHSID = QS_BASE + "authLogin.cgi?user=%s&serviceKey=1&pwd=%s=&r=1";
    /**
     * The template itself supplies the "Qsync-" prefix of qbox_computer, so the caller passes only
     * the part after it; seven values follow host and port.
     */
    public static final String QS_COMMAND_LOGIN_QSYNC = QS_BASE + "qsyncsrv_login.cgi?user=%s&pwd=%s&qbox_user=%s&qbox_computer=Qsync-%s&uid=%s&qbox_device_type=%s&Qsync_client_version=%s";

    /**
     * The FS_ family starts here; each entry goes to filemanager/utilRequest.cgi unless it says
     * otherwise.
     */
    public static final String FS_COMMAND_GET_AD_INFO = FS_BASE + "utilRequest.cgi?func=get_ad_info&sid=%s";
    /**
     * Built on CGI_BASE with a backup/ path instead of FS_BASE, and sid is its only placeholder
     * after host and port, placed last.
     */
    public static final String FS_COMMAND_ENABLE_QSYNC_STATION = CGI_BASE + "backup/qboxRequest.cgi?subfunc=qbox&apply=1&setQboxGeneral=1&Qbox_enable=1&sid=%s";
    public static final String FS_COMMAND_ACCEPT_SHARE = FS_BASE + "utilRequest.cgi?func=qbox_accept_share&sid=%s&event_id=%s";
    public static final String FS_COMMAND_DELETE_FILE = FS_BASE + "utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
    public static final String FS_COMMAND_DELETE_FOLDER = FS_BASE + "utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
    public static final String FS_COMMAND_DENY_SHARE = FS_BASE + "utilRequest.cgi?func=qbox_deny_share&sid=%s&event_id=%s";
    /**
     * Every parameter here is %s, including offset and compress, so numbers must be passed as
     * strings or objects whose toString fits.
     */
    public static final String FS_COMMAND_DOWNLOAD_ONE = FS_BASE + "utilRequest.cgi?func=download&sid=%s&isfolder=%s&source_total=1&source_path=%s&source_file=%s&offset=%s&compress=%s";
    public static final String FS_COMMAND_FOLDER_CAN_SHARE_TO = FS_BASE + "utilRequest.cgi?func=qbox_team_folder_check_nested&sid=%s&path=%s";
    public static final String FS_COMMAND_GET_DOWNLOAD_FILE = FS_BASE + "utilRequest.cgi?func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d";
    public static final String FS_COMMAND_GET_DOWNLOAD_FILE_PREFIX = FS_BASE + "utilRequest.cgi?";
    public static final String FS_COMMAND_GET_DOWNLOAD_FILE_POSTFIX = "func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d";
    /**
     * Bare CGI path with no query, so host and port are the only placeholders.
     */
    public static final String FS_COMMAND_GET_FILE_STATION_VERSION = FS_BASE + "utilRequest.cgi";
    /**
     * Same as the QS_ listing except for the fixed is_iso=0.
     */
    public static final String FS_COMMAND_GET_LIST_IN_FOLDER = FS_BASE + "utilRequest.cgi?func=get_list&sid=%s&is_iso=0&list_mode=all&path=%s&limit=%d&start=%d";
    public static final String FS_COMMAND_GET_MEDIA_FILE_LITE = FS_BASE + "utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s";
    /**
     * Same as FS_COMMAND_GET_MEDIA_FILE_LITE plus fixed detail=1 and media=1.
     */
    public static final String FS_COMMAND_GET_MEDIA_FILE_MORE_INFO = FS_BASE + "utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s&detail=1&media=1";
    public static final String FS_COMMAND_GET_MY_EVENT = FS_BASE + "utilRequest.cgi?func=qbox_get_my_event&sid=%s&event_type=%s&event_status=%s&lower=%s&upper=%s";
    public static final String FS_COMMAND_GET_NAS_UID = FS_BASE + "utilRequest.cgi?func=qbox_get_nas_uid&sid=%s";
    /**
     * Goes to qsyncPrepare.cgi rather than utilRequest.cgi and needs no sid.
     */
    public static final String FS_COMMAND_GET_NAS_UID_WITHOUT_LOGIN = FS_BASE + "qsyncPrepare.cgi?&user=%s";
    public static final String FS_COMMAND_GET_QBOX_INFO = FS_BASE + "utilRequest.cgi?func=qbox_get_qbox_info&sid=%s";
    public static final String FS_COMMAND_GET_NAS_STATUS = FS_BASE + "utilRequest.cgi?func=qbox_get_nas_status&sid=%s";
    public static final String FS_COMMAND_GET_POLICY = FS_BASE + "utilRequest.cgi?func=qbox_get_policy&sid=%s";
    public static final String FS_COMMAND_GET_PROGRESS = FS_BASE + "utilRequest.cgi?func=qbox_get_progress&sid=%s&pid=%s";
    public static final String FS_COMMAND_GET_SHARE_INFO = FS_BASE + "utilRequest.cgi?func=qbox_get_share_info&sid=%s&file=%s";
    public static final String FS_COMMAND_GET_SHARE_MEMBER = FS_BASE + "utilRequest.cgi?func=qbox_get_share_member&sid=%s&share_id=%s&lower=%s&upper=%s&user_type=%s&netbios=%s&domain=%s&filter=%s";
    public static final String FS_COMMAND_GET_SHARE_PATH = FS_BASE + "utilRequest.cgi?func=qbox_get_share_path&sid=%s&share_id=%s";
    public static final String FS_COMMAND_GET_SYNCING_FOLDER_LIST = FS_BASE + "utilRequest.cgi?func=qbox_get_syncing_folder_list&sid=%s";
    public static final String FS_COMMAND_GET_THUMBNAIL = FS_BASE + "utilRequest.cgi?func=get_thumb&sid=%s&path=%s&name=%s&size=%d";
    public static final String FS_COMMAND_GET_USER_LIST = FS_BASE + "utilRequest.cgi?func=qbox_get_user_list&sid=%s&user_type=%s&lower=%s&upper=%s&netbios=%s&domain=%s&filter=%s";
    public static final String FS_COMMAND_KICKOUT_SHARE = FS_BASE + "utilRequest.cgi?func=qbox_kickout_share&sid=%s&event_id=%s";
    public static final String FS_COMMAND_LEAVE_SHARE = FS_BASE + "utilRequest.cgi?func=qbox_leave_share&sid=%s&event_id=%s";
    /**
     * Same parameters as QS_COMMAND_LOGIN_QSYNC but sent to wfm2Login.cgi.
     */
    public static final String FS_COMMAND_LOGIN_QSYNC = FS_BASE + "wfm2Login.cgi?user=%s&pwd=%s&qbox_user=%s&qbox_computer=Qsync-%s&uid=%s&qbox_device_type=%s&Qsync_client_version=%s";
    /**
     * Seven values follow host and port: sid, source file, source path, destination path, check
     * path, size and time; mode=0 is fixed.
     */
    public static final String FS_COMMAND_MOVE_FILE = FS_BASE + "utilRequest.cgi?func=move&sid=%s&source_file=%s&source_total=1&source_path=%s&dest_path=%s&mode=0&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
    public static final String FS_COMMAND_MOVE_FOLDER = FS_BASE + "utilRequest.cgi?func=move&sid=%s&source_file=%s&source_total=1&source_path=%s&dest_path=%s&mode=0&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
    public static final String FS_COMMAND_REMOVE_EVENT = FS_BASE + "utilRequest.cgi?func=qbox_remove_event&sid=%s&event_id=%s";
    public static final String FS_COMMAND_RENAME_FILE = FS_BASE + "utilRequest.cgi?func=rename&sid=%s&path=%s&source_name=%s&dest_name=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
    public static final String FS_COMMAND_RENAME_FOLDER = FS_BASE + "utilRequest.cgi?func=rename&sid=%s&path=%s&source_name=%s&dest_name=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
    public static final String FS_COMMAND_SET_POLICY = FS_BASE + "utilRequest.cgi?func=qbox_set_policy&sid=%s&share_policy=%s";
    public static final String FS_COMMAND_SET_SHARE_MEMBER = FS_BASE + "utilRequest.cgi?func=qbox_set_share_member&sid=%s&share_id=%s&user_number=%s";
    public static final String FS_COMMAND_SHARE_TO = FS_BASE + "utilRequest.cgi?func=qbox_share_to&sid=%s&target_number=%s&file=%s";
    /**
     * get_privilege is the last placeholder; file_total is fixed at 1.
     */
    public static final String FS_COMMAND_STAT_ONE_FILE = FS_BASE + "utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=1&file_name=%s&get_privilege=%s";
    public static final String FS_COMMAND_SYNC_DONE = FS_BASE + "utilRequest.cgi?func=qbox_sync_done&sid=%s&number=%s";
    public static final String FS_COMMAND_SYNC_START = FS_BASE + "utilRequest.cgi?func=qbox_sync_start&sid=%s&channel=%s";
    public static final String FS_COMMAND_UNSHARE = FS_BASE + "utilRequest.cgi?func=qbox_unshare&sid=%s&share_id=%s";

    /**
     * Like the QS_ verify template, this carries only sid.
     */
    public static final String FS_COMMAND_VERIFY_NAS_STATUS = FS_BASE + "utilRequest.cgi?sid=%s";
    /**
     * Plain key names, not URL templates, so they take no format arguments.
     */
    public static final String FS_QSYNCPREPARE_RETURNKEY_UID = "UID";
    public static final String FS_QSYNCPREPARE_RETURNKEY_SUID = "SUID";
    public static final String FS_QSYNCPREPARE_RETURNKEY_MAC0 = "MAC0";
    public static final String FS_QSYNCPREPARE_RETURNKEY_QSYNC_VERSION = "Qsync_version";
    public static final String FS_QSYNCPREPARE_RETURNKEY_VERSIONING_VERSION = "versioning_version";
    public static final String FS_QSYNCPREPARE_RETURNKEY_IS_BOOTING = "is_booting";

    /**
     * Starts with "&" and has no base or sid, so it is a fragment appended to a query that already
     * holds sid; its five values match the delete-file template minus sid.
     */
    public static final String POST_COMMAND_DELETE_FILE = "&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
    public static final String POST_COMMAND_DELETE_FOLDER = "&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";

    // CGI path depends on whether the Qsync cluster server is used for this connection
    public static final String getCgiFile(String ccid) {
        // Relative path without scheme, host or port, used unless the cluster check below says
        // otherwise.
        String cgifile = "/cgi-bin/filemanager/utilRequest.cgi?";
        if (SyncUtils.isUseQsyncClustor(ccid)) {
            cgifile = "/cgi-bin/qsync/qsyncsrv.cgi?";
        }
        // Both possible results end with "?", so the caller appends parameters directly with no
        // separator.
        return cgifile;
    }
}
