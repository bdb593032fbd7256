package com.zendavel.qsync.controller;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.HttpRequestConfig;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.debugtools.DebugLog;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build requests against the CGI file chosen by the server's Qsync version.
 * Failures are reported by return values (false, "", 0 or an unparsed NasDaemonTaskState) rather
 * than thrown, and some methods also post a Message to a handler.
 */
public class ListController {

    /**
     * Returns true only when the server confirms. A null session, a failed request or malformed
     * JSON all give false.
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
            // The outer status value is not used, but getString throws when it is missing, so the
            // call then returns false.
            jsonObject.getString("status");
            // response holds a JSON document as a string. Only its inner status "0" counts as
            // success.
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
            // Unlike dmcSetVolume, success is read from the top-level status.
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
     * The checks run in this order, so an extension found in more than one table gets the first
     * matching type. Unknown extensions give an empty string, and a null ext throws.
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
        // The other names are compared after lowercasing, so "Photos" also matches. A null fName
        // throws.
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
     * Returns the size string only when the server answers status 1 with a size field. Any other
     * outcome returns "".
     */
    public static String getFolderSize(QCL_Session session, String folderPath, String folderName, Handler handler){
        String destUrl = "";
        String response = "";
        try {
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            // URLEncoder uses form encoding, which turns spaces into "+". replaceBlank runs on the
            // encoded result.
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
                    // This is a substring test on the raw text. If "size" appears only elsewhere,
                    // getString throws and the handler path runs.
                    if (response.contains("size")){
                        return j.getString("size");
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            if (handler != null) {
                // The receiver gets the exception wrapped in a new Exception as obj. It also gets
                // the raw response under "response", which is empty when the failure came before
                // the request.
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = (Exception) (new Exception(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return "";
    }

    /**
     * Returns the server status. 0 is returned both for an empty response and on failure, so these
     * cannot be told apart from a server status of 0.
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
            // Paths under /home/.Qsync use the Qsync session id instead of the regular one.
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
                int status = j.getInt("status");
                return status;
            }
        } catch (Exception e) {
            DebugLog.log(e);

            if (handler != null) {
                Message msg = Message.obtain();
                if (msg != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", response);
                    msg.obj = (Exception) (new Exception(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return 0;
    }
    /**
     * On failure the caller gets a freshly constructed NasDaemonTaskState, plus a Message when a
     * handler is given.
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
                    // Unlike the other methods, obj here is the caught exception itself, not a new
                    // wrapping Exception.
                    msg.obj = (Exception) e;
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }

    public static NasDaemonTaskState deleteAfterCheck(QCL_Session session, boolean empty,String path,String fName,long fSize, long lastModifyTime){
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            final String sid_2 = session.getSid();
            final String cgiFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            final String qsyncUrl = session.getSSL() + session.getServerHost() + session.getPort() + cgiFile;

            String f_path = QCL_EncodeStringHelper.urlEncode(SyncUtils.formatPath(path,fName));
            // This default command is used when empty is true. It sends check_qbox_file_type=1 and
            // no size or time checks.
            String destCmd = "&file_name=%s&file_total=1&path=%s" +
                    "&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
            if(!empty) {
                // Files are also checked against their size and modification time
                destCmd = "&file_name=%s&file_total=1&path=%s" +
                        "&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
            }

            // When empty is true, destCmd has only three %s, so fSize and the seconds value are
            // extra arguments that String.format ignores. Otherwise lastModifyTime is taken as
            // milliseconds and sent in whole seconds, e.g. 1234567 becomes 1234.
            String serviceRequestContext = String.format(Locale.US,destCmd,
                    QCL_EncodeStringHelper.urlEncode(fName),
                    QCL_EncodeStringHelper.urlEncode(path),
                    f_path,
                    fSize,
                    (lastModifyTime/1000));
            String qsyncRequest = qsyncUrl + "func=delete&sid=" + sid_2;

            final String response = HttpRequestHelper.post(qsyncRequest,session, serviceRequestContext, 120);
            DebugLog.log("170722 - deleteAfterCheck response:"+response);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            objectMapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

            final JsonNode jsonNode = objectMapper.readTree(response);
            final int status = jsonNode.at("/status").asInt();

            // Only the statuses listed here are copied into nState. Any other value, including the
            // 0 that asInt gives when "status" is missing, leaves nState as constructed.
            switch (status) {
                case 1:
                    nState.setStatus(1);
                    break;
                case -40:
                    nState.setStatus(-40);
                    break;
                case -41:
                    nState.setStatus(-41);
                    break;
                case -42:
                    nState.setStatus(-42);
                    break;
                case -43:
                    nState.setStatus(-43);
                    break;
                case 4:
                    nState.setStatus(4);
                    break;
            }

        } catch (Exception e) {
            // Failures here are neither logged nor sent to a handler. The caller gets the
            // untouched NasDaemonTaskState, the same as for an unlisted status.
            return nState;
        }

        return nState;
    }

    /**
     * The sid, encoded path and names are built before the request. Any failure leaves the
     * returned state as constructed.
     */
    public static NasDaemonTaskState multiDelete(QCL_Session session, String path, ArrayList<String> name, long count,Handler handler) {
        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            String sid = session.getSid();
            String encodePath = URLEncoder.encode(path, "UTF-8");
            encodePath = replaceBlank(encodePath);
            // name.get(0) is read unconditionally, so an empty list throws and is reported through
            // the handler. Only the first count names are sent, and count must not exceed
            // name.size().
            String encodeName = "file_name="+ replaceBlank(URLEncoder.encode(name.get(0), "UTF-8"));
            for(int j =1;j < count; j++){
                encodeName += "&file_name="+ replaceBlank(URLEncoder.encode(name.get(j), "UTF-8"));
                Log.i("ListController", "@multiDelete(), name: "+name.get(j));
                Log.i("ListController", "@multiDelete(), encodedName: "+replaceBlank(URLEncoder.encode(name.get(j), "UTF-8")));
            }
            // The session id is chosen from path alone.
            if(path.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }

            Log.i("ListController", "@multiDelete(), path: "+path);
            Log.i("ListController", "@multiDelete(), encodedPath: "+encodePath);
            Log.i("ListController", "@multiDelete(), encodedFileName: "+encodeName);
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile + "func=delete&sid=" + sid;
            // Names go in the POST body rather than the URL. For count 2 the body has the form
            // "&path=<p>&file_total=2&v=1&file_name=<a>&file_name=<b>".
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
                    msg.obj = (Exception) (new Exception(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }
    /**
     * Always sends the regular session id. Returns the server status, or 0 when there is no
     * response, no "status" text, or parsing fails.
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
                    // This is a substring test on the raw text, so a "status" elsewhere still
                    // reaches getInt, which then throws and gives 0.
                    if (jsonString.contains("status")) {
                        int status = j.getInt("status");
                        return status;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }
    public static NasDaemonTaskState getDeleteStatus(QCL_Session session, String pid){
        NasDaemonTaskState nState = new NasDaemonTaskState();
        // "-1" returns a default state without any request. A null pid throws.
        if (pid.equals("-1")) {
            return nState;
        }
        // When validNASFWversion accepts "4.3.0" against the session firmware, the status comes
        // from the daemon list filtered by this pid. Otherwise get_delete_status is used.
        if (QCL_FirmwareParserUtil.validNASFWversion("4.3.0", session.getFirmwareVersion())) {
            nState = getActionTaskStatus(session, pid, 100001);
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
    public static NasDaemonTaskState copyFile(QCL_Session session, String path,String absPath, String target,Handler handler) {
        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        try {
            String sid = session.getSid();
            // The check uses path and target as passed in, before target is replaced by
            // getAvailableFolderPath below. Either one under /home/.Qsync switches to the Qsync
            // session id.
            if(path.startsWith("/home/.Qsync") || target.startsWith("/home/.Qsync"))
            {
                sid = session.getQsyncSid();
            }
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            target = ListController.getAvailableFolderPath(target);
            String p = ListController.getAvailableFolderPath(path);
            String encodePath = URLEncoder.encode(p, "UTF-8");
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
                    msg.obj = (Exception) (new Exception(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }
    public static NasDaemonTaskState multiCopy(QCL_Session session, String path,ArrayList<String> absPaths,int size, String target,Handler handler) {
        String destUrl = "";
        String response = "";
        NasDaemonTaskState nState = new NasDaemonTaskState();
        // Task type 3 is set before the request, so it is present even when the copy fails.
        nState.setTaskType(3);
        try {
            String availableTarget = ListController.getAvailableFolderPath(target);
            String p =ListController.getAvailableFolderPath(path);
            String encodePath = URLEncoder.encode(p, "UTF-8");
            encodePath = replaceBlank(encodePath);
            String encodeTarget = URLEncoder.encode(availableTarget, "UTF-8");
            encodeTarget = replaceBlank(encodeTarget);

            // As in multiDelete, absPaths.get(0) is read unconditionally. size, not
            // absPaths.size(), sets how many entries are sent and the source_total value.
            String encodedFileName = "source_file="+replaceBlank(URLEncoder.encode(SyncUtils.formatDirNoEndSeparator(absPaths.get(0)), "UTF-8"));
            for(int i = 1;i<size;i++){
                encodedFileName+="&source_file="+replaceBlank(URLEncoder.encode(SyncUtils.formatDirNoEndSeparator(absPaths.get(i)), "UTF-8"));
            }
            String sid_1 = session.getSid();
            // The check uses the original path and target, not the getAvailableFolderPath results.
            if(path.startsWith("/home/.Qsync") || target.startsWith("/home/.Qsync"))
            {
                sid_1 = session.getQsyncSid();
            }
            DebugLog.log("encodedFileName: "+encodedFileName);
            DebugLog.log("encodedFileName.length(): "+encodedFileName.length());
            String functionFile = HttpRequestConfig.getCgiFile(session.getServer().getQsyncVersion());
            destUrl = session.getSSL() + session.getServerHost() + session.getPort() + functionFile+"func=copy&sid="+sid_1;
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
                    msg.obj = (Exception) (new Exception(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
        return nState;
    }

    /**
     * Always sends the regular session id. Returns the server status, or 0 when there is no
     * response, no "status" text, or parsing fails.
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
                        int status = j.getInt("status");
                        return status;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return 0;
    }

    public static NasDaemonTaskState getActionTaskStatus(QCL_Session session, String pid,int action){
        NasDaemonTaskState nState = new NasDaemonTaskState();
        nState.setTaskType(action);
        // A null session or a null or empty pid returns a state carrying only the task type,
        // without any request.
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
            // The filter depends on action. 100001 asks for this one pid, 1 to 100000 asks for
            // that task type owned by the session user, and any other value sends the list request
            // with no filter.
            if(action == 100001){//For Multi file delete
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
                // pid must parse as an int. Otherwise the NumberFormatException is caught below,
                // and only the task type is set on the returned state.
                int inputPid = Integer.valueOf(pid).intValue();
                // If total is 0 or datas is absent, nothing beyond the task type is set. So an
                // empty list does not count as success, unlike a list that merely lacks this pid.
                if (total > 0 && j.has("datas")) {
                    // datas is read as text and parsed again as an array.
                    JSONArray jsonArray = new JSONArray(j.getString("datas").toString());
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        int resPid = obj.getInt("pid");
                        // Entries with pid 0 or below are skipped, so an inputPid of 0 or less
                        // never matches and ends in setStatusSuccess.
                        if (resPid > 0) {
                            if (inputPid == resPid) {
                                isFound = true;
                                // The filename value is not used, but getString throws when the
                                // key is missing, which aborts the whole lookup.
                                obj.getString("filename");
                                int copying = obj.getInt("copying");
                                String percent = obj.getString("percent");
                                DebugLog.log("copying :" + copying);
                                DebugLog.log("percent :" + percent);
                                DebugLog.log("inputPid :" + inputPid);
                                // percent is truncated, not rounded: "57.9" is stored as 57. A
                                // null or empty percent gives 0.
                                float nPercent = 0;
                                if (percent != null && !percent.isEmpty())
                                    nPercent = (float) Float.parseFloat(percent);
                                nState.setCopying(copying);
                                nState.setPercent((int)nPercent);
                                nState.setPid(inputPid);
                                // copying 0 or 1 maps to status 6, 2 maps to 1, and any other
                                // value maps to -3.
                                if(copying == 0 || copying == 1 ){
                                    nState.setStatus(6);
                                }else if(copying == 2){
                                    nState.setStatus(1);
                                }else{
                                    nState.setStatus(-3);
                                }
                                break;
                            }
                        }
                    }
                    // No matching record in the task list: the task is treated as done
                    if(!isFound) {
                        nState.setStatusSuccess(inputPid);
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return nState;
    }
}
