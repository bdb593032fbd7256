/*
 * Static helpers that turn a logged-in QCL_Session into HTTP calls against the NAS CGI endpoints
 * and turn the replies into app objects. They cover folder trees and paged listings, sync-log
 * queries, file operations with daemon-task polling, media-renderer control, sharing and
 * team-folder events, cached downloads and HLS URL rewriting. Most URLs are the session's SSL
 * prefix, host and port, plus the CGI file that HttpRequestConfig.getCgiFile picks from the server
 * version; they are sent through getRequest, HttpRequestHelper.post or CgiResult. Listing methods
 * retry once with a fresh session from QBW_SessionManager when their retry flag is set, and report
 * errors to the Handler, SessionErrorManager or listener only when the flag is already false. The
 * only shared static state is the download percentage and the volatile isloading flag, which
 * callers set before a download and clear to abort it.
 */
package com.zendavel.qsync.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.google.gson.Gson;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.AcceptShareReturnValue;
import com.zendavel.qsync.filestation.AdInfoResponse;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.filestation.DenyShareReturnValue;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.filestation.LeaveShareReturnValue;
import com.zendavel.qsync.filestation.ProgressResponse;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.filestation.RemoveEventReturnValue;
import com.zendavel.qsync.filestation.ShareMemberInfo;
import com.zendavel.qsync.filestation.ShareMemberReturnValue;
import com.zendavel.qsync.filestation.SharePolicyReturnValue;
import com.zendavel.qsync.filestation.ShareToReturnValue;
import com.zendavel.qsync.filestation.UnShareReturnValue;
import com.zendavel.qsync.jsonTypeRef.get_file_stat;
import com.zendavel.qsync.jsonTypeRef.get_list;
import com.zendavel.qsync.jsonTypeRef.get_sys_setting;
import com.zendavel.qsync.jsonTypeRef.get_tree;
import com.zendavel.qsync.jsonTypeRef.qbox_get_max_log;
import com.zendavel.qsync.jsonTypeRef.qbox_get_max_log_multi;
import com.zendavel.qsync.jsonTypeRef.qbox_get_nas_status;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.jsonTypeRef.qbox_get_syncing_folder_list;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_home;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_list;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_info;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder_get_member;
import com.zendavel.qsync.nasfilelist.NasFileListFragment;
import com.zendavel.qsync.serverlogin.SessionErrorManager;
import com.zendavel.qsync.serverlogin.SyncFolderInfoController;
import com.zendavel.qsync.serverlogin.SyncingFolderInfoManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.xmlTypeRef.XmlAuthSid;
import com.zendavel.qsync.xmlTypeRef.XmlQsyncLog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_PreDownloadInfo;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.dbcontroller.QCL_PreDownloadListController;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.HttpsURLConnection;

public class ListController {

    /**
     * Named values for integer status codes found in file-station replies. The sequence jumps
     * after 15 to 33, 46, 91 and 92, so treat these as fixed identifiers, not as a contiguous
     * range. Methods such as addFolder, rename and the cancel calls return the server's raw status
     * integer, which callers can compare with these names.
     */
    public static final int ResponseStatusFailure = 0;
    public static final int ResponseStatusSuccess = 1;
    public static final int ResponseStatusFileExists = 2;
    public static final int ResponseStatusAuthFail = 3;
    public static final int ResponseStatusPermissionDenied = 4;
    public static final int ResponseStatusFileNotExist = 5;
    public static final int ResponseStatusFileExtracting = 6;
    public static final int ResponseStatusFileIOError = 7;
    public static final int ResponseStatusWFMClose = 8;
    public static final int ResponseStatusQuotaLimitExceeded = 9;
    public static final int ResponseStatusDenySource = 10;
    public static final int ResponseStatusDenyDest = 11;
    public static final int ResponseStatusMountIllegalName = 12;
    public static final int ResponseStatusMountExceedMax = 13;
    public static final int ResponseStatusExceedShareMax = 14;
    public static final int ResponseStatusNeedCheck = 15;
    public static final int ResponseStatusFolderExists = 33;
    public static final int ResponseReadDeletable = 46;
    public static final int ResponseStatusAjaxFail = 91;
    public static final int ResponseStatusEmptyResponse = 92; // Empty response


    /**
     * getMediaFileMoreInfo writes the same three numbers into commandResultCode[0] as literals. It
     * writes 1 when the reply is empty and no relogin is allowed, 2 when the item is missing, is
     * of the other kind or the status is 5, and 3 when the item exists.
     */
    public static final int CGI_COMMAND_RETURN_NETWORK_ERROR = 1;
    public static final int CGI_COMMAND_RETURN_ITEM_NOT_EXIST = 2;
    public static final int CGI_COMMAND_RETURN_ITEM_EXIST = 3;

    /**
     * Filters passed as the action argument of getActionTaskStatus. Any value from 1 to 100000 is
     * sent as &type= together with the URL-encoded user name. GET_DAEMON_TYPE_DELETE is sent as a
     * pid filter instead, and 0 adds no filter, so the whole daemon list comes back.
     */
    public static final int GET_DAEMON_TYPE_ALL = 0;
    public static final int GET_DAEMON_TYPE_COPYMOVE = 10;
    public static final int GET_DAEMON_TYPE_COPY = 11;
    public static final int GET_DAEMON_TYPE_MOVE = 12;
    public static final int GET_DAEMON_TYPE_NOT_COPYMOVE = 19;
    public static final int GET_DAEMON_TYPE_COMPRESS_UNCOMPRESS = 20;
    public static final int GET_DAEMON_TYPE_COMPRESS = 21;
    public static final int GET_DAEMON_TYPE_UNCOMPRESS = 22;
    /**
     * This value sits just above the 1..100000 range, so the type-filter branch in
     * getActionTaskStatus never catches it and the pid branch handles it alone.
     */
    public static final int GET_DAEMON_TYPE_DELETE = 100001;

    /**
     * URL fragments for the HLS playlist service. getHlsPlayUrl, keepHlsAlive and stopHlsAlive
     * write the same text as inline literals, so a change here does not reach those methods.
     */
    public static final String HLS_TID = "&tid=";
    public static final String HLS_PLAYACTION_URL = "a=get_M3U8";
    public static final String HLS_KEEPALIVE_URL = "a=keep_HLS_alive";
    public static final String HLS_STOPALIVE_URL = "a=stop_HLS";
    public static final String HLS_APPEND_URL = "/video/video.m3u8?";

    /**
     * Last computed download percentage, written by all three download methods and read through
     * the no-argument getProgress(). Each download resets it to 0 before starting. It holds one
     * value for the whole process, so two downloads running at once write into the same field.
     */
    private static int progressTemp = 0;
    private static final String DEFINE_HTTP = "http";
    private static final String DEFINE_HTTPS = "https";
    private static final String SSLON = "https://";
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int SEARCH_CONNECT_TIMEOUT = 2 * 60000;
    private static final int SEARCH_READ_TIMEOUT = 2 * 60000;


    /**
     * Gate checked by every download copy loop before each chunk is written. The loops keep
     * writing only while it is true and stop at the next chunk once another thread clears it. It
     * is volatile so that a clear is seen by the downloading thread. A cleared flag also makes the
     * download methods return null, so the caller must set it to true before starting.
     */
    public static volatile boolean isloading;

    /**
     * Keeps only the registered sync folders that have offline files. An item survives when its
     * formatDir path is in the offline prefix set; the root formats to "/home/.Qsync/" and
     * survives when the set holds "qtf:/". Rejected entries are first replaced by null through
     * set(index, ...) inside the for-each loop. set does not change the list's structure, so the
     * iteration stays valid. All nulls are then removed in one pass. Example: items whose
     * formatted paths are /a/ and /b/, with prefixes {"/a/"}, leave only /a/.
     */
    public static ArrayList<QCL_FileItem> getOfflineLocalShareRootFolderList(Context context, String accountUniqueID) {
        SyncFolderInfoController syncFolderInfoController = new SyncFolderInfoController(context);
        ArrayList<QCL_FileItem> syncFolderList = syncFolderInfoController.getInfoList(accountUniqueID);
        HashSet<String> pathPrefix = new QCL_OfflineFileInfoDatabaseManager(context).getOfflinePathPrefix();
        // index mirrors the for-each position and must advance on every branch, including both
        // continue paths; otherwise set() would null the wrong entry.
        int index = 0;
        for (QCL_FileItem qcl_fileItem : syncFolderList) {
            if (SyncUtils.formatDir(qcl_fileItem.getPath()).equals("/home/.Qsync/") && pathPrefix.contains("qtf:/")) {
                index++;
                continue;
            }
            if (pathPrefix.contains(SyncUtils.formatDir(qcl_fileItem.getPath()))) {
                index++;
                continue;
            }
            syncFolderList.set(index, null);
            index++;
        }
        syncFolderList.removeAll(Collections.singleton(null));
        return syncFolderList;
    }

    /**
     * Same source as getOfflineLocalShareRootFolderList, but nothing is filtered: every folder
     * stored for this account is returned.
     */
    public static ArrayList<QCL_FileItem> getLocalShareRootFolderList(Context context, String accountUniqueID) {
        SyncFolderInfoController syncFolderInfoController = new SyncFolderInfoController(context);
        return syncFolderInfoController.getInfoList(accountUniqueID);
    }

    /**
     * Builds the sync-root list shown for a server and publishes its size through
     * NasFileListFragment.setTotal (0 when the list is null). The syncing folder list is fetched
     * with its own relogin enabled. It is then passed through getPairedSyncingFolderList with a
     * forced re-query, so only folders selected for syncing remain. Returns null when both this
     * method's retry and the inner request fail.
     */
    public static ArrayList<QCL_FileItem> getShareRootFolderList(QCL_Session session, Context context, Handler handler, boolean isRetry){
        ArrayList<QCL_FileItem> folderList = new ArrayList<>();

        try{
            // Firmware older than 4.0.0 skips the sid check entirely, and later URLs then use only
            // the normal sid.
            boolean validQsyncSidVersion = QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion());
            boolean verifyQsyncSidSuccess = false;
            if(validQsyncSidVersion){
                AuthController authController = new AuthController(context);
                int ret = authController.verifyQsyncSid(session,new QBW_CommandResultController());
                if( ret == 1 ){
                    verifyQsyncSidSuccess = true;
                }
                // A Qsync sid is requested only when verification returned 1 and the session holds
                // an empty one. The return value of getQsyncSid is discarded here, so a new sid
                // reaches later calls only through the session object itself.
                if( verifyQsyncSidSuccess && session.getQsyncSid().length() == 0 ){
                    authController.getQsyncSid(session,new QBW_CommandResultController());
                }
            }

            // withSyncing is fixed at true here, so getPairedSyncingFolderList makes
            // SyncingFolderInfoManager re-check its info on every call of this method.
            boolean withSyncing = true;
            // getSyncingFolderList does its own relogin retry and returns null on failure. A null
            // list makes getPairedSyncingFolderList return an empty list, so the count below
            // becomes 0 rather than an exception being raised.
            folderList = getSyncingFolderList(session, context, handler, true, new QBW_CommandResultController());

            folderList = getPairedSyncingFolderList(context, session.getServer(), folderList, withSyncing);

            int count = 0;
            if (folderList != null) {
                count = folderList.size();
            }
            NasFileListFragment.setTotal(count);
            return folderList;
        } catch (Exception e) {
            DebugLog.log(e);
            if (isRetry) { // Retry
                if(session == null) return null;
                QCL_Session retrySession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), new QBW_CommandResultController());
            
