package com.zendavel.qsync.controller;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.filestation.ProgressResponse;
import com.zendavel.qsync.jsonTypeRef.get_list;
import com.zendavel.qsync.jsonTypeRef.qbox_get_syncing_folder_list;
import com.zendavel.qsync.nasfilelist.NasFileListFragment;
import com.zendavel.qsync.serverlogin.SyncingFolderInfoManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.xmlTypeRef.XmlAuthSid;
import com.zendavel.qsync.xmlTypeRef.XmlQsyncLog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListController {

    /**
     * True only when the response holds a "status" that reads as 1. An empty response, a missing
     * field or any exception gives false.
     */
    public static boolean verifyNasStatus(QCL_Session session, Context context, int connectTimeout, final QBW_CommandResultController controller){
        boolean result = false;
        if(session == null||context==null){
            return false;
        }
        // A timeout of zero or less falls back to 30*1000 = 30000 ms.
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
     * Returns 1 as soon as any syncing folder has read_deletable 1. Otherwise, or on a null
     * argument or any exception, it returns 0.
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
            // Line breaks and tabs are removed everywhere, including inside text values, not only
            // between tags.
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
        // Parsing runs even when the request threw. An empty response then fails to parse and ""
        // is returned.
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
        // Both are case-sensitive prefix tests.
        if(folderPath.startsWith("/home/.Qsync") && name.startsWith(".qsync")){
            return false;
        }
        return true;
    }

    /**
     * Maps targetIP to 0..5 by the first match: local IP 1, DDNS or external IP 2, Mycloudnas 3,
     * loopback 4 or 5 by login method. An address listed both locally and as DDNS yields 1. Null
     * or empty targetIP, no match, or loopback with any other login method gives 0.
     */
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
     * Polls the task until it reports 100 percent, a poll fails, or the controller is cancelled.
     * It returns true only if the last poll had status "1", copying "0" and a non-empty percent,
     * so a cancel after a good poll still returns true below 100.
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
            // Cancellation is checked only after a good poll, so a failed poll always wins and
            // returns false.
            if(controller.isCancelled()){
                break;
            }
        }
        return result;
    }

    /**
     * When the selected map has entries, only items whose path is a key are kept, and their
     * leading slash is stripped into the name, e.g. "/Photos" gives name "Photos". With no map or
     * an empty map, every item is kept. The input items are changed in place, and a null server
     * tags them with "".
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
                    // The Qsync root keeps its full path as its name, matched here
                    // case-insensitively.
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
     * Returns true and sets the item's projection type only when the stat request parses. A null
     * session, an unsupported server or any exception returns false and leaves the item unchanged.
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
                // Android's getString turns a non-string value into text, so this parses whether
                // "datas" is a JSON array or a string holding one.
                JSONArray getJsonData = new JSONArray(responseJson.getString("datas").toString());
                int projectionType = 0;
                // Later entries overwrite earlier ones, so the last entry with projection_type
                // wins, and 0 stays when none has it.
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
                // The wrapped form is decoded first so that the inner URL's "/cgi-bin" can be
                // found.
                if(isLisStyle){
                    streamUrl = URLDecoder.decode(streamUrl, "UTF-8");
                }
                // With no "/cgi-bin" this is -1, and substring throws into the catch below.
                int startIndex = streamUrl.indexOf("/cgi-bin");
                String m3u8Path = streamUrl.substring(startIndex).replace("/qsync/qsyncsrv.cgi", "/filemanager/utilRequest.cgi");

                String encodedUrl = replaceBlank(URLEncoder.encode(m3u8Path + "&", "UTF-8"));

                transferHlsUrl = streamUrl.substring(0, startIndex) + "/video/video.m3u8?a=get_M3U8&tid="+tid+"&url=" + encodedUrl;
                // Drops everything up to and including the wrapper marker, so the result starts at
                // the inner URL's scheme and host.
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

    public static void  keepHlsAlive(QCL_Session session,String m3u8PlayerURL,long tid) {
        if(session==null||m3u8PlayerURL==null||m3u8PlayerURL.isEmpty())return;
        try{
            String sid = "";
            if (m3u8PlayerURL.isEmpty() || m3u8PlayerURL.indexOf("&sid=") < 0) {
                sid = "";
            }else{
                // The extracted piece keeps its "&sid=" prefix, e.g. "...&sid=abc&x=1" gives
                // "&sid=abc", so it can be appended directly.
                int start = m3u8PlayerURL.indexOf("&sid=");
                int end = m3u8PlayerURL.indexOf("&", start + 1);
                if(end > 0){
                    sid = m3u8PlayerURL.substring(start, end);
                }else{
                    sid = m3u8PlayerURL.substring(start);
                }
            }
            // With no "/cgi-bin" the substring throws and is only logged, so no request is sent.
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

    public static void  stopHlsAlive(QCL_Session session,String m3u8PlayerURL,long tid) {
        if(session==null||m3u8PlayerURL==null||m3u8PlayerURL.isEmpty())return;
        try {
            // Unlike the keep-alive call, no sid is appended here.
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
     * Only builds the URL and sends nothing. folderPath and filename are appended as given, so any
     * encoding is up to the caller, and a failure returns "".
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
     * folderPath must be non-null. For example "/home/.Qsync/.Qtf_TeamFolder/abc/d" becomes
     * "abc/d", and other paths pass through unchanged.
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

    public interface OnFileListInFolderErrorListener {
        void onFileListInFolderError(Exception ex, String filePath, final QBW_CommandResultController controller);
    }

    public static class JSONParser {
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

                // A missing "/total" reads as 0. It is published to NasFileListFragment before any
                // item is parsed, and a zero total ends with an empty list.
                int total = usersNode.at("/total").asInt();
                NasFileListFragment.setTotal(total);
                if(total==0){
                    return dataList;
                }

                String qsync_sort = "0";
                // A null session gets past instanceID but throws here, and the catch returns the
                // empty list.
                boolean result = QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion());
                // The contains check is a raw text match, so rtt_support is read only when the key
                // text appears and the firmware check passes. Otherwise qsync_sort stays "0".
                if (result && input.contains("rtt_support")) {
                    qsync_sort= usersNode.at("/rtt_support").asText();
                }

                long startTime = System.currentTimeMillis();
                SimpleModule module = new SimpleModule();
                dataList = new ArrayList<>();
                // The creator appends into dataList as Jackson meets each Datas node, and the
                // readValue result is discarded. A parse error partway through returns the items
                // added so far.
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
         * total is in and out. A 0 on entry makes the writer emit a title line, and on return it
         * holds the response's total. If parsing throws early, total is left as it was.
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
         * input must be non-null. Any non-empty input always yields the "/home/.Qsync" root first,
         * and a parse error keeps the root plus the folders added before it.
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
