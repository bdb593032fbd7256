package com.zendavel.qsync.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.jsonTypeRef.get_sys_setting;
import com.zendavel.qsync.jsonTypeRef.get_tree;
import com.zendavel.qsync.jsonTypeRef.qbox_get_max_log;
import com.zendavel.qsync.jsonTypeRef.qbox_get_max_log_multi;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.jsonTypeRef.qbox_get_user_home;
import com.zendavel.qsync.nasfilelist.NasFileListFragment;
import com.zendavel.qsync.serverlogin.SyncFolderInfoController;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Static helpers that build CGI request URLs from a session, send them through getRequest and map
 * the JSON replies with Jackson. Unknown JSON properties are ignored so extra server fields do not
 * fail parsing.
 */
public class ListController {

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


    public static final int CGI_COMMAND_RETURN_NETWORK_ERROR = 1;
    public static final int CGI_COMMAND_RETURN_ITEM_NOT_EXIST = 2;
    public static final int CGI_COMMAND_RETURN_ITEM_EXIST = 3;

    public static final int GET_DAEMON_TYPE_ALL = 0;
    public static final int GET_DAEMON_TYPE_COPYMOVE = 10;
    public static final int GET_DAEMON_TYPE_COPY = 11;
    public static final int GET_DAEMON_TYPE_MOVE = 12;
    public static final int GET_DAEMON_TYPE_NOT_COPYMOVE = 19;
    public static final int GET_DAEMON_TYPE_COMPRESS_UNCOMPRESS = 20;
    public static final int GET_DAEMON_TYPE_COMPRESS = 21;
    public static final int GET_DAEMON_TYPE_UNCOMPRESS = 22;
    public static final int GET_DAEMON_TYPE_DELETE = 100001;

    public static final String HLS_TID = "&tid=";
    public static final String HLS_PLAYACTION_URL = "a=get_M3U8";
    public static final String HLS_KEEPALIVE_URL = "a=keep_HLS_alive";
    public static final String HLS_STOPALIVE_URL = "a=stop_HLS";
    public static final String HLS_APPEND_URL = "/video/video.m3u8?";

    private static int progressTemp;
    private static final String DEFINE_HTTP = "http";
    private static final String DEFINE_HTTPS = "https";
    private static final String SSLON = "https://";
    /**
     * In milliseconds: 30000 is 30 s. The search values are 2 × 60000 = 120000 ms, two minutes
     * each.
     */
    private static final int DEFAULT_TIMEOUT = 30000;
    private static final int SEARCH_CONNECT_TIMEOUT = 2 * 60000;
    private static final int SEARCH_READ_TIMEOUT = 2 * 60000;


    public static boolean isloading;

    /**
     * Returns the account's sync folders that have offline files, keeping their original order.
     */
    public static ArrayList<QCL_FileItem> getOfflineLocalShareRootFolderList(Context context, String accountUniqueID) {
        SyncFolderInfoController syncFolderInfoController = new SyncFolderInfoController(context);
        ArrayList<QCL_FileItem> syncFolderList = syncFolderInfoController.getInfoList(accountUniqueID);
        HashSet<String> pathPrefix = new QCL_OfflineFileInfoDatabaseManager(context).getOfflinePathPrefix();
        int index = 0;
        for (QCL_FileItem qcl_fileItem : syncFolderList) {
            // The Qsync home root is kept when the "qtf:/" prefix is present, not when its own
            // path is.
            if (SyncUtils.formatDir(qcl_fileItem.getPath()).equals("/home/.Qsync/") && pathPrefix.contains("qtf:/")) {
                index++;
                continue;
            }
            if (pathPrefix.contains(SyncUtils.formatDir(qcl_fileItem.getPath()))) {
                index++;
                continue;
            }
            // ArrayList.set leaves the list's structure unchanged, so nulling the current slot
            // inside the for-each avoids ConcurrentModificationException. index must advance on
            // every path to stay aligned with the iterator.
            syncFolderList.set(index, null);
            index++;
        }
        // Removes every slot nulled above in one pass. The result keeps only folders whose
        // formatted path is among the offline prefixes.
        syncFolderList.removeAll(Collections.singleton(null));
        return syncFolderList;
    }

