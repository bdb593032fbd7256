/*
 * Builds and sends HTTP requests to a NAS file service's CGI endpoints for a sync client,
 * returning each raw response body as a string. Most public methods follow one path: check their
 * required arguments, pick a qsync/qsyncsrv.cgi or a filemanager/utilRequest.cgi template from
 * SyncUtils.isUseQsyncClustor on the server's version, fill it with String.format under Locale.US,
 * prepend http or https from the server's SSL flag, and pass the URL to httpRequestGet or
 * httpRequestPost. Those two helpers register the connection on the caller's
 * QBW_CommandResultController, read the whole body line by line and finish by storing a numeric
 * result code there, so callers read the outcome from that object rather than from the returned
 * string. Login, getAuthSid and getQsyncNasIdInfoWithoutLogin need no sid, while most other calls
 * require one. The static helpers near the end only build download or thumbnail URLs, or open a
 * POST connection, for an existing session.
 */
package com.zendavel.qsync.filestation;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_AndroidDevice;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MD5;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

/**
 * Holds only the Android context; each request builds its URL from the arguments passed in and
 * reports its outcome through the caller's QBW_CommandResultController, so no request state is
 * kept in the instance between calls.
 */
public class CgiResult {
    /**
     * Prefix put in front of debug log messages from this class; the URL or error detail is
     * appended after it.
     */
    private final static String TAG = "CgiResult - ";
    private final static String DEFINE_HTTP 						= "http";
    private final static String DEFINE_HTTPS 						= "https";
    /**
     * Context used to read the Android ID for the login device id, to look up the app's User-Agent
     * name, and to hand to the connection setup for HTTPS; getAndroidId copes with it being null.
     */
    private Context mContext;

    /**
     * Keeps the given context for later requests; no other setup is done, so an instance can issue
     * requests at once.
     */
    public CgiResult(Context context) {
        mContext = context;
    }

