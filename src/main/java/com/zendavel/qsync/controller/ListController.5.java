package com.zendavel.qsync.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.jsonTypeRef.get_list;
import com.zendavel.qsync.nasfilelist.NasFileListFragment;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build file manager CGI requests from a QCL_Session and turn the replies into
 * results. No method lets an exception escape; each logs it and returns a default value instead.
 */
public class ListController {

    /**
     * Qsync cluster versions read the status through getActionTaskStatus with code 11. Other
     * versions call get_copy_status directly. If that call fails, the returned state keeps task
     * type 3 but holds no parsed data.
     */
    public static NasDaemonTaskState getCopyStatus(QCL_Session session, String pid)
    {
        NasDaemonTaskState status = new NasDaemonTaskState();
        if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion()))
            status =  getActionTaskStatus(session, pid, 11);
        else {
            status.setTaskType(3);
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
     * Moves one entry named name from srcPath to destPath. On failure, handler receives a Message
     * whose obj wraps the exception and whose "response" holds whatever reply arrived. That is ""
     * if the post was never reached. The state object is returned in every case.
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
            // Paths under /home/.Qsync need the Qsync session id rather than the normal one.
            // Either side of the move is enough to switch it.
            if(srcPath.startsWith("/home/.Qsync") || destPath.startsWith("/home/.Qsync")){
                sid = session.getQsyncSid();
            }
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile
                    + "func=move&sid=" + sid;
            // This starts with "&" because func and sid already sit in the query string of
            // destUrl, so the two are joined on the server side into one parameter set.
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
     * name must hold at least one entry, since name.get(0) is read unconditionally. Otherwise the
     * exception path reports to handler. size drives both the loop and source_total, and entries
     * past size are never sent.
     */
    public static NasDaemonTaskState multiMove(QCL_Session session, String srcPath, ArrayList<String> name, int size, String destPath, Handler handler) {
        String response = "";
        NasDaemonTaskState status = new NasDaemonTaskState();
        status.setTaskType(2);
        try {
            String encodedSrcPath = URLEncoder.encode(getAvailableFolderPath(srcPath), "UTF-8");
            encodedSrcPath = replaceBlank(encodedSrcPath);
            String encodedDestPath = URLEncoder.encode(getAvailableFolderPath(destPath), "UTF-8");
            encodedDestPath = replaceBlank(encodedDestPath);
            // The first name goes in without a leading "&" and the loop adds the rest. For ["a
            // b","c"] and size 2 this gives "source_file=a%20b&source_file=c" and source_total=2.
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
     * Returns the server's "status" value. It returns 0 when there is no reply, an empty reply, no
     * "status" in the text, or any failure.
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
     * Same as getCopyStatus, but uses code 12 for cluster versions and task type 2 with
     * get_move_status otherwise.
     */
    public static NasDaemonTaskState getMoveStatus(QCL_Session session, String pid)
    {
        NasDaemonTaskState status = new NasDaemonTaskState();
        if(SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion()))
            status = getActionTaskStatus(session, pid, 12);
        else {
            status.setTaskType(2);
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
     * Sent as a GET with every parameter in the URL. Returns the server's "status", or 0 when the
     * reply lacks it or the request fails. Only fullPath decides whether the Qsync session id is
     * used.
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
     * Returns null on any failure and an empty list when the server reports total 0. Callers can
     * therefore tell "nothing found" apart from "search failed".
     */
    public static ArrayList<QCL_FileItem> search(QCL_Session session, Context context, boolean isQSIRCH, String keyword, String folderPath, String displayPath, String searchType,
                                                 String extensionName, String fileSizeType, String fileSize, String dateType, String beginDate,
                                                 String endDate, String ownerType, String owner, int sortType, int sortOrder, QBW_CommandResultController qbw_commandResultController) {
        ArrayList<QCL_FileItem> qcl_fileItems = new ArrayList<QCL_FileItem>();
        try {
            String availablePath = getAvailableFolderPath(folderPath);
            // A trailing separator is dropped before the path is sent, so "/Public/docs/" becomes
            // "/Public/docs".
            if(availablePath.endsWith("/")){
                availablePath = FilenameUtils.getFullPathNoEndSeparator(availablePath);
            }
            String destUrl = "";
            String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            String sid = "&sid=" + session.getSid();
            keyword = replaceBlank(URLEncoder.encode(keyword,"UTF-8"));
            // Firmware 4.0.0 or later, except ToGo boxes, gets search_ext with filters and up to
            // 65536 results. Everything else falls back to plain search, capped at 100 results
            // with no filters.
            if(QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()) && !session.isToGoBox())
            {
                String encodedPath = replaceBlank(URLEncoder.encode(availablePath,"UTF-8"));
                extensionName = replaceBlank(URLEncoder.encode(extensionName,"UTF-8"));
                destUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile +
                        "func=search_ext" + sid
                        + "&keyword=" + keyword
                        + "&searchType=" + searchType + "&fileSizeType=" + fileSizeType + "&ownerType=" + ownerType + "&dateType=" + dateType
                        + "&path=" + encodedPath + "&folderCount=1&folders=" + encodedPath + "&limit=65536&start=0" + "&dateField=0&v=1";
                // Each filter is appended only for the selector values that use it. Extension
                // applies for searchType "1", size for fileSizeType "2" or "3", and owner for
                // ownerType "2". Dates apply as a begin/end pair for dateType "4" and as a single
                // date for "1" to "3".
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
            // Natural sort is only requested from firmware 4.1.0 on. A sortType outside 0 to 3
            // adds no sort parameter, so the server's default applies.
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

            // Only 0 means ascending; any other value sorts descending.
            if (sortOrder == 0) {
                // by ascending
                destUrl += "&dir=ASC";
            } else {
                // by descending
                destUrl += "&dir=DESC";
            }
            // Hidden files are shown only when the stored preference is exactly 1. A null context
            // or a missing preference sends hidden_file=0.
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

            String response = getRequest(destUrl, session, 120000, 120000);
            String server_uniqueID = session.getServer().getUniqueID();
            JSONObject jsonResponse = new JSONObject(response);
            String total = jsonResponse.getString("total");
            // The fragment's total is updated before the items are parsed, and it is updated even
            // when it is 0.
            NasFileListFragment.setTotal(Integer.valueOf(total));
            if (Integer.valueOf(total) == 0) {
                return qcl_fileItems;
            }
            long stime = System.currentTimeMillis();
            // Unknown fields are ignored and field names match regardless of case, so extra or
            // differently cased keys in the reply do not abort parsing.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
            SimpleModule simpleModule = new SimpleModule();
            qcl_fileItems = new ArrayList<QCL_FileItem>();
            get_list.FileItemCreator itemCreator = new get_list.FileItemCreator(qcl_fileItems,session.getFirmwareVersion(),
                    showHiddenFiles, availablePath, displayPath, session, server_uniqueID, qbw_commandResultController);
            // The custom deserializer fills qcl_fileItems as a side effect while reading "datas".
            // That is why the value returned by readValue is discarded.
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

    public static ArrayList<QCL_FileItem> search(QCL_Session session, Context context, String fullPath, String displayPath, String searchField,
                                                 int sortType, int sortOrder, QBW_CommandResultController qbw_commandResultController)
    {
        // Plain keyword search. Every selector is "0" or "", so none of the optional filters are
        // appended and Qsirch is not requested.
        return search(session, context, false, searchField, fullPath, displayPath, "0", "", "0", "0","0", "", "", "0", "0", sortType, sortOrder, qbw_commandResultController);
    }

    /**
     * Only the last segment of filePath is looked up, inside remotePath. Returns true only when
     * some entry has an epochmt other than "" and "0". A missing file, an unexpected reply or any
     * failure gives false.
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
            // The Qsync session id is preferred whenever one exists.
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
            // This text check comes before JSON parsing, so replies without a modification time
            // skip the parse entirely.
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

        // Slots are reset to "" before the request. A failed or empty reply still yields four
        // empty strings, unless building the URL itself throws.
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

                // local_ip_list wins over local_ip when it is present and non-empty.
                if ( localIP == null || localIP.equals("")) {
                    localIP = object.getString("local_ip");
                    if (localIP != null)
                        domainIpList[0] = localIP;
                } else
                    domainIpList[0] = localIP;

                // org.json's getString throws when a key is absent. A missing key therefore stops
                // the reading, and it and the later slots stay "".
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

    /**
     * Returns the body with every line ending in "\n", or "" when the connection or the first read
     * fails. A failure partway through reading returns the lines read so far.
     */
    public static String getRequest(String reqUrl, QCL_Session session, int DataInterval) {
        StringBuilder response = null;
        BufferedReader in;
        try {
            if (session.getSSL().equals("https://")) {
                URL url = new URL(reqUrl);
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                // Certificate handling depends on the stored server: its unique ID and
                // certificate-pass flag apply when a server is present, and setConnectionPass is
                // used otherwise.
                if (null != session.getServer())
                    CommonResource.setConnectionInfo(conn, session.getServer().getUniqueID(), session.getServer().isSslCertificatePass(), null);
                else
                    CommonResource.setConnectionPass(conn, null);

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
                // Only the plain HTTP path logs the response code.
                DebugLog.log("Connection_response_code" + conn.getResponseCode());
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            }
            String inputLine;
            response = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine + "\n");
            }
            in.close();
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return (response != null ? response.toString() : "");
    }

    public static String getRequest(String reqUrl, QCL_Session session) {
        // The default of 30 seconds gives a 30000 ms connect timeout and a 60000 ms read timeout.
        return getRequest(reqUrl, session, 30);
    }
}