    public static ArrayList<QCL_FileItem> getLocalShareRootFolderList(Context context, String accountUniqueID) {
        SyncFolderInfoController syncFolderInfoController = new SyncFolderInfoController(context);
        ArrayList<QCL_FileItem> syncFolderList = syncFolderInfoController.getInfoList(accountUniqueID);
        return syncFolderList;
    }

    /**
     * Returns the output of getPairedSyncingFolderList for the syncing folders, or null after an
     * exception.
     */
    public static ArrayList<QCL_FileItem> getShareRootFolderList(QCL_Session session, Context context, Handler handler, boolean isRetry){
        ArrayList<QCL_FileItem> folderList = new ArrayList<>();

        try{
            // Qsync sid verification runs only when validNASFWversion accepts the firmware against
            // "4.0.0". A new Qsync sid is requested only when verification returns 1 and the
            // session holds none.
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

            // withSyncing is always true on this path.
            boolean withSyncing = true;
            folderList = getSyncingFolderList(session, context, handler, true, new QBW_CommandResultController());

            folderList = getPairedSyncingFolderList(context, session.getServer(), folderList, withSyncing);

            int count = 0;
            if (folderList != null) {
                count = folderList.size();
            }
            // The total is set even when the list is null, in which case it is 0.
            NasFileListFragment.setTotal(count);
            return folderList;
        } catch (Exception e) {
            DebugLog.log(e);
            // The call is retried once: a fresh session is acquired and the call repeats with
            // isRetry false, so a second failure goes to the handler instead. If no session with a
            // non-empty sid is acquired, null is returned and the handler is not told.
            if (isRetry) { // Retry
                // A null session makes the try block throw. On the retry path it ends the call
                // with null.
                if(session == null) return null;
                QCL_Session retrySession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), new QBW_CommandResultController());
            
                if(retrySession != null ){
                    if (retrySession.getSid().length() > 0 ) {
                        return getShareRootFolderList(retrySession,context,handler,false);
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
     * Builds the Qsync root plus writable shares from get_tree on share_root, then passes them
     * through getPairedSyncingFolderList. Returns null after an exception, with the same
     * single-retry rule as getShareRootFolderList.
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
            // The session parts and cgi are joined with nothing between them. Each must carry its
            // own separators, and cgi must end where the query string begins.
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=get_tree&sid=" + session.getSid() + "&is_iso=0&node=share_root";
            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session);

            // The raw response is written under "root" before parsing, so it is stored even when
            // parsing fails below.
            FileController.write(session.getServer(), "root", response, context);


            DebugLog.log("response: " + response);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);  // disable FAIL_ON_UNKNOWN_PROPERTIES setting
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            // The reply must be a JSON array. Anything else throws and goes to the retry path.
            List<get_tree> folders  =  Arrays.asList(mapper.readValue(response, get_tree[].class));

            QCL_FileItem qsyncRoot = new QCL_FileItem();
            qsyncRoot.setPath("/home/.Qsync");
            qsyncRoot.setFolderPath("/home/.Qsync");
            qsyncRoot.setOriginalPath("/home/.Qsync");
            qsyncRoot.setType(CommonResource.FOLDER_TYPE_QSYNC);
            qsyncRoot.setName("/home/.Qsync");
            qsyncRoot.setHasSubFolder(true);
            // The Qsync root is always the first entry, ahead of any share.
            folderList.add(qsyncRoot);

            for (get_tree folder : folders) {
                boolean isFolder = folder.getIconCls().equals("folder") || folder.getIconCls().equals("external");
                // Only folder or external nodes whose cls is "w", in any case, are listed.
                if (isFolder && folder.getCls().equalsIgnoreCase("w")) {
                   QCL_FileItem destPath = new QCL_FileItem();
                   destPath.setPath(folder.getId());
                   destPath.setFolderPath(folder.getText());
                   // Child node URLs use the Qsync sid and fall back to the session sid when it is
                   // empty.
                   String qsyncsid = session.getQsyncSid().isEmpty()? session.getSid():session.getQsyncSid();
                   destPath.setOriginalPath(session.getSSL() + session.getServerHost() + session.getPort() + cgi + "func=get_tree&sid=" + qsyncsid + "&is_iso=0&node=" + folder.getId());
                   destPath.setType(CommonResource.FOLDER_TYPE_SHARE_FOLDER);
                   destPath.setHasSubFolder(true);
                   destPath.setName(folder.getText());
                   folderList.add(destPath);
                }

            }
            return getPairedSyncingFolderList(context, session.getServer(),folderList,withSyncing);

        } catch (Exception e) {
            DebugLog.log(e);
            if (isRetry) { // Retry
                if(session == null) return null;
                QCL_Session retrySession = QBW_SessionManager.getSingletonObject().acquireSession(session.getServer(), new QBW_CommandResultController());
                if(retrySession != null ){
                    // Retries only when the new session has a non-empty sid. Otherwise null is
                    // returned without notifying the handler.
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
     * Returns -1 when the session, its sid or the controller is missing, when the response is
     * empty, or on IOException.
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
                // A non-numeric max_log throws NumberFormatException, which the IOException
                // handler below does not catch.
                result = Long.parseLong(max_log.getmax_log());
            }

            // "cgi time" covers only the request. The total also includes parsing.
            DebugLog.log("Cgi qbox_get_max_log, time:" + (System.currentTimeMillis() - startTime) + ", cgi time:" + (endTime - startTime));
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * Returns null when the guard fails, when the response is empty, or on IOException.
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
					  // Folders become numbered parameters followed by a count. For example, ["a",
					  // "b"] gives &folder0=a&folder1=b&folder_number=2. With a null list, no
					  // folder parameters or count are sent and i stays 0.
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
                  // i equals the number of folders sent, and the deserializer fills all_max_log.
                  // That list, not the object readValue returns, is the result.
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
     * This method blocks on a network request and must stay off the UI thread, as the annotation
     * marks.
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

            // An empty response skips parsing and returns null, as does an IOException.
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
            // syncing_folder is sent only for paths that do not start with "/home/.Qsync". For
            // paths under that prefix the parameter is left out.
            if(syncingFodler != null && !syncingFodler.startsWith("/home/.Qsync")) {
                destUrl = destUrl + "&syncing_folder=" + replaceBlank(URLEncoder.encode(syncingFodler, "UTF-8"));
            }

            DebugLog.log("destUrl: " + destUrl);

            String response = getRequest(destUrl, session);
            DebugLog.log("response: " + response);
            long endTime = System.currentTimeMillis();
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // The response is parsed even when empty, and a failure in the request or the parse
            // returns null. result is set before the logging lines, so a failure there still
            // returns the parsed object.
            result  = mapper.readValue(response, qbox_get_sync_log.class);

            int count = 0;
            if(result.getData() != null) {
                count = result.getData().size();
            }
            DebugLog.log("LOGIN_TAG - qbox_get_sync_log, status:"+result.getStatus()+", serverUid:"+session.getServer().getUniqueID());
            DebugLog.log("Cgi qbox_get_sync_log (count:" + count + ")" + ", lowerBound:" + lowerBound + ", time:" + (System.currentTimeMillis() - startTime) + ", cgi time:" + (endTime - startTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getUserHomePrefix(QCL_Session session, QBW_CommandResultController controller) {
        qbox_get_user_home result = null;
        if (session == null || session.getSid().isEmpty() ||  controller == null) {
            // result is always null at this point, so the guard returns null.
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

        // Any exception during the request or parse also yields null.
        return result != null ? result.getHome() : null;
    }


}