    //************************************************************************
    // Login
    //************************************************************************
    public String Login(String host, String port, String deviceIdSuffix, String qsyncVersion, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Host and port are required before any URL is built: a null or empty value sets error
        // code 90 on commandResult, when one is given, and returns an empty string. No sid is
        // checked here.
        if(host == null || host.equals("") || port == null || port.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        // The uid sent to the server is an MD5 digest of device data joined with the server's
        // unique id and the caller's suffix, so the same phone logging in to the same server with
        // the same suffix sends the same value each time, while a different server gets a
        // different one.
        String loginDeviceIdStr = getLoginDeviceId(server.getUniqueID(),deviceIdSuffix);
        DebugLog.log("login deviceId:"+loginDeviceIdStr);
        String result = "";
        String buffer = "";
        try {
            buffer = QCL_EncodeStringHelper.urlEncode(server.getUsername());

            String pwdStr = server.getPassword();
            String pwd = QCL_PasswordEncode.ezEncode(pwdStr);

            // The device name is reduced to a restricted set before encoding: each character
            // outside a-z, A-Z, 0-9, '-' and '|' (the '|' inside the brackets is a literal)
            // becomes '-', so "My Phone 7" turns into "My-Phone-7". The template then sends it as
            // qbox_computer with a "Qsync-" prefix.
            String deviceName = QCL_EncodeStringHelper.urlEncode(QCL_AndroidDevice.getDeviceName().replaceAll("[^a-z|A-Z|0-9|-]", "-"));

            // The two templates differ only in the CGI path; both carry the same nine format slots
            // in the same order, so the single format call below works with either.
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv_login.cgi?user=%s&pwd=%s&qbox_user=%s&qbox_computer=Qsync-%s&uid=%s&qbox_device_type=%s&Qsync_client_version=%s"
                    : "://%s:%s/cgi-bin/filemanager/wfm2Login.cgi?user=%s&pwd=%s&qbox_user=%s&qbox_computer=Qsync-%s&uid=%s&qbox_device_type=%s&Qsync_client_version=%s";

            // Slots are filled in template order: host, port, encoded user, encoded password, the
            // fixed qbox_user value 1, device name, device id, the fixed device type 2, and the
            // client version passed in. Locale.US keeps the numbers in ASCII digits whatever the
            // phone's locale.
            String destUrl = String.format(Locale.US, strAPI, host, port, buffer, pwd, 1, deviceName, loginDeviceIdStr, 2 ,qsyncVersion);
            // The logged URL carries a masked password
            String logUrl = String.format(Locale.US, strAPI, host, port, buffer, "******", 1, deviceName, loginDeviceIdStr, 2 ,qsyncVersion);
            String destLogUrl = "";
            String destHttp = "";
            // Only the exact string "1" from getSSL selects https; any other value falls to http.
            // The real URL and the masked log URL get the same scheme, so the log shows the
            // address actually used.
            if(server != null && server.getSSL().equals("1")){
                destHttp = DEFINE_HTTPS + destUrl;
                destLogUrl = DEFINE_HTTPS + logUrl;
            } else {
                destHttp = DEFINE_HTTP + destUrl;
                destLogUrl = DEFINE_HTTP + logUrl;
            }

            DebugLog.log(TAG + "LOGIN_TAG - serverUid:"+server.getUniqueID()+", destUrl:" + destLogUrl);
            // An exception thrown while building the URL is logged and swallowed, leaving result
            // as ""; network failures are handled inside httpRequestGet, which records its own
            // code on commandResult.
            result = httpRequestGet(destHttp, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    private String getAndroidId(Context context) {
        // Returns "" when the context is null or the settings lookup throws, so getLoginDeviceId
        // still produces a digest, only from the remaining inputs.
        String androidId = "";
        try {
            if(context != null) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    /**
     * The inputs are joined with no separator before hashing: Android ID "a1", serial "S9", server
     * uid "U" and suffix "x" hash the string "a1S9Ux". getBytes uses the platform default charset.
     */
    private String getLoginDeviceId(String serverUid,String deviceIdSuffix){
        return QCL_MD5.getMD5((getAndroidId(mContext)+Build.SERIAL+serverUid+deviceIdSuffix).getBytes());
    }
    //************************************************************************
    // GetSystemInfo
    //************************************************************************
    public String getSystemInfo(String host,String port,QCL_Server server,int timeout,QBW_CommandResultController commandResult){
        // Only host and port are checked; the request goes to authLogin.cgi with no query at all,
        // so it carries neither a sid nor credentials, and the reply is returned unparsed.
        if(host == null || host.equals("") || port == null || port.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";

        try {
            String destUrl = "";
            destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/authLogin.cgi",host,port);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getQsyncNasIdInfoWithoutLogin
    //************************************************************************
    public String getQsyncNasIdInfoWithoutLogin(String host, String port, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        String result = "";
        // Same host and port guard as the other calls; the encoded user name is the only query
        // value, so neither a password nor a sid is sent in this request.
        if(host == null || host.equals("") || port == null || port.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        try {

            String user = QCL_EncodeStringHelper.urlEncode(server.getUsername());

            String destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/qsync/qsyncsrvPrepare.cgi?&user=%s",host,port, user);
            if (server != null && server.getSSL().equals("1")) {
                destUrl = DEFINE_HTTPS + destUrl;
            } else {
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: " + destUrl);
            result = httpRequestGet(destUrl, timeout, server, commandResult);

        } catch (Exception e) {
            DebugLog.log(e);
        }

        // httpRequestGet has already stored its code on commandResult, and it is read back here to
        // decide on a second request. The code is 97 when the first request ended in
        // FileNotFoundException and the follow-up getResponseCode call in httpRequestGet did not
        // throw.
        int errorCode = commandResult.getErrorCode();
        DebugLog.log(TAG + "errorCode:"+errorCode);

        // Fall back to the older prepare CGI when the new one is not found
        if(errorCode == 97){
            try {

                // The fallback reuses the same commandResult, so its code replaces the one from
                // the first attempt and its body becomes the returned result; for any first code
                // other than 97 the first body is returned unchanged.
                String user = QCL_EncodeStringHelper.urlEncode(server.getUsername());

                String destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/filemanager/qsyncPrepare.cgi?&user=%s",host,port, user);
                if (server != null && server.getSSL().equals("1")) {
                    destUrl = DEFINE_HTTPS + destUrl;
                } else {
                    destUrl = DEFINE_HTTP + destUrl;
                }

                DebugLog.log(TAG + "destUrl: " + destUrl);
                result = httpRequestGet(destUrl, timeout, server, commandResult);

            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
        return result;
    }
    //************************************************************************
    // getQsyncingFolderList
    //************************************************************************
    public String getQsyncingFolderList(boolean isLearnMoreAPI,String host, String port, String sid, QCL_Server server,int timeout, QBW_CommandResultController commandResult){
        // Session calls like this one add a non-empty sid to the required arguments. The test is
        // equals(""), with no trimming, so a sid made only of spaces passes the guard.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";

        // The server's version decides which CGI serves the request; the func name and parameters
        // are identical on both, so only the path changes.
        String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_syncing_folder_list&sid=%s"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_syncing_folder_list&sid=%s";

        try {
            String destUrl = String.format(Locale.US, strAPI,host,port,sid);
            // With isLearnMoreAPI set, detail=1 and refresh=0 are appended to the query, giving
            // for example "...&sid=abc&detail=1&refresh=0"; otherwise only func and sid are sent.
            if(isLearnMoreAPI){
                destUrl = destUrl + "&detail=1&refresh=0";
            }
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }

        return result;
    }
    //************************************************************************
    // enableQsyncStation
    //************************************************************************
    public String enableQsyncStation(String host, String port, String sid, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // No version check here: every server gets the same backup/qboxRequest.cgi path, with
        // fixed flags that apply the general setting and set Qbox_enable to 1.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {
            String destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/backup/qboxRequest.cgi?subfunc=qbox&apply=1&setQboxGeneral=1&Qbox_enable=1&sid=%s",host,port,sid);

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: " + destUrl);
            result = httpRequestGet(destUrl, timeout, server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getMediaFileMoreInfo
    //************************************************************************
    public String getMediaFileMoreInfo(String host, String port, String sid, QCL_Server server, String folderPath, String totalItemStr, ArrayList<String> fileNameArrayList, int timeout, QBW_CommandResultController commandResult){
        // Every argument here is required, the file list included; an empty list fails the guard
        // with code 90 instead of sending a stat request with no names.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || folderPath == null || folderPath.equals("") || totalItemStr == null || totalItemStr.equals("") || fileNameArrayList == null || fileNameArrayList.size() == 0){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {
            String buffer = "";
            // Builds the repeated file_name values: the first name fills the template's own
            // file_name slot and each later one is preceded by "&file_name=". For
            // ["a.jpg","b.png"] the buffer is "a.jpg&file_name=b.png", so the URL ends
            // "...&file_name=a.jpg&file_name=b.png".
            if (fileNameArrayList.size() > 0) {
                for (int i = 0; i < fileNameArrayList.size(); i++) {
                    buffer = buffer + QCL_EncodeStringHelper.urlEncode(fileNameArrayList.get(i));
                    if(i < fileNameArrayList.size() - 1) {
                        buffer = buffer+"&file_name=";
                    }
                }
            }

            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=%s&file_name=%s";

            // totalItemStr is inserted as given, so it is not compared with the list length; the
            // folder path is encoded here, while each file name was already encoded in the loop
            // above.
            String destUrl = String.format(Locale.US, strAPI,host,port,sid, QCL_EncodeStringHelper.urlEncode(folderPath), totalItemStr, buffer);

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: " + destUrl);

            result = httpRequestGet(destUrl, timeout, server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // setSyncStart
    //************************************************************************
    public String setSyncStart(String host, String port, String sid,int qsyncJobNumber, QCL_Server server,int timeout, QBW_CommandResultController commandResult){
        // Same guard as the other session calls; qsyncJobNumber itself is not range-checked and is
        // sent as the channel parameter.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_sync_start&sid=%s&channel=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_sync_start&sid=%s&channel=%s";

            // %s applied to an int prints its decimal value, so job 3 becomes "channel=3" in the
            // query.
            String destUrl = String.format(Locale.US, strAPI,host,port,sid,qsyncJobNumber);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: " + destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // setSyncDone
    //************************************************************************
    public String setSyncDone(String host, String port, String sid, int jobNumber, QCL_Server server,int timeout, QBW_CommandResultController commandResult){
        // jobNumber goes into the number parameter of qbox_sync_done, whereas setSyncStart sends
        // its job number as channel, so the two calls name the job differently.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_sync_done&sid=%s&number=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_sync_done&sid=%s&number=%s";

            // As in setSyncStart, the int fills a %s slot as plain decimal digits, e.g. job 12
            // gives "number=12".
            String destUrl = String.format(Locale.US, strAPI,host,port,sid,jobNumber);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: " + destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getAdInfo
    //************************************************************************
    public String getAdInfo(String host, String port, String sid, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // The template is chosen before the try block, so an exception while reading the server's
        // version is not caught by this method's handler and reaches the caller.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_ad_info&sid=%s"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_ad_info&sid=%s";

        String result = "";
        try {
            String destUrl = String.format(Locale.US, strAPI,host,port,sid);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: " + destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getUserList
    //************************************************************************
    public String getUserList(String host, String port, String sid, QtsFileStationDefineValue.UserType userType, int lower, int upper, String netbios, String domain, String keyword, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Besides host, port and sid, the paging bounds must satisfy 0 <= lower <= upper; lower 10
        // with upper 5 is rejected with code 90 before any request is made.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || lower < 0 || upper < 0 || lower > upper){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";

        // A null keyword becomes an empty filter and a non-null one is encoded; netbios and domain
        // are only defaulted to "" and go into the URL as given.
        if(keyword == null){
            keyword = "";
        }else{
            keyword = QCL_EncodeStringHelper.urlEncode(keyword);
        }

        if(netbios == null){
            netbios = "";
        }

        if(domain == null){
            domain = "";
        }

        // DOMAIN_USER maps to user_type 2 and every other user type to 1.
        int ServiceType = 1;
        switch (userType){
            case DOMAIN_USER:
                ServiceType = 2;
                break;
            default:
                ServiceType = 1;
                break;
        }

        try {
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_user_list&sid=%s&user_type=%s&lower=%s&upper=%s&netbios=%s&domain=%s&filter=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_user_list&sid=%s&user_type=%s&lower=%s&upper=%s&netbios=%s&domain=%s&filter=%s";

            // The numbers are turned into strings first, so every slot in the template is a %s;
            // the filled order is sid, user type, lower, upper, netbios, domain, filter.
            String destUrl = String.format(Locale.US, strAPI, host, port, sid, Integer.toString(ServiceType), Integer.toString(lower), Integer.toString(upper), netbios, domain, keyword);

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // isFolderCanbeShare
    //************************************************************************
    public String isFolderCanbeShare(String host, String port, String sid, String folderPath, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // folderPath is required along with host, port and sid; an empty path gets code 90.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || folderPath == null || folderPath.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_team_folder_check_nested&sid=%s&path=%s";
            // The newer CGI receives the path without its leading slash, so "/Team/Docs" becomes
            // "Team/Docs"; only one slash is removed, and the older CGI gets the path unchanged.
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                strAPI = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_check_nested&sid=%s&path=%s";
                if(folderPath.startsWith("/")) {
                    folderPath = folderPath.substring(1);
                }
            }

            // The path is encoded after the slash is stripped, so the startsWith test above sees
            // the raw path rather than its encoded form.
            String destUrl = String.format(Locale.US, strAPI,host,port,sid, QCL_EncodeStringHelper.urlEncode(folderPath));
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout, server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // shareTo
    //************************************************************************
    public String shareTo(String host, String port, String sid, int userNumber, ArrayList<String> userArray, String path, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // userArray may be empty but not null, and userNumber only has to be zero or more;
        // target_number comes from userNumber rather than from the list size, so the two are not
        // checked against each other.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || userNumber < 0 || userArray == null || path == null || path.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {
            String postData = "";
            // Each user becomes an indexed field counted from zero: ["ann","bo"] gives
            // "&target_name0=ann&target_name1=bo", which is later appended to the query fields in
            // the POST body.
            for(int i=0;i<userArray.size();i++){
                String userName = userArray.get(i);
                String buffer = "&target_name" + i + "=" + QCL_EncodeStringHelper.urlEncode(userName);
                postData += buffer;
            }

            // The newer CGI uses func qbox_team_folder_share_to and the older qbox_share_to; both
            // take target_number and file in the same slots.
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_share_to&sid=%s&target_number=%s&file=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_share_to&sid=%s&target_number=%s&file=%s";

            String destUrl = String.format(Locale.US, strAPI,host,port,sid,Integer.toString(userNumber),QCL_EncodeStringHelper.urlEncode(path));

            // The query part is sent as the POST body
            String pathString = "";
            // Split at '?': index 0 is the CGI address and index 1 the query after it. For
            // "://h:8080/cgi-bin/x.cgi?func=f&sid=s" the URL becomes "://h:8080/cgi-bin/x.cgi" and
            // the body "func=f&sid=s&target_name0=ann". Without a '?' the body would stay empty.
            String[] splitData = destUrl.split("\\?");
            if(splitData != null){
                destUrl = splitData[0];
                if(splitData.length > 1) {
                    pathString = splitData[1]+postData;
                }
            }
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            // The query fields and target names travel in the request body rather than the
            // address; httpRequestPost records the outcome code on commandResult.
            result = httpRequestPost(destUrl, pathString, timeout, server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getProcess
    //************************************************************************
    public String getProcess(String host, String port, String sid, String tid, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // tid is required and is sent as the pid parameter of qbox_get_progress; the reply is
        // returned unparsed for the caller to read.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || tid == null || tid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_progress&sid=%s&pid=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_progress&sid=%s&pid=%s";

            String destUrl = String.format(Locale.US, strAPI,host,port,sid, tid);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }

    //************************************************************************
    // getShareInfo
    //************************************************************************
    public String getShareInfo(String host, String port, String sid, String path, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || path == null || path.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_share_info&sid=%s&file=%s";
            // For the newer CGI the func becomes qbox_team_folder_get_info, the parameter becomes
            // path instead of file, and every "/home/.Qsync/" in the path is removed, so
            // "/home/.Qsync/Team" is sent as "Team".
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                strAPI = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_get_info&sid=%s&path=%s";
                path = path.replace("/home/.Qsync/","");
            }

            String destUrl = String.format(Locale.US, strAPI,host,port,sid, QCL_EncodeStringHelper.urlEncode(path));
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // acceptShare
    //************************************************************************
    public String acceptShare(String host, String port, String sid, String eventId, String displayName, String shareId, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // The guard requires eventId for both CGIs, although the newer branch sends display_name
        // and share_id instead; shareId and displayName are not checked here.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || eventId == null || eventId.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {

            String destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_accept_share&sid=%s&event_id=%s",host,port,sid,eventId);
            // When the version selects the newer CGI, the whole URL is rebuilt from a second
            // template, replacing the one just built; displayName is encoded but shareId is
            // inserted as given.
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_accept_share&sid=%s&display_name=%s&share_id=%s",host,port,sid,QCL_EncodeStringHelper.urlEncode(displayName),shareId);
            }

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // denyShare
    //************************************************************************
    public String denyShare(String host, String port, String sid, String eventId, String shareId, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || eventId == null || eventId.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_deny_share&sid=%s&event_id=%s";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                strAPI = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_deny_share&sid=%s&share_id=%s";
                // Assigning shareId to eventId lets one format call serve both templates: the same
                // fourth slot becomes event_id for the older CGI and share_id for the newer one.
                // The guard above still checks eventId, not shareId.
                eventId = shareId;
            }

            String destUrl = String.format(Locale.US, strAPI,host,port,sid,eventId);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }

    //************************************************************************
    // leaveShare
    //************************************************************************
    public String leaveShare(String host, String port, String sid, String eventId, String shareId, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || eventId == null || eventId.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_leave_share&sid=%s&event_id=%s";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                strAPI = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_leave_share&sid=%s&share_id=%s";
                // Same slot reuse as denyShare: the fourth format argument is eventId for the
                // older CGI and shareId for the newer one, since each template has exactly four
                // slots.
                eventId = shareId;
            }

            String destUrl = String.format(Locale.US, strAPI,host,port,sid,eventId);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // unshare
    //************************************************************************
    public String unshare(String host, String port, String sid, String shareId, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Only shareId identifies the share; both CGIs take it as share_id, the newer one through
        // func qbox_team_folder_unshare_ex, and it is inserted without encoding.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || shareId == null || shareId.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_unshare_ex&sid=%s&share_id=%s"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_unshare&sid=%s&share_id=%s";

        String result = "";
        try {
            String destUrl = String.format(Locale.US, strAPI,host,port,sid,shareId);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // deleteAfterCheck
    //************************************************************************
    public String deleteAfterCheck(QCL_Session session, String path, String fileName, boolean isFolder, long localFileSize, long localModifyDate, int timeout, QBW_CommandResultController commandResult){
        // Host, port, sid and server come from the session instead of separate arguments. A null
        // session returns "" without touching commandResult, while the other calls set code 90 on
        // bad input.
        if(session == null){
            return "";
        }
        QCL_Server server = session.getServer();
        String strAPI = "";
        String sid = session.getSid();
        // Folders and files use different query sets: the folder template sends
        // check_qbox_file_type=1 with six slots, while the file template sends
        // check_qbox_file_type=0 and adds check_qbox_file_size and check_qbox_file_time slots.
        if(isFolder){
            strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";
            strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=1";

        }else{
            strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
            strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=delete&sid=%s&file_name=%s&file_total=1&path=%s&check_qbox_file_profile=1&check_qbox_file_path=%s&check_qbox_file_exist=1&check_qbox_file_type=0&check_qbox_file_size=%s&check_qbox_file_time=%s";
        }

        // The combined remote path is computed from the raw values before they are encoded, so
        // SyncUtils.formatPath sees real separators; each of the three values is then encoded on
        // its own.
        String remotePickPath = SyncUtils.formatPath(path,fileName);
        fileName = QCL_EncodeStringHelper.urlEncode(fileName);
        path = QCL_EncodeStringHelper.urlEncode(path);
        remotePickPath = QCL_EncodeStringHelper.urlEncode(remotePickPath);
        // The server expects seconds
        localModifyDate = localModifyDate/1000;

        String result = "";
        try {
            // Eight arguments go to every template. The folder template has only six slots and
            // String.format ignores extra arguments, so size and time are dropped for folders. The
            // time was divided by 1000 above with integer division, so 5,250 ms becomes 5.
            String destUrl = String.format(Locale.US, strAPI, session.getServerHost(), session.getPortInt(), sid, fileName, path, remotePickPath, localFileSize, localModifyDate);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout, server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getFileStat
    //************************************************************************
    public String getFileStat(String host, String port, String sid, String dir, String fileName, QtsFileStationDefineValue.PrivilegeType privilegeType, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // dir and fileName are both required; unlike most calls here, the address is always the
        // older filemanager CGI, whatever the server version.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || dir == null || dir.equals("") || fileName == null || fileName.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        // GET sends get_privilege=1 and DO_NOT_GET sends 0; the initial "0" is what goes out when
        // neither case matches.
        String privilegeTypeStr = "0";
        switch (privilegeType){
            case DO_NOT_GET:
                privilegeTypeStr = "0";
                break;
            case GET:
                privilegeTypeStr = "1";
                break;
        }

        String result = "";
        try {
            String destUrl = String.format(Locale.US, "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=stat&sid=%s&path=%s&file_total=1&file_name=%s&get_privilege=%s",host,port,sid, QCL_EncodeStringHelper.urlEncode(dir), QCL_EncodeStringHelper.urlEncode(fileName), privilegeTypeStr);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getMyEvent
    //************************************************************************
    public String getMyEvent(String host, String port, String sid, QtsFileStationDefineValue.EventType eventType, int eventStatus, int lower, int upper, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Same paging rule as getUserList: negative bounds or lower above upper fail with code 90.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || lower < 0 || upper < 0 || lower > upper){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";

        // Each event type maps to its own number: ALL 0, SEND 1, RECEIVE 2, SHARE 4, SHARED 8.
        // eventStatus is passed through unchanged as a decimal string.
        int eventTypeInt = 0;
        switch (eventType){
        case ALL:
            eventTypeInt = 0;
            break;
        case SEND:
            eventTypeInt = 1;
            break;
        case RECEIVE:
            eventTypeInt = 2;
            break;
        case SHARE:
            eventTypeInt = 4;
            break;
        case SHARED:
            eventTypeInt = 8;
            break;
        }

        // The newer CGI uses func qbox_team_folder_get_list with the same five parameters, so the
        // single format call below fills either template.
        String strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_my_event&sid=%s&event_type=%s&event_status=%s&lower=%s&upper=%s";
        if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
            strAPI = "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_get_list&sid=%s&event_type=%s&event_status=%s&lower=%s&upper=%s";
        }

        try {
            String destUrl = String.format(Locale.US, strAPI,host,port,sid,Integer.toString(eventTypeInt),Integer.toString(eventStatus),Integer.toString(lower),Integer.toString(upper));
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // removeEvent
    //************************************************************************
    @QsyncAnnotation.CGI(version = "4.2")
    public String removeEvent(String host, String port, String sid, String eventId, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Both CGIs use func qbox_remove_event with the same event_id parameter; only the path
        // depends on the server version.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")
                || eventId == null || eventId.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";
        try {
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_remove_event&sid=%s&event_id=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_remove_event&sid=%s&event_id=%s";

            String destUrl = String.format(Locale.US, strAPI,host,port,sid,eventId);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getShareMember
    //************************************************************************
    public String getShareMember(String host, String port, String sid, String shareId, int lower, int upper, QtsFileStationDefineValue.UserType userType, String netbios, String domain, String keyword, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // shareId and a valid lower..upper range are required; the user-type, netbios, domain and
        // keyword filters are optional.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("") || shareId == null || shareId.equals("")
                || lower < 0 || upper < 0 || lower > upper){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        String result = "";

        // domain, netbios and keyword are each defaulted to "" when null and then encoded, so all
        // three filter values pass through urlEncode here.
        if(domain == null){
            domain = "";
        }
        domain = QCL_EncodeStringHelper.urlEncode(domain);

        if(netbios == null){
            netbios = "";
        }
        netbios = QCL_EncodeStringHelper.urlEncode(netbios);

        if(keyword == null){
            keyword = "";
        }
        keyword = QCL_EncodeStringHelper.urlEncode(keyword);

        // Same user-type mapping as getUserList: DOMAIN_USER gives 2, anything else 1.
        int ServiceType = 1;
        switch (userType){
            case DOMAIN_USER:
                ServiceType = 2;
                break;
            default:
                ServiceType = 1;
                break;
        }

        String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_get_member&sid=%s&share_id=%s&lower=%s&upper=%s&user_type=%s&netbios=%s&domain=%s&filter=%s"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_share_member&sid=%s&share_id=%s&lower=%s&upper=%s&user_type=%s&netbios=%s&domain=%s&filter=%s";

        try {
            // The slot order differs from getUserList: share id, lower, upper and user type come
            // before netbios, domain and filter.
            String destUrl = String.format(Locale.US, strAPI,host, port, sid, shareId, Integer.toString(lower), Integer.toString(upper), Integer.toString(ServiceType), netbios, domain, keyword);

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // setShareMember
    //************************************************************************
    public String setShareMember(String host, String port, String sid, String shareId, int userNumber, ArrayList<ShareMemberInfo> arrayList, QCL_Server server, int timeout, QBW_CommandResultController commandResult){

        // arrayList must be non-null but may be empty; userNumber is not validated and is sent as
        // user_number regardless of how many members the list holds.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("") || shareId == null || shareId.equals("") || arrayList == null){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {
            String postData = "";

            int i = 0;

            // i counts entries from zero and numbers each member's fields, so the first member
            // yields action0 and user0 and the second action1 and user1.
            for(ShareMemberInfo shareMemberInfo : arrayList){
                String userName = shareMemberInfo.getEncodedName();

                String eventActionString = "1";
                // KICK_OUT maps to action "0" and SHARE_TO to "1"; the initial "1" stands for any
                // action matched by neither case.
                switch (shareMemberInfo.getEventAction()){
                    case KICK_OUT:
                        eventActionString = "0";
                        break;
                    case SHARE_TO:
                        eventActionString = "1";
                        break;
                }

                // getEncodedName is inserted without further encoding here, so the member info
                // must already hold a form-encoded name.
                String buffer =
                        "&action" + i + "=" + eventActionString +
                        "&user" + i + "=" + userName;

                // Only removals carry an event id: a KICK_OUT member with event id 7 adds
                // "&action0=0&user0=ann&event_id0=7", while a SHARE_TO member adds just
                // "&action1=1&user1=bo".
                if(eventActionString.equals("0")){
                    buffer += "&event_id" + i + "=" + shareMemberInfo.getEventId();
                }

                postData += buffer;
                i++;
            }

            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_team_folder_set_member&sid=%s&share_id=%s&user_number=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_set_share_member&sid=%s&share_id=%s&user_number=%s";

            String destUrl = String.format(Locale.US,strAPI,host,port,sid,shareId,Integer.toString(userNumber));

            // The query part is sent as the POST body
            String pathString = "";
            // As in shareTo, the query after '?' becomes the start of the POST body and the member
            // fields follow it, leaving the address with no query string.
            String[] splitData = destUrl.split("\\?");
            if(splitData != null){
                destUrl = splitData[0];
                if(splitData.length > 1) {
                    pathString = splitData[1]+postData;
                }
            }

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestPost(destUrl, pathString, timeout, server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getSharePolicy
    //************************************************************************
    public String getSharePolicy(String host, String port, String sid, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Reads the share policy using only the sid; the reply is returned unparsed.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {

            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_policy&sid=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_policy&sid=%s";

            String destUrl = String.format(Locale.US, strAPI, host, port, sid);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // setSharePolicy
    //************************************************************************
    public String setSharePolicy(String host, String port, String sid,QtsFileStationDefineValue.SharePolicy sharePolicy, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }

        // The policy is sent as one number: CHECK 16, DENY 32, ALLOW 64. The starting value 16 is
        // what goes out if the switch matches no case.
        String sharePolicyParam = Integer.toString(16);
        switch (sharePolicy){
            case CHECK:
                sharePolicyParam = Integer.toString(16);
                break;
            case DENY:
                sharePolicyParam = Integer.toString(32);
                break;
            case ALLOW:
                sharePolicyParam = Integer.toString(64);
                break;
        }

        String result = "";
        try {

            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_set_policy&sid=%s&share_policy=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_set_policy&sid=%s&share_policy=%s";

            String destUrl = String.format(Locale.US, strAPI, host, port, sid, sharePolicyParam);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getSharePath
    //************************************************************************
    public String getSharePath(String host, String port, String sid, String shareId, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // The older filemanager CGI path is used for every server version, and shareId is sent as
        // share_id exactly as given.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("") || shareId == null || shareId.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {

            String strAPI = "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_share_path&sid=%s&share_id=%s";
            if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
            }

            String destUrl = String.format(Locale.US, strAPI, host, port, sid, shareId);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return result;
    }
    //************************************************************************
    // getNasStatus
    //************************************************************************
    public String getNasStatus(String host, String port, String sid, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Same guard and template choice as getSharePolicy, with func qbox_get_nas_status;
        // exceptions outside the request are printed rather than passed to DebugLog.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {

            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=qbox_get_nas_status&sid=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_status&sid=%s";

            String destUrl = String.format(Locale.US, strAPI, host, port, sid);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //************************************************************************
    // getVerifyNasStatus
    //************************************************************************
    public String getVerifyNasStatus(String host, String port, String sid, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {

            // This template carries only the sid and no func parameter; the reply is returned as
            // is for the caller to inspect.
            String strAPI = SyncUtils.isUseQsyncClustor(server.getQsyncVersion())
                    ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?sid=%s"
                    : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?sid=%s";

            String destUrl = String.format(Locale.US, strAPI, host, port, sid);
            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //************************************************************************
    // getXmlQsyncLog
    //************************************************************************
    public String getXmlQsyncLog(String host, String port, String sid, long beginTime, long endTime, String filterUser,String computerName, String action, String keyword, String limit, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Only host, port and sid are checked; the time range and filter values are not validated
        // here.
        if(host == null || host.equals("") || port == null || port.equals("") || sid == null || sid.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {

            // The free-text filters, user, computer and keyword, are encoded; action and limit go
            // into the URL as given.
            filterUser = QCL_EncodeStringHelper.urlEncode(filterUser);
            computerName = QCL_EncodeStringHelper.urlEncode(computerName);
            keyword = QCL_EncodeStringHelper.urlEncode(keyword);
            // The log endpoint is always qsync/qboxRequest.cgi, with no version check; beginTime
            // and endTime fill lower and upper, limit fills type, and longs format through %s as
            // plain decimal digits.
            String destUrl = String.format(Locale.US,"://%s:%s/cgi-bin/qsync/qboxRequest.cgi?sid=%s&subfunc=qbox&sort=1&genQboxLog=1&lower=%s&upper=%s&filteruser=%s&computer=%s&filteraction=%s&keyword=%s&type=%s",host,port,sid,beginTime,endTime,filterUser,computerName, action, keyword, limit);

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
            }

            DebugLog.log(TAG + "destUrl: "+destUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //**************************************************************************
    // getAuthSid
    //**************************************************************************
    public String getAuthSid(String host, String port, QCL_Server server, int timeout, QBW_CommandResultController commandResult){
        // Credentials come from server rather than from arguments, so server must be non-null;
        // host and port are the only inputs checked.
        if(host == null || host.equals("") || port == null || port.equals("")){
            if(commandResult != null){
                commandResult.setErrorCode(90);
            }
            return "";
        }
        String result = "";
        try {

            String user = QCL_EncodeStringHelper.urlEncode(server.getUsername());
            String pwdStr = server.getPassword();
            // The password is passed through QCL_PasswordEncode.ezEncode before it goes into the
            // query; the plain value is not placed in the URL.
            String pwd = QCL_PasswordEncode.ezEncode(pwdStr);
            String strAPI = "://%s:%s/cgi-bin/qsync/authLogin.cgi?user=%s&serviceKey=1&pwd=%s=&r=1";
            String destUrl = "";
            destUrl = String.format(Locale.US, strAPI,host,port, user, pwd);
            // The logged URL carries a masked password
            String logUrl = String.format(Locale.US, strAPI,host,port, user, "******");

            if(server != null && server.getSSL().equals("1")){
                destUrl = DEFINE_HTTPS + destUrl;
                logUrl = DEFINE_HTTPS + logUrl;
            }else{
                destUrl = DEFINE_HTTP + destUrl;
                logUrl = DEFINE_HTTP + logUrl;
            }

            DebugLog.log(TAG + "destUrl: "+logUrl);
            result = httpRequestGet(destUrl, timeout,server, commandResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //**************************************************************************
    public static HttpURLConnection genPostUrlDownloadOneFile(QCL_Session session, String remotePath, String fileName){
        // Static, so the instance helpers are not available; it builds the CGI address from the
        // session and lets HttpRequestHelper.postAndGetConnection send the POST and return the
        // open connection for the caller to read. The session and its server must be non-null,
        // since the version is read first.
        HttpURLConnection connection = null;

        // Both templates end at '?' with no parameters; the download parameters travel in the body
        // instead.
        String strAPI = SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?";

        String destUrl = String.format(Locale.US,strAPI,session.getServerHost(),session.getPortInt());
        if(session.getServer() != null && session.getServer().getSSL().equals("1")){
            destUrl = DEFINE_HTTPS + destUrl;
        }else{
            destUrl = DEFINE_HTTP + destUrl;
        }

        // remotePath and fileName are inserted as given, with no encoding here. source_total is
        // fixed at 1 and isfolder at 0, so each request asks for exactly one file.
        String postContent = String.format(Locale.US,"func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d",
                session.getSid(),
                remotePath,
                fileName,
                1
        );

        try {
            // An IOException is printed and null is returned, so the caller must check for a null
            // connection before reading from it.
            connection = HttpRequestHelper.postAndGetConnection(destUrl, session, postContent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return connection;
    }
    //**************************************************************************
    public static String genUrlDownloadOneFile(QCL_Session session, String remotePath, String fileName){
        // Builds the same download request as genPostUrlDownloadOneFile but as a GET URL with
        // every parameter in the query; no connection is opened, and remotePath and fileName are
        // inserted without encoding.
        String strAPI = SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=download&sid=%s&isfolder=0&source_path=%s&source_file=%s&source_total=%d";
        String fixDownloadDestUrl = String.format(Locale.US,strAPI,session.getServerHost(),session.getPortInt(),
                                                                    session.getSid(),
                                                                    remotePath,
                                                                    fileName,
                                                                    1);
        if(session.getServer() != null && session.getServer().getSSL().equals("1")){
            fixDownloadDestUrl = DEFINE_HTTPS + fixDownloadDestUrl;
        }else{
            fixDownloadDestUrl = DEFINE_HTTP + fixDownloadDestUrl;
        }
        return fixDownloadDestUrl;
    }
    //**************************************************************************
    public static String genUrlGetThumb(QCL_Session session, String remotePath, String fileName, int thumbWH){
        // The newer CGI also gets option=3; thumbWH fills size as an integer, so 200 gives
        // size=200. Only the URL string is returned, and fetching it is left to the caller.
        String strAPI = SyncUtils.isUseQsyncClustor(session.getServer().getQsyncVersion())
                ? "://%s:%s/cgi-bin/qsync/qsyncsrv.cgi?func=get_thumb&sid=%s&path=%s&name=%s&size=%d&option=3"
                : "://%s:%s/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid=%s&path=%s&name=%s&size=%d";
        String fixDownloadDestUrl = String.format(Locale.US,strAPI,session.getServerHost(),session.getPortInt(),
                session.getSid(),
                remotePath,
                fileName,
                thumbWH);
        if(session.getServer() != null && session.getServer().getSSL().equals("1")){
            fixDownloadDestUrl = DEFINE_HTTPS + fixDownloadDestUrl;
        }else{
            fixDownloadDestUrl = DEFINE_HTTP + fixDownloadDestUrl;
        }
        return fixDownloadDestUrl;
    }

    //************************************************************************
    private String httpRequestGet(String args, int timeout, QCL_Server server, QBW_CommandResultController commandResult){
        // Sends a GET to the full URL in args and returns the whole body, or "" on failure; the
        // result code is written to commandResult, when given, in the finally block, so any exit,
        // the early redirect return included, ends with a code stored.
        StringBuilder sb = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        boolean isCancel = false;
        // A one-element array rather than a plain boolean, because the anonymous HostnameVerifier
        // below can only capture effectively final locals but may still change an array element.
        boolean isNeedSSLCertification[] = {false};
        String result = "";
        // Overwritten on every outcome below: 81 for a non-empty body, 89 for an empty one, 94 for
        // a cancelled read, and the exception-specific codes in the catch blocks.
        int returnValue = 80;
        try {
            URL url = new URL(args);
            URLConnection uConnection = url.openConnection();
            // HTTPS connections get server-specific setup from setConnectionInfo before anything
            // else is configured; plain HTTP connections are used as opened.
            if(uConnection instanceof HttpsURLConnection){
                HttpsURLConnection httpsConnection = (HttpsURLConnection)uConnection;
                setConnectionInfo(httpsConnection,server,url.toString());
                conn = httpsConnection;
            }else{
                conn = (HttpURLConnection) uConnection;
            }

            if(conn instanceof HttpsURLConnection){
                ((HttpsURLConnection)conn).setHostnameVerifier(new HostnameVerifier(){
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        // The platform's default verifier decides first, and its verdict is logged
                        // together with the host name.
                        boolean sslValid = HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                        DebugLog.log("170626 - sslValid : " + sslValid  + ", hostname:" + s);
                        // When the default check fails and the server has no accepted certificate,
                        // the flag is raised so the finally block reports 102 even if the failure
                        // surfaced as some other exception.
                        if(!sslValid && !server.isSslCertificatePass()){
                            isNeedSSLCertification[0] = true;
                        }
                        // Only a valid host or a certificate accepted before is let through
                        return sslValid || server.isSslCertificatePass();
                    }
                });
            }
            conn.setRequestMethod("GET");

            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // Connection: close asks the server not to keep the socket alive, in line with the
            // disconnect done in finally after each request.
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            // The User-Agent header is set only when the helper returns a non-empty name;
            // otherwise the connection's default stays.
            String userAgent = QCL_CommandHelper.getAPPUserAgentName(mContext);
            if(userAgent !=null && userAgent.length()>0) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // With a server, the timeout comes from its last connect type through
            // HttpRequestHelper and the timeout argument is ignored; the argument applies only
            // when server is null. The same value serves as both connect and read timeout.
            if(server != null){
                int connectTimeOutMs = HttpRequestHelper.getTimeOutByConnectType(server.getLastConnectType());
                conn.setConnectTimeout(connectTimeOutMs);
                conn.setReadTimeout(connectTimeOutMs);
            }else{
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            // Registering the connection lets other code holding commandResult reach the live
            // connection while this request runs.
            if(commandResult != null){
                commandResult.setHttpUrlConnection(conn);
            }

            // The redirect probe runs only for plain http URLs and only while the command is not
            // cancelled; https URLs skip it and go straight to reading.
            if((conn instanceof HttpURLConnection) && (conn != null) && args != null && args.startsWith("http:")
                    && (commandResult == null || !commandResult.isCancelled())){
                // When getRedirectAddress reports a redirect, the target IP and port are copied
                // onto commandResult and the method returns "" without reading a body; 112 is the
                // code the finally block then stores, which CommandResultCodeToLoginResultCode
                // maps to 129.
                QCL_RedirectInfo rinfo = QCL_HelperUtil.getRedirectAddress(conn, args);
                if(rinfo != null){
                    returnValue = 112;
                    commandResult.setErrorCode(129);
                    commandResult.setRedirectIpAddress(rinfo.getRedirectIp());
                    commandResult.setRedirectPort(rinfo.getRedirectPort());
                    return result;
                }
            }

            // getInputStream sends the request; HttpURLConnection reports a 404 status by throwing
            // FileNotFoundException, which the catch below turns into 97.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            sb = new StringBuilder();
            String tempLine;
            // Each line is stored with a trailing "\n", so a two-line reply "a","b" comes back as
            // "a\nb\n". Cancellation is checked after every line, and once seen the partial body
            // is discarded.
            while ((tempLine = reader.readLine()) != null) {
                sb.append(tempLine+ "\n");
                if(commandResult != null && commandResult.isCancelled()){
                    isCancel = true;
                    sb = null;
                    break;
                }
            }

            if(sb != null){
                result = sb.toString();
            }

            // An empty body counts as failure: 94 when reading stopped for cancellation, 89
            // otherwise; any non-empty body gets 81.
            if(result != null && !result.equals("")){
                returnValue = 81;
            }else{
                if(isCancel){
                    returnValue = 94;
                }else{
                    returnValue = 89;
                }
            }

        } catch (SocketTimeoutException e){
            // Timeouts give 84; the later catches map FileNotFoundException to 97, SSLException to
            // 102, ConnectException to 103, and anything else, a malformed URL included, to 88.
            DebugLog.log(e);
            returnValue = 84;
        } catch (FileNotFoundException e){
            DebugLog.log(e);
            returnValue = 97;
        } catch (SSLException e){
            DebugLog.log(e);
            returnValue = 102;
        } catch (ConnectException e){
            DebugLog.log(e);
            returnValue = 103;
        }catch (Exception e) {
            returnValue = 88;
            DebugLog.log(e);
        } finally {
            // A failure while closing the reader replaces whatever code was reached with 96, even
            // after a successful read.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    DebugLog.log(io);
                    returnValue = 96;
                }
            }

            // After a 97, getResponseCode is called once more; if that throws, the code becomes
            // 96, otherwise 97 stands. getQsyncNasIdInfoWithoutLogin relies on 97 reaching
            // commandResult to try its older CGI.
            if(returnValue == 97 && conn != null){
                try{
                    conn.getResponseCode();
                }catch (IOException ex){
                    DebugLog.log(ex);
                    returnValue = 96;
                }

            }

            // Checked after the other adjustments, so a host name rejected by the verifier ends as
            // 102 whatever exception or close error came before.
            if(isNeedSSLCertification[0]){
                returnValue = 102;
            }

            // The connection is dropped after every request, successful or not.
            if(conn != null){
                conn.disconnect();
            }

            // The final code is written last, so it replaces any code set on commandResult earlier
            // in this call.
            if(commandResult != null){
                commandResult.setErrorCode(returnValue);
            }
        }
        return result;
    }
    //************************************************************************
    private String httpRequestPost(String args,String postData, int timeout, QCL_Server server, QBW_CommandResultController commandResult){
        // POST counterpart of httpRequestGet: the URL carries no query and postData is the body.
        // No hostname verifier is installed here and no redirect probe is made; the result code is
        // written to commandResult once the finally block has run.
        StringBuilder sb = null;
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        boolean isCancel = false;
        // Starts at 102 rather than 80, so a generic exception whose message mentions an
        // unverified host leaves this code in place.
        int returnValue = 102;
        DataOutputStream dos = null;
        String result = "";
        try {
            URL url = new URL(args);
            URLConnection uConnection = url.openConnection();
            if(uConnection instanceof HttpsURLConnection){
                HttpsURLConnection httpsConnection = (HttpsURLConnection)uConnection;
                setConnectionInfo(httpsConnection,server,url.toString());
                conn = httpsConnection;
            }else{
                conn = (HttpURLConnection) uConnection;
            }
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            String userAgent = QCL_CommandHelper.getAPPUserAgentName(mContext);
            if(userAgent !=null&&userAgent.length()>0)conn.setRequestProperty("User-Agent", userAgent);

            if(server != null){
                int connectTimeOutMs = HttpRequestHelper.getTimeOutByConnectType(server.getLastConnectType());
                conn.setConnectTimeout(connectTimeOutMs);
                conn.setReadTimeout(connectTimeOutMs);
            }else{
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
            }

            if(commandResult != null){
                commandResult.setHttpUrlConnection(conn);
            }

            // A null postData skips writing, so the request goes out with an empty body.
            if (postData != null) {
                dos = new DataOutputStream(conn.getOutputStream());
                // writeBytes writes only the low eight bits of each char, so the body must already
                // be ASCII; the callers build it from encoded values.
                dos.writeBytes(postData);
                dos.flush();
            }

            // The response is read with the same line-by-line loop as the GET path, with the same
            // per-line cancel check and trailing newlines.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            sb = new StringBuilder();
            String tempLine;
            while ((tempLine = reader.readLine()) != null) {
                sb.append(tempLine + "\n");
                if(commandResult != null && commandResult.isCancelled()){
                    isCancel = true;
                    sb = null;
                    break;
                }
            }

            if(sb != null){
                result = sb.toString();
            }

            if(result != null && !result.equals("")){
                returnValue = 81;
            }else{
                if(isCancel){
                    returnValue = 94;
                }else{
                    returnValue = 89;
                }
            }

        } catch (SocketTimeoutException e) {
            DebugLog.log(e);
            returnValue = 84;
        } catch (FileNotFoundException e){
            DebugLog.log(e);
            returnValue = 97;
        } catch (SSLHandshakeException e){
            // Only a handshake failure is caught as an SSL error here; other SSLExceptions fall to
            // the generic handler below.
            DebugLog.log(e);
            returnValue = 102;
        } catch (ConnectException e){
            DebugLog.log(e);
            returnValue = 103;
        } catch (Exception e) {
            // The message test is a plain substring match, and a null message counts as not
            // matching, so such an exception gets 88.
            DebugLog.log(e);
            // An unverified host keeps the SSL failure code
            if(e.getMessage() == null || !e.getMessage().contains("was not verified")){
                returnValue = 88;
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    DebugLog.log(io);
                    returnValue = 96;
                }
            }
            // The output stream is closed after the reader; a close failure on either one sets 96.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException io) {
                    DebugLog.log(io);
                    returnValue = 96;
                }
            }

            // Same 97 re-check as in httpRequestGet: a throwing getResponseCode turns it into 96.
            if(returnValue == 97 && conn != null){
                try{
                    conn.getResponseCode();
                }catch (IOException ex){
                    DebugLog.log(ex);
                    returnValue = 96;
                }
            }

            if(conn != null){
                conn.disconnect();
            }
        }
        // The code is stored once, after cleanup and disconnect have run.
        if(commandResult != null){
            commandResult.setErrorCode(returnValue);
        }
        return result;
    }

    //**************************************************************************
    private void setConnectionInfo(HttpsURLConnection connection,QCL_Server server,String urlString){
        // With a null server nothing is configured and the connection keeps its defaults;
        // otherwise the server's unique id, its accepted-certificate flag and the context go to
        // the common library's setConnectionInfo.
        if(server != null){
            QCL_QNAPCommonResource.setConnectionInfo(
                    connection
                    ,server.getUniqueID()
                    ,server.isSslCertificatePass()
                    ,mContext);
        }
    }
    //**************************************************************************
    // Maps a command result code to a login result code
    public static int CommandResultCodeToLoginResultCode(int sourceValue){
        // Any code not listed falls back to 2, for example 88, 89 or 97. Several cases share a
        // target: 85 and 104 both give 1, and 98, 99, 101 and 103 all give 70.
        int reValue = 2;
        switch (sourceValue){
            // 81, the code stored for a non-empty body, maps to 0.
            case 81:
                reValue = 0;
                break;
            case 84:
                reValue = 48;
                break;
            case 85:
            case 104:
                reValue = 1;
                break;
            case 94:
                reValue = 6;
                break;
            case 95:
                reValue = 61;
                break;
            case 98:
            case 99:
            case 101:
            case 103:
                reValue = 70;
                break;
            case 102:
                reValue = 41;
                break;
            // 112, the code httpRequestGet stores after detecting a redirect, becomes login code
            // 129.
            case 112:
                reValue = 129;
                break;
        }
        return reValue;
    }
    //**************************************************************************
}