                if(retrySession != null ){
                    if (retrySession.getSid().length() > 0 ) {
                        return getShareRootFolderList(retrySession,context,handler,false);
                    }
            
                }
                
            } else {
                // The second-pass failure is wrapped in a new Exception and sent as Message.obj.
                // No what code or data bundle is set, so receivers must inspect obj to recognise
                // it.
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Exception(e);
                    handler.sendMessage(msg);
                }
            }


        }

        return null;
    }

    /**
     * Lists the share roots the user may write to, for choosing a destination. After the same sid
     * check as getShareRootFolderList, it sends get_tree for node share_root and caches the raw
     * reply under the key "root". It then maps the JSON array into get_tree objects, ignoring
     * unknown fields and matching names case-insensitively. On success the list starts with a
     * synthetic /home/.Qsync entry, is followed by the qualifying shares, and is then filtered by
     * getPairedSyncingFolderList.
     */
    public static ArrayList<QCL_FileItem> getWritableShareRootFolderList(Context context, QCL_Session session, Handler handler, boolean isRetry, boolean withSyncing){
        ArrayList<QCL_FileItem> folderList = new ArrayList<>();
        try {
            boolean validQsyncSidVersion = QCL_FirmwareParserUtil.validNASFWversion("4.0.0",session.getFirmwareVersion());
            boolean verifyQsyncSidSuccess = false;
            if(validQsyncSidVersion){
                AuthController authController = new AuthController(context);
                int ret = authController.verifyQsyncSid(session,new QBW_CommandResultController());
                if( ret == 1 ){
                    verifyQsyncSidSuccess = true;
                }
                if( verifyQsyncSidSuccess && session.getQsyncSid().length() == 0 ){
                    authController.getQsyncSid(session,new QBW_CommandResultController());
                }
            }

            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // The listing request itself uses session.getSid(); the per-share URLs built below
            // prefer the Qsync sid instead.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=get_tree&sid=" + session.getSid() + "&is_iso=0&node=share_root";
            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session);

            // The reply is cached before it is parsed, so a reply that fails to parse is still
            // written, and a later read of the "root" cache gets that text.
            FileController.write(session.getServer(), "root", response, context);


            DebugLog.log("response: " + response);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);  // disable FAIL_ON_UNKNOWN_PROPERTIES setting
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            // Reading into get_tree[] requires a JSON array. An empty reply from getRequest, or an
            // error object, throws and takes the retry path below.
            List<get_tree> folders  =  Arrays.asList(mapper.readValue(response, get_tree[].class));

            QCL_FileItem qsyncRoot = new QCL_FileItem();
            qsyncRoot.setPath("/home/.Qsync");
            qsyncRoot.setFolderPath("/home/.Qsync");
            qsyncRoot.setOriginalPath("/home/.Qsync");
            qsyncRoot.setType(CommonResource.FOLDER_TYPE_QSYNC);
            qsyncRoot.setName("/home/.Qsync");
            qsyncRoot.setHasSubFolder(true);
            folderList.add(qsyncRoot);

            for (get_tree folder : folders) {
                // Only entries whose iconCls is folder or external count, and they must also have
                // cls equal to "w" in any case. Example: {iconCls:"folder", cls:"r"} is dropped,
                // while {iconCls:"external", cls:"W"} is kept.
                boolean isFolder = folder.getIconCls().equals("folder") || folder.getIconCls().equals("external");
                if (isFolder && folder.getCls().equalsIgnoreCase("w")) {
                   QCL_FileItem destPath = new QCL_FileItem();
                   destPath.setPath(folder.getId());
                   destPath.setFolderPath(folder.getText());
                   // originalPath stores a complete get_tree URL for that share node, so expanding
                   // it later needs no rebuilding. It prefers the Qsync sid and falls back to the
                   // normal sid when that one is empty.
                   String qsyncsid = session.getQsyncSid().isEmpty()? session.getSid():session.getQsyncSid();
                   destPath.setOriginalPath(session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=get_tree&sid=" + qsyncsid + "&is_iso=0&node=" + folder.getId());
                   destPath.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
                   destPath.setHasSubFolder(true);
                   destPath.setName(folder.getText());
                   folderList.add(destPath);
                }

            }
            // withSyncing is passed through unchanged: true makes SyncingFolderInfoManager
            // re-check against these items, false relies on its stored selection.
            return getPairedSyncingFolderList(context, session.getServer(),folderList,withSyncing);

        } catch (Exception e) {
            DebugLog.log(e);
            // Same retry contract as getShareRootFolderList: one re-entry with a fresh session,
            // and failures are reported to the handler only on the pass where isRetry is false.
            if (isRetry) { // Retry
                if(session == null) return null;
                QCL_Session retrySession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), new QBW_CommandResultController());
                if(retrySession != null ){
                    if (!retrySession.getSid().equals("") ) {
                        return getWritableShareRootFolderList(context,retrySession,handler,false, withSyncing);
                    }
                }

            } else {
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Exception(e);
                    handler.sendMessage(msg);
                }
            }
        }
        return null;
    }

    /**
     * Asks the server for the highest sync-log number, optionally limited to one folder. It
     * returns -1 for a null session, an empty sid, a null controller, an empty reply or an
     * IOException; Jackson parse errors are IOExceptions too. A max_log value that is not a number
     * makes Long.parseLong throw NumberFormatException. That exception is not an IOException, so
     * it reaches the caller.
     */
    public static long getQsyncMaxLog(QCL_Session session, String folder, QBW_CommandResultController controller) {
        long result = -1L;
        if (session == null || session.getSid().isEmpty() ||  controller == null) {
            return -1L;
        }

        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            long startTime = System.currentTimeMillis();
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_max_log&sid=" + session.getSid();
            if(folder != null){
                // URLEncoder turns spaces into '+' and real plus signs into %2B, so replaceBlank
                // only rewrites encoded spaces. Example: "My Docs" becomes "My+Docs" and then
                // "My%20Docs".
                destUrl = destUrl + "&folder=" + replaceBlank(URLEncoder.encode(folder, "UTF-8"));
            }

            DebugLog.log("destUrl: " + destUrl);
            String response = getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            long endTime = System.currentTimeMillis();

            if(SyncUtils.isStringNotEmpty(response)) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                qbox_get_max_log max_log = mapper.readValue(response, qbox_get_max_log.class);
                result = Long.parseLong(max_log.getmax_log());
            }

            // The first figure covers request plus parsing; the cgi figure stops when the reply
            // arrives. The difference between the two is the Jackson time.
            DebugLog.log("Cgi qbox_get_max_log, time:" + (System.currentTimeMillis() - startTime) + ", cgi time:" + (endTime - startTime));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * Batch form of getQsyncMaxLog. Each folder becomes a numbered parameter followed by the
	 * count, e.g. two folders give &folder0=A&folder1=B&folder_number=2. With folder null, no
	 * folder parameters are sent and i stays 0. Returns null for rejected arguments, an empty
	 * reply or an IOException; otherwise it returns the list filled by the custom deserializer.
	 */
	public static ArrayList<Long> getQsyncMaxLogMulti(QCL_Session session,ArrayList<String> folder, QBW_CommandResultController controller) {
		int i = 0;
		ArrayList<Long> ret =null;
		if (session == null || session.getSid().isEmpty() ||  controller == null) {
			return ret;
		}

		try {
			String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
			long startTime = System.currentTimeMillis();
			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_max_log&sid=" + session.getSid();
			if(folder != null){
                   for( String it : folder ){
					  destUrl = destUrl + "&folder" + i + "=" + replaceBlank(URLEncoder.encode(it, "UTF-8"));
					  i++;
                   }
				  destUrl = destUrl + "&folder_number=" + i;
			}

			DebugLog.log("destUrl: " + destUrl);
			String response = getRequest(destUrl, session);
			DebugLog.log("response: " + response);
			long endTime = System.currentTimeMillis();

			if(SyncUtils.isStringNotEmpty(response)) {
				ObjectMapper mapper = new ObjectMapper();
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                  ArrayList<Long> all_max_log = new ArrayList<>();
                  SimpleModule sm = new SimpleModule();
                  // qbox_get_max_log_multi.FileItemCreator receives the folder count and the
                  // collector list, and fills all_max_log as a side effect of readValue. ret must
                  // therefore be assigned after readValue completes; the returned list is that
                  // collector, not a field of the parsed object.
                  sm.addDeserializer(qbox_get_max_log_multi.class, new qbox_get_max_log_multi.FileItemCreator(i,all_max_log));
                  mapper.registerModule(sm);

				  qbox_get_max_log_multi max_log = mapper.readValue(response, qbox_get_max_log_multi.class);
				  ret = all_max_log;
			}

			DebugLog.log("Cgi qbox_get_max_log multi, time:" + (System.currentTimeMillis() - startTime) + ", cgi time:" + (endTime - startTime));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

    /**
     * Carries the non_UiThread marker because it blocks on a network GET using getRequest's
     * default 30 s interval. Returns the parsed get_sys_setting, or null for a null session, empty
     * sid or null controller, an empty reply, or an IOException while reading or parsing.
     */
    @QsyncAnnotation.non_UiThread
    public static get_sys_setting getSysSetting(QCL_Session session, QBW_CommandResultController controller) {
        get_sys_setting result = null;
        if (session == null || session.getSid().isEmpty() ||  controller == null) {
            return result;
        }

        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=get_sys_setting&sid=" + session.getSid();
            DebugLog.log("destUrl: " + destUrl);
            String response = getRequest(destUrl, session);
            DebugLog.log("response: " + response);

            if(SyncUtils.isStringNotEmpty(response)) {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);  // disable FAIL_ON_UNKNOWN_PROPERTIES setting
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                result = mapper.readValue(response, get_sys_setting.class);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches one page of sync-log entries: lower is the first log number and number the page
     * size. The syncing_folder filter is added only for folders outside /home/.Qsync, so a null
     * folder, or any path under that root, queries the whole log. Every Exception is caught here,
     * so an empty or unparsable reply yields null. A readValue that returns null fails at getData
     * and yields null the same way.
     */
    public static qbox_get_sync_log getQsyncLog(QCL_Session session, long lowerBound, int number,String syncingFodler, QBW_CommandResultController controller){
        qbox_get_sync_log result = null;
        if (session == null || session.getSid().isEmpty() ||  controller == null) {
            return result;
        }

        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            long startTime = System.currentTimeMillis();

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_sync_log&sid=" + session.getSid();
            destUrl = destUrl + "&lower=" + lowerBound +"&number=" + number;
            if(syncingFodler != null && !syncingFodler.startsWith("/home/.Qsync")) {
                destUrl = destUrl + "&syncing_folder=" + replaceBlank(URLEncoder.encode(syncingFodler, "UTF-8"));
            }

            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            long endTime = System.currentTimeMillis();
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            result  = mapper.readValue(response, qbox_get_sync_log.class);

            int count = 0;
            if(result.getData() != null) {
                count = result.getData().size();
            }
            // The status value and the server id are logged together so that a failed log fetch
            // can be matched to its server in mixed logs.
            DebugLog.log("LOGIN_TAG - qbox_get_sync_log, status:"+result.getStatus()+", serverUid:"+session.getServer().getUniqueID());
            DebugLog.log("Cgi qbox_get_sync_log (count:" + count + ")" + ", lowerBound:" + lowerBound + ", time:" + (System.currentTimeMillis() - startTime) + ", cgi time:" + (endTime - startTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the home path the server reports for the user, or null. In the guard branch result
     * is still null, so that branch returns null too. Any failure, including an empty reply that
     * Jackson cannot map, is caught and also gives null.
     */
    public static String getUserHomePrefix(QCL_Session session, QBW_CommandResultController controller) {
        qbox_get_user_home result = null;
        if (session == null || session.getSid().isEmpty() ||  controller == null) {
            return result != null ? result.getHome() : null;
        }

        try {
            String cgi = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=qbox_get_user_home&sid=" + session.getSid();

            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            result = mapper.readValue(response, qbox_get_user_home.class);
            DebugLog.log("Cgi qbox_get_user_home:" + result.getHome());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result != null ? result.getHome() : null;
    }

	/**
	 * Lists only the sub-folders of folderPath, for a folder picker. The path is first mapped
	 * through getAvailableFolderPath, then get_tree is sent with hidden_file set from the
	 * show_hidden_files preference. The raw reply is cached under the mapped path and the JSON
	 * array is walked. An entry counts as a folder when iconCls is folder or external; without
	 * hidden items, names starting with '.' are also skipped. Each kept entry's path field holds a
	 * ready get_tree URL for that node.
	 */
	public static ArrayList<QCL_FileItem> getFolderList(Context context, QCL_Session session, String folderPath, Handler handler, boolean reLogin, QBW_CommandResultController commandResultController){
        // A missing controller is replaced so that the retry call and SessionErrorManager always
        // receive a non-null one.
        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }
		String response = "";
		try {
			final ArrayList<QCL_FileItem> folderList = new ArrayList<QCL_FileItem>();

			boolean showHiddenItems =false;
			SharedPreferences settings = null;

			// The preference is an int, and only the value 1 enables hidden items. A missing key
			// reads as 0, and a null context leaves hidden items off.
			if (context != null && (settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)) != null) {
				if(settings.getInt("show_hidden_files", 0)==1){
					showHiddenItems = true;
				}
			}

			//parse the folderPath before sending to server
			folderPath = getAvailableFolderPath(folderPath);
			// Encoding happens after the team-folder rewrite, so the node parameter carries the
			// server-side path. Example: "/home/.Qsync/.Qtf_TeamFolder/Proj A" becomes "Proj A"
			// and then "Proj%20A".
			String encodedFolderPath = replaceBlank(URLEncoder.encode(folderPath, "UTF-8"));
			String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

			String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
					+ "func=get_tree&sid=" + session.getSid() + "&is_iso=0&node=" + encodedFolderPath;

			if(showHiddenItems) {
				destUrl +="&hidden_file=1";
			} else {
				destUrl +="&hidden_file=0";
			}
			DebugLog.log("destUrl: " + destUrl);

			response = getRequest(destUrl, session);

			FileController.write(session.getServer(), folderPath, response, context);

			DebugLog.log("response: " + response);

			// getRequest returns "" on network failure, so a failed connection surfaces here as a
			// JSONException, and the retry or error path handles it like any other failure.
			JSONArray folderItems = new JSONArray(response);

			for(int i=0;i<folderItems.length();i++) {
				JSONObject folderItem = folderItems.getJSONObject(i);
				String folderName = folderItem.getString("text");
				String iconString = folderItem.getString("iconCls");
				boolean hasSubFolder = false;
				if(iconString.equals("folder") || iconString.equals("external")) {
					hasSubFolder = true;
				} else {
					hasSubFolder = false;
				}

				DebugLog.log("hasSubFolder: " + hasSubFolder);
				DebugLog.log("showHiddenItems: " + (showHiddenItems ? 1 : 0));

				// The two branches build identical items; they differ only in that the second also
				// drops names starting with '.'.
				if(showHiddenItems) {
					if(hasSubFolder) {
						String folderNodeID = folderItem.getString("id");

						//On a ToGo box, skip the QGenie folders inside the Qsync folder
                        if(session.isToGoBox() && folderNodeID.startsWith("/Qsync") && isQGenieInQsyncSpecifyFolder(folderName)) {
                            // isQGenieInQsyncSpecifyFolder also matches any name starting with
                            // '.', so on such a box hidden folders under /Qsync are skipped even
                            // when hidden items are shown.
                            continue;
                        }

						// The child URL prefers the Qsync sid, while the listing request above
						// used session.getSid().
						String folderFolderPath = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
								+ "func=get_tree&sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid())
								+ "&is_iso=0&node=" + folderNodeID;
						folderList.add(new QCL_FileItem(folderName, "", "", folderFolderPath, folderNodeID, "", hasSubFolder, "Folder", "", "", "", ""));
						DebugLog.log("Added folder name: " + folderName);
						DebugLog.log("path: " + folderFolderPath);
					}
				} else {
					if(hasSubFolder && !folderName.startsWith(".")) {
						String folderNodeID = folderItem.getString("id");

						//On a ToGo box, skip the QGenie folders inside the Qsync folder
                        if(session.isToGoBox() && folderNodeID.startsWith("/Qsync") && isQGenieInQsyncSpecifyFolder(folderName)) {
                            continue;
                        }

						String folderFolderPath = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
								+ "func=get_tree&sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid())
								+ "&is_iso=0&node=" + folderNodeID;
						folderList.add(new QCL_FileItem(folderName, "", "", folderFolderPath, folderNodeID, "", hasSubFolder, "Folder", "", "", "", ""));
						DebugLog.log("Added folder name: " + folderName);
						DebugLog.log("path: " + folderFolderPath);
					}
				}
			}
			return folderList;
			
		} catch (Exception e) {
			DebugLog.log(e);
			if (reLogin) {
				//Relogin and get the folder list again
				if (session != null) 
				{
					QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), new QBW_CommandResultController());
					
					if (tempSession != null && !tempSession.getSid().equals("")) 
					{
						// The retry receives the already mapped folderPath. getAvailableFolderPath
						// only strips a prefix that is now gone, so the second pass sends the same
						// node.
						return getFolderList(context, tempSession, folderPath, handler, false, commandResultController);
					} 
					
				}	
			}
			else
			{
				SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
				if (handler != null) {
					Message msg = Message.obtain();
					if (msg != null) {
						Bundle data = new Bundle();
						data.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Fetches one page of a folder's listing and parses it into QCL_FileItem objects. The endpoint
	 * is qsyncsrv.cgi when SyncUtils.isUseQsyncClustor accepts the server version, and otherwise
	 * the file-manager utilRequest.cgi. countPerPage and startIndex become limit and start, e.g.
	 * 50 and 0 send &limit=50&start=0. Only the first page (startIndex 0) is cached through
	 * FileController.write, under the formatted folder path.
	 */
	public static ArrayList<QCL_FileItem> getFileListInFolder(Context context, QCL_Session session, String folderPath, String parentFolderName, int startIndex, int countPerPage, Handler handler, boolean reLogin, int sortMode, int sortOrder, OnFileListInFolderErrorListener errorListener, QBW_CommandResultController commandResultController) {
		String response = "";

        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }

		try
		{
			QCL_Server server = null;
			if (session != null) 
			{	
				server = session.getServer();
				if (server != null) 
				{
					server.getUniqueID();
				}
			}

            int showHiddenElement =0;
            SharedPreferences settings = null;

            if(context != null && (settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)) != null)
            {
                showHiddenElement = settings.getInt("show_hidden_files", 0);
            }

            String combineFolderPath = SyncUtils.formatDir(getAvailableFolderPath(folderPath));
            // The cache key and parser get the formatDir form, while the request path drops the
            // end separator. Example: "/share/docs/" is sent as "/share/docs".
            String renamedFolderPath = FilenameUtils.getFullPathNoEndSeparator(combineFolderPath);
            // folderPath keeps the formatted form, so a relogin retry starts from the same value.
            folderPath = combineFolderPath;

            String destUrl = null;
            if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())) {
                // The template begins at "://" so the scheme can be prefixed separately. The port
                // comes from getPortInt, so the format supplies its own colon. Only the
                // file-manager form carries is_iso=0.
                destUrl = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_list&sid=%s&list_mode=all&path=%s&limit=%d&start=%d";
            }else{
                destUrl = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_list&sid=%s&is_iso=0&list_mode=all&path=%s&limit=%d&start=%d";
            }

            String encodedPath = replaceBlank(URLEncoder.encode(renamedFolderPath, "UTF-8"));
            // The scheme follows the server's SSL flag ("1" means https) rather than
            // session.getSSL(). A null server throws NullPointerException and takes the catch
            // path.
            String protocol = server.getSSL().equals("1") ? "https" : "http";
            destUrl = protocol + String.format(destUrl, session.getServerHost(), session.getPortInt(), session.getSid(), encodedPath, countPerPage, startIndex);
            if(showHiddenElement==1) {
                destUrl +="&hidden_file=1";
            } else {
                destUrl +="&hidden_file=0";
            }

            // Sort mapping: 0 is natural order on firmware 4.1.0 or later and filename order
            // before that, 1 is mt, 2 is filesize and 3 is filetype. Any other value adds no sort
            // parameter. A sortOrder of 0 sends ASC; any other value sends DESC.
            switch (sortMode) {
                case 0:
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())){
                        destUrl +="&sort=natural";
                    }else {
                        destUrl += "&sort=filename";
                    }
                    break;
                case 1:
                    destUrl +="&sort=mt";
                    break;
                case 2:
                    destUrl +="&sort=filesize";
                    break;
                case 3:
                    destUrl +="&sort=filetype";
                    break;
            }
            if(sortOrder==0) {
                destUrl +="&dir=ASC";
            } else {
                destUrl +="&dir=DESC";
            }
			DebugLog.log("destUrl: " + destUrl);
			response = getRequest(destUrl, session);

			DebugLog.log("response: " + response);
			// A cancelled request returns null before anything is cached, so a cancelled first
			// page leaves the previous cache in place.
			if(commandResultController.isCancelled()){
				return null;
			}
			if (startIndex == 0) {
				FileController.write(session.getServer(), combineFolderPath, response, context);
			}

			// getFileListInFolder passes the hidden setting as type, the formatted folder path as
			// actionName and the parent folder name as order. parseFileList also publishes the
			// server's total to NasFileListFragment.
			return JSONParser.parseFileList(response, showHiddenElement, combineFolderPath, parentFolderName, session, commandResultController);

		} catch (Exception e) {
			DebugLog.log(e);
			if (reLogin) {
				if (session != null) 
				{
					QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), commandResultController);
					
					if (tempSession != null && !tempSession.getSid().equals("")) 
					{
						return getFileListInFolder(context, tempSession, folderPath, parentFolderName, startIndex, countPerPage, handler, false, sortMode, sortOrder, errorListener, commandResultController);
					} 
				}				
			}
			else
			{
				SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
				if (handler != null) {
					Message msg = Message.obtain();
					if (msg != null) {
						Bundle data = new Bundle();
						data.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
				if(errorListener!=null){
					errorListener.onFileListInFolderError(e, response, commandResultController);
				}
			}
		}
		return null;
	}
	
	/**
	 * Same request as getFileListInFolder, but it returns the raw JSON text instead of parsed
	 * items. Hidden files are requested when either the preference is 1 or includeHiddenElement is
	 * true. It also caches only the first page, and returns null after cancellation or an
	 * unrecovered failure.
	 */
	public static String getFileList(Context context, QCL_Session session, String folderPath, long startIndex,int countPerPage, Handler handler, boolean reLogin, int sortMode,int sortOrder, boolean includeHiddenElement, QBW_CommandResultController commandResultController, OnFileListInFolderErrorListener errorListener) {
		String response = "";

        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }

		try
		{
			QCL_Server server = null;
			if (session != null) 
			{	
				server = session.getServer();
				if (server != null) 
				{
					server.getUniqueID();
				}
			}

            int showHiddenElement =0;
            SharedPreferences settings = null;

            if(context != null && (settings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE)) != null)
            {
                showHiddenElement = settings.getInt("show_hidden_files", 0);
            }

            String combineFolderPath = SyncUtils.formatDir(getAvailableFolderPath(folderPath));
            String renamedFolderPath = FilenameUtils.getFullPathNoEndSeparator(combineFolderPath);
            folderPath = combineFolderPath;

            String destUrl = null;
            if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())) {
                destUrl = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_list&sid=%s&list_mode=all&path=%s&limit=%d&start=%d";
            }else{
                destUrl = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_list&sid=%s&is_iso=0&list_mode=all&path=%s&limit=%d&start=%d";
            }

            String protocol = "http";
            String encodedPath = replaceBlank(URLEncoder.encode(renamedFolderPath, "UTF-8"));
            boolean isSsl = server.getSSL().equals("1");
            if (isSsl)
                protocol = "https";
            // startIndex is a long here; %d formats it the same way as the int in
            // getFileListInFolder.
            destUrl = protocol + String.format(destUrl, session.getServerHost(), session.getPortInt(), session.getSid(), encodedPath, countPerPage, startIndex);
            if(showHiddenElement==1||includeHiddenElement) {
                destUrl +="&hidden_file=1";
            } else {
                destUrl +="&hidden_file=0";
            }

            switch (sortMode) {
                case 0:
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())){
                        destUrl +="&sort=natural";
                    }else {
                        destUrl += "&sort=filename";
                    }
                    break;
                case 1:
                    destUrl +="&sort=mt";
                    break;
                case 2:
                    destUrl +="&sort=filesize";
                    break;
                case 3:
                    destUrl +="&sort=filetype";
                    break;
            }
            if(sortOrder==0) {
                destUrl +="&dir=ASC";
            } else {
                destUrl +="&dir=DESC";
            }
			DebugLog.log("destUrl: " + destUrl);
			response = getRequest(destUrl, session);

			DebugLog.log("response: " + response);
			if(commandResultController!=null){
				if(commandResultController.isCancelled()){
					return null;
				}
			}
			if (startIndex == 0) {
				FileController.write(session.getServer(), combineFolderPath, response, context);
			}

			return response;

		} catch (Exception e) {
			DebugLog.log(e);
			if (reLogin) {
				if (session != null) 
				{
					QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), commandResultController);
					
					if (tempSession != null && !tempSession.getSid().equals("")) 
					{
						return getFileList(context, tempSession, folderPath, startIndex, countPerPage, handler, false, sortMode, sortOrder, includeHiddenElement, commandResultController, errorListener);
					} 
				}				
			}
			else
			{
				SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
				if (handler != null) {
					Message msg = Message.obtain();
					if (msg != null) {
						Bundle data = new Bundle();
						data.putString("response", response);
						msg.obj = new Exception(e);
						msg.setData(data);
						handler.sendMessage(msg);
					}
				}
				if(errorListener!=null){
					errorListener.onFileListInFolderError(e, response, commandResultController);
				}
			}
		}
		return null;
	}

	/**
	 * Called only when the reLogin flag is false, after SessionErrorManager and the Handler have
	 * been told. The response argument is the raw reply text, which is "" when the GET itself
	 * failed.
	 */
	public interface OnFileListInFolderErrorListener {
		void onFileListInFolderError(Exception e, String response, QBW_CommandResultController commandResultController);
	}

    /**
     * Delegates the syncing-folder query to CgiResult, passing 30000. The reply is cached under
     * "root", the same key getWritableShareRootFolderList writes, so whichever runs last wins.
     * parseFileListRoot then turns it into items headed by the /home/.Qsync root. An empty reply
     * gives an empty list rather than an exception.
     */
    public static ArrayList<QCL_FileItem> getSyncingFolderList(QCL_Session session, Context context, Handler handler, boolean reLogin, QBW_CommandResultController commandResultController){
        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }
        String response = "";
        try
        {
            CgiResult cgiResult = new CgiResult(context);
            response = cgiResult.getQsyncingFolderList(false, session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), 30000, commandResultController);
            DebugLog.log("response: " + response);
            FileController.write(session.getServer(), "root", response, context);
            return JSONParser.parseFileListRoot(response);

        } catch (Exception e) {
            DebugLog.log(e);
            if (reLogin) {
                if (session != null)
                {
                    // The retry uses the caller's controller for acquireSession, so a cancellation
                    // set on it also affects the relogin.
                    QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), commandResultController);
                    if (tempSession != null && tempSession.getSid().length()>0)
                    {
                        return getSyncingFolderList(tempSession, context, handler, false, commandResultController);
                    }
                }
            }
            else
            {
                SessionErrorManager.getInstance().handleSessionError(context, session, commandResultController);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Exception(e);
                    handler.sendMessage(msg);
                }
            }
        }
        return null;
    }

	/**
	 * Success means only that the reply text is non-empty; its content is not inspected. A null
	 * reply throws NullPointerException inside the try, which is logged, and false is returned.
	 */
	public static boolean setEnableQsyncStation(Context context, String key, String deviceName, String sid, QCL_Server server, QBW_CommandResultController commandResultController) {
	    boolean isRegister = false;
		if(commandResultController == null){
			commandResultController = new QBW_CommandResultController();
		}
		String response = "";
		try
		{
			CgiResult cgiResult = new CgiResult(context);
			response = cgiResult.enableQsyncStation(key, deviceName, sid, server, 30000, commandResultController);
            DebugLog.log("response: " + response);
            isRegister = !response.equals("");
		} catch (Exception e) {
			DebugLog.log(e);

		}

		return isRegister;
	}

	public static com.lanmetro.common.library.datastruct.QCL_FileItem getMediaFileMoreInfo(QCL_Session session, Context context, boolean isFolder, String path, String fileName, boolean reLogin, Handler handler, @NonNull int[] commandResultCode, QBW_CommandResultController commandResultController)
    {
        if (commandResultCode == null) {
            DebugLog.log("Need to instance array commandResultCode");
            return null;
        }

        if(commandResultController == null){
            commandResultController = new QBW_CommandResultController();
        }

        com.lanmetro.common.library.datastruct.QCL_FileItem itemInfo = null;

        // A separate controller is used for session acquisition and SessionErrorManager, so
        // relogin results do not overwrite the error code on the caller's controller.
        QBW_CommandResultController sessionCommandResultController = new QBW_CommandResultController();

        // the caller's path is kept for the retry after relogin
        String originalPath = path;
        // Folders are looked up as a name inside their parent. For the formatted path
        // "/share/a/b/", pos points at the final '/' and pos2 just after the previous one.
        // fileName thus becomes "b" and path "/share/a/".
        if (isFolder) {
            path =  SyncUtils.formatDir(path);
            int pos = path.lastIndexOf("/");
            int pos2 = path.substring(0, pos).lastIndexOf("/") + 1;
            fileName = path.substring(pos2, pos);
            path = path.substring(0, pos2);
        }
        try
        {

            ArrayList<String> filesName = new ArrayList<String>();
            filesName.add(fileName);
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getMediaFileMoreInfo(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), path, String.valueOf(1), filesName, 30000, commandResultController);

            DebugLog.log("response: " + response + ", ctx result:" + commandResultController.getErrorCode());
            // An empty reply is treated like a session failure. With reLogin set, the method
            // retries once; when no usable session is obtained it returns null without setting a
            // code. Without reLogin it sets code 1.
            if(response.equals("")) {
                if (reLogin) {
                    if (session != null) {
                        QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), sessionCommandResultController);
                        if (tempSession != null && tempSession.getSid().length()>0) {
                            // The retry receives originalPath, so the folder split runs again on
                            // the caller's input instead of on the already shortened parent path.
                            return getMediaFileMoreInfo(tempSession, context, isFolder, originalPath, fileName, false, handler, commandResultCode, commandResultController);
                        }
                    }
                    return null;
                } else {
                    commandResultCode[0] = 1;
                    return null;
                }
            }else {
                itemInfo = new com.lanmetro.common.library.datastruct.QCL_FileItem();

                long jsonParseTime = System.currentTimeMillis();
                com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
                mapper.configure(com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(com.fasterxml.jackson.databind.MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                com.fasterxml.jackson.databind.module.SimpleModule module = new com.fasterxml.jackson.databind.module.SimpleModule();
                module.addDeserializer(get_file_stat.stat_datas.class, new get_file_stat.FileItemCreator(path, itemInfo, commandResultCode, commandResultController));
                mapper.registerModule(module);
                get_file_stat sharedInfo = mapper.readValue(response, get_file_stat.class);
                if (sharedInfo != null)
                {
                    // Only the first data entry is examined, and an empty datas list throws and
                    // takes the catch path. Its isfolder flag must match the requested kind.
                    // Example: asking with isFolder true about a path that is a file yields 2,
                    // even if it exists.
                    if (sharedInfo.getDatas()!=null && sharedInfo.getDatas().get(0) != null) {
                        boolean b_isfolder = sharedInfo.getDatas().get(0).getIsfolder() == 1;
                        if (b_isfolder == isFolder) {
                            boolean is_exist = sharedInfo.getDatas().get(0).getExist() == 1;
                            if (is_exist) {
                                commandResultCode[0] = 3;
                            } else {
                                commandResultCode[0] = 2;
                            }
                        }
                        else {
                            commandResultCode[0] = 2;
                        }
                    }else if(sharedInfo.getStatus() == 5){
                        commandResultCode[0] = 2;
                    }
                }
                jsonParseTime = System.currentTimeMillis() - jsonParseTime;
                DebugLog.log("[SYNCED] get_file_stat parse time:" + jsonParseTime);
            }
            return itemInfo;

        } catch (Exception e) {
            DebugLog.log(e);
            if (reLogin) {
                if (session != null)
                {
                    QCL_Session tempSession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), sessionCommandResultController);
                    if (tempSession != null && tempSession.getSid().length()>0)
                    {
                        return getMediaFileMoreInfo(tempSession, context, isFolder, originalPath, fileName, false, handler, commandResultCode, commandResultController);
                    }
                }
            }
            else
            {
                // The separate session controller goes to SessionErrorManager here, so its error
                // code, not the caller's, is what that manager sees.
                SessionErrorManager.getInstance().handleSessionError(context, session, sessionCommandResultController);
                if (handler != null) {
                    Message msg = Message.obtain();
                    msg.obj = new Exception(e);
                    handler.sendMessage(msg);
                }
            }
        }
        // After the catch path this is null unless parsing had already created the item, in which
        // case the partly filled object is returned.
        return itemInfo;
    }

    /**
     * From file list to filter out photo list.
     *
     * @param list
     * @return file array list
     */
    public static ArrayList<QCL_FileItem> getPhotoList(ArrayList<QCL_FileItem> list){
        // Matching is exact string equality on getType(); an item whose type is null throws
        // NullPointerException.
        ArrayList<QCL_FileItem> photoList = new ArrayList<>();
        for (QCL_FileItem fileItem : list) {
            String type = fileItem.getType();
            if(type.equals(CommonResource.PHOTO_TYPE)){ // photo item
                photoList.add(fileItem);
            }
        }
        return photoList;
    }




    /**
     * From file list to filter out audio list.
     *
     * @param list
     * @return file array list
     */
    public static ArrayList<QCL_FileItem> getAudioList(ArrayList<QCL_FileItem> list){
        ArrayList<QCL_FileItem> audioList = new ArrayList<>();
        for(QCL_FileItem fileItem : list) {
            String type = fileItem.getType();
            if(type.equals(CommonResource.AUDIO_TYPE)) {
                audioList.add(fileItem);
            }
        }
        return audioList;
    }

    /**
     * Generic form of the photo and audio filters. A null or empty fileType returns an empty list,
     * not the whole input.
     */
    public static ArrayList<QCL_FileItem> getMediaFileList(ArrayList<QCL_FileItem> list, String fileType){
        ArrayList<QCL_FileItem> mediaFileList = new ArrayList<>();
        if (fileType == null || fileType.equals("")) {
            return mediaFileList;
        }
        for (QCL_FileItem fileItem : list) {
            String type = fileItem.getType();
            if(type.equals(fileType)){
                mediaFileList.add(fileItem);
            }
        }
        return mediaFileList;
    }

    /**
     * Get render list by type (photo, audio, video)
     * Returns all list if type is empty.
     * @param session
     * @param fileType
     */
    public static ArrayList<QCL_RenderDeviceInfo> getDmcRenderlist(QCL_Session session, String fileType) {
        ArrayList<QCL_RenderDeviceInfo> deviceList = new ArrayList<QCL_RenderDeviceInfo>();
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 1;
            DebugLog.log("destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            JSONObject getResult = new JSONObject(response);
            // Only status "0" continues. Any other status returns the empty list, while a parse
            // failure returns null, so callers can tell a refusal from an error.
            if (!getResult.getString("status").equals("0")) {
                return deviceList;
            }
            // devices is read as text and parsed again as an array. A deviceCount of 0 ends early
            // even if the array has entries.
            JSONArray devicearray = new JSONArray(getResult.getString("devices").toString());
            int deviceCount = Integer.valueOf(getResult.getString("deviceCount")).intValue();
            if (deviceCount == 0)
                return deviceList;
            for (int i = 0; i < devicearray.length(); i++) {
                String deviceName = "";
                String deviceId = "";
                String ip = "";
                String type = "";
                String maxVolume = "";
                String mac = "";
                String deviceType = "";
                String active = "";
                String playerStatus = "";
                String playerState = "";
                String playMode = "";
                String playlist_title = "";
                String appType = "";
                String trackType = "";
                String trackContentType = "";
                String trackContent = "";
                String currTrack = "";
                String totalTracks = "";
                String currTime = "";
                String totalTime = "";
                String playListOwner = "";
                String playListTag = "";
                DebugLog.log("SystemConfig - ==============getDmcRenderlist================");
                JSONObject subInfo = devicearray.getJSONObject(i);
                // Each field is tested by searching the device object's JSON text for its key name
                // before getString. A key missing from the text therefore keeps its empty default
                // instead of throwing. The test is on text, so a name occurring anywhere in that
                // object counts as present.
                String val_deviceData = subInfo.getString("device");
                subInfo = subInfo.getJSONObject("device");
                if (val_deviceData.contains("deviceName"))
                    deviceName = subInfo.getString("deviceName");
                if (val_deviceData.contains("deviceId"))
                    deviceId = subInfo.getString("deviceId");
                if (val_deviceData.contains("ip"))
                    ip = subInfo.getString("ip");
                if (val_deviceData.contains("type"))
                    type = subInfo.getString("type");
                // Devices are filtered before the remaining fields are read. A type string that
                // contains fileType passes, e.g. fileType "audio" matches type "audio,video". An
                // empty fileType keeps every device, and a null fileType throws, which returns
                // null.
                if (!fileType.isEmpty() && !type.contains(fileType)) {
                    DebugLog.log("SystemConfig - continue !fileType.isEmpty() && !type.contains(fileType)--> ");
                    DebugLog.log("SystemConfig - fileType :" + fileType + ", type : " + type);
                    continue;
                }
                DebugLog.log("SystemConfig - !! include fileType :" +fileType+", type : "+type);
                if (val_deviceData.contains("maxVolume"))
                    maxVolume = subInfo.getString("maxVolume");
                if (val_deviceData.contains("mac"))
                    mac = subInfo.getString("mac");
                if (val_deviceData.contains("deviceType"))
                    deviceType = subInfo.getString("deviceType");
                if (val_deviceData.contains("active"))
                    active = subInfo.getString("active");
                // playerStatus is a nested object, and its fields use the same text test against
                // the playerStatus string.
                if (val_deviceData.contains("playerStatus")) {
                    playerStatus = subInfo.getString("playerStatus");
                    if (playerStatus != null && !playerStatus.isEmpty()) {
                        JSONObject playerStautsData = subInfo.getJSONObject("playerStatus");
                        if (playerStatus.contains("playerState"))
                            playerState = playerStautsData.getString("playerState");
                        if (playerStatus.contains("playMode"))
                            playMode = playerStautsData.getString("playMode");
                        if (playerStatus.contains("playlistTitle"))
                            playlist_title = playerStautsData.getString("playlistTitle");
                        if (playerStatus.contains("appType"))
                            appType = playerStautsData.getString("appType");
                        if (playerStatus.contains("trackType"))
                            trackType = playerStautsData.getString("trackType");
                        if (playerStatus.contains("trackContentType"))
                            trackContentType = playerStautsData.getString("trackContentType");
                        if (playerStatus.contains("trackContent"))
                            trackContent = playerStautsData.getString("trackContent");
                        if (playerStatus.contains("currTrack"))
                            currTrack = playerStautsData.getString("currTrack");
                        if (playerStatus.contains("totalTracks"))
                            totalTracks = playerStautsData.getString("totalTracks");
                        if (playerStatus.contains("currTime"))
                            currTime = playerStautsData.getString("currTime");
                        if (playerStatus.contains("totalTime"))
                            totalTime = playerStautsData.getString("totalTime");
                        if (playerStatus.contains("playlistOwner"))
                            playListOwner = playerStautsData.getString("playlistOwner");
                        if (playerStatus.contains("playlistTag"))
                            playListTag = playerStautsData.getString("playlistTag");
                    }
                }
                QCL_RenderDeviceInfo renderablelistData = new QCL_RenderDeviceInfo();
                renderablelistData.setDeviceName(deviceName);
                renderablelistData.setDeviceID(deviceId);
                renderablelistData.setIp(ip);
                renderablelistData.setType(type);
                renderablelistData.setMaxVolume(maxVolume);
                renderablelistData.setMac(mac);
                renderablelistData.setDeviceType(deviceType);
                renderablelistData.setActive(active);
                QCL_DmcPlayerStatus playerStatusData = new QCL_DmcPlayerStatus();
                playerStatusData.setPlayerState(playerState);
                playerStatusData.setPlayMode(playMode);
                playerStatusData.setPlaylistTitle(playlist_title);
                playerStatusData.setAppType(appType);
                playerStatusData.setTrackType(trackType);
                playerStatusData.setTrackContentType(trackContentType);
                playerStatusData.setTrackContent(trackContent);
                playerStatusData.setCurrTrack(currTrack);
                playerStatusData.setTotalTracks(totalTracks);
                playerStatusData.setCurrTime(currTime);
                playerStatusData.setTotalTime(totalTime);
                playerStatusData.setPlayListOwner(playListOwner);
                playerStatusData.setPlayListTag(playListTag);
                renderablelistData.setDmcPlayerStatus(playerStatusData);
                // This repeats the earlier filter, which every device reaching this point has
                // already passed.
                if (fileType.isEmpty() || type.contains(fileType)) {
                    deviceList.add(renderablelistData);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return deviceList;
    }

    /**
     * Get Dmc Play list
     * @param session
     * @param title
     * @param p
     * @param c
     * @return files
     */
    public static ArrayList<QCL_FileItem> getDmcPlayList(QCL_Session session, String title, int p, int c) {
        ArrayList<QCL_FileItem> playlist = new ArrayList<QCL_FileItem>();
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // title is URL-encoded as UTF-8, like the path and names in dmcPlay; p and c are
            // appended as numbers.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 3 + "&title=" + replaceBlank(URLEncoder.encode(title, "UTF-8")) + "&p=" + p + "&c=" + c;
            DebugLog.log("destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            JSONObject getResult = new JSONObject(response);
            if (!getResult.getString("status").equals("0")) {
                return playlist;
            }
            // An empty itemCount skips the zero check and goes on to read items. A non-numeric
            // value throws, so null is returned.
            String getcount = getResult.getString("itemCount");
            if (!getcount.isEmpty()) {
                if (Integer.valueOf(getcount).intValue() == 0)
                    return playlist;
            }
            JSONArray jsonarray = new JSONArray(getResult.getString("items").toString());
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject subjsonarray = jsonarray.getJSONObject(i);
                JSONObject itemInfo = subjsonarray.getJSONObject("item");
                String playlistID = itemInfo.getString("playlistID");
                String uuid =itemInfo.getString("uuid");
                String mediaType = itemInfo.getString("mediaType");
                String contentType = itemInfo.getString("contentType");
                String content = itemInfo.getString("content");
                String upnpID = itemInfo.getString("upnpID");
                String orderNum = itemInfo.getString("orderNum");
                // type is the text after the last '.', or the whole content when there is no dot,
                // because lastIndexOf gives -1 and adding 1 gives 0. Example: "/Music/a.mp3" gives
                // "mp3".
                String type = content.substring(content.lastIndexOf(".") + 1);
                String fileName = CommonResource.getFileName(content);
                String folderPath = CommonResource.getFolderPath(content);
                // The NAS path is stored as the search path, and downloadFilefromServer uses the
                // search path in preference to the target path when one is set.
                String NASPath = CommonResource.getNASPath(folderPath);
                QCL_FileItem fileitem = new QCL_FileItem(fileName, type, type, content, "", "", false, mediaType, "", "", "", "", "", null);
                //create an item
                fileitem.setSearchPath(NASPath);
                playlist.add(fileitem);
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return playlist;
    }

    /**
     * Get Dmc Playback status, includes all properties of QCL_DmcPlayerStatus
     * @param session
     * @param deviceId
     * @param dmcPlayerStatus
     * @return 0: success, -1: error
     */
    public static int getDmcPlaybackStatus(QCL_Session session, String deviceId, QCL_DmcPlayerStatus dmcPlayerStatus) {
        // The reply nests a second JSON document as a string under "response", and the inner
        // status replaces the outer one before it is stored. The method returns 0 whenever parsing
        // succeeds, whatever that status says, so callers read the outcome from dmcPlayerStatus.
        QCL_DmcPlayerStatus playbackStatus = new QCL_DmcPlayerStatus();
        String response = "";
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 4 + "&deviceId=" + deviceId;
            DebugLog.log("destUrl: " + destUrl);
            response = ListController.getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            String deviceName = "";
            String playerType = "";
            String playerState = "";
            String playMode = "";
            String playlist_title = "";
            String appType = "";
            String trackType = "";
            String trackContentType = "";
            String trackContent = "";
            String currTrack = "";
            String totalTracks = "";
            String currTime = "";
            String totalTime = "";
            String playlist_Owner = "";
            String playlist_Tag = "";
            String volume = "";
            String mute = "";
            String msg = "";
            // Presence is again tested on the raw inner text, so a missing key leaves its field
            // empty instead of throwing.
            if (statusResponse.contains("deviceName")) deviceName = responseData.getString("deviceName");
            if (statusResponse.contains("playerType")) playerType = responseData.getString("playerType");
            if (statusResponse.contains("playerState")) playerState = responseData.getString("playerState");
            if (statusResponse.contains("playMode")) playMode = responseData.getString("playMode");
            if (statusResponse.contains("playlistTitle")) playlist_title = responseData.getString("playlistTitle");
            if (statusResponse.contains("appType")) appType = responseData.getString("appType");
            if (statusResponse.contains("trackType")) trackType = responseData.getString("trackType");
            if (statusResponse.contains("trackContentType")) trackContentType = responseData.getString("trackContentType");
            if (statusResponse.contains("trackContent")) trackContent = responseData.getString("trackContent");
            if (statusResponse.contains("currTrack")) currTrack = responseData.getString("currTrack");
            if (statusResponse.contains("totalTracks")) totalTracks = responseData.getString("totalTracks");
            if (statusResponse.contains("currTime")) currTime = responseData.getString("currTime");
            if (statusResponse.contains("totalTime")) totalTime = responseData.getString("totalTime");
            if (statusResponse.contains("playlistOwner")) playlist_Owner = responseData.getString("playlistOwner");
            if (statusResponse.contains("playlistTag")) playlist_Tag = responseData.getString("playlistTag");
            if (statusResponse.contains("volume")) volume = responseData.getString("volume");
            if (statusResponse.contains("mute")) mute = responseData.getString("mute");
            if (statusResponse.contains("msg")) msg = responseData.getString("msg");
            playbackStatus.setStatus(status);
            playbackStatus.setDeviceName(deviceName);
            playbackStatus.setPlayerType(playerType);
            playbackStatus.setPlayerState(playerState);
            playbackStatus.setPlayMode(playMode);
            playbackStatus.setPlaylistTitle(playlist_title);
            playbackStatus.setAppType(appType);
            playbackStatus.setTrackType(trackType);
            playbackStatus.setTrackContentType(trackContentType);
            playbackStatus.setTrackContent(trackContent);
            playbackStatus.setCurrTrack(currTrack);
            playbackStatus.setTotalTracks(totalTracks);
            playbackStatus.setCurrTime(currTime);
            playbackStatus.setTotalTime(totalTime);
            playbackStatus.setPlayListOwner(playlist_Owner);
            playbackStatus.setPlayListTag(playlist_Tag);
            playbackStatus.setVolume(volume);
            playbackStatus.setMute(mute);
            playbackStatus.setMsg(msg);
            // The filled object is handed over through setDmcPlayerStatus on the caller's
            // instance. On -1 that instance is left unchanged.
            dmcPlayerStatus.setDmcPlayerStatus(playbackStatus);
            return 0;
        } catch (Exception e) {
            DebugLog.log(e);
            return -1;
        }
    }

    /**
     *
     * @param session
     * @param deviceId
     * @param name
     * @param path
     * @param track
     * @param dmcPlayerStatus
     * @return 0: success, -1: error
     */
    public static int dmcPlay(QCL_Session session, String deviceId, String[] name, String path, int track, QCL_DmcPlayerStatus dmcPlayerStatus) {
        // Starts playback of the files in name, all from one folder, by POST. A positive track
        // selects op 24 and adds &track; otherwise op 5 is sent. Example: two names give
        // &filecount=2&filename=a.mp3&filename=b.mp3, each encoded with replaceBlank. Reply status
        // "1" returns 0. The reply's title is stored even when the status is not "1", but a reply
        // without a title throws and returns -1 without storing it.
        int ret = -1;
        if (session == null)
            return -1;
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
            String newpath = URLEncoder.encode(path, "UTF-8");
            newpath = replaceBlank(newpath);
            String postData = "";
            if (track > 0) {
                postData = "func=qrpac&sid=" + session.getSid() + "&op=" + 24 + "&deviceId=" + deviceId + "&filecount=" + name.length + "&path=" + newpath + "&track=" + track;
            } else {
                postData = "func=qrpac&sid=" + session.getSid() + "&op=" + 5 + "&deviceId=" + deviceId + "&filecount=" + name.length + "&path=" + newpath;
            }
            for (String s : name) {
                String newname = URLEncoder.encode(s, "UTF-8");
                newname = replaceBlank(newname);
                postData = postData + "&filename=" + newname;
            }
            DebugLog.log("SystemConfig -  0703 dmcPlay destUrl + postData: " + destUrl + postData);
            String response = HttpRequestHelper.post(destUrl, session, postData);
            DebugLog.log("SystemConfig -  0703 dmcPlay response: " + response);

            JSONObject getResult = new JSONObject(response);

            String status = getResult.getString("status");
            if (status.equals("1")) {
                ret = 0;
            }
            String title = getResult.getString("title");

            dmcPlayerStatus.setPlaylistTitle(title);
            return ret;
        } catch (Exception e) {
            DebugLog.log(e);
            return ret;
        }

    }

    /**
     * Control and play/resume music on the dmc device
     * @param session
     * @param deviceId
     * @return 0: success, -1: error
     */
    public static int dmcPausePlay(QCL_Session session, String deviceId)
    {
        // Sends op 5 without files as a GET. The 240 interval means 240 s connect and 480 s read
        // timeout in getRequest. An outer status of "1" returns 0; any other status or any failure
        // returns -1.
        if (session == null)
            return -1;

        int ret = 0;
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 5 + "&deviceId=" + deviceId;
            DebugLog.log("SystemConfig -  dmcPausePlay destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("SystemConfig -  dmcPausePlay response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = -1;
        }
        return ret;
    }

    /**
     * Sends op 12 with the track number exactly as given. It uses the same timeouts and success
     * rule as dmcPausePlay.
     */
    public static int dmcJump(QCL_Session session, String deviceId, int track)
    {
        int ret = 0;
        if (session == null)
            return -1;

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 12 + "&deviceId=" + deviceId + "&track=" + track;
            DebugLog.log("0409 dmcJump destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0409 dmcJump response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = -1;
        }

        return ret;
    }

    /**
     * Add files to a playlist on the dmc device
     * @param session
     * @param title
     * @param path
     * @param name
     * @param AddmodeSelect
     * @return 0: success, -1: error
     */
    public static int dmcAddList(QCL_Session session, String title, String[] name, String path, int AddmodeSelect) {
        // AddmodeSelect chooses the op: 2 sends 21, 3 sends 23, and any other value sends 22. path
        // and each name are URL-encoded with replaceBlank, and the file count is the array length.
        // Outer status "1" returns 0; anything else, or any failure, returns -1.
        int ret = 0;
        String response = "";
        if (session == null)
            return -1;
        int op = 22;
        if (AddmodeSelect == 2) {
            op = 21;
        } else if (AddmodeSelect == 3) {
            op = 23;
        }
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;
            String newpath = URLEncoder.encode(path, "UTF-8");
            newpath = replaceBlank(newpath);
            String postData = "func=qrpac&sid=" + session.getSid() + "&op=" + op + "&title=" + title + "&filecount=" + name.length + "&path=" + newpath;
            for(String s : name) {
                String newname = URLEncoder.encode(s, "UTF-8");
                newname = replaceBlank(newname);
                postData = postData + "&filename=" + newname;
            }
            DebugLog.log("0401 dmcJump destUrl: " + destUrl + postData);
            response = HttpRequestHelper.post(destUrl, session, postData);
            DebugLog.log("0401 dmcPausePlay response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                ret = 0;
            } else {
                ret = -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return -1;
        }
        return ret;
    }

    /**
     *
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcStop(QCL_Session session, String deviceId) {
        // Uses the default 30 s interval, unlike the other playback controls, which pass 240.
        // Success is an outer status of "1".
        String response = "";

        if (session == null)
            return false;

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 6 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcStop destUrl: " + destUrl);
            response = ListController.getRequest(destUrl, session);
            DebugLog.log("0401 dmcStop response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            if (status.equals("1")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Pause play on the dmc device
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcPause(QCL_Session session, String deviceId) {
        // Success is judged on the inner response object: its status "0" means true. The outer
        // status is read and then replaced by the inner one.
        boolean ret = false;
        if (session == null)
            return false;

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 7 + "&deviceId=" + deviceId;
            DebugLog.log("0409 dmcPause destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0400 dmcPause response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                return true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Play next song of playlist
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcNext(QCL_Session session, String deviceId)
    {
        // op 8 with the same inner-status rule as dmcPause: inner "0" is true, anything else or a
        // failure is false.
        boolean ret = false;
        if (session == null)
            return false;

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 8 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcNext destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0401 dmcNext response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                return true;
            } else {
                ret = false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = false;
        }

        return ret;
    }

    /**
     * Play previous song of playlist
     * @param session
     * @param deviceId
     * @return true: success, false: fail
     */
    public static boolean dmcPrevious(QCL_Session session, String deviceId)
    {
        // op 9 with the same inner-status rule as dmcPause and dmcNext.
        boolean ret = false;
        if (session == null){
            return false;
        }
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 9 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcPrevious destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0401 dmcPrevious response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                return true;
            }
            if (!status.equals("0")) {
                ret = false;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the inner volume as an int when the inner status is "0". It returns -1 for a null
     * session, any other inner status, a missing volume field or any failure.
     */
    public static int dmcGetVolume(QCL_Session session, String deviceId)
    {
        int ret = 0;
        if (session == null) {
            return -1;
        }

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=qrpac&sid=" + session.getSid() + "&op=" + 11 + "&deviceId=" + deviceId;
            DebugLog.log("0401 dmcGetVolume destUrl: " + destUrl);
            String response = ListController.getRequest(destUrl, session, 240);
            DebugLog.log("0401 dmcGetVolume response: " + response);
            JSONObject getResult = new JSONObject(response);
            String status = getResult.getString("status");
            String statusResponse = getResult.getString("response");
            JSONObject responseData = new JSONObject(statusResponse);
            status = responseData.getString("status");
            if (status.equals("0")) {
                return responseData.getInt("volume");
            } else {
                return -1;
            }
        } catch (Exception e) {
            DebugLog.log(e);
            ret = -1;
        }
        return ret;
    }

    /**
     * op 15 with the volume appended as given. Success is an inner status of "0"; the outer status
     * is read but not tested.
     */
    public static boolean dmcSetVolume(QCL_Session session, String deviceId, int volume)
    {
        if(session == null)
            return false;
        try {
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile + "func=qrpac" + "&sid=" + session.getSid() + "&op=15&deviceId=" + deviceId + "&volume="+volume;
            DebugLog.log("destUrl: "+destUrl);
            String jsonString = getRequest(destUrl, session, 240);
            DebugLog.log("response: "+jsonString);
            JSONObject jsonObject = new JSONObject(jsonString);
            jsonObject.getString("status");
            String resp = jsonObject.getString("response");
            JSONObject jRespObject = new JSONObject(resp);
            String rsp_status = jRespObject.getString("status");
            if(rsp_status.equals("0"))
            {
                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;

    }

    /**
     * op 14 with the default interval. Unlike the other controls, the outer status is tested here,
     * and "0" counts as success.
     */
    public static boolean dmcSetMute(QCL_Session session, String deviceId)
    {
        if(session == null)
            return false;
        try {
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile + "func=qrpac" + "&sid=" + session.getSid()+ "&op=14&deviceId=" + deviceId;
            DebugLog.log("destUrl: "+destUrl);
            String jsonString = getRequest(destUrl, session);
            DebugLog.log("response: "+jsonString);

            JSONObject jsonObject = new JSONObject(jsonString);
            String status = jsonObject.getString("status");
            if(status.equals("0"))
            {
                return true;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }
    /**
     * Classifies a file extension by looking it up, lower-cased, in the CommonResource maps in the
     * order audio, video, photo, document. The first hit wins, so an extension present in two maps
     * takes the earlier category. Unknown extensions give "", and a null ext throws
     * NullPointerException.
     */
    public static String filterType(String ext)
    {
        ext = ext.toLowerCase();
        if(CommonResource.AUDIO_TYPE_LIST.get(ext)!=null)
        {
            return "audio";
        }
        if(CommonResource.VIDEO_TYPE_LIST.get(ext)!=null)
        {
            return "video";
        }
        if(CommonResource.PHOTO_TYPE_LIST.get(ext)!=null)
        {
            return "image";
        }
        if(CommonResource.DOCUMENT_TYPE_LIST.get(ext)!=null)
        {
            return "document";
        }
        return "";
    }

    /**
     * Checks whether a folder name is hidden or one of the Qsync specific folders.
     * @param fName name of folder
     * @return true for names starting with "." or named documents, music, others, photos or videos
     */
    private static boolean isQGenieInQsyncSpecifyFolder(String fName) {
        // The '.' test is case-sensitive by nature, while the five folder names are compared in
        // lower case, so "Photos" and "PHOTOS" both match.
        if (fName.startsWith(".")) {
            return true;
        } else if (fName.toLowerCase().equals("documents")) {
            return true;
        } else if (fName.toLowerCase().equals("music")) {
            return true;
        } else if (fName.toLowerCase().equals("others")) {
            return true;
        } else if (fName.toLowerCase().equals("photos")) {
            return true;
        } else if (fName.toLowerCase().equals("videos")) {
            return true;
        }
        return false;
    }

    /**
     * Asks get_file_size for one name inside folderPath with total=1. The size string is returned
     * only when status is 1 and the reply text contains "size". Every other outcome returns "",
     * including a failure, after the handler has received the exception and the raw reply.
     */
    public static String getFolderSize(QCL_Session session, String folderPath, String folderName, Handler handler){
        String destUrl = "";
        String response = "";
        try {
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String encodePath = URLEncoder.encode(folderPath, "UTF-8");
            encodePath = replaceBlank(encodePath);
            String encodeFolderName = URLEncoder.encode(folderName, "UTF-8");
            encodeFolderName = replaceBlank(encodeFolderName);

            destUrl = session.getSSL() + session.getServerHost() + session.getPort()+functionFile+"func=get_file_size&sid="+session.getSid()+"&name="+encodeFolderName+"&path="+encodePath+"&total=1";
            response = getRequest(destUrl, session);
            DebugLog.log("destUrl: "+destUrl);
            DebugLog.log("response: " + response);

            if (response != null && response.length()>0) {
                JSONObject j = new JSONObject(response);
                int status = j.getInt("status");
                if (status == 1) {//Folder exist and get sized.
                    if (response.contains("size")){
                        return j.getString("size");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return "";
    }

    /**
     * Creates folderName under path with createdir. The Qsync-sid test runs on the original path,
     * so team-folder paths also match it while the request carries the rewritten path. Returns the
     * server's integer status, or 0 when the reply is empty or anything throws.
     */
    public static int addFolder(QCL_Session session, String path, String folderName,Handler handler){
        String destUrl = "";
        String response = "";
        try {
            String folderPath = URLEncoder.encode(getAvailableFolderPath(path), "UTF-8");
            folderPath = replaceBlank(folderPath);
            String encodeFolderName = URLEncoder.encode(folderName, "UTF-8");
            encodeFolderName = replaceBlank(encodeFolderName);
            String sid = session.getSid();
            if(path.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile +"func=createdir&sid="+sid+"&dest_folder="+encodeFolderName+"&dest_path="+ folderPath;
            response = getRequest(destUrl, session);

            DebugLog.log("path: "+path);
            DebugLog.log("encodedPath: "+folderPath);
            DebugLog.log("name: "+folderName);
            DebugLog.log("encodedName: "+encodeFolderName);
            DebugLog.log("destUrl: " + destUrl);
            DebugLog.log("response: " + response);

            if (response != null && response.length()>0) {
                JSONObject j = new JSONObject(response);
                return j.getInt("status");
            }
        } catch (Exception e) {
            DebugLog.log(e);

            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return 0;
    }
    /**
     * Deletes one entry with a GET and lets NasDaemonTaskState.parse read the reply. path is sent
     * without the team-folder rewrite. On failure the handler receives the exception itself rather
     * than a wrapped copy, unlike the other helpers here.
     */
    public static NasDaemonTaskState deletePath(QCL_Session session, String path, String name,Handler handler) {

        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            String sid = session.getSid();
            String encodePath = URLEncoder.encode(path, "UTF-8");
            encodePath = replaceBlank(encodePath);
            String encodeName = URLEncoder.encode(name, "UTF-8");
            encodeName = replaceBlank(encodeName);
            if(path.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() +  functionFile + "func=delete&sid=" + sid + "&path=" + encodePath + "&file_total=1" + "&file_name=" + encodeName;
            response = getRequest(destUrl, session);

            DebugLog.log("response: " + response);
            nState.parse(response);
        } catch (Exception e) {
            DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = e;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }

    /**
     * Deletes one entry only if the server's profile of it still matches what the client knows.
     * The path is checked for existence and type. When empty is false, size and modification time
     * are checked as well, with the time sent in seconds, e.g. 5000 ms becomes 5. When empty is
     * true, the format string has three placeholders, so String.format ignores the size and time
     * arguments.
     */
    public static NasDaemonTaskState deleteAfterCheck(QCL_Session session, boolean empty,String path,String fName,long fSize, long lastModifyTime){
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            final String sid = session.getSid();
            final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            final String qsyncUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;

            String f_path = QCL_EncodeStringHelper.urlEncode(SyncUtils.formatPath(path,fName));
            String destCmd = "&file_name=%s&file_total=1&path=%s" +
                    "&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
            if(!empty) {
                // Files are also checked against their size and modification time
                destCmd = "&file_name=%s&file_total=1&path=%s" +
                        "&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
            }

            // The arguments fill the placeholders in order: encoded name, encoded parent path,
            // encoded full path, size and seconds.
            String serviceRequestContext = String.format(Locale.US,destCmd,
                    QCL_EncodeStringHelper.urlEncode(fName),
                    QCL_EncodeStringHelper.urlEncode(path),
                    f_path,
                    fSize,
                    (lastModifyTime/1000));
            String qsyncRequest = qsyncUrl + "func=delete&sid=" + sid;

            final String response = HttpRequestHelper.post(qsyncRequest,session, serviceRequestContext, 120);
            DebugLog.log("170722 - deleteAfterCheck response:"+response);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

            final JsonNode jsonNode = objectMapper.readTree(response);
            // at("/status").asInt() gives 0 for a missing field. Only the listed constants are
            // copied into nState; any other value leaves nState at its constructor default.
            final int status = jsonNode.at("/status").asInt();

            switch (status) {
                case NasDaemonTaskState.STATUS_SUCCESS:
                    nState.setStatus(NasDaemonTaskState.STATUS_SUCCESS);
                    break;
                case NasDaemonTaskState.STATUS_PROFILE_FILE_EXISTENCE:
                    nState.setStatus(NasDaemonTaskState.STATUS_PROFILE_FILE_EXISTENCE);
                    break;
                case NasDaemonTaskState.STATUS_PROFILE_FILE_TYPE:
                    nState.setStatus(NasDaemonTaskState.STATUS_PROFILE_FILE_TYPE);
                    break;
                case NasDaemonTaskState.STATUS_PROFILE_FILE_SIZE:
                    nState.setStatus(NasDaemonTaskState.STATUS_PROFILE_FILE_SIZE);
                    break;
                case NasDaemonTaskState.STATUS_PROFILE_FILE_TIME:
                    nState.setStatus(NasDaemonTaskState.STATUS_PROFILE_FILE_TIME);
                    break;
                case NasDaemonTaskState.STATUS_PERMISSION_DENIED:
                    nState.setStatus(NasDaemonTaskState.STATUS_PERMISSION_DENIED);
                    break;
            }

        } catch (Exception e) {
            DebugLog.log(e);
            // Failures here are logged but not sent to a handler. The caller gets the
            // untouched NasDaemonTaskState, the same as for an unlisted status.
            return nState;
        }

        return nState;
    }

    /**
     * Deletes count names from one folder in a single POST. name.get(0) seeds the list and indexes
     * 1 to count-1 are appended, so count must not exceed name.size(). An empty list throws and
     * goes to the handler. The 120 passed to HttpRequestHelper.post is the same value
     * deleteAfterCheck uses.
     */
    public static NasDaemonTaskState multiDelete(QCL_Session session, String path, ArrayList<String> name, long count,Handler handler) {
        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            String sid = session.getSid();
            String encodePath = URLEncoder.encode(path, "UTF-8");
            encodePath = replaceBlank(encodePath);
            String encodeName = "file_name="+ replaceBlank(URLEncoder.encode(name.get(0), "UTF-8"));
            for(int j =1;j < count; j++){
                encodeName += "&file_name="+ replaceBlank(URLEncoder.encode(name.get(j), "UTF-8"));
                Log.i("ListController", "@multiDelete(), name: "+name.get(j));
                Log.i("ListController", "@multiDelete(), encodedName: "+replaceBlank(URLEncoder.encode(name.get(j), "UTF-8")));
            }
            if(path.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }

            Log.i("ListController", "@multiDelete(), path: "+path);
            Log.i("ListController", "@multiDelete(), encodedPath: "+encodePath);
            Log.i("ListController", "@multiDelete(), encodedFileName: "+encodeName);
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile + "func=delete&sid=" + sid;
            String postData = "&path="+encodePath+"&file_total="+count+"&v=1&"+encodeName;
            DebugLog.log("@multiDelete(), destUrl: "+destUrl);
            DebugLog.log("@multiDelete(), postData: "+postData);
            response = HttpRequestHelper.post(destUrl,session, postData, 120);

            DebugLog.log("@multiDelete(), response: " + response);
            nState.parse(response);
        } catch (Exception e) {
            DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }
    /**
     * Cancels a server delete task by pid. Returns the reply's integer status, or 0 when there is
     * no reply, no status text or any failure.
     */
    public static int cancelDeleteTask(QCL_Session session, String pid){
        try {
            String destUrl = "";
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile;
            String postData = "func=cancel_delete&pid="+pid+"&sid="+session.getSid();
            DebugLog.log("destUrl: "+destUrl);
            DebugLog.log("postData: "+postData);
            String jsonString = HttpRequestHelper.post(destUrl, session, postData);
            if (jsonString != null) {
                DebugLog.log("response: " + jsonString);
                if (jsonString != null && jsonString.length()>0) {
                    JSONObject j = new JSONObject(jsonString);
                    if (jsonString.contains("status")) {
                        return j.getInt("status");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }
    /**
     * A pid of "-1" returns a default state without contacting the server. Firmware 4.3.0 or later
     * reads the daemon list through getActionTaskStatus with the delete type, which filters by
     * pid. Older firmware posts get_delete_status and lets NasDaemonTaskState parse the reply.
     */
    public static NasDaemonTaskState getDeleteStatus(QCL_Session session, String pid){
        NasDaemonTaskState nState = new NasDaemonTaskState();
        if (pid.equals("-1")) {
            return nState;
        }
        if (QCL_FirmwareParserUtil.validNASFWversion("4.3.0", session.getFirmwareVersion())) {
            nState = getActionTaskStatus(session, pid, GET_DAEMON_TYPE_DELETE);
        } else {
            try {
                String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile;
                String postData = "func=get_delete_status&sid=" + session.getSid() + "&pid=" + pid;
                DebugLog.log("destUrl: " + destUrl);
                DebugLog.log("postData: " + postData);
                String jsonString = HttpRequestHelper.post(destUrl, session, postData);
                if (jsonString != null) {
                    DebugLog.log("response: " + jsonString);
                    nState.parse(jsonString);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return nState;
    }
    /**
     * Copies one entry, whose name goes in source_file, from path to target with a GET. The
     * Qsync-sid test runs on the original path and target, before getAvailableFolderPath rewrites
     * them. The mode comes from SystemConfig.MOVE_WRITE_RULE, the same rule the move calls send.
     */
    public static NasDaemonTaskState copyFile(QCL_Session session, String path,String absPath, String target,Handler handler) {
        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            String sid = session.getSid();
            if(path.startsWith("/home/.Qsync") || target.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            target = ListController.getAvailableFolderPath(target);
            String availablePath = ListController.getAvailableFolderPath(path);
            String encodePath = URLEncoder.encode(availablePath, "UTF-8");
            encodePath = replaceBlank(encodePath);
            String encodeTarget = URLEncoder.encode(target, "UTF-8");
            encodeTarget = replaceBlank(encodeTarget);
            String encodeName = URLEncoder.encode(absPath, "UTF-8");
            encodeName = replaceBlank(encodeName);

            destUrl = session.getSSL() + session.getServerHost() + session.getPort()+functionFile+"func=copy&sid="+sid+"&source_file="+encodeName+"&source_total=1&source_path="+encodePath+"&dest_path="+encodeTarget
                    +"&mode="+SystemConfig.MOVE_WRITE_RULE;
            DebugLog.log("destUrl: "+destUrl);
            response = getRequest(destUrl, session);
            DebugLog.log("response: "+response);
            nState.parse(response);
        } catch (Exception e) {
        	DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }
    /**
     * Batch copy by POST. Each source is trimmed of a trailing separator and sent as a repeated
     * source_file, with source_total equal to size, so size must not exceed absPaths.size(). The
     * task type is set before the request, so even a failed call returns a copy-typed state for
     * status polling.
     */
    public static NasDaemonTaskState multiCopy(QCL_Session session, String path,ArrayList<String> absPaths,int size, String target,Handler handler) {
        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        nState.setTaskType(NasDaemonTaskState.TASK_COPY);
        try {
            String availableTarget = ListController.getAvailableFolderPath(target);
            String availablePath =ListController.getAvailableFolderPath(path);
            String encodePath = URLEncoder.encode(availablePath, "UTF-8");
            encodePath = replaceBlank(encodePath);
            String encodeTarget = URLEncoder.encode(availableTarget, "UTF-8");
            encodeTarget = replaceBlank(encodeTarget);

            String encodedFileName = "source_file="+replaceBlank(URLEncoder.encode(SyncUtils.formatDirNoEndSeparator(absPaths.get(0)), "UTF-8"));
            for(int i = 1;i<size;i++){
                encodedFileName+="&source_file="+replaceBlank(URLEncoder.encode(SyncUtils.formatDirNoEndSeparator(absPaths.get(i)), "UTF-8"));
            }
            String sid = session.getSid();
            if(path.startsWith("/home/.Qsync") || target.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }
            DebugLog.log("encodedFileName: "+encodedFileName);
            DebugLog.log("encodedFileName.length(): "+encodedFileName.length());
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile+"func=copy&sid="+sid;
            String postData = "&"+encodedFileName+"&source_total="+size+"&source_path="+encodePath+"&dest_path="+encodeTarget
                    +"&mode="+SystemConfig.MOVE_WRITE_RULE;
            DebugLog.log("destUrl: "+destUrl);
            response = HttpRequestHelper.post(destUrl, session, postData);
            DebugLog.log("response: "+response);
            nState.parse(response);
        } catch (Exception e) {
        	DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }

    /**
     * Cancels a copy task by pid. Returns the reply's integer status, or 0 when there is no reply,
     * no status text or any failure.
     */
    public static int cancelCopyTask(QCL_Session session, String pid){
        try {
            String destUrl = "";
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort()+functionFile;
            String postData = "func=cancel_copy&pid="+pid+"&sid="+session.getSid();
            DebugLog.log("destUrl: "+destUrl);
            DebugLog.log("postData: "+postData);
            String jsonString = HttpRequestHelper.post(destUrl, session, postData);
            if (jsonString != null) {
                DebugLog.log("response: " + jsonString);
                if (jsonString != null && jsonString.length()>0) {
                    JSONObject j = new JSONObject(jsonString);
                    if (jsonString.contains("status")) {
                        return j.getInt("status");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    /**
     * Reads the daemon task list and reports the record whose pid equals pid. The record's copying
     * field sets the state: 0 or 1 means processing, 2 means success, anything else failed.
     * percent is parsed as a float and truncated, e.g. "37.5" gives 37. If the list has entries
     * but none match, the task counts as finished. A total of 0 or a missing datas field leaves
     * only the task type set.
     */
    public static NasDaemonTaskState getActionTaskStatus(QCL_Session session, String pid,int action){
        NasDaemonTaskState nState = new NasDaemonTaskState();
        nState.setTaskType(action);
        if (session == null || pid == null || pid.isEmpty()) {
            return nState;
        }
        boolean isFound = false;
        try {
            String functionFile = "";
            String sid = session.getSid();
            functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile;
            String postData = "func=daemon_list&sid="+sid+"&subfunc=list";
            if(action == GET_DAEMON_TYPE_DELETE){//For Multi file delete
                postData += "&pid="+pid;
            }else if(action < 100001 && action > 0){
                String encodedUserName = URLEncoder.encode(session.getUsername(), "UTF-8");
                postData +="&type="+action+"&user="+replaceBlank(encodedUserName);
            }
            DebugLog.log("destUrl: "+destUrl);
            DebugLog.log("postData: "+postData);
            String jsonString = HttpRequestHelper.post(destUrl, session, postData);
            if (jsonString != null) {
                DebugLog.log("response: " + jsonString);
                JSONObject j = new JSONObject(jsonString);
                int total = j.getInt("total");
                // A non-numeric pid throws NumberFormatException here, and the method returns the
                // state with only its task type set.
                int inputPid = Integer.valueOf(pid).intValue();
                if (total > 0 && j.has("datas")) {
                    JSONArray jsonArray = new JSONArray(j.getString("datas").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        int resPid = obj.getInt("pid");
                        // Records with a pid of 0 or less are skipped, so they can never match the
                        // requested task.
                        if (resPid > 0) {
                            if (inputPid == resPid) {
                                isFound = true;
                                obj.getString("filename");
                                int copying = obj.getInt("copying");
                                String percent = obj.getString("percent");
                                DebugLog.log("copying :" + copying);
                                DebugLog.log("percent :" + percent);
                                DebugLog.log("inputPid :" + inputPid);
                                float nPercent = 0;
                                if (percent != null && !percent.isEmpty())
                                    nPercent = Float.parseFloat(percent);
                                nState.setCopying(copying);
                                nState.setPercent((int)nPercent);
                                nState.setPid(inputPid);
                                if(copying == 0 || copying == 1 ){
                                    nState.setStatus(NasDaemonTaskState.STATUS_PROCESSING);
                                }else if(copying == 2){
                                    nState.setStatus(NasDaemonTaskState.STATUS_SUCCESS);
                                }else{
                                    nState.setStatus(NasDaemonTaskState.STATUS_FAILED);
                                }
                                break;
                            }
                        }
                    }
                    // No matching record in the task list: the task is treated as done
                    if(!isFound) {
                        // setStatusSuccess also stores the pid, so a task that has left the
                        // server's list reads as a completed one.
                        nState.setStatusSuccess(inputPid);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return nState;
    }

    /**
     * Cluster-capable versions read the daemon list with GET_DAEMON_TYPE_COPY. Other versions post
     * get_copy_status straight to utilRequest.cgi, without using getCgiFile.
     */
    public static NasDaemonTaskState getCopyStatus(QCL_Session session, String pid)
    {
        NasDaemonTaskState status = new NasDaemonTaskState();
        if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion()))
            status =  getActionTaskStatus(session, pid, GET_DAEMON_TYPE_COPY);
        else {
            status.setTaskType(NasDaemonTaskState.TASK_COPY);
            try {
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
                String postData = "func=get_copy_status&sid=" + session.getSid() + "&pid=" + pid;
                DebugLog.log("destUrl: " + destUrl);
                DebugLog.log("postData: " + postData);
                String response = HttpRequestHelper.post(destUrl, session, postData);
                if (response != null) {
                    DebugLog.log("response: " + response);
                    status.parse(response);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return status;
    }

    /**
     * Moves one entry by POST: func and sid go in the URL, and the sources, paths and
     * MOVE_WRITE_RULE go in the body. Either side under /home/.Qsync switches to the Qsync sid,
     * tested on the original paths.
     */
    public static NasDaemonTaskState moveFile(QCL_Session session, String srcPath, String name, String destPath, Handler handler) {
        String response = "";
        NasDaemonTaskState status = new NasDaemonTaskState();
        try {
            String encodedSrcPath = URLEncoder.encode(getAvailableFolderPath(srcPath), "UTF-8");
            encodedSrcPath = replaceBlank(encodedSrcPath);
            String encodedDestPath = URLEncoder.encode(getAvailableFolderPath(destPath), "UTF-8");
            encodedDestPath = replaceBlank(encodedDestPath);
            String encodedFileName = replaceBlank(URLEncoder.encode(name,"UTF-8"));
            String sid = session.getSid();
            if(srcPath.startsWith("/home/.Qsync") || destPath.startsWith("/home/.Qsync")){
                sid = session.getQsyncSid();
            }
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
                    + "func=move&sid=" + sid;
            String postData = "&source_file=" + encodedFileName + "&source_total=1" + "&source_path=" + encodedSrcPath + "&dest_path=" + encodedDestPath + "&mode=" + SystemConfig.MOVE_WRITE_RULE;
            DebugLog.log("destUrl: " + destUrl + ", postData: " + postData);
            response = HttpRequestHelper.post(destUrl, session, postData);

            DebugLog.log("response: " + response);
            status.parse(response);
        } catch (Exception e) {
            DebugLog.log(e);
            if (null != handler) {
                Message message = Message.obtain();
                if (null != message) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    message.obj = new Exception(e);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }
        return status;
    }

    /**
     * Batch move: name.get(0) seeds source_file and indexes 1 to size-1 are appended, so size must
     * not exceed name.size(). The task type is set to TASK_MOVE before the request, so a failed
     * call still returns a move-typed state.
     */
    public static NasDaemonTaskState multiMove(QCL_Session session, String srcPath, ArrayList<String> name, int size, String destPath, Handler handler) {
        String response = "";
        NasDaemonTaskState status = new NasDaemonTaskState();
        status.setTaskType(NasDaemonTaskState.TASK_MOVE);
        try {
            String encodedSrcPath = URLEncoder.encode(getAvailableFolderPath(srcPath), "UTF-8");
            encodedSrcPath = replaceBlank(encodedSrcPath);
            String encodedDestPath = URLEncoder.encode(getAvailableFolderPath(destPath), "UTF-8");
            encodedDestPath = replaceBlank(encodedDestPath);
            String encodedFileName = "source_file="+replaceBlank(URLEncoder.encode(name.get(0),"UTF-8"));
            String sid = session.getSid();
            if(srcPath.startsWith("/home/.Qsync") || destPath.startsWith("/home/.Qsync")){
                sid = session.getQsyncSid();
            }
            for (int i = 1; i < size; i++) {
                encodedFileName += "&source_file="+replaceBlank(URLEncoder.encode(name.get(i),"UTF-8"));
                Log.i("ListController"+i, "@multiMove(), name: " + name.get(i));
                Log.i("ListController"+i, "@multiMove(), encodedName: " + replaceBlank(URLEncoder.encode(name.get(i),"UTF-8")));
            }
            Log.i("ListController", "@multiMove(), encodedFileName: " + encodedFileName);

            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=move&sid=" + sid;
            String postData = "&"+encodedFileName + "&source_total=" + size + "&source_path=" + encodedSrcPath + "&dest_path=" + encodedDestPath + "&mode=" + SystemConfig.MOVE_WRITE_RULE;
            response = HttpRequestHelper.post(destUrl, session, postData);

            DebugLog.log("response: " + response);
            status.parse(response);
        } catch (Exception e) {
            DebugLog.log(e);
            if (null != handler) {
                Message message = Message.obtain();
                if (null != message) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    message.obj = new Exception(e);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }
        return status;
    }

    /**
     * Cancels a move task by pid. Returns the reply's integer status, or 0 when there is no reply,
     * no status text or any failure.
     */
    public static int cancelMoveTask(QCL_Session session, String pid) {
        int status = 0;
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + cgiFile;
            String postData = "func=cancel_move&pid=" + pid + "&sid=" + session.getSid();
            DebugLog.log("destUrl: " + destUrl);
            DebugLog.log("postData: " + postData);
            String response = HttpRequestHelper.post(destUrl, session, postData);
            if (response != null) {
                DebugLog.log("response: " + response);
                if(response.length()>0){
                    JSONObject object = new JSONObject(response);
                    if(response.contains("status")){
                        status = object.getInt("status");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return status;
    }

    /**
     * Cluster-capable versions read the daemon list with GET_DAEMON_TYPE_MOVE. Others post
     * get_move_status straight to utilRequest.cgi.
     */
    public static NasDaemonTaskState getMoveStatus(QCL_Session session, String pid)
    {
        NasDaemonTaskState status = new NasDaemonTaskState();
        if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion()))
            status = getActionTaskStatus(session, pid, GET_DAEMON_TYPE_MOVE);
        else {
            status.setTaskType(NasDaemonTaskState.TASK_MOVE);
            try {
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
                String postData = "func=get_move_status&sid=" + session.getSid() + "&pid=" + pid;
                DebugLog.log("destUrl: " + destUrl);
                DebugLog.log("postData: " + postData);
                String response = HttpRequestHelper.post(destUrl, session, postData);
                if (response != null) {
                    DebugLog.log("response: " + response);
                    status.parse(response);
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return status;
    }


    /**
     * Renames srcName to newName inside fullPath with a GET. The reply is parsed only when its
     * text contains "status", so an empty reply returns 0, the same value as any failure.
     */
    public static int rename(QCL_Session session, String fullPath, String srcName, String newName, Handler handler) {
        String response = "";
        int status = 0;
        try {
            String encodedPath = URLEncoder.encode(fullPath, "UTF-8");
            encodedPath = replaceBlank(encodedPath);
            String encodedSrcName = URLEncoder.encode(srcName, "UTF-8");
            encodedSrcName = replaceBlank(encodedSrcName);
            String encodedDestName = URLEncoder.encode(newName, "UTF-8");
            encodedDestName = replaceBlank(encodedDestName);
            String sid = session.getSid();
            if(fullPath.startsWith("/home/.Qsync")){
                sid = session.getQsyncSid();
            }
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
                    + "func=rename&sid=" + sid + "&path=" + encodedPath
                    + "&source_name=" + encodedSrcName + "&dest_name=" + encodedDestName;
            DebugLog.log("destUrl: " + destUrl);
            response = getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            if(response!=null&&response.contains("status")){
                JSONObject object = new JSONObject(response);
                status =  object.getInt("status");
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (null != handler) {
                Message message = Message.obtain();
                if (null != message) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    message.obj = new Exception(e);
                    message.setData(bundle);
                    handler.sendMessage(message);
                }
            }
        }
        return status;
    }

    /**
     * Runs a server-side search and parses the hits into QCL_FileItem objects. Firmware 4.0.0 or
     * later on a non-ToGo device uses search_ext with the filter fields; otherwise plain search
     * runs with keyword and path only and a limit of 100. Optional filters follow the selector
     * values: extensionName when searchType is "1", fileSize for fileSizeType "2" or "3", owner
     * for ownerType "2", two dates for dateType "4" and one date for "1" to "3".
     */
    public static ArrayList<QCL_FileItem> search(QCL_Session session, Context context, boolean isQSIRCH, String keyword, String folderPath, String displayPath, String searchType,
                                                 String extensionName, String fileSizeType, String fileSize, String dateType, String beginDate,
                                                 String endDate, String ownerType, String owner, int sortType, int sortOrder, QBW_CommandResultController qbw_commandResultController) {
        ArrayList<QCL_FileItem> qcl_fileItems = new ArrayList<QCL_FileItem>();
        try {
            String availablePath = getAvailableFolderPath(folderPath);
            // A trailing separator is dropped, e.g. "/share/docs/" is searched as "/share/docs".
            if(availablePath.endsWith("/")){
                availablePath = FilenameUtils.getFullPathNoEndSeparator(availablePath);
            }
            String destUrl = "";
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String sid = "&sid=" + session.getSid();
            keyword = replaceBlank(URLEncoder.encode(keyword,"UTF-8"));
            if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()) && !session.isToGoBox())
            {
                String encodedPath = replaceBlank(URLEncoder.encode(availablePath,"UTF-8"));
                extensionName = replaceBlank(URLEncoder.encode(extensionName,"UTF-8"));
                destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
                        "func=search_ext" + sid
                        + "&keyword=" + keyword
                        + "&searchType=" + searchType + "&fileSizeType=" + fileSizeType + "&ownerType=" + ownerType + "&dateType=" + dateType
                        + "&path=" + encodedPath + "&folderCount=1&folders=" + encodedPath + "&limit=65536&start=0" + "&dateField=0&v=1";
                if (searchType.equals("1")) {
                    destUrl += "&extensionName=" + extensionName;
                }
                if (fileSizeType.equals("2") || fileSizeType.equals("3")) {
                    destUrl += "&fileSize=" + fileSize;
                }
                if (ownerType.equals("2")) {
                    destUrl += "&owner=" + owner;
                }
                if (dateType.equals("4")) {
                    destUrl += "&date=" + beginDate + "&date2=" + endDate;
                } else if (dateType.equals("1") || dateType.equals("2") || dateType.equals("3")) {
                    destUrl += "&date=" + beginDate;
                }
                if (isQSIRCH) {
                    destUrl += "&qsirch=1";
                }
            }else
            {
                String encodedPath = replaceBlank(URLEncoder.encode(availablePath,"UTF-8"));
                destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
                        "func=search" +
                        sid + "&keyword=" + keyword + "&source_path=" + encodedPath +
                        "&limit=100&start=0&v=1";
            }
            switch (sortType) {
                case 0:
                    // by file name
                    if(QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion()))
                    {
                        destUrl += "&sort=natural";
                    }else {
                        destUrl += "&sort=filename";
                    }

                    break;
                case 1:
                    // by last modified
                    destUrl += "&sort=mt";
                    break;
                case 2:
                    // by size
                    destUrl += "&sort=filesize";
                    break;
                case 3:
                    // by type
                    destUrl += "&sort=filetype";
                    break;
                default:
                    break;
            }

            if (sortOrder == 0) {
                // by ascending
                destUrl += "&dir=ASC";
            } else {
                // by descending
                destUrl += "&dir=DESC";
            }
            int showHiddenFiles = 0;
            if (context != null) {
                SharedPreferences s = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                if (null != s) {
                    showHiddenFiles = s.getInt("show_hidden_files", 0);
                }
            }
            if (showHiddenFiles == 1) {
                destUrl += "&hidden_file=1";
            } else {
                destUrl += "&hidden_file=0";
            }

            // This overload takes milliseconds, so the search waits up to 120 000 ms to connect
            // and 120 000 ms to read. The three-argument getRequest takes seconds instead.
            String response = getRequest(destUrl, session, 120000, 120000);
            String server_uniqueID = session.getServer().getUniqueID();
            JSONObject jsonResponse = new JSONObject(response);
            // total is published before parsing. A non-numeric or missing total throws, and the
            // method returns null.
            String total = jsonResponse.getString("total");
            NasFileListFragment.setTotal(Integer.valueOf(total));
            if (Integer.valueOf(total) == 0) {
                return qcl_fileItems;
            }
            long stime = System.currentTimeMillis();
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            SimpleModule simpleModule = new SimpleModule();
            qcl_fileItems = new ArrayList<QCL_FileItem>();
            // The creator appends each hit to qcl_fileItems while readValue runs, and it also
            // receives the hidden-files setting and both path forms.
            get_list.FileItemCreator itemCreator = new get_list.FileItemCreator(qcl_fileItems,session.getFirmwareVersion(),
                    showHiddenFiles, availablePath, displayPath, session, server_uniqueID, qbw_commandResultController);
            simpleModule.addDeserializer(get_list.Datas.class, itemCreator);
            objectMapper.registerModule(simpleModule);
            objectMapper.readValue(response, get_list.class);
            DebugLog.log("Jackson parser (search) time:" + (System.currentTimeMillis() - stime));
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return qcl_fileItems;
    }

    /**
     * Keyword-only search. Every selector is "0" and the extension and date texts are empty, so
     * search_ext adds no optional filter, and qsirch is off.
     */
    public static ArrayList<QCL_FileItem> search(QCL_Session session, Context context, String fullPath, String displayPath, String searchField,
                                                 int sortType, int sortOrder, QBW_CommandResultController qbw_commandResultController)
    {
        return search(session, context, false, searchField, fullPath, displayPath, "0", "", "0", "0","0", "", "", "0", "0", sortType, sortOrder, qbw_commandResultController);
    }

    /**
     * Stats the local file's name inside remotePath and returns true when any returned entry has
     * an epochmt other than "" or "0". Only the file's name is used, not its size or content. A
     * reply without "epochmt" anywhere, or any failure, gives false.
     */
    public static boolean checkUploadFileExistOnNAS(QCL_Session session, String filePath, String remotePath) {
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            File file = new File(filePath);
            String encodedRemotePath = URLEncoder.encode(remotePath,"UTF-8");
            encodedRemotePath = replaceBlank(encodedRemotePath);
            String encodedFileName = URLEncoder.encode(file.getName(),"UTF-8");
            encodedFileName = replaceBlank(encodedFileName);
            String sid = "&sid=";
            if(session.getQsyncSid().isEmpty())
            {
                sid = sid + session.getSid();
            }else
            {
                sid = sid + session.getQsyncSid();
            }
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                    + cgiFile + "func=stat"
                    + sid + "&file_total=" + "1" + "&path=" + encodedRemotePath + "&file_name=" + encodedFileName;
            DebugLog.log("destUrl: " + destUrl);
            String response = HttpRequestHelper.get(destUrl, session);
            DebugLog.log("response: " + response);
            if(response.contains("epochmt"))
            {
                JSONObject jObj = new JSONObject(response);
                JSONArray jsonArray = new JSONArray(jObj.getString("datas").toString());
                for(int i=0; i< jsonArray.length();i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String epochmt = jsonObject.getString("epochmt");

                    if(!epochmt.equals("") && !epochmt.equals("0"))
                    {
                        return true;
                    }
                }
            }
        }catch(Exception e)
        {
            DebugLog.log(e);
        }
        return false;
    }

    // return 0:localIP, 1:mycloudnas_hn, 2:ddns_hn, 3:external_ip
    public static String[] getDomainList(QCL_Session session) {

        // The four slots are filled with "" before the request, so callers always receive a
        // four-element array. Slot 0 prefers local_ip_list as one unsplit string and falls back to
        // local_ip when that key is absent or empty. org.json getString throws for a missing key,
        // so one missing field stops the later slots from being filled, and they stay "".
        String[] domainIpList = new String[4];
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
                    + "func=get_domain_ip_list&sid=" + session.getSid();

            domainIpList[0] = "";
            domainIpList[1] = "";
            domainIpList[2] = "";
            domainIpList[3] = "";
            DebugLog.log("destUrl: " + destUrl );
            String xmlString = getRequest(destUrl, session);
            DebugLog.log("xmlString: " + xmlString);

            if (!xmlString.equals("")) {
                JSONObject object = new JSONObject(xmlString);
                String localIP = null;
                if (xmlString.contains("local_ip_list"))
                    localIP = object.getString("local_ip_list");

                if ( localIP == null || localIP.equals("")) {
                    localIP = object.getString("local_ip");
                    if (localIP != null)
                        domainIpList[0] = localIP;
                } else
                    domainIpList[0] = localIP;

                String mycloudnas_hn = object.getString("mycloudnas_hn");
                if (mycloudnas_hn != null) {
                    domainIpList[1] = mycloudnas_hn;
                }
                String ddns_hn = object.getString("ddns_hn");
                if (ddns_hn != null) {
                    domainIpList[2] = ddns_hn;
                }
                String external_ip = object.getString("external_ip");
                if (external_ip != null) {
                    domainIpList[3] = external_ip;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return domainIpList;

    }

    /**
     * Same request as getDomainList, but local_ip_list is split on commas and the pieces are kept
     * as split. Example: "a,,b" gives [a, "", b]. A missing key or any failure gives an empty
     * list.
     */
    public static ArrayList<String> getLocalIpList(QCL_Session session) {

        ArrayList<String> localIpList = new ArrayList<String>();
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
                    + "func=get_domain_ip_list&sid=" + session.getSid();

            DebugLog.log("destUrl: " + destUrl );
            String xmlString = getRequest(destUrl, session);
            DebugLog.log("xmlString: " + xmlString);

            if (!xmlString.equals("")) {
                JSONObject object = new JSONObject(xmlString);
                String ipList = object.getString("local_ip_list");
                if (ipList != null) {
                    String[] ips = ipList.split(",");

                    if (ips != null && ips.length > 0) {
                        for (int i = 0; i < ips.length; i++) {
                            String name = ips[i];
                            if (name != null) {
                                localIpList.add(name);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return localIpList;

    }

    public static String getRequest(String reqUrl, QCL_Session session, int DataInterval) {
        StringBuilder response = null;
        BufferedReader in = null;
        try {
            if (session.getSSL().equals("https://")) {
                URL url = new URL(reqUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                if (null != session.getServer())
                    CommonResource.setConnectionInfo(conn, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                else
                    CommonResource.setConnectionPass(conn, null);

                // Caching is disabled, so repeated polls of the same status URL always reach the
                // server.
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                conn.setConnectTimeout(DataInterval * 1000); // DataInterval is given in seconds
                conn.setReadTimeout(DataInterval * 2 * 1000); // read timeout is twice the connect timeout
                conn.connect();
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                URL url = new URL(reqUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setDoOutput(false);
                conn.setDoInput(true);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                conn.setConnectTimeout(DataInterval * 1000); // DataInterval is given in seconds
                conn.setReadTimeout(DataInterval * 2 * 1000); // read timeout is twice the connect timeout
                conn.connect();
                // The response code is logged only on plain HTTP; the HTTPS branch does not log
                // it.
                DebugLog.log("Connection_response_code" + conn.getResponseCode());
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            String inputLine;
            response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine + "\n");
            }
            // The finally block closes the reader again, and that second close is harmless on
            // BufferedReader.
            in.close();
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }
        return (response != null ? response.toString() : "");
    }

    /**
     * Default interval of 30 s, which getRequest turns into a 30 000 ms connect and 60 000 ms read
     * timeout.
     */
    public static String getRequest(String reqUrl, QCL_Session session) {
        return getRequest(reqUrl, session, 30);
    }


    /**
     * Both timeouts are passed straight to the connection in milliseconds, unlike the
     * three-argument overload, which takes seconds and doubles the read timeout.
     */
    public static String getRequest(String url, QCL_Session session, int connectTimeout, int readTimeout) {
        BufferedReader in = null;
        StringBuilder sb = null;
        try {
            String line = "";

            if (session.getSSL().equals("https://")) {
                URL destUrl = new URL(url);
                HttpsURLConnection con = (HttpsURLConnection) destUrl.openConnection();
                if(session.getServer() != null)
                    CommonResource.setConnectionInfo(con,session.getServer().getUniqueID(),session.getServer().isSslCertificatePass(),null);
                else
                    CommonResource.setConnectionPass(con,null);

                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                con.connect();
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                URL destUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) destUrl.openConnection();
                con.setUseCaches(false);
                con.setDoOutput(false);
                con.setDoInput(true);
                con.setRequestMethod("GET");
                con.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                con.setConnectTimeout(connectTimeout);
                con.setReadTimeout(readTimeout);
                con.connect();
                DebugLog.log("Connection_response_code" + con.getResponseCode());
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }

            sb = new StringBuilder();

            while ((line = in.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
        } catch (Exception e) {
            DebugLog.log(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }
        return sb != null ? sb.toString() : "";
    }


    /**
     * Reports the static download percentage, so it reflects whichever download last updated it.
     */
    public static int getProgress() {
        return progressTemp;
    }

    /**
     * Downloads one NAS file into the temp directory under its own name, reusing a cached copy
     * when possible. An existing file is returned at once when its length equals the item size and
     * the pre-download record for this server and path holds the same NAS time. Otherwise it is
     * deleted and fetched again. After the copy, the file's time is set to the item time and a
     * record is inserted. Returns null on abort, a missing stream, a failed delete or any
     * exception.
     */
    public static File downloadFilefromServer(Context context, QCL_Session session, QCL_FileItem mQCL_FileItem) {
        QCL_PreDownloadListController m_PreDownloadListController = QCL_PreDownloadListController.getInstance(context);
        File tempDestFile = FileController.getTempDirectoryFile(mQCL_FileItem.getName());
        File dir = FileController.getTempDirectoryFile("");
        try {

            progressTemp = 0;

            String strFileName = tempDestFile.getName();
            strFileName = URLEncoder.encode(strFileName, "UTF-8");
            strFileName = replaceBlank(strFileName);

            String strSourcePath = "";
            // The search path, set for playlist and search results, wins over the target path when
            // it is non-empty.
            if (mQCL_FileItem.getSearchPath() != null && mQCL_FileItem.getSearchPath().length() > 0) {
                strSourcePath = mQCL_FileItem.getSearchPath();
                strSourcePath = URLEncoder.encode(strSourcePath, "UTF-8");
            } else {
                strSourcePath = mQCL_FileItem.getTargetPath();
                strSourcePath = URLEncoder.encode(strSourcePath, "UTF-8");
            }
            strSourcePath = replaceBlank(strSourcePath);

            if (!dir.exists()) {
                dir.mkdir();
            }

            if (!tempDestFile.exists()) {
                tempDestFile.createNewFile();

                InputStream mInputStream = null;
                // The size is parsed as a float so that progress is a fraction. Example: 8192 of
                // 32768 bytes gives (8192/32768)*100 = 25.
                float len = Float.parseFloat(mQCL_FileItem.getSize());
                float tempLen = 0;
                DebugLog.log("file length: " + len);
                // A null connection or stream returns null and leaves the empty file just created.
                // Its length then differs from the item size, so the next call deletes it and
                // downloads again.
                HttpURLConnection conn = CgiResult.genPostUrlDownloadOneFile(session, strSourcePath, strFileName);
                if (conn != null) {
                    mInputStream = conn.getInputStream();
                }
                if (mInputStream == null) {
                    return null;
                }

                FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
                try {
                byte[] data = new byte[8192];
                int count = 0;
                // read returns -1 at end of stream, and the > 0 test also ends the loop on a
                // zero-length read.
                while ((count = mInputStream.read(data)) > 0) {
                    if (!isloading) {
                        mOutputStream.close();
                        mInputStream.close();
                        break;
                    }
                    mOutputStream.write(data, 0, count);
                    tempLen += count;
                    progressTemp = (int) ((tempLen / len) * 100);
                }

                // Only a finished copy is flushed here. The finally block below closes both
                // streams on every path.
                if (isloading) {                        //finish
                    mOutputStream.flush();
                    mOutputStream.close();

                }
                } finally {
                    mOutputStream.close();
                    mInputStream.close();
                }
                // getTime must hold a numeric string, and File.setLastModified takes it as
                // milliseconds. A partial file left by an abort still gets this time and a record,
                // but its shorter length makes the cache check refetch it.
                tempDestFile.setLastModified(Long.parseLong(mQCL_FileItem.getTime()));

                if (m_PreDownloadListController != null && session != null && session.getServer() != null) {
                    QCL_PreDownloadInfo record = new QCL_PreDownloadInfo();
                    record.setmServeruniqueId(session.getServer().getUniqueID());
                    record.setFileName(tempDestFile.getPath());
                    record.setmLastNASFileTime(mQCL_FileItem.getTime());
                    record.setmLastCacheFileTime(String.valueOf(tempDestFile.lastModified()));
                    m_PreDownloadListController.insert(record);
                }
                if (isloading) {
                    return tempDestFile;
                }

            } else {
                QCL_PreDownloadInfo mQCL_PreDownloadInfoRecord = null;
                if (m_PreDownloadListController != null) {
                    // The record is looked up by server id and the temp file's full path, the same
                    // pair the insert below stores.
                    mQCL_PreDownloadInfoRecord = m_PreDownloadListController.query(session.getServer().getUniqueID(), tempDestFile.getPath());
                }
                // reuse the cached copy when its size and NAS time still match
                if (tempDestFile.length() == Long.parseLong(mQCL_FileItem.getSize()) && mQCL_PreDownloadInfoRecord != null && mQCL_PreDownloadInfoRecord.getmLastNASFileTime().equals(mQCL_FileItem.getTime())) {

                    return tempDestFile;
                } else {
                    // If the stale file cannot be deleted, nothing is downloaded and the method
                    // falls through to return null.
                    if (tempDestFile.delete()) {
                        tempDestFile.createNewFile();

                        InputStream mInputStream = null;
                        float len = Float.parseFloat(mQCL_FileItem.getSize());
                        float tempLen = 0;
                        DebugLog.log("file length: " + len);
                        HttpURLConnection conn = CgiResult.genPostUrlDownloadOneFile(session, strSourcePath, strFileName);
                        if (conn != null) {
                            mInputStream = conn.getInputStream();
                        }
                        if (mInputStream == null) {
                            return null;
                        }

                        FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
                        try {
                        byte[] data = new byte[8192];
                        int count = 0;
                        while ((count = mInputStream.read(data)) > 0) {
                            if (!isloading) {
                                mOutputStream.close();
                                mInputStream.close();
                                break;
                            }
                            mOutputStream.write(data, 0, count);
                            tempLen += count;
                            progressTemp = (int) ((tempLen / len) * 100);
                        }

                        if (isloading) {                        //finish
                            mOutputStream.flush();
                            mOutputStream.close();

                        }
                        } finally {
                            mOutputStream.close();
                            mInputStream.close();
                        }
                        tempDestFile.setLastModified(Long.parseLong(mQCL_FileItem.getTime()));

                        if (m_PreDownloadListController != null && session != null && session.getServer() != null) {
                            QCL_PreDownloadInfo record = new QCL_PreDownloadInfo();
                            record.setmServeruniqueId(session.getServer().getUniqueID());
                            record.setFileName(tempDestFile.getPath());
                            record.setmLastNASFileTime(mQCL_FileItem.getTime());
                            record.setmLastCacheFileTime(String.valueOf(tempDestFile.lastModified()));
                            m_PreDownloadListController.insert(record);
                        }
                        if (isloading) {
                            return tempDestFile;
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }


    /**
     * Downloads a file into /Qsync/tmp/ on external storage, named after provider, replacing any
     * earlier file with that name. Unlike downloadFilefromServer, it builds the download URL
     * itself and opens it with a plain URLConnection, without CommonResource setup. It takes the
     * length from Content-Length, so a reply without that header makes parseLong throw and returns
     * null.
     */
    public static File downloadSubtitlefromServer(QCL_Session session, String sourcePath, String sourceFileName, String provider, String finalLastTimestamp) {
        File tempDestFile = null;
        tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/" + provider);
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/");
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            progressTemp = 0;
            String strFileName = tempDestFile.getName();

            // The name sent to the server is sourceFileName; the local file keeps the provider
            // name taken from tempDestFile.
            strFileName = sourceFileName;
            strFileName = URLEncoder.encode(strFileName, "UTF-8");
            strFileName = replaceBlank(strFileName);

            String strSourcePath = sourcePath;
            strSourcePath = URLEncoder.encode(strSourcePath, "UTF-8");
            strSourcePath = replaceBlank(strSourcePath);

            if (!dir.exists()) {
                dir.mkdir();
            }

            tempDestFile.createNewFile();

            InputStream mInputStream = null;

            String downloadURL = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=download&sid=" + session.getSid() + "&isfolder=0&source_path=" + strSourcePath + "&source_file=" + strFileName + "&source_total=" + "1";
            URL destUrl = new URL(downloadURL);
            URLConnection conn = null;
            conn = destUrl.openConnection();

            if (conn != null) {
                mInputStream = conn.getInputStream();
            }
            if (mInputStream == null) {
                return null;
            }
            long len = Long.parseLong(conn.getHeaderField("Content-Length"));
            float tempLen = 0;

            FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
            try {
            byte[] data = new byte[8192];
            int count = 0;
            while ((count = mInputStream.read(data)) > 0) {
                if (!isloading) {
                    mOutputStream.close();
                    mInputStream.close();
                    break;
                }
                mOutputStream.write(data, 0, count);
                tempLen += count;
                progressTemp = (int) ((tempLen / len) * 100);
            }

            if (isloading) {                        //finish
                mOutputStream.flush();
                mOutputStream.close();

            }
            } finally {
                mOutputStream.close();
                mInputStream.close();
            }
            // finalLastTimestamp must be a numeric string in milliseconds, otherwise parseLong
            // throws and null is returned.
            tempDestFile.setLastModified(Long.parseLong(finalLastTimestamp));
            DebugLog.log(" 1223 downloadSubtitlefromServer()2 tmTime:" + finalLastTimestamp);
            DebugLog.log(" 1223 downloadSubtitlefromServer()2 tempDestFile.lastModified():" + tempDestFile.lastModified());
            if (isloading) {
                return tempDestFile;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Same flow as downloadSubtitlefromServer, but calls func=subtitle with index 0 and the
     * caller's offset, and stores the result under the provider name.
     */
    public static File downloadRealtimeSubtitlefromServer(QCL_Session session, String sourcePath, String sourceFileName, String provider, String offset, String finalLastTimestamp) {
        File tempDestFile = null;
        tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/" + provider);
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Qsync/tmp/");
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            progressTemp = 0;
            String strFileName = sourceFileName;
            strFileName = URLEncoder.encode(strFileName, "UTF-8");
            strFileName = replaceBlank(strFileName);

            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);
            if (!dir.exists()) {
                dir.mkdir();
            }

            tempDestFile.createNewFile();

            InputStream mInputStream = null;

            String downloadURL = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=subtitle" + "&sid=" + session.getSid() + "&index=" + 0 + "&path=" + sourcePath + "&file_name=" + strFileName + "&offset=" + offset;

            URL destUrl = new URL(downloadURL);
            URLConnection conn = null;
            conn = destUrl.openConnection();

            if (conn != null) {
                mInputStream = conn.getInputStream();
            }
            if (mInputStream == null) {
                return null;
            }
            long len = Long.parseLong(conn.getHeaderField("Content-Length"));
            float tempLen = 0;

            FileOutputStream mOutputStream = new FileOutputStream(tempDestFile);
            try {
            byte[] data = new byte[8192];
            int count = 0;
            while ((count = mInputStream.read(data)) > 0) {
                if (!isloading) {
                    mOutputStream.close();
                    mInputStream.close();
                    break;
                }
                mOutputStream.write(data, 0, count);
                tempLen += count;
                progressTemp = (int) ((tempLen / len) * 100);
            }

            if (isloading) {                        //finish
                mOutputStream.flush();
                mOutputStream.close();

            }
            } finally {
                mOutputStream.close();
                mInputStream.close();
            }
            tempDestFile.setLastModified(Long.parseLong(finalLastTimestamp));
            if (isloading) {
                return tempDestFile;
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * Builds a download URL without sending it, preferring the Qsync sid. It returns "" only if
     * something throws while encoding.
     */
    public static String DownloadPath(QCL_Session session, String sourcePath, String sourceFileName) {
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);

            sourceFileName = URLEncoder.encode(sourceFileName, "UTF-8");
            sourceFileName = replaceBlank(sourceFileName);

            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() +
                    cgiFile + "func=download&sid=" + (session.getQsyncSid().isEmpty() ? session.getSid() : session.getQsyncSid()) +
                    "&isfolder=0&source_path=" + sourcePath + "&source_file=" + sourceFileName + "&source_total=1";

            return destUrl;

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * The URL is plain http on the port from getWfmPort whatever the session's SSL setting, and it
     * asks get_viewer using the normal sid.
     */
    public static String generateAirplayPath(QCL_Session session, String sourcePath, String sourceFileName) {
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);
            sourceFileName = URLEncoder.encode(sourceFileName, "UTF-8");
            sourceFileName = replaceBlank(sourceFileName);

            String destUrl = "http://" + session.getServerHost() + ":"+
                    session.getWfmPort()+
                    cgiFile + "func=get_viewer&sid=" + session.getSid() +
                    "&isfolder=0&source_path=" + sourcePath + "&source_file=" + sourceFileName + "&source_total=1";

            return destUrl;

        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    // URLEncoder turns spaces into '+'; send them as %20 instead
    public static String replaceBlank(String str) {
        // URLEncoder has already turned real plus signs into %2B, so only encoded spaces change.
        // Called on text that is not encoded, this would also turn genuine '+' characters into
        // %20.
        if (str.contains("+")) str = str.replace("+", "%20");
        return str;
    }

    /**
     * Posts stat with detail=1&media=1 and copies media fields onto the given item. Width and
     * height are parsed as ints; duration, bitrate, codecs and rotate are stored as strings.
     * Transcoded variants found in the data (mp4_240 to mp4_1080, flv_720) and the top-level
     * rtt_support go into one map, set as the item's video-support info. Returns false on any
     * failure after notifying the handler; fields set before the failure stay set.
     */
    public static boolean getMediaFileStat(QCL_Session session, String sourcePath, Context context, Handler handler, QCL_FileItem mQCL_FileItem) {
        if (session == null) {
            return false;
        }
        String response = "";

        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            sourcePath = URLEncoder.encode(sourcePath, "UTF-8");
            sourcePath = replaceBlank(sourcePath);
            String fileName = URLEncoder.encode(mQCL_FileItem.getName(), "UTF-8");
            fileName = replaceBlank(fileName);
            String destUrl = session.getSSL() + session.getServerHost() +
                    session.getPort() + cgiFile + "func=stat&sid=" + session.getSid();

            String postParameter = "&file_total=1&path=" + sourcePath + "&file_name=" + fileName + "&detail=1&media=1";
            DebugLog.log("destUrl: " + session.getSSL() + session.getServerHost() + session.getPort() + cgiFile + "func=stat" + postParameter);
            response = HttpRequestHelper.post(destUrl, session, postParameter);
            DebugLog.log("response: " + response);

            JSONObject jsonObject = new JSONObject(response);
            HashMap<String, String> videoList=new HashMap<>();
            if (jsonObject.has("rtt_support")) {
                videoList.put("rtt_support",jsonObject.getString("rtt_support"));
            }

            JSONArray jsonArray = new JSONArray(jsonObject.getString("datas").toString());
            for (int jndex = 0; jndex < jsonArray.length();
                 jndex++) {
                JSONObject dataObject = jsonArray.getJSONObject(jndex);
                if (dataObject.has("width")) {
                    mQCL_FileItem.setWidth(Integer.parseInt(dataObject.getString("width")));
                }
                if (dataObject.has("height")) {
                    mQCL_FileItem.setHeight(Integer.parseInt(dataObject.getString("height")));
                }
                if (dataObject.has("duration")) {
                    mQCL_FileItem.setDuration(dataObject.getString("duration"));
                }
                if (dataObject.has("bitrate")) {
                    mQCL_FileItem.setBitrate(dataObject.getString("bitrate"));
                }
                if (dataObject.has("vcodec")) {
                    mQCL_FileItem.setVideoCodec(dataObject.getString("vcodec"));
                }
                if (dataObject.has("acodec")) {
                    mQCL_FileItem.setAudioCodec(dataObject.getString("acodec"));
                }
                if (dataObject.has("rotate")) {
                    mQCL_FileItem.setRotate(dataObject.getString("rotate"));
                }
                // Variant keys are found by searching the entry's JSON text, then read with
                // getString.
                if(dataObject.toString().contains("mp4_240")){
                    videoList.put("mp4_240",dataObject.getString("mp4_240"));
                }
                if(dataObject.toString().contains("mp4_360")){
                    videoList.put("mp4_360",dataObject.getString("mp4_360"));
                }
                if(dataObject.toString().contains("mp4_480")){
                    videoList.put("mp4_480",dataObject.getString("mp4_480"));
                }
                if(dataObject.toString().contains("mp4_720")){
                    videoList.put("mp4_720",dataObject.getString("mp4_720"));
                }
                if(dataObject.toString().contains("flv_720")){
                    videoList.put("flv_720",dataObject.getString("flv_720"));
                }
                if(dataObject.toString().contains("mp4_1080")){
                    videoList.put("mp4_1080",dataObject.getString("mp4_1080"));
                }
            }
            mQCL_FileItem.setVideoSupportInfo(videoList);
        } catch (Exception e) {
            DebugLog.log(e);
            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle extData = new Bundle();
                    extData.putString("response", response);
                    msg.obj = new Exception(e);
                    msg.setData(extData);
                    handler.sendMessage(msg);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Deprecated sync-start call. The channel argument comes from getQsyncChannelValue for the
     * session host. Returns the reply's integer status, or -1 when the reply or its status tag is
     * empty or anything fails.
     */
    @Deprecated
    public static int setSyncStart(QCL_Session mSession, Context context, Handler handler, QBW_CommandResultController mResultController) {

        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.setSyncStart(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(), getQsyncChannelValue(mSession, mSession.getServerHost()), mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser mQCL_JsonParser = new QCL_JsonParser(response);
                if (!mQCL_JsonParser.getTagValue("status").equals("")) {
                    return Integer.parseInt(mQCL_JsonParser.getTagValue("status"));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);

        }
        return -1;
    }

    /**
     * Deprecated counterpart of setSyncStart that passes a fixed 1 where setSyncStart passes the
     * channel value. Returns the status tag as an int, or -1.
     */
    @Deprecated
    public static int setSyncDone(QCL_Session mSession, Context context, Handler handler, QBW_CommandResultController mResultController) {
        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.setSyncDone(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(), 1, mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser mQCL_JsonParser = new QCL_JsonParser(response);
                if (!mQCL_JsonParser.getTagValue("status").equals("")) {
                    return Integer.parseInt(mQCL_JsonParser.getTagValue("status"));
                }
            }


        } catch (Exception e) {
            DebugLog.log(e);

        }
        return -1;
    }

    /**
     * Maps the reply with Gson rather than Jackson. Returns null for a null session or context, an
     * empty reply or any failure.
     */
    public static AdInfoResponse getAdInfo(QCL_Session mSession, Context context, Handler handler, QBW_CommandResultController mResultController) {
        if (mSession == null || context == null) {
            return null;
        }
        AdInfoResponse mAdInfoResponse = null;
        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.getAdInfo(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(), mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                Gson gson = new Gson();
                mAdInfoResponse = gson.fromJson(response, AdInfoResponse.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return mAdInfoResponse;
    }

    /**
     * Passes paging, sort and keyword arguments straight to CgiResult and maps the reply
     * leniently. Returns null on missing arguments, an empty reply or any failure.
     */
    public static qbox_team_folder_get_member getShareMemberInfo(QCL_Session mSession, Context context, String path, int start, int limit, QtsFileStationDefineValue.UserType type, String order_field, String order_direction, String keyword, Handler handler, QBW_CommandResultController mResultController) {
        if (mSession == null || context == null) {
            return null;
        }
        qbox_team_folder_get_member mQbox_team_folder_get_member = null;
        try {
            CgiResult mCgiResult = new CgiResult(context);
            String response = mCgiResult.getShareMember(mSession.getServerHost(), String.valueOf(mSession.getPortInt()), mSession.getSid(),
                    path, start, limit, type, order_field, order_direction, keyword, mSession.getServer(), 30000, mResultController);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                ObjectMapper objectMapper = new ObjectMapper();
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES,true);
                mQbox_team_folder_get_member = objectMapper.readValue(response, qbox_team_folder_get_member.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return mQbox_team_folder_get_member;
    }

    /**
     * Returns an unfilled ShareMemberReturnValue when any argument is null, share_id is empty or
     * permission is 0 or less. If the reply carries a pid, the change runs as a server task.
     * asyncCgiExeSuccess then blocks this thread until the task finishes; if polling fails, the
     * status becomes -1 and the pid is cleared. A pid is therefore only seen for a finished task.
     */
    public static ShareMemberReturnValue setShareMemberInfo(
            QCL_Session session, Context context, String share_id,
            int permission, ArrayList<ShareMemberInfo> memberInfoList, Handler handler, QBW_CommandResultController uiEventCallback) {
        ShareMemberReturnValue ret = new ShareMemberReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        if (null == share_id) {
            return ret;
        } else if (share_id.equals("")) {
            return ret;
        }

        if (permission <= 0)
            return ret;

        if (null == memberInfoList) {
            return ret;
        }

        try {
            String response = new CgiResult(context).setShareMember(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), share_id, permission, memberInfoList, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);

            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("pid").equals("")) {
                    String pid = parser.getTagValue("pid");
                    ret.setPid(pid);
                    if (!asyncCgiExeSuccess(session, context, pid, handler,uiEventCallback)) {
                        ret.setStatus(-1);
                        ret.setPid("");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Returns null for a null session, context or path, or an empty path. An empty or unparsable
     * reply throws inside Jackson and also gives null.
     */
    public static qbox_team_folder_get_info getShareFolderInfo(QCL_Session session, Context context, String path, Handler handler, QBW_CommandResultController uiEventCallback) {
        qbox_team_folder_get_info ret = null;
        if (session == null) {
            return ret;
        }

        if (context == null) {
            return ret;
        }

        if (path == null)
            return ret;
        else if (path.equals(""))
            return ret;

        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getShareInfo(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(),path,session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            ObjectMapper mapper = new ObjectMapper();
            //set deserialization feature
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            //set mapper feature
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            ret = mapper.readValue(response, qbox_team_folder_get_info.class);
        } catch (Exception e) {
            DebugLog.log(e);
            ret = null;
        }

        return ret;
    }


    /**
     * Fetches my-event records and reshapes them. team_folder is parsed by
     * qbox_team_folder.FileItemCreator, which gets the user name, and null items it produces are
     * removed. When events exist, team_folder is replaced by one item per share id, and each event
     * adds a receiver. Example: events (s1,u1), (s1,u2), (s2,u1) give two items: s1 with u1 and
     * u2, s2 with u1. A negative start or limit below start returns null.
     */
    public static qbox_team_folder getTeamFolderList(QCL_Session session, Context context, QtsFileStationDefineValue.EventType eventType, int filterType, int start, int limit, QBW_CommandResultController uiEventCallback) {
        qbox_team_folder ret = null;

        if (session == null) {
            return ret;
        }
        if (context == null) {
            return ret;
        }
        if (start < 0) {
            return ret;
        }
        if (limit < start) {
            return ret;
        }

        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getMyEvent(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), eventType, filterType, start, limit, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            // An empty reply returns null before any parsing.
            if (!SyncUtils.isStringNotEmpty(response)) return null;

            String uid = session.getUsername();
            ObjectMapper mapper = new ObjectMapper();
            //set deserialization feature
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            //set mapper feature
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            //use module for deserializer
            SimpleModule module = new SimpleModule();
            module.addDeserializer(qbox_team_folder.TeamFolderItem.class, new qbox_team_folder.FileItemCreator(uid));
            mapper.registerModule(module);

            ret = mapper.readValue(response, qbox_team_folder.class);

            if (ret == null) return null;

            ArrayList<qbox_team_folder.TeamFolderItem> mTeamFolderItemList = ret.getTeam_folder();
            if (mTeamFolderItemList != null) {
                mTeamFolderItemList.removeAll(Collections.singleton(null));
            }

            if (ret.getEvent() != null) {
                List<qbox_team_folder.teamFolderEvent> eventList = ret.getEvent();

                HashMap<String, ArrayList<qbox_team_folder.Receiver>> receiverMap = new HashMap<>();
                ArrayList<qbox_team_folder.TeamFolderItem> receiverList = new ArrayList<>();

                for (qbox_team_folder.teamFolderEvent event : eventList) {
                    // events with status 1 are skipped
                    if (event.getEvent_status() == 1) {
                        continue;
                    }
                    qbox_team_folder.TeamFolderItem teamFolderItem = new qbox_team_folder.TeamFolderItem();
                    String fileName = FilenameUtils.getName(event.getFile());
                    String shareID = event.getShare_id();
                    //set object
                    teamFolderItem.setName(fileName);
                    teamFolderItem.setDisplayName(fileName);
                    teamFolderItem.setType(event.getEvent_type());
                    teamFolderItem.setStatus(event.getEvent_status());
                    teamFolderItem.setOriginal_path(event.getFile());
                    teamFolderItem.setShare_id(shareID);
                    teamFolderItem.event_id = event.getEvent_id();

                    // one item per share id; later events only add receivers
                    boolean createItem = false;
                    // The item and its receiver list are created by the first event for a share
                    // id. Later events add to that same list, which the item already holds, so the
                    // item's name, type and event_id come from its first event.
                    ArrayList<qbox_team_folder.Receiver> receiverArray = null;
                    if (receiverMap.get(shareID) == null) {
                        receiverArray = new ArrayList<>();
                        receiverMap.put(shareID, receiverArray);
                        createItem = true;
                    } else {
                        receiverArray = receiverMap.get(shareID);
                    }

                    qbox_team_folder.Receiver receiver = new qbox_team_folder.Receiver(event.getTarget_name(), event.getPermission(), event.getEvent_status(), "");
                    receiverArray.add(receiver);
                    //add to item list
                    if (createItem) {
                        teamFolderItem.setreceiver(receiverArray);
                        receiverList.add(teamFolderItem);
                    }

                }
                // The event list is cleared after conversion, so callers see the reshaped items
                // only through getTeam_folder.
                receiverMap.clear();
                ret.setTeam_folder(receiverList);
                ret.getEvent().clear();
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        return ret;
    }

    /**
     * Rejects a negative start or limit and a limit below start before sending. Returns the parsed
     * reply, or null for an empty reply or any failure.
     */
    public static qbox_get_user_list getUserList(QCL_Session session, Context context,
                                                 QtsFileStationDefineValue.UserType userType, int start, int limit, String user_filter, String group_filter, String localUserName, Handler handler, QBW_CommandResultController uiEventCallback) {
        qbox_get_user_list ret = null;

        if (session == null) {
            return ret;
        }
        if (context == null) {
            return ret;
        }
        if (start < 0) {
            return ret;
        }
        if (limit < 0) {
            return ret;
        }
        if (limit < start) {
            return ret;
        }

        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getUserList(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), userType, start, limit, user_filter, group_filter, localUserName, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                ObjectMapper mapper = new ObjectMapper();
                //set deserialization feature
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                //set mapper feature
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                ret = mapper.readValue(response, qbox_get_user_list.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return ret;
    }

    public static int isFolderCanBeShare(QCL_Session session, Context context, String share_id, Handler handler,QBW_CommandResultController uiEventCallback) {
        // 0 is returned for a null session or context, an empty response, a missing status tag and
        // any exception, as well as for a server status of 0. Exceptions here are logged.
        int status = 0;
        if (session == null) {
            return status;
        }

        if (context == null) {
            return status;
        }

        try {
            String response = new CgiResult(context).isFolderCanbeShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), share_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);
                if (!parser.getTagValue("status").equals("")) {
                    status = Integer.parseInt(parser.getTagValue("status"));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return status;
    }

    /**
     * Unlike setShareMemberInfo, the task is polled only when the reported status is 0 and a pid
     * came back. A failed poll sets the status to -1 and clears the pid.
     */
    public static ShareToReturnValue shareTo(QCL_Session session, Context context, int path_id, ArrayList<String> sendto_array, String message, Handler handler, QBW_CommandResultController uiEventCallback) {
        ShareToReturnValue ret = new ShareToReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).shareTo(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), path_id, sendto_array, message, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("pid").equals("")) {
                    ret.setPid(parser.getTagValue("pid"));
                }

                String pid = ret.getPid();
                if (ret.getStatus() == 0 && !pid.equals("")) {
                    if (!asyncCgiExeSuccess(session, context, pid, handler,uiEventCallback)) {
                        ret.setStatus(-1);
                        ret.setPid("");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Records the status and the file path from the reply. Either tag missing leaves that field at
     * its default.
     */
    public static AcceptShareReturnValue acceptShare(QCL_Session session, Context context, String mid, String accept_name, String share_id, Handler handler, QBW_CommandResultController uiEventCallback) {
        AcceptShareReturnValue ret = new AcceptShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).acceptShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), mid, accept_name, share_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("file").equals("")) {
                    ret.setFilePath(parser.getTagValue("file"));
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * success is true only for the exact text "true"; any other non-empty value gives false, and a
     * missing tag leaves the default.
     */
    public static DenyShareReturnValue denyShare(QCL_Session session, Context context, String mid, String deny_name, Handler handler, QBW_CommandResultController uiEventCallback) {
        DenyShareReturnValue ret = new DenyShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).denyShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), mid, deny_name, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Same parsing as denyShare: status as an int, success true only for "true".
     */
    public static LeaveShareReturnValue leaveShare(QCL_Session session, Context context, String mid, String deny_name, Handler handler, QBW_CommandResultController uiEventCallback) {
        LeaveShareReturnValue ret = new LeaveShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).leaveShare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), mid, deny_name, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * A pid in the reply is polled through asyncCgiExeSuccess. If polling fails, the status
     * becomes -1 and the pid is cleared.
     */
    public static UnShareReturnValue unshare(QCL_Session session, Context context, String share_path, Handler handler, QBW_CommandResultController uiEventCallback) {
        UnShareReturnValue ret = new UnShareReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).unshare(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), share_path, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("pid").equals("")) {
                    ret.setPid(parser.getTagValue("pid"));

                    if (!parser.getTagValue("pid").equals("")) {
                        String pid = parser.getTagValue("pid");
                        ret.setPid(pid);
                        if (!asyncCgiExeSuccess(session, context, pid, handler,uiEventCallback)) {
                            ret.setStatus(-1);
                            ret.setPid("");
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Reads a server task's progress as a Gson-mapped ProgressResponse, and asyncCgiExeSuccess
     * calls it in a loop. Returns null for missing arguments, an empty reply or a parse failure.
     * It shares its name with getProgress(), which reports local download progress instead.
     */
    public static ProgressResponse getProgress(QCL_Session session, Context context, String pid, Handler handler, QBW_CommandResultController uiEventCallback) {
        ProgressResponse response = null;

        if (null == session) {
            return response;
        }

        if (null == context) {
            return response;
        }

        if (null == pid) {
            return response;
        } else if (pid.equals("")) {
            return response;
        }

        try {
            String cgiOutput = new CgiResult(context).getProcess(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), pid, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + cgiOutput);
            if (!cgiOutput.equals("")) {
                response = new Gson().fromJson(cgiOutput, ProgressResponse.class);
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return response;
    }

    /**
     * Status and success are parsed as in denyShare; an empty reply leaves the return value at its
     * defaults.
     */
    public static RemoveEventReturnValue removeEvent(QCL_Session session, Context context, String event_id, Handler handler, QBW_CommandResultController uiEventCallback) {
        RemoveEventReturnValue ret = new RemoveEventReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).removeEvent(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), event_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Defaults to DENY. A share_policy of 16, 32 or 64 maps to CHECK, DENY or ALLOW, and any other
     * number leaves DENY.
     */
    public static QtsFileStationDefineValue.SharePolicy getSharePolicy(QCL_Session session, Context context, Handler handler, QBW_CommandResultController uiEventCallback) {
        QtsFileStationDefineValue.SharePolicy ret = QtsFileStationDefineValue.SharePolicy.DENY;

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).getSharePolicy(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("share_policy").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("share_policy"));
                    switch (status) {
                        case 16:
                            ret = QtsFileStationDefineValue.SharePolicy.CHECK;
                            break;

                        case 32:
                            ret = QtsFileStationDefineValue.SharePolicy.DENY;
                            break;

                        case 64:
                            ret = QtsFileStationDefineValue.SharePolicy.ALLOW;
                            break;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Sends the chosen policy and parses status and success the same way as denyShare.
     */
    public static SharePolicyReturnValue setSharePolicy(QCL_Session session, Context context, QtsFileStationDefineValue.SharePolicy policy, Handler handler, QBW_CommandResultController uiEventCallback) {
        SharePolicyReturnValue ret = new SharePolicyReturnValue();

        if (null == session) {
            return ret;
        }

        if (null == context) {
            return ret;
        }

        try {
            String response = new CgiResult(context).setSharePolicy(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), policy, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("status").equals("")) {
                    int status = Integer.parseInt(parser.getTagValue("status"));
                    ret.setStatus(status);
                }

                if (!parser.getTagValue("success").equals("")) {
                    String result = parser.getTagValue("success");
                    if (result.equals("true"))
                        ret.setSuccess(true);
                    else
                        ret.setSuccess(false);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return ret;
    }

    /**
     * Returns the event_file tag, or "" when the tag, the reply or an argument is missing.
     */
    public static String getSharePath(QCL_Session session, Context context, String event_id, Handler handler, QBW_CommandResultController uiEventCallback) {
        String path = "";

        if (null == session) {
            return path;
        }

        if (null == context) {
            return path;
        }

        try {
            String response = new CgiResult(context).getSharePath(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), event_id, session.getServer(), 30000,uiEventCallback);
            DebugLog.log("response: " + response);
            if (!response.equals("")) {
                QCL_JsonParser parser = new QCL_JsonParser(response);

                if (!parser.getTagValue("event_file").equals("")) {
                    path = parser.getTagValue("event_file");
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return path;
    }


    /**
     * Deprecated. A timeout of 0 or less becomes 30000 before the call. An empty or unparsable
     * reply gives null.
     */
    @Deprecated
    public static qbox_get_nas_status getNasStatus(QCL_Session session, Context context, int timeout, QBW_CommandResultController uiEventCallback) {
        if (null == session)
            return null;
        if (null == context)
            return null;
        if (0 >= timeout)
            timeout = 30000;
        qbox_get_nas_status ret = null;
        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getNasStatus(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), timeout,uiEventCallback);
            DebugLog.log("response: " + response);
            ObjectMapper mapper = new ObjectMapper();
            //set deserialization feature
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            //set mapper feature
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            ret = mapper.readValue(response, qbox_get_nas_status.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * true only when the reply has a status field equal to 1. A connectTimeout of 0 or less
     * becomes 30 000, and any failure gives false.
     */
    public static boolean verifyNasStatus(QCL_Session session, Context context, int connectTimeout, final QBW_CommandResultController controller){
        boolean result = false;
        if(session == null||context==null){
            return false;
        }
        if(connectTimeout<=0){
            connectTimeout = 30*1000;
        }
        try {
            CgiResult cgiResult = new CgiResult(context);
            String response = cgiResult.getVerifyNasStatus(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), connectTimeout, controller);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            if(SyncUtils.isStringNotEmpty(response)){
                JsonNode datas = mapper.readTree(response);
                if(datas.has("status")){
                    int status = datas.at("/status").asInt();
                    result = (status==1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requests the syncing folder list with the first flag set to true, unlike
     * getSyncingFolderList, which passes false. Returns 1 as soon as any folder has read_deletable
     * equal to 1, and 0 otherwise; null arguments and any failure, including a null folder list,
     * also give 0.
     */
    public static int isNasReadDeletable(QCL_Session session, Context context, final QBW_CommandResultController controller){
        int isReadDeletable = 0;
        if(session != null && context!=null) {
            try {
                CgiResult cgiResult = new CgiResult(context);
                String response = cgiResult.getQsyncingFolderList(true, session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(), session.getServer(), 30000, controller);
                DebugLog.log("response: " + response);
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                qbox_get_syncing_folder_list folderList = mapper.readValue(response, qbox_get_syncing_folder_list.class);

                for(qbox_get_syncing_folder_list.folderItem folderItem:folderList.getFolder()) {
                    if(folderItem.getRead_deletable()==1){
                        return 1;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isReadDeletable;
    }

    /**
     * Returns the raw reply for the caller to pass to parseXmlQsyncLog, or "" for a null session
     * or context or on failure.
     */
    public static String getXmlQsyncLog(QCL_Session session, Context context, long fromTime, long toTime, String category, String action, String user, String type, String count, final QBW_CommandResultController controller){
        String response = "";
        if(session == null||context==null){
            return response;
        }
        try {
            CgiResult cgiResult = new CgiResult(context);
            response = cgiResult.getXmlQsyncLog(session.getServerHost(), String.valueOf(session.getPortInt()), session.getSid(),
                    fromTime, toTime, category, action, user, type, count, session.getServer(), 30000, controller);
            DebugLog.log("response: " + response);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public static XmlQsyncLog parseXmlQsyncLog(String response){
        XmlQsyncLog result = null;
        if (response != null && !response.isEmpty()) {
            // Newline, carriage-return and tab characters are stripped before mapping, so they
            // also vanish from inside element text.
            String text = response.replaceAll("\\\n|\\\r|\\\t", "");
            XmlMapper xmlMapper = new XmlMapper();
            xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            try {
                result = xmlMapper.readValue(text,XmlQsyncLog.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The raw reply is fetched first; then authSid is read from the XmlAuthSid mapping. A parse
     * IOException leaves the result as "".
     */
    public static String getAuthSid(QCL_Session session, Context context, final QBW_CommandResultController controller){
        String response = "";
        if(session == null||context==null){
            return response;
        }
        try {
            CgiResult cgiResult = new CgiResult(context);
            response = cgiResult.getAuthSid(session.getServerHost(),String.valueOf(session.getPortInt()), session.getServer(), 30000, controller);
            DebugLog.log("response: " + response);
        } catch (Exception e){
            e.printStackTrace();
        }
        String authSID = "";
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        xmlMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

        try {
            authSID = xmlMapper.readValue(response, XmlAuthSid.class).authSid;
        } catch (IOException e){
            e.printStackTrace();
        }

        return authSID;
    }

    // Hidden ".qsync" entries inside the Qsync folder are not valid file names
    private static boolean validateFilename(String folderPath, String name){
        if(folderPath.startsWith("/home/.Qsync") && name.startsWith(".qsync")){
            return false;
        }
        return true;
    }

    private static int getQsyncChannelValue(QCL_Session session, String targetIP){
        int sendFailCount = 0;
        if(session == null||targetIP==null||targetIP.equals("")){
            return sendFailCount;
        }
        if(session.getServer().getLocalIP()!=null && session.getServer().getLocalIP().containsKey(targetIP)){
            sendFailCount = 1;
        }
        else if(session.getServer().getDDNS().equals(targetIP)||session.getServer().getExternalIP().equals(targetIP)){
            sendFailCount = 2;
        }
        else if(session.getServer().getMycloudnas().equals(targetIP)){
            sendFailCount = 3;
        }else if(targetIP.equals("127.0.0.1") ){
            if(session.getLoginMethod()==5) {
                sendFailCount = 4;
            }else if(session.getLoginMethod()==6) {
                sendFailCount = 5;
            }
        }
        return sendFailCount;
    }

    /**
     * Blocks the calling thread, polling getProgress for taskId with no pause between requests. A
     * poll returning status "1", copying "0" and a non-empty percent sets true, and percent 100 or
     * more ends with true. Any other poll ends with false; cancellation ends with the last result.
     * Example: percents 40, 80, 100 make three requests and return true. controller must be
     * non-null.
     */
    private static boolean asyncCgiExeSuccess(QCL_Session session, Context context, String taskId, Handler handler, QBW_CommandResultController controller){
        boolean result = false;
        while(true){
            ProgressResponse progress = getProgress(session, context, taskId, handler, controller);
            if(progress!=null && progress.getStatus().equals(String.valueOf(1)) && progress.getCopying().equals(String.valueOf(0))
                    && progress.getPercent()!=null && !progress.getPercent().equals("")){
                result = true;
                int percent = Integer.parseInt(progress.getPercent());
                if(percent >= 100){
                    break;
                }
            }else {
                result = false;
                break;
            }
            if(controller.isCancelled()){
                break;
            }
        }
        return result;
    }

    /**
     * Restricts a listed folder set to the folders selected for syncing on this server. With
     * forceQuerySyncingFolderList, SyncingFolderInfoManager first re-checks its info against the
     * items. With a non-empty selection map, only items whose path is a key are kept; without one,
     * all items are kept. Each returned item gets the server's unique id, or "" for a null server.
     * The items are the caller's own objects, modified in place.
     */
    public static ArrayList<QCL_FileItem> getPairedSyncingFolderList(Context context, QCL_Server server, ArrayList<QCL_FileItem> qListedItems,boolean forceQuerySyncingFolderList){
        ArrayList<QCL_FileItem> folderList = new ArrayList<QCL_FileItem>();
        if(qListedItems==null){
            return folderList;
        }
        SyncingFolderInfoManager syncingFolderInfoManager = SyncingFolderInfoManager.getInstance();
        if(forceQuerySyncingFolderList) {
            syncingFolderInfoManager.checkSyncingFolderInfo(context, qListedItems, server);
        }

        HashMap<String, String> selectedSyncFolderMap = syncingFolderInfoManager.getSelectedSyncFolderMap(server);
        String serverUniqueId = "";
        if(server!=null){
            serverUniqueId=server.getUniqueID();
        }

        if (selectedSyncFolderMap != null && selectedSyncFolderMap.size() > 0) {
            ArrayList<QCL_FileItem> tempList = new ArrayList<QCL_FileItem>();
            for (QCL_FileItem item : qListedItems) {
                String path = item.getPath();
                if (selectedSyncFolderMap.containsKey(path)) {
                    // Kept items other than /home/.Qsync get their name from the path minus its
                    // leading '/', e.g. "/Projects" is named "Projects".
                    if (path.startsWith("/") && !path.equalsIgnoreCase("/home/.Qsync")) {
                        path = path.substring(1);
                        item.setName(path);
                    }
                    item.setServerUniqueId(serverUniqueId);
                    tempList.add(item);
                }
            }
            folderList.addAll(tempList);
        } else {
            for (QCL_FileItem item:qListedItems) {
                item.setServerUniqueId(serverUniqueId);
            }
            folderList.addAll(qListedItems);
        }
        return folderList;
    }

    /**
     * Works only for servers where isSupport(2L) holds. It posts stat with media=2 and stores, in
     * the item, the projection_type of the last data entry that has one, or 0 when none does.
     * Returns true only when the request and parsing succeed.
     */
    public static boolean getProjectionType(QCL_Session session, String path, QCL_FileItem item) {
        if(session != null && session.getServer().isSupport(2L)) {
            try {
                String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
                String filepath = replaceBlank(URLEncoder.encode(path, "UTF-8"));
                String filename = replaceBlank(URLEncoder.encode(item.getName(), "UTF-8"));
                StringBuilder destUrl = new StringBuilder();
                destUrl.append(session.getSSL());
                destUrl.append(session.getServerHost());
                destUrl.append(session.getPort());
                destUrl.append(cgiFile);
                destUrl.append("func=stat");
                destUrl.append("&sid=").append(session.getSid());

                StringBuilder params = new StringBuilder();
                params.append("&file_total=1");
                params.append("&path=").append(filepath);
                params.append("&file_name=").append(filename);
                params.append("&detail=1");
                params.append("&media=2");

                DebugLog.log("0626 destUrl: " + destUrl.toString() + params.toString());
                String response = HttpRequestHelper.post(destUrl.toString(), session, params.toString());
                DebugLog.log("0626 response: " + response);
                JSONObject responseJson = new JSONObject(response);
                JSONArray getJsonData = new JSONArray(responseJson.getString("datas").toString());
                int projectionType = 0;
                for (int i = 0; i < getJsonData.length(); i++) {
                    JSONObject tempFileInfo = getJsonData.getJSONObject(i);
                    if (tempFileInfo.has("projection_type")) {
                        projectionType = tempFileInfo.getInt("projection_type");
                    }
                }
                item.setProjectionType(projectionType);
                return true;
            } catch(Exception e) {
                DebugLog.log(e);
            }
        }
        return false;
    }

    public static String getHlsPlayUrl(String streamUrl,long tid){
        String transferHlsUrl = streamUrl;
        if(streamUrl !=null && !streamUrl.isEmpty()){
            boolean isLisStyle = streamUrl.contains("transfer?original-url=");
            try{
                if(isLisStyle){
                    streamUrl = URLDecoder.decode(streamUrl, "UTF-8");
                }
                int startIndex = streamUrl.indexOf("/cgi-bin");
                String m3u8Path = streamUrl.substring(startIndex).replace("/qsync/qsyncsrv.cgi", "/filemanager/utilRequest.cgi");

                String encodedUrl = replaceBlank(URLEncoder.encode(m3u8Path + "&", "UTF-8"));

                transferHlsUrl = streamUrl.substring(0, startIndex) + "/video/video.m3u8?a=get_M3U8&tid="+tid+"&url=" + encodedUrl;
                // Transfer-style URLs were decoded first, and the result is cut back to the text
                // after the "transfer?original-url=" marker.
                if (isLisStyle) {
                    int startTransfer = transferHlsUrl.indexOf("transfer?original-url=");
                    transferHlsUrl = transferHlsUrl.substring(startTransfer + "transfer?original-url=".length());
                }
                DebugLog.log("0630 getHlsUrl transferHlsUrl:"+transferHlsUrl);

             }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch(Exception e) {
                DebugLog.log(e);
            }
        }else{
            transferHlsUrl ="";
        }
        return transferHlsUrl;
    }

    /**
     * Copies the "&sid=" pair from the playlist URL, up to the next '&' or the end, and sends
     * keep_HLS_alive for tid on the same host prefix. Example: "...&sid=abc&x=1" contributes
     * "&sid=abc". A URL with no "&sid=" sends no sid. A URL without "/cgi-bin" throws, and the
     * error is only logged.
     */
    public static void  keepHlsAlive(QCL_Session session,String m3u8PlayerURL,long tid) {
        if(session==null||m3u8PlayerURL==null||m3u8PlayerURL.isEmpty())return;
        try{
            String sid = "";
            if (m3u8PlayerURL.isEmpty() || m3u8PlayerURL.indexOf("&sid=") < 0) {
                sid = "";
            }else{
                int start = m3u8PlayerURL.indexOf("&sid=");
                int end = m3u8PlayerURL.indexOf("&", start + 1);
                if(end > 0){
                    sid = m3u8PlayerURL.substring(start, end);
                }else{
                    sid = m3u8PlayerURL.substring(start);
                }
            }
            String keepAlive = m3u8PlayerURL.substring(0, m3u8PlayerURL.indexOf("/cgi-bin"))+
                         "/video/video.m3u8?a=keep_HLS_alive&tid="+tid+sid;
            DebugLog.log("0630 keepHlsAlive:"+keepAlive);
            String response = getRequest(keepAlive,session);
                if (SyncUtils.isStringNotEmpty(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                }
        } catch (Exception e) {
                DebugLog.log(e);
        }
    }

    /**
     * Uses the same host prefix as keepHlsAlive but sends stop_HLS without any sid.
     */
    public static void  stopHlsAlive(QCL_Session session,String m3u8PlayerURL,long tid) {
        if(session==null||m3u8PlayerURL==null||m3u8PlayerURL.isEmpty())return;
        try {
            String stopHls = m3u8PlayerURL.substring(0, m3u8PlayerURL.indexOf("/cgi-bin"))+
                    "/video/video.m3u8?a=stop_HLS&tid="+tid;
            DebugLog.log("0630 stopHlsAlive:"+stopHls);
            String response = getRequest(stopHls,session);
                if (SyncUtils.isStringNotEmpty(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    String status = jsonObj.getString("status");
                }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Builds the subtitle list URL without sending it. folderPath and filename are appended as
     * given, so callers must pass them already URL-encoded.
     */
    public static String getSubtitleInfoFromNASUrl(QCL_Session session, String folderPath, String filename) {
        try {
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());

            StringBuilder destUrl = new StringBuilder();
            destUrl.append(session.getSSL());
            destUrl.append(session.getServerHost());
            destUrl.append(session.getPort());
            destUrl.append(cgiFile);
            destUrl.append("func=subtitle");
            destUrl.append("&sid=").append(session.getSid());
            destUrl.append("&subfunc=").append("list");
            destUrl.append("&index=").append(0);
            destUrl.append("&path=").append(folderPath);
            destUrl.append("&file_name=").append(filename);
            return destUrl.toString();
        }catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Strips the team-folder mount under /home/.Qsync and one leading '/'. Example:
     * "/home/.Qsync/.Qtf_TeamFolder/Proj/a" becomes "Proj/a", and the mount path alone becomes "".
     * Other paths come back unchanged. replace removes every occurrence of the prefix text, not
     * only the leading one. A null path throws NullPointerException.
     */
    public static String getAvailableFolderPath(String folderPath) {
        if (folderPath.startsWith("/home/.Qsync/.Qtf_TeamFolder")) {
            folderPath = folderPath.replace("/home/.Qsync/.Qtf_TeamFolder", "");
            if (folderPath.startsWith("/")) {
                folderPath = folderPath.substring(1, folderPath.length());
            }
        }
        return folderPath;
    }

    /**
     * Jackson-based parsers for list replies. Each registers a custom deserializer for the item
     * type, and that deserializer appends results into a list owned by the caller of readValue.
     */
    public static class JSONParser {
        /**
         * Reads total (0 if absent), publishes it through NasFileListFragment.setTotal and returns
         * an empty list for 0. On firmware 4.0.0 or later, a top-level rtt_support value is passed
         * to the creator; otherwise "0" is passed. Items are appended during readValue, and a
         * parse error returns what was appended so far. A null session has no firmware to read, so
         * it ends in the catch with an empty list.
         */
        public final static ArrayList<QCL_FileItem> parseFileList(final String input, final int type, final String actionName, final String order, final QCL_Session session, final QBW_CommandResultController controller){
            String instanceID = "";
            if(session!=null) {
                QCL_Server server = session.getServer();
                if (server != null){
                    instanceID = server.getUniqueID();
                }
            }
            ArrayList<QCL_FileItem> dataList = new ArrayList<QCL_FileItem>();
            if(input==null){
                return dataList;
            }
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                JsonNode usersNode = mapper.readTree(input);

                int total = usersNode.at("/total").asInt();
                NasFileListFragment.setTotal(total);
                if(total==0){
                    return dataList;
                }

                String qsync_sort = "0";
                boolean result = QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion());
                if (result && input.contains("rtt_support")) {
                    qsync_sort= usersNode.at("/rtt_support").asText();
                }

                long startTime = System.currentTimeMillis();
                SimpleModule module = new SimpleModule();
                dataList = new ArrayList<>();
                get_list.FileItemCreator FileItemCreator = new get_list.FileItemCreator(dataList, session.getFirmwareVersion(), type, actionName, order, session, instanceID, qsync_sort, controller);
                module.addDeserializer(get_list.Datas.class, FileItemCreator);
                mapper.registerModule(module);
                mapper.readValue(input, get_list.class);
                long endTime = System.currentTimeMillis();
                DebugLog.log("parse File List time:" + (endTime - startTime));

            } catch (Exception e) {
                e.printStackTrace();
            }
            return dataList;
        }

        /**
         * total is an in-out holder. A value of 0 on entry passes needWriteTitle=true to the
         * writer, and on return total[0] holds the server's total. The formatted lines are
         * appended to the returned list during parsing, and a parse error returns the lines
         * written so far.
         */
        public final static ArrayList<String> parseFileListToFile(final String input, @NonNull long[] total, final int type, final String actionName, final String sorting, final String localPath, final boolean showHiddenFiles, final QBW_CommandResultController controller){
            ArrayList<String> displayItemStringList = new ArrayList<String>();
            try {
                boolean needWriteTitle = total[0]==0;
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

                JsonNode usersNode = mapper.readTree(input);
                total[0] = usersNode.at("/total").asLong();

                long startTime = System.currentTimeMillis();
                SimpleModule module = new SimpleModule();
				get_list.WriteItemToFormatlsCommand writeItemToFormatlsCommand = new get_list.WriteItemToFormatlsCommand( displayItemStringList, actionName, needWriteTitle, type, sorting, localPath, showHiddenFiles, controller);
                module.addDeserializer(get_list.Datas.class, writeItemToFormatlsCommand);
                mapper.registerModule(module);
                mapper.readValue(input, get_list.class);
                long endTime = System.currentTimeMillis();
                DebugLog.log("parse File List time:" + (endTime - startTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return displayItemStringList;
        }

        /**
         * An empty input gives an empty list. Otherwise the synthetic /home/.Qsync entry comes
         * first and the registered creator appends each folder item. A parse IOException returns
         * the list built so far, and null input throws NullPointerException, which
         * getSyncingFolderList catches.
         */
        public final static ArrayList<QCL_FileItem> parseFileListRoot(final String input){
            ArrayList<QCL_FileItem> dataList = new ArrayList<QCL_FileItem>();
            if(!input.equals("")){

                QCL_FileItem rootItem = new QCL_FileItem();
                rootItem.setPath("/home/.Qsync");
                rootItem.setFolderPath("/home/.Qsync");
                rootItem.setOriginalPath("/home/.Qsync");
                rootItem.setType(CommonResource.FOLDER_TYPE_QSYNC);
                rootItem.setName("/home/.Qsync");
                rootItem.setHasSubFolder(true);
                dataList.add(rootItem);

                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                SimpleModule module = new SimpleModule();
                qbox_get_syncing_folder_list.FileItemCreator FileItemCreator = new qbox_get_syncing_folder_list.FileItemCreator(dataList);
				module.addDeserializer(qbox_get_syncing_folder_list.folderItem.class, FileItemCreator);

                mapper.registerModule(module);
                try {
                    mapper.readValue(input, qbox_get_syncing_folder_list.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return dataList;
        }
    }


}
