/*
 * Acts as a client for a NAS download service's HTTP API. Each public method builds either a GET
 * URL or a form-encoded POST body for one downloadstation/V4 or cgi-bin endpoint, and sends it
 * through QtsHttpConnection with one shared QtsHttpSession. It then maps the transport response
 * code to an exception type and parses the JSON reply into DS* value objects. The session holds
 * the host, both ports, the secure flag, the credentials and the SID, and it picks the https
 * scheme and SSL port when secure, otherwise http and the plain port. login must succeed first,
 * because it stores the SID that the later calls put into their URLs or bodies; a non-zero JSON
 * error is mostly turned into an exception.
 */
package com.zendavel.qdk.qtshttp.downloadstation;

import android.content.Context;
import android.net.Uri;

import com.zendavel.qdk.qtshttp.ExtraStationInterface;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.Qget.QtsNoTaskAvailableException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpForceSSLRedirectException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNetworkConnectionFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotInstallOrEnabledException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpPermissionDeniedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpSSLCertificateException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpServerNotExistException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpTaskFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpWrongPasswordException;
import com.zendavel.qdk.util.StringTranslator;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_CuidInfo;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance wraps one server connection; its mutable state is the session plus the sid, isAdmin
 * and userName fields that login fills in. Nothing here synchronizes access to those fields, so
 * concurrent login and request calls on one instance read whatever value was written last.
 */
public class DownloadStation implements DownloadStationInterface, ExtraStationInterface {
    /**
     * Values compared against the JSON "error" field of replies. login tells apart 4, 6, -1 and 0;
     * every other parser in this class only tests for 0 and treats any other value as a failure.
     */
    public static final int STATUS_INCORRECT_PARAMETERS_FOR_API = 3;
    public static final int STATUS_API_NOT_EXIST = 2;
    public static final int STATUS_SID_EXPIRED = 5;
    public static final int STATUS_FAILURE_LOGIN_NO_PERMISSION = 6;
    public final static int STATUS_FAILURE_LOGIN_PASSWORD_WRONG = 4;
    public final static int STATUS_FAILURE_LOGIN_NO_INSTALL_ENABLED = -1;
    public final static int STATUS_SUCCESS = 0;
    /**
     * Prefix put in front of every DebugLog message from this class, so its lines can be filtered
     * out of the shared log.
     */
    private static final String TAG = "[QNAP]---";
    /**
     * Scheme prefixes; each GET method appends "://host:port/path" to one of these, chosen by the
     * session's secure flag.
     */
    private static final String SSLON = "https";
    private static final String SSLOFF = "http";
    /**
     * Set only by a successful login whose reply carries a non-empty "admin" tag; it stays false
     * until then and keeps its last value if a later reply omits the tag.
     */
    private boolean isAdmin = false;
    /**
     * The SID as this class's own copy; login writes it together with the session SID, but setSid
     * changes only this copy. Config get/set, task query/count and addURLTask read this field,
     * while the other request methods read mSession.getSID(), so the two must be kept equal.
     */
    private String sid;
    /**
     * User name as reported back by the server in the login reply, not the name typed in; empty
     * until a login reply supplies a non-empty "user" tag.
     */
    private String userName = "";
    /**
     * Shared by every request: host, ports, secure flag, credentials, agent name, timeout, Android
     * context, server ID and, after login, the SID.
     */
    private QtsHttpSession mSession = new QtsHttpSession();


    /**
     * Copies the connection settings from serverInfo into the session, but takes the plain and SSL
     * ports from the explicit arguments rather than from serverInfo. No network call happens here;
     * nothing works against the server until login stores a SID.
     */
    public DownloadStation(QtsHttpServerInfo serverInfo, int portNum, int ssl_port_num, String staionName, int timeOutMilliseconds, Context context) {

        mSession.setHostName(serverInfo.getHostName());
        mSession.setComputerName(serverInfo.getComputerName());
        mSession.setUserName(serverInfo.getUserName());
        mSession.setPassword(serverInfo.getPassword());
        mSession.setSecureConnection(serverInfo.isSecureMode());
        mSession.setPortNum(portNum);
        mSession.setSSLPortNum(ssl_port_num);
        mSession.setAgentName(staionName);
        mSession.setTimeOutMilliseconds(timeOutMilliseconds);
        mSession.setContext(context);
        mSession.setServerID(serverInfo.getServerID());
        mSession.setIsKeepCertificate(serverInfo.shouldKeepCertificate());

    }

    public void logout() {
    }

    /**
     * Changes only the field copy of the SID; requests that read mSession.getSID() still use the
     * session value.
     */
    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Reports login state from the session SID, not from the sid field: null, "" or a blank string
     * such as "   " (empty after trim) all give false, and any other text gives true. The SID is
     * not checked with the server here.
     */
    public boolean isLogin() {
        String sid = mSession.getSID();
        if (sid != null) {
            if (sid.trim().length() == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the server-reported name stored by login, or "" if no login reply has supplied one.
     */
    public String getUserName() {
        return this.userName;
    }

    @Override
    public void updateHostNameAndPort(String hostName, boolean isSecure, int port) {
        mSession.setHostName(hostName);
        if (isSecure)
            mSession.setSSLPortNum(port);
        else
            mSession.setPortNum(port);

    }

    /**
     * Builds an application/x-www-form-urlencoded body: each name and value goes through
     * URLEncoder with UTF-8, and "&" goes between pairs but not before the first. For example the
     * pairs (user, "a b") and (pass, "x=") give "user=a+b&pass=x%3D". An empty list gives "", and
     * repeated names are kept, which lets addURLTask send several "url" pairs.
     */
    private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();
        boolean first = true;

        for (NameValuePair nvp : params) {
            // The flag turns false after the first pair, so every later pair is preceded by a
            // separator.
            if (first) {
                first = !first;
            } else {
                queryString.append("&");
            }
            queryString.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
            queryString.append("=");
            queryString.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
        }
        return queryString.toString();
    }

    /**
     * Fetches cgi-bin/authLogin.cgi on the given domain and port rather than the session host,
     * using the session's secure flag for the scheme only, and reads the "cuid" tag from the reply
     * text. It returns an empty QCL_CuidInfo when the inputs are missing or the content is null.
     */
    public QCL_CuidInfo getCuidInfoFromAuthLogin(String domainName, String nasPort, String sid, QBW_CommandResultController resultController) throws Exception {
        QCL_CuidInfo retCuidInfo = new QCL_CuidInfo();
        // Without braces, the inner if/else is the whole body of this if: an empty or null domain
        // or port returns an empty result before any request, and sets error code 90 on the
        // controller only when one was passed.
        if (domainName == null || domainName.equals("") || nasPort == null || nasPort.equals(""))
            if (resultController != null) {
                resultController.setErrorCode(90);
                return retCuidInfo;
            } else {
                return retCuidInfo;
            }


        int port = 0;
        String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
        try {
            // The port arrives as text, so "8080" becomes 8080, while a non-numeric value throws
            // NumberFormatException, which the catch passes up unchanged.
            port = Integer.parseInt(nasPort);
            // Locale.US keeps %d as plain ASCII digits; some device locales would otherwise format
            // the port with other digit characters and break the URL.
            String destURL = securePrefix + String.format(Locale.US, "://%s:%d/cgi-bin/authLogin.cgi", domainName, port);

            // The caller's result controller is attached to a fresh cancel controller, which is
            // handed to the request along with the session.
            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            cancelController.setObject(resultController);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);

            // The transport code is mapped to exceptions first: 84 and 96 give QtsHttpException,
            // 101 gives QtsHttpServerNotExistException, 102 gives QtsHttpSSLCertificateException.
            // Any other code falls to default, where the content is parsed as a reply.
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();

                    // Null content leaves the result's cuid unset; empty content sets cuid to "",
                    // and anything else is searched for the "cuid" tag.
                    if (jsonString != null) {
                        String cuid = "";
                        if (jsonString.equals(""))
                            cuid = "";
                        else {
                            QCL_CommonFunctions common = new QCL_CommonFunctions(jsonString);
                            cuid = common.getTagValue("cuid");
                        }

                        retCuidInfo.setCuid(cuid);

                    }
                    break;

            }

        } catch (Exception e) {

            throw e;
        }
        if (resultController != null) {
            resultController.setErrorCode(resultController.getErrorCode());
        }
        return retCuidInfo;
    }

    /**
     * Asks cgi-bin/qsync/qsyncsrvPrepare.cgi on the given domain and port for the CUID and MAC0
     * values of the given user. The reply is parsed as a JSON object, not by tag search as in
     * getCuidInfoFromAuthLogin; the empty-input guard and error code 90 work the same way.
     */
    public QCL_CuidInfo getCuidInfoFromQsyncPrepare(String domainName, String nasPort, String userName, QBW_CommandResultController resultController) throws Exception {
        QCL_CuidInfo retCuidInfo = new QCL_CuidInfo();
        if (domainName == null || domainName.equals("") || nasPort == null || nasPort.equals(""))
            if (resultController != null) {
                resultController.setErrorCode(90);
                return retCuidInfo;
            } else {
                return retCuidInfo;
            }


        int port = 0;
        String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
        try {
            port = Integer.parseInt(nasPort);
            // The user name is URL-encoded into the query string; the port passes through parseInt
            // first, so a bad port fails before any request is sent.
            String destURL = securePrefix + String.format(Locale.US, "://%s:%d/cgi-bin/qsync/qsyncsrvPrepare.cgi?user=%s", domainName, port, URLEncoder.encode(userName, "UTF-8"));

            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            cancelController.setObject(resultController);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);

            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                // Code 112 carries a "host:port" redirect target in the content, for example
                // "nas:8081" gives address "nas" and port "8081". Content that does not split into
                // exactly two parts, such as a value with extra colons, still throws the redirect
                // exception but without a target.
                case 112:
                    String[] reditect = httpResponse.getContent().split(":");
                    QtsHttpForceSSLRedirectException exception = new QtsHttpForceSSLRedirectException();
                    if (reditect.length == 2) {
                        exception.setRedirectIPAddress(reditect[0]);
                        exception.setRedirectPort(reditect[1]);
                    }
                    throw exception;

                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();

                    if (jsonString != null) {
                        String cuid = "";
                        String mac0 = "";
                        if (jsonString.equals(""))
                            cuid = "";
                        else {
                            // A JSON syntax error in non-empty content throws JSONException here,
                            // which the catch passes up.
                            JSONObject jsonObject = new JSONObject(jsonString);
                            // The substring test on the raw text guards getString, which throws
                            // when a key is missing; when a name is absent, cuid or mac0 stays "".
                            if (jsonString.contains("CUID")) //sometime, it will not be return in FW
                                cuid = jsonObject.getString("CUID");
                            if (jsonString.contains("MAC0")) //sometime, it will not be return in FW
                                mac0 = jsonObject.getString("MAC0");

                        }

                        // Both fields are always set once content is non-null, so an empty reply
                        // yields empty strings rather than unset values.
                        retCuidInfo.setCuid(cuid);
                        retCuidInfo.setMac0(mac0);
                    }
                    break;

            }

        } catch (Exception e) {

            throw e;
        }
        if (resultController != null) {
            resultController.setErrorCode(resultController.getErrorCode());
        }
        return retCuidInfo;
    }

    @Override
    public String getMACAddress0(QtsHttpCancelController cancelController) throws Exception {
        String mac = "";
        // The user name is encoded before the try block, so an encoding failure leaves the method
        // directly; the encoded form is then put into the query string.
        String userName = StringTranslator.replaceBlank(URLEncoder.encode(mSession.getUserName(), "UTF-8"));
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            // Same port rule as every GET method in this class: the secure flag swaps in the SSL
            // port, so http never goes to the SSL port or the reverse.
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The port is turned into a string and formatted with %s, and no Locale is passed,
            // unlike the cgi-bin calls above that use %d with Locale.US.
            String destURL = securePrefix + String.format("://%s:%s/cgi-bin/filemanager/qsyncPrepare.cgi?user=%s", mSession.getHostName(), String.valueOf(portNum), userName);
            DebugLog.log(TAG + "getMACAddress0 destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getMACAddress0 jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        mac = parser.getTagValue("MAC0");
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
        return mac;
    }

    /**
     * Reads the service environment from Misc/Env without a SID, so it can run before login. A
     * zero error fills app version, build, firmware, CPU, generic and home-folder flags plus the
     * current session SID; a non-zero error throws QtsHttpParameterInvalidException, and null
     * content returns an empty DSServerInfo.
     */
    @Override
    public DSServerInfo getDownloadStationInfo(QtsHttpCancelController cancelController)
            throws Exception {

        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Misc/Env", mSession.getHostName(), String.valueOf(portNum));
            DebugLog.log(TAG + "getDownloadStationInfo destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getDownloadStationInfo jsonString:" + jsonString);
                    DSServerInfo serverInfo = new DSServerInfo();
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // If the returned error value is not an integer text, parseInt throws
                        // NumberFormatException and the catch passes it up.
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error == STATUS_SUCCESS) {
                            serverInfo.setAppVersion(parser.getTagValue("app"));
                            serverInfo.setBuildDate(parser.getTagValue("build"));
                            serverInfo.setFirmware(parser.getTagValue("firmware"));
                            serverInfo.setCpu(parser.getTagValue("cpu"));
                            // "generic" and "home" are numeric flags: 0 gives false, and any other
                            // integer, such as 1 or 2, gives true.
                            serverInfo.setIsGeneric(Integer.parseInt(parser.getTagValue("generic")) == 0 ? false : true);
                            serverInfo.setIsHomeFolderEnable(Integer.parseInt(parser.getTagValue("home")) == 0 ? false : true);
                            // The session SID is copied as it is now, which is null or stale if
                            // login has not run.
                            serverInfo.setSid(mSession.getSID());
                        } else {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    return serverInfo;

            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Calls Misc/Env again, this time with the session SID, to read how the NAS can be reached:
     * DDNS and cloud names, the external IP, the internal IPs and the internal and external
     * HTTP/HTTPS ports. A non-zero error throws QtsHttpParameterInvalidException; null content
     * returns an empty DSNasInfo.
     */
    @Override
    public DSNasInfo getDomainIPList(QtsHttpCancelController cancelController) throws Exception {

        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Misc/Env?sid=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID());
            DebugLog.log(TAG + "getDomainIPList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getDownloadStationInfo jsonString:" + jsonString);
                    DSNasInfo nasInfo = new DSNasInfo();
                    if (jsonString != null) {
                        JSONObject ipList;
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error == STATUS_SUCCESS) {
                            // Each section ("ddns", "ip", "port") comes back from the tag parser
                            // as text and is parsed again as its own JSONObject; a missing key
                            // inside any section throws JSONException and aborts the whole result.
                            ipList = new JSONObject(parser.getTagValue("ddns"));
                            nasInfo.setNasDDNS(ipList.getString("ddns"));
                            nasInfo.setMyCloudNasName(ipList.getString("mycloudnas"));
                            ipList = new JSONObject(parser.getTagValue("ip"));
                            nasInfo.setNasExternalIP(ipList.getString("external"));
                            JSONArray jsonArray = ipList.getJSONArray("internal");
                            nasInfo.setNasLocalIP(jsonArray.get(0).toString());
                            ArrayList<String> localIPList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                if (!jsonArray.get(i).equals("0.0.0.0"))
                                    localIPList.add(jsonArray.get(i).toString());
                            }
                            nasInfo.setNasLocalIPList(localIPList);
                            // Both "external" and "internal" must hold integer "port" (plain HTTP)
                            // and "ssl" (HTTPS) values; getInt throws if either is missing.
                            ipList = new JSONObject(parser.getTagValue("port"));
                            JSONObject external = ipList.getJSONObject("external");
                            nasInfo.setExternalHttpPort(external.getInt("port"));
                            nasInfo.setExternalHttpsPort(external.getInt("ssl"));
                            JSONObject internal = ipList.getJSONObject("internal");
                            nasInfo.setInternalHttpPort(internal.getInt("port"));
                            nasInfo.setInternalHttpsPort(internal.getInt("ssl"));
                        } else {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    return nasInfo;

            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists the subfolders of nodePath through Misc/Dir, with the session SID. It sets base path
     * and total from the reply and a DSFolderEntry per "data" element; null content returns a
     * DSFolderListInfo with nothing set.
     */
    @Override
    public DSFolderListInfo getFolderList(String nodePath, QtsHttpCancelController cancelController) throws Exception {
        DSFolderListInfo folderListInfo = new DSFolderListInfo();
        ArrayList<DSFolderEntry> folderList = new ArrayList<>();

        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The path is URL-encoded before formatting, so "/Download/a b" is sent as
            // "%2FDownload%2Fa+b" and slashes or spaces cannot break the query.
            nodePath = URLEncoder.encode(nodePath, "UTF-8");
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Misc/Dir?sid=%s&path=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), nodePath);
            DebugLog.log(TAG + "getFolderList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getFolderList jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        String basePath = parser.getTagValue("base_path");
                        // Integer.valueOf is unboxed into int; a non-numeric total throws
                        // NumberFormatException.
                        int total = Integer.valueOf(parser.getTagValue("total"));
                        folderListInfo.setBasePath(basePath);
                        folderListInfo.setTotal(total);

                        // Each element must carry "dir" (the display name) and "path"; a missing
                        // key throws JSONException and no partial list is returned.
                        JSONArray dataArray = parser.getJsonArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            DSFolderEntry folderEntry = new DSFolderEntry();
                            JSONObject objecEntry = dataArray.getJSONObject(i);
                            folderEntry.setName(objecEntry.getString("dir"));
                            folderEntry.setPath(objecEntry.getString("path"));
                            folderList.add(folderEntry);
                        }
                        folderListInfo.setFolderList(folderList);
                    }
                    break;

            }

        } catch (Exception e) {
            throw e;
        }
        return folderListInfo;
    }

    /**
     * Logs in by POSTing the session user and a Base64-encoded password to Misc/Login. On success
     * it stores the returned SID in both the session and the sid field and records the admin flag
     * and server user name; every failure is thrown as a typed exception. Must run before the
     * methods that send a SID.
     */
    @Override
    public void login(QtsHttpCancelController cancelController) throws Exception {
        DebugLog.log(TAG + "login");
        // Returns without a request or exception if the session is null.
        if (mSession == null) {
            DebugLog.log(TAG + "QCL_Session can't be null");
            return;
        }
        // The encoded, blank-processed name is only used for the emptiness test; the POST body
        // below uses the raw session name, because getQuery does the encoding itself.
        String userName = StringTranslator.replaceBlank(URLEncoder.encode(mSession.getUserName(), "UTF-8"));

        // An empty user name is reported as a wrong password before any network call.
        if (userName.isEmpty()) {
            throw new QtsHttpWrongPasswordException();
        }

        try {
            // Commons-codec Base64 with no line breaks, then getQuery URL-encodes the result:
            // password "ab" becomes "YWI=", which is sent as "YWI%3D".
            Base64 base64 = new Base64();
            String password = new String(base64.encode(mSession.getPassword().getBytes("UTF-8")));
            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("user", mSession.getUserName()));
            postData.add(new BasicNameValuePair("pass", password));
            String postString = getQuery(postData);
            // The regex blanks the pass value up to the next "&", so the encoded password never
            // reaches the log.
            DebugLog.log(TAG + "login postData:" + postString.replaceAll("pass=[^&]*", "pass=***"));
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Misc/Login", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                // In login, codes 84 and 96 mean the service is not installed or not enabled,
                // while other methods throw plain QtsHttpException for the same codes.
                case 84:
                case 96:
                    throw new QtsHttpNotInstallOrEnabledException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                // Same redirect handling as in getCuidInfoFromQsyncPrepare: a two-part "host:port"
                // content fills the redirect target, and anything else throws without one.
                case 112:
                    String[] reditect = httpResponse.getContent().split(":");
                    QtsHttpForceSSLRedirectException exception = new QtsHttpForceSSLRedirectException();
                    if (reditect.length == 2) {
                        exception.setRedirectIPAddress(reditect[0]);
                        exception.setRedirectPort(reditect[1]);
                    }
                    throw exception;
                case 102:
                    throw new QtsHttpSSLCertificateException();
                default:
                    // Null content ends login silently: no exception, and the SID and flags keep
                    // their earlier values.
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "login jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // error 4 gives wrong password, 6 gives permission denied, -1 gives not
                        // installed or enabled, 0 is success, and any other value gives
                        // QtsHttpAuthorizationFailedException.
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error == STATUS_FAILURE_LOGIN_PASSWORD_WRONG)
                            throw new QtsHttpWrongPasswordException();
                        else if (error == STATUS_FAILURE_LOGIN_NO_PERMISSION) {
                            throw new QtsHttpPermissionDeniedException();
                        } else if (error == STATUS_FAILURE_LOGIN_NO_INSTALL_ENABLED) {
                            throw new QtsHttpNotInstallOrEnabledException();
                        } else if (error == STATUS_SUCCESS) {
                            // The SID is written to both the session and the field so that methods
                            // reading either copy see the same value.
                            String sid = parser.getTagValue("sid");
                            mSession.setSID(sid);
                            setSid(sid);
                            // An empty "admin" tag leaves isAdmin unchanged; "1" gives true and
                            // any other non-empty value gives false.
                            if (!parser.getTagValue("admin").isEmpty())
                                isAdmin = parser.getTagValue("admin").equals("1") ? true : false;
                            // userName is replaced only when the reply has a non-empty "user" tag.
                            if (!parser.getTagValue("user").isEmpty())
                                this.userName = parser.getTagValue("user");
                        } else {
                            throw new QtsHttpAuthorizationFailedException();

                        }

                    }
                    break;

            }
        } catch (Exception e) {
            // The exception is logged and rethrown unchanged, so callers still see the specific
            // subclass such as a wrong password or a redirect.
            DebugLog.log(e.toString());
            throw e;

        }
    }

    /**
     * Reads the full configuration from Config/Get, using the sid field, and builds a DSConfig
     * from the global, bt, rss, ftp and http sections. Any exception inside the try, including the
     * typed ones thrown by the switch, is logged and replaced by a plain QtsHttpException. Null
     * content makes the method return null.
     */
    @Override
    public DSConfig getDownloadStationConfig(QtsHttpCancelController cancelController) throws Exception {
        DebugLog.log(TAG + "getDownloadStationConfig");
        // Null session returns null without a request.
        if (mSession == null) {
            DebugLog.log(TAG + "QCL_Session can't be null");
            return null;
        }
        try {
            // Same port rule as the if-based form in the other methods: the SSL port when secure,
            // the plain port otherwise.
            int portNum = mSession.isSecureConnection() ? mSession.getSSLPortNum() : mSession.getPortNum();
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            // Uses the sid field, so a SID set only through the session is not used here.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Config/Get?sid=%s", mSession.getHostName(), String.valueOf(portNum), sid);
            DebugLog.log(TAG + "getDownloadStationConfig destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            // The typed exceptions thrown by this switch are caught just below and replaced by
            // QtsHttpException, so callers cannot tell them apart.
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();


                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "config jsonString:" + jsonString);
                    // A null reply skips the whole parse and returns null at the end.
                    if (jsonString != null) {
                        JSONObject configJSONObject;
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // Each section is read with the same pattern: optional flags count as true
                        // only when the value is exactly 1, and optional numbers default to 0 and
                        // strings to "" when the key is absent.
                        DSConfig config = new DSConfig();

                        //global
                        configJSONObject = new JSONObject(parser.getTagValue("global"));
                        DSGlobalProperty globalProperty = new DSGlobalProperty();
                        boolean notifyEmail = false;
                        // Only a value of exactly 1 enables a flag; 0, 2 or a missing key give
                        // false, and a non-numeric value makes getInt throw.
                        if (configJSONObject.has("notify_email") && (configJSONObject.getInt("notify_email") == 1))
                            notifyEmail = true;
                        // The seven schedule strings are required: any missing key throws
                        // JSONException, which ends up as QtsHttpException. They are stored by
                        // index 0 to 6 in the same order.
                        String schedule_0 = configJSONObject.getString("schedule0");
                        String schedule_1 = configJSONObject.getString("schedule1");
                        String schedule_2 = configJSONObject.getString("schedule2");
                        String schedule_3 = configJSONObject.getString("schedule3");
                        String schedule_4 = configJSONObject.getString("schedule4");
                        String schedule_5 = configJSONObject.getString("schedule5");
                        String schedule_6 = configJSONObject.getString("schedule6");
                        boolean scheduleEnable = false;
                        if (configJSONObject.has("schedule_enable") && (configJSONObject.getInt("schedule_enable") == 1))
                            scheduleEnable = true;
                        boolean searchEnable = false;
                        if (configJSONObject.has("search_enable") && (configJSONObject.getInt("search_enable") == 1))
                            searchEnable = true;
                        globalProperty.setNotifyEmail(notifyEmail);
                        globalProperty.setScheduleEnable(scheduleEnable);
                        globalProperty.setSearchEnable(searchEnable);
                        // Schedule slots are set by position, so schedule0 goes to index 0 and so
                        // on, matching the global_schedule0..6 keys sent by
                        // setDownloadStationConfig.
                        globalProperty.setSchedule(0, schedule_0);
                        globalProperty.setSchedule(1, schedule_1);
                        globalProperty.setSchedule(2, schedule_2);
                        globalProperty.setSchedule(3, schedule_3);
                        globalProperty.setSchedule(4, schedule_4);
                        globalProperty.setSchedule(5, schedule_5);
                        globalProperty.setSchedule(6, schedule_6);
                        config.setGlobalProperty(globalProperty);

                        //bt
                        configJSONObject = new JSONObject(parser.getTagValue("bt"));
                        // BitTorrent section: connection limits, rates, port range, proxy
                        // settings, share limits and the DHT, encryption and UPnP flags, each
                        // optional with the defaults below.
                        DSBTProperty btProperty = new DSBTProperty();
                        boolean dht = false;
                        if (configJSONObject.has("dht") && (configJSONObject.getInt("dht") == 1))
                            dht = true;
                        // DHT port is the one optional number with a non-zero default: 6681 when
                        // "dht_port" is absent.
                        int dhtPort = 6681;
                        if (configJSONObject.has("dht_port"))
                            dhtPort = configJSONObject.getInt("dht_port");
                        boolean encrypt = false;
                        if (configJSONObject.has("encrypt") && (configJSONObject.getInt("encrypt") == 1))
                            encrypt = true;
                        // Every other optional numeric field defaults to 0 when its key is
                        // missing, so a 0 cannot be told apart from an absent value.
                        int maxConnection = 0;
                        if (configJSONObject.has("max_conn"))
                            maxConnection = configJSONObject.getInt("max_conn");
                        int maxDownloadRate = 0;
                        if (configJSONObject.has("max_down_rate"))
                            maxDownloadRate = configJSONObject.getInt("max_down_rate");
                        int maxConcurrentDownload = 0;
                        if (configJSONObject.has("max_num"))
                            maxConcurrentDownload = configJSONObject.getInt("max_num");
                        int maxUploadRate = 0;
                        if (configJSONObject.has("max_up_rate"))
                            maxUploadRate = configJSONObject.getInt("max_up_rate");
                        int portFrom = 0;
                        if (configJSONObject.has("port_from"))
                            portFrom = configJSONObject.getInt("port_from");
                        int portTo = 0;
                        if (configJSONObject.has("port_to"))
                            portTo = configJSONObject.getInt("port_to");
                        boolean proxyAuth = false;
                        if (configJSONObject.has("proxy_auth") && (configJSONObject.getInt("proxy_auth") == 1))
                            proxyAuth = true;
                        String proxyHostname = "";
                        if (configJSONObject.has("proxy_hostname"))
                            proxyHostname = configJSONObject.getString("proxy_hostname");
                        String proxyPassword = "";
                        if (configJSONObject.has("proxy_password"))
                            proxyPassword = configJSONObject.getString("proxy_password");
                        int proxyPort = 0;
                        if (configJSONObject.has("proxy_port"))
                            proxyPort = configJSONObject.getInt("proxy_port");
                        int proxyType = 0;
                        if (configJSONObject.has("proxy_type"))
                            proxyType = configJSONObject.getInt("proxy_type");
                        String proxyUserName = "";
                        if (configJSONObject.has("proxy_username"))
                            proxyUserName = configJSONObject.getString("proxy_username");
                        // The share ratio is the one fractional value in this section and is read
                        // with getDouble, so a value such as 1.5 is kept as it is.
                        double shareRate = 0;
                        if (configJSONObject.has("share_ratio"))
                            shareRate = configJSONObject.getDouble("share_ratio");
                        int shareTime = 0;
                        if (configJSONObject.has("share_time"))
                            shareTime = configJSONObject.getInt("share_time");
                        int torrentMaxConnection = 0;
                        if (configJSONObject.has("torrent_max_conn"))
                            torrentMaxConnection = configJSONObject.getInt("torrent_max_conn");
                        int torrentMaxUploadRate = 0;
                        if (configJSONObject.has("torrent_max_up"))
                            torrentMaxUploadRate = configJSONObject.getInt("torrent_max_up");
                        boolean UPnPForward = false;
                        if (configJSONObject.has("upnp_forward") && (configJSONObject.getInt("upnp_forward") == 1))
                            UPnPForward = true;

                        btProperty.setDHT(dht);
                        btProperty.setDHTPort(dhtPort);
                        btProperty.setEncrypt(encrypt);
                        btProperty.setMaxConnection(maxConnection);
                        btProperty.setMaxDownloadRate(maxDownloadRate);
                        btProperty.setMaxConcurrentDownload(maxConcurrentDownload);
                        btProperty.setMaxUploadRate(maxUploadRate);
                        btProperty.setPortFrom(portFrom);
                        btProperty.setPortTo(portTo);
                        btProperty.setProxyAuth(proxyAuth);
                        btProperty.setProxyHostname(proxyHostname);
                        btProperty.setProxyPassword(proxyPassword);
                        btProperty.setProxyPort(proxyPort);
                        btProperty.setProxyType(proxyType);
                        btProperty.setProxyUserName(proxyUserName);
                        btProperty.setShareRate(shareRate);
                        btProperty.setShareTime(shareTime);
                        btProperty.setTorrentMaxConnection(torrentMaxConnection);
                        btProperty.setTorrentMaxUploadRate(torrentMaxUploadRate);
                        btProperty.setUPnPForward(UPnPForward);
                        config.setBTProperty(btProperty);

                        //rss
                        configJSONObject = new JSONObject(parser.getTagValue("rss"));
                        // RSS section: the enable flag is optional, but "check_update_time" is
                        // required and throws if missing.
                        DSRSSProperty rssProperty = new DSRSSProperty();
                        boolean rss = false;
                        if (configJSONObject.has("enable") && (configJSONObject.getInt("enable") == 1))
                            rss = true;
                        int checkUpdateTime = configJSONObject.getInt("check_update_time");
                        rssProperty.setCheckUpdateTime(checkUpdateTime);
                        rssProperty.setRSSEnable(rss);
                        config.setRSSProperty(rssProperty);

                        //ftp
                        configJSONObject = new JSONObject(parser.getTagValue("ftp"));
                        // The ftp and http sections share DSDownloadProperty and the same two
                        // keys, max_down_rate and max_num, both defaulting to 0.
                        DSDownloadProperty ftpProperty = new DSDownloadProperty();
                        int ftpMaxDownloadRate = 0;
                        if (configJSONObject.has("max_down_rate"))
                            ftpMaxDownloadRate = configJSONObject.getInt("max_down_rate");
                        int ftpMaxConcurrentDownload = 0;
                        if (configJSONObject.has("max_num"))
                            ftpMaxConcurrentDownload = configJSONObject.getInt("max_num");
                        ftpProperty.setMaxDownloadRate(ftpMaxDownloadRate);
                        ftpProperty.setMaxConcurrentDownload(ftpMaxConcurrentDownload);
                        config.setFTPProperty(ftpProperty);

                        //http
                        configJSONObject = new JSONObject(parser.getTagValue("http"));
                        DSDownloadProperty httpProperty = new DSDownloadProperty();
                        int httpMaxDownloadRate = 0;
                        if (configJSONObject.has("max_down_rate"))
                            httpMaxDownloadRate = configJSONObject.getInt("max_down_rate");
                        int httpMaxConcurrentDownload = 0;
                        if (configJSONObject.has("max_num"))
                            httpMaxConcurrentDownload = configJSONObject.getInt("max_num");
                        httpProperty.setMaxDownloadRate(httpMaxDownloadRate);
                        httpProperty.setMaxConcurrentDownload(httpMaxConcurrentDownload);
                        config.setHTTPProperty(httpProperty);

                        // Returns as soon as all five sections are parsed; a reply missing any
                        // section tag fails in the JSONObject constructor and ends up as
                        // QtsHttpException.
                        return config;
                    }
                    // Reached only when the content is null, which leads to the null return below.
                    break;

            }
        } catch (Exception e) {
            // Every failure, from parse errors to SSL problems, leaves as a plain
            // QtsHttpException; the original is only in the log.
            DebugLog.log(e.toString());
            throw new QtsHttpException();

        }
        return null;
    }

    /**
     * Sends a DSConfig back through a POST to Config/Set. Each present section adds its fields
     * under a prefixed key (global_, bt_, rss_, ftp_, http_), a null section is left out of the
     * body, and the sid field is added last. A non-zero reply error and every other failure end as
     * QtsHttpException.
     */
    @Override
    public void setDownloadStationConfig(DSConfig config, QtsHttpCancelController cancelController) throws Exception {
        DebugLog.log(TAG + "setDownloadStationConfig");
        // Null session or null config returns silently without a request.
        if (mSession == null) {
            DebugLog.log(TAG + "QCL_Session can't be null");
            return;
        }
        if (config == null) {
            DebugLog.log(TAG + "DownloadStationConfig can't be null");
            return;
        }
        try {
            DSGlobalProperty global = config.getGlobalProperty();
            DSBTProperty bt = config.getBTProperty();
            DSRSSProperty rss = config.getRSSProperty();
            DSDownloadProperty ftp = config.getFTPProperty();
            DSDownloadProperty http = config.getHTTPProperty();
            List<NameValuePair> postData = new ArrayList<>();
            // A null section sends none of its keys, so the server receives only the sections the
            // caller filled.
            if (global != null) {
                postData.add(new BasicNameValuePair("global_schedule0", global.getSchedule(0)));
                postData.add(new BasicNameValuePair("global_schedule1", global.getSchedule(1)));
                postData.add(new BasicNameValuePair("global_schedule2", global.getSchedule(2)));
                postData.add(new BasicNameValuePair("global_schedule3", global.getSchedule(3)));
                postData.add(new BasicNameValuePair("global_schedule4", global.getSchedule(4)));
                postData.add(new BasicNameValuePair("global_schedule5", global.getSchedule(5)));
                postData.add(new BasicNameValuePair("global_schedule6", global.getSchedule(6)));

                // Booleans are sent as "1" or "0", matching the read side where only 1 counts as
                // true.
                postData.add(new BasicNameValuePair("global_notify_email", global.isNotifyEmail() ? "1" : "0"));
                postData.add(new BasicNameValuePair("global_search_enable", global.isSearchEnable() ? "1" : "0"));
                postData.add(new BasicNameValuePair("global_schedule_enable", global.isScheduleEnable() ? "1" : "0"));
            }
            // BitTorrent keys mirror the names read by getDownloadStationConfig with a "bt_"
            // prefix, except that the proxy user name is sent as bt_proxy_user.
            if (bt != null) {
                postData.add(new BasicNameValuePair("bt_max_conn", String.valueOf(bt.getMaxConnection())));
                postData.add(new BasicNameValuePair("bt_max_down_rate", String.valueOf(bt.getMaxDownloadRate())));
                postData.add(new BasicNameValuePair("bt_max_num", String.valueOf(bt.getMaxConcurrentDownload())));
                postData.add(new BasicNameValuePair("bt_max_up_rate", String.valueOf(bt.getMaxUploadRate())));
                postData.add(new BasicNameValuePair("bt_proxy_auth", bt.isProxyAuth() ? "1" : "0"));
                postData.add(new BasicNameValuePair("bt_proxy_hostname", bt.getProxyHostname()));
                postData.add(new BasicNameValuePair("bt_proxy_password", bt.getProxyPassword()));
                postData.add(new BasicNameValuePair("bt_proxy_port", String.valueOf(bt.getProxyPort())));
                postData.add(new BasicNameValuePair("bt_proxy_type", String.valueOf(bt.getProxyType())));
                postData.add(new BasicNameValuePair("bt_proxy_user", bt.getProxyUserName()));
                postData.add(new BasicNameValuePair("bt_share_ratio", String.valueOf(bt.getShareRate())));
                postData.add(new BasicNameValuePair("bt_share_time", String.valueOf(bt.getShareTime())));
                postData.add(new BasicNameValuePair("bt_torrent_max_conn", String.valueOf(bt.getTorrentMaxConnection())));
                postData.add(new BasicNameValuePair("bt_torrent_max_up", String.valueOf(bt.getTorrentMaxUploadRate())));
                postData.add(new BasicNameValuePair("bt_upnp_forward", bt.isUPnPForward() ? "1" : "0"));

                postData.add(new BasicNameValuePair("bt_dht", bt.isDHT() ? "1" : "0"));
                postData.add(new BasicNameValuePair("bt_dht_port", String.valueOf(bt.getDHTPort())));
                postData.add(new BasicNameValuePair("bt_encrypt", bt.isEncrypt() ? "1" : "0"));
                postData.add(new BasicNameValuePair("bt_port_from", String.valueOf(bt.getPortFrom())));
                postData.add(new BasicNameValuePair("bt_port_to", String.valueOf(bt.getPortTo())));
            }
            // The RSS, ftp and http sections each add their two values only when present.
            if (rss != null) {
                postData.add(new BasicNameValuePair("rss_enable", rss.isRSSEnable() ? "1" : "0"));
                postData.add(new BasicNameValuePair("rss_check_update_time", String.valueOf(rss.getCheckUpdateTime())));
            }
            if (ftp != null) {
                postData.add(new BasicNameValuePair("ftp_max_down_rate", String.valueOf(ftp.getMaxDownloadRate())));
                postData.add(new BasicNameValuePair("ftp_max_num", String.valueOf(ftp.getMaxConcurrentDownload())));
            }
            if (http != null) {
                postData.add(new BasicNameValuePair("http_max_down_rate", String.valueOf(http.getMaxDownloadRate())));
                postData.add(new BasicNameValuePair("http_max_num", String.valueOf(http.getMaxConcurrentDownload())));
            }
            // Uses the sid field, like getDownloadStationConfig.
            postData.add(new BasicNameValuePair("sid", sid));
            // Every value is URL-encoded here, so schedule strings and proxy fields may contain
            // "&" or "=" without breaking the body.
            String postString = getQuery(postData);
            // Only the proxy password is masked in the log; every other setting, including the
            // proxy user, is logged in clear.
            DebugLog.log(TAG + "setDownloadStationConfig postData:" + postString.replaceAll("bt_proxy_password=[^&]*", "bt_proxy_password=***"));
            // Unlike the GET methods, the body and SID go through doPost, with the endpoint given
            // as a path.
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Config/Set", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "config jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        // A non-zero error throws QtsHttpParameterInvalidException, which the
                        // catch below replaces with QtsHttpException.
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            // As in getDownloadStationConfig, callers only ever see QtsHttpException from this
            // method.
            DebugLog.log(e.toString());
            throw new QtsHttpException();

        }
    }

    //Task
    private DSTaskInfo getGeneralTaskList(boolean isAll, int page, int status, int type, QtsHttpCancelController cancelController)
            throws Exception {

        // Shared worker for getAllTaskList and getTaskList: builds a Task/Query POST with paging,
        // status filter, type filter and the sid field, then turns the reply into a DSTaskInfo
        // with totals, overall rates and one DSTaskEntry per task. The page size is fixed at 25.
        int pageCount = 25;
        int startOffset, from, to;
        // Page numbers start at 1; 0 or a negative page is read as the first page.
        if (page <= 0) {
            page = 1;
        }
        try {
            List<NameValuePair> postData = new ArrayList<>();
            // With isAll only limit=0 is sent and no start, from or to. Otherwise page 3 gives
            // start 50, limit 25, from 50 and to 75.
            if (isAll) {
                postData.add(new BasicNameValuePair("limit", "0"));
            } else {
                // startOffset is the zero-based index of the first task on the page: (page - 1) *
                // 25.
                startOffset = (page - 1) * pageCount;
                String limit = Integer.toString(pageCount);
                postData.add(new BasicNameValuePair("limit", limit));
                String start = Integer.toString(startOffset);
                postData.add(new BasicNameValuePair("start", start));
                from = startOffset;
                String fromSend = Integer.toString(from);
                postData.add(new BasicNameValuePair("from", fromSend));
                // to is one past the last index on the page, so from and to describe a half-open
                // range of 25 tasks.
                to = startOffset + pageCount;
                String toSend = Integer.toString(to);
                postData.add(new BasicNameValuePair("to", toSend));
            }
            String statusString = "";
            // Status codes 0 to 7 map to the filter words below; any other value sends an empty
            // status.
            switch (status) {
                case 0:
                    statusString = "all";
                    break;
                case 1:
                    statusString = "waiting";
                    break;
                case 2:
                    statusString = "downloading";
                    break;
                case 3:
                    statusString = "paused";
                    break;
                case 4:
                    statusString = "stopped";
                    break;
                case 5:
                    statusString = "completed";
                    break;
                case 6:
                    statusString = "active";
                    break;
                case 7:
                    statusString = "inactive";
                    break;
            }
            // The status pair is always sent, even when empty.
            postData.add(new BasicNameValuePair("status", statusString));

            String typeString = "";
            // Type codes 0 to 6 map to the protocol words below; any other value sends an empty
            // type.
            switch (type) {
                case 0:
                    typeString = "all";
                    break;
                case 1:
                    typeString = "bt";
                    break;
                case 2:
                    typeString = "ftp";
                    break;
                case 3:
                    typeString = "http";
                    break;
                case 4:
                    typeString = "qqdl";
                    break;
                case 5:
                    typeString = "thunder";
                    break;
                case 6:
                    typeString = "flashget";
                    break;
            }
            // The type pair is always sent, even when empty.
            postData.add(new BasicNameValuePair("type", typeString));
            // Uses the sid field, like the other POST task calls.
            postData.add(new BasicNameValuePair("sid", sid));

            String postString = getQuery(postData);
            DebugLog.log(TAG + "getGeneralTaskList postData:" + postString);
            // Same endpoint as getTaskCount; only the paging values and the parsing of the reply
            // differ.
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Task/Query", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getGeneralTaskList jsonString:" + jsonString);

                    DSTaskInfo taskInfo = new DSTaskInfo();
                    ArrayList<DSTaskEntry> taskEntry = new ArrayList<>();

                    // Null content returns an empty DSTaskInfo with no total and no list set.
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // Any non-zero error throws QtsHttpParameterInvalidException; the catch
                        // below passes it up unchanged.
                        int errorCode = Integer.parseInt(parser.getTagValue("error"));
                        if (errorCode != 0) {
                            throw new QtsHttpParameterInvalidException();
                        } else {
                            // "total" is taken from the reply as the task count for the filter;
                            // the list holds at most one page of entries when isAll is false.
                            int total = Integer.parseInt(parser.getTagValue("total"));
                            taskInfo.setTotal(total);
                            String totalStatusString = parser.getTagValue("status");

                            // The "status" tag holds a nested object with the combined download
                            // and upload rates of all tasks.
                            QCL_JsonParser totalStatusParser = new QCL_JsonParser(totalStatusString);
                            taskInfo.setTotalDownloadRate(totalStatusParser.getTagIntegerValue("down_rate"));
                            taskInfo.setTotalUploadRate(totalStatusParser.getTagIntegerValue("up_rate"));

                            // Every listed key is required through getString, getInt or getDouble,
                            // and one missing key throws JSONException for the whole list; only
                            // "is_folder" uses optInt, so when it is missing it counts as 0 and
                            // gives false.
                            JSONArray dataArray = parser.getJsonArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                DSTaskEntry downloadTaskEntry = new DSTaskEntry();
                                JSONObject objectEntry = dataArray.getJSONObject(j);

                                // The "hash" value becomes the task ID that startTask, stopTask,
                                // pauseTask, removeTask and setTaskPriority later send back.
                                downloadTaskEntry.setTaskID(objectEntry.getString("hash"));
                                downloadTaskEntry.setActivityTime(objectEntry.getInt("activity_time"));
                                downloadTaskEntry.setTotalChooseFile(objectEntry.getInt("choose_files"));
                                downloadTaskEntry.setComment(objectEntry.getString("comment"));
                                downloadTaskEntry.setCreateTime(objectEntry.getString("create_time"));
                                downloadTaskEntry.setDoneSize(objectEntry.getDouble("done"));
                                downloadTaskEntry.setDownloadRate(objectEntry.getInt("down_rate"));
                                downloadTaskEntry.setDownloadSize(objectEntry.getDouble("down_size"));
                                downloadTaskEntry.setError(objectEntry.getInt("error"));
                                downloadTaskEntry.setEta(objectEntry.getInt("eta"));
                                downloadTaskEntry.setFinishTime(objectEntry.getString("finish_time"));
                                // is_folder: 0 or a missing key gives false, and any other integer
                                // gives true.
                                downloadTaskEntry.setIsFolder((objectEntry.optInt("is_folder") == 0) ? false : true);
                                downloadTaskEntry.setDestFolder(objectEntry.getString("move"));
                                downloadTaskEntry.setPath(objectEntry.getString("path"));
                                downloadTaskEntry.setPeers(objectEntry.getInt("peers"));
                                downloadTaskEntry.setPriority(objectEntry.getInt("priority"));
                                downloadTaskEntry.setProgress(objectEntry.getInt("progress"));
                                downloadTaskEntry.setSeeds(objectEntry.getInt("seeds"));
                                downloadTaskEntry.setShare(objectEntry.getDouble("share"));
                                downloadTaskEntry.setSize(objectEntry.getDouble("size"));
                                downloadTaskEntry.setSource(objectEntry.getString("source"));
                                downloadTaskEntry.setStartTime(objectEntry.getString("start_time"));
                                downloadTaskEntry.setTotalDownladSize(objectEntry.getDouble("total_down"));
                                downloadTaskEntry.setTempFolder(objectEntry.getString("temp"));
                                downloadTaskEntry.setTotalFileCount(objectEntry.getInt("total_files"));
                                downloadTaskEntry.setTotalUploadSize(objectEntry.getDouble("total_up"));
                                downloadTaskEntry.setUid(objectEntry.getInt("uid"));
                                downloadTaskEntry.setUploadRate(objectEntry.getInt("up_rate"));
                                downloadTaskEntry.setUsername(objectEntry.getString("username"));
                                downloadTaskEntry.setUploadSize(objectEntry.getDouble("up_size"));
                                downloadTaskEntry.setWakeupTime(objectEntry.getString("wakeup_time"));
                                downloadTaskEntry.setSourceName(objectEntry.getString("source_name"));

                                // Only category 0 or 1 is copied; any other value leaves the
                                // entry's category at whatever DSTaskEntry starts with.
                                switch (objectEntry.getInt("category")) {
                                    case 0:
                                        downloadTaskEntry.setCategory(0);
                                        break;
                                    case 1:
                                        downloadTaskEntry.setCategory(1);
                                        break;
                                }

                                // The task state is stored as the raw integer from the reply, with
                                // no mapping.
                                downloadTaskEntry.setTaskState(objectEntry.getInt("state"));
                                taskEntry.add(downloadTaskEntry);
                            }
                            taskInfo.setList(taskEntry);
                        }
                    }
                    // Returns a result for every non-exception path, including an empty one for
                    // null content.
                    return taskInfo;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns only the "total" of a Task/Query request for the given status and type filters. It
     * asks for the first page of 25 with the same status and type mapping as getGeneralTaskList,
     * so the result is the reply's total count, not the number of entries on that page.
     */
    @Override
    public int getTaskCount(int status, int type, QtsHttpCancelController cancelController) throws Exception {
        try {
            List<NameValuePair> postData = new ArrayList<>();
            // Fixed first page: limit 25, start 0, from 0, to 25.
            String limit = Integer.toString(25);
            postData.add(new BasicNameValuePair("limit", limit));
            String start = Integer.toString(0);
            postData.add(new BasicNameValuePair("start", start));
            String from = Integer.toString(0);
            postData.add(new BasicNameValuePair("from", from));
            String to = Integer.toString(25);
            postData.add(new BasicNameValuePair("to", to));
            // Same status mapping as getGeneralTaskList: 0 to 7 give the filter words, and other
            // values give "".
            String statusString = "";
            switch (status) {
                case 0:
                    statusString = "all";
                    break;
                case 1:
                    statusString = "waiting";
                    break;
                case 2:
                    statusString = "downloading";
                    break;
                case 3:
                    statusString = "paused";
                    break;
                case 4:
                    statusString = "stopped";
                    break;
                case 5:
                    statusString = "completed";
                    break;
                case 6:
                    statusString = "active";
                    break;
                case 7:
                    statusString = "inactive";
                    break;
            }
            postData.add(new BasicNameValuePair("status", statusString));

            String typeString = "";
            switch (type) {
                case 0:
                    typeString = "all";
                    break;
                case 1:
                    typeString = "bt";
                    break;
                case 2:
                    typeString = "ftp";
                    break;
                case 3:
                    typeString = "http";
                    break;
                case 4:
                    typeString = "qqdl";
                    break;
                case 5:
                    typeString = "thunder";
                    break;
                case 6:
                    typeString = "flashget";
                    break;
            }
            postData.add(new BasicNameValuePair("type", typeString));
            // Uses the sid field.
            postData.add(new BasicNameValuePair("sid", sid));

            String postString = getQuery(postData);
            DebugLog.log(TAG + "getTaskCount postData:" + postString);
            // Same endpoint as getGeneralTaskList; the task entries in the reply are not read.
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Task/Query", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getTaskCount jsonString:" + jsonString);

                    // Stays 0 when the content is null, so a missing reply reads as no tasks.
                    int count = 0;
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int errorCode = Integer.parseInt(parser.getTagValue("error"));
                        if (errorCode != 0) {
                            throw new QtsHttpParameterInvalidException();
                        } else {
                            // A non-numeric total throws NumberFormatException, which the catch
                            // passes up.
                            int total = Integer.parseInt(parser.getTagValue("total"));
                            count = total;
                        }
                    }
                    // Returned from inside the switch; the error-code cases above throw instead of
                    // reaching here.
                    return count;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fetches every task for the filters in one request; page 0 is passed but not used, because
     * isAll sends limit=0 without paging.
     */
    @Override
    public DSTaskInfo getAllTaskList(int status, int type, QtsHttpCancelController cancelController) throws Exception {

        try {
            // Exceptions from the worker are passed up unchanged.
            return getGeneralTaskList(true, 0, status, type, cancelController);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Fetches one page of 25 tasks; a page of 0 or less is treated as page 1 by the worker.
     */
    @Override
    public DSTaskInfo getTaskList(int page, int status, int type, QtsHttpCancelController cancelController) throws
            Exception {
        try {
            // Exceptions from the worker are passed up unchanged.
            return getGeneralTaskList(false, page, status, type, cancelController);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Adds download tasks from URLs through a POST to Task/AddUrl. Optional temp folder, move
     * destination, source credentials and config path are sent only when non-empty, each URL goes
     * as its own "url" pair, and the sid field is appended. A non-zero error throws
     * QtsHttpTaskFailedException carrying the error text.
     */
    @Override
    public void addURLTask(ArrayList<String> urlList, String savePath, String moveDestination, String userName, String password, String configPath, QtsHttpCancelController cancelController)
            throws Exception {
        DebugLog.log(TAG + "addDownloadURLTask");
        // Null session returns without a request.
        if (mSession == null) {
            DebugLog.log(TAG + "QCL_Session can't be null");
            return;
        }
        // An empty list returns silently; the guard only applies when the list is not null.
        if (urlList != null && urlList.size() == 0) {
            DebugLog.log(TAG + "Task urls can't be zero");
            return;
        }
        try {
            List<NameValuePair> postData = new ArrayList<>();
            // Empty strings and nulls are both treated as not given, so these keys are left out
            // rather than sent blank.
            if (savePath != null && savePath.length() > 0) {
                postData.add(new BasicNameValuePair("temp", savePath));
            }
            if (moveDestination != null && moveDestination.length() > 0) {
                postData.add(new BasicNameValuePair("move", moveDestination));
            }
            // Repeated "url" keys carry several URLs in one request, since getQuery keeps
            // duplicates in order.
            for (String url : urlList) {
                postData.add(new BasicNameValuePair("url", url));
            }
            if (userName != null && userName.length() > 0) {
                postData.add(new BasicNameValuePair("user", userName));
            }
            // An empty password sends no "pass" key, so no credentials are passed for the URLs.
            if (password != null && password.length() > 0) {
                // android.util.Base64 with DEFAULT adds a trailing newline, unlike the
                // commons-codec encoding used in login; "ab" becomes "YWI=\n", which getQuery
                // sends as "YWI%3D%0A".
                String base64_password = android.util.Base64.encodeToString(password.getBytes("UTF-8"), android.util.Base64.DEFAULT);
                postData.add(new BasicNameValuePair("pass", base64_password));
            }
            if (configPath != null && configPath.length() > 0) {
                postData.add(new BasicNameValuePair("config", configPath));
            }
            // Uses the sid field.
            postData.add(new BasicNameValuePair("sid", sid));

            String postString = getQuery(postData);
            // Masks the base64 password up to the next "&"; the source user name still appears in
            // the log.
            DebugLog.log(TAG + "addDownloadURLTask postData:" + postString.replaceAll("pass=[^&]*", "pass=***"));
            // POST to Task/AddUrl with the session and the form body.
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Task/AddUrl", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "config jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // The raw error text is kept so the thrown exception can carry it; a
                        // non-numeric value throws NumberFormatException instead.
                        String error = parser.getTagValue("error");
                        int errorCode = Integer.parseInt(error);
                        if (errorCode != 0) {
                            // Any non-zero error, such as 8, is passed on as its original text
                            // inside QtsHttpTaskFailedException.
                            throw new QtsHttpTaskFailedException(error);
                        }
                    }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Uploads a local torrent file to Task/AddTorrent with the session SID, temp and move folders,
     * and show=0 in the query. On error 0 it returns a DSFileInfo with upload status 1 and the
     * file's path and name; missing inputs and unlisted error values return null. The request is
     * not wrapped in a try, so exceptions leave directly.
     */
    @Override
    public DSFileInfo addTorrentTask(String torrentPath, String tempFolder, String move, QtsHttpCancelController cancelController)
            throws Exception {

        DebugLog.log(TAG + "addDownloadURLTask");
        if (mSession == null) {
            DebugLog.log(TAG + "QCL_Session can't be null");
            return null;
        }
        // A null path or a file that does not exist returns null without any request or exception.
        if (torrentPath == null) {
            DebugLog.log(TAG + "file path can not be null");
            return null;
        }
        // The File object is kept so its name can be put into the result on success.
        File file = new File(torrentPath);
        if (!file.exists()) {
            return null;
        }

        // Uri.Builder percent-encodes each parameter, so folder paths with spaces or "&" stay
        // inside their own values.
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("sid", mSession.getSID())
                .appendQueryParameter("temp", tempFolder)
                .appendQueryParameter("move", move)
                .appendQueryParameter("show", "0");

        // Only the path and encoded query are built here; host, port and scheme are not part of
        // this string.
        String destURL = "downloadstation/V4/Task/AddTorrent?" + builder.build().getEncodedQuery();
        DebugLog.log(TAG + "addDownloadURLTask destURL:" + destURL);

        // The upload helper is given the session, this relative URL and the local path.
        QtsHttpResponse httpResponse = DSHttpHelper.uplaodFile(mSession, destURL, torrentPath, cancelController);
        switch (httpResponse.getResponseCode()) {
            case 84:
            case 96:
                throw new QtsHttpException();
            case 101:
                throw new QtsHttpServerNotExistException();
            case 102:
                throw new QtsHttpSSLCertificateException();

            default:
                String jsonString = httpResponse.getContent();
                DebugLog.log(TAG + "config jsonString:" + jsonString);
                // Null content skips the error mapping and returns null.
                if (jsonString != null) {
                    QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                    String errorString = parser.getTagValue("error");
                    int error = Integer.parseInt(errorString);
                    // The reply's error value chooses the outcome; a value not listed in any case
                    // leaves the switch and the method returns null.
                    switch (error) {
                        // Error 8192 gives QtsNoTaskAvailableException.
                        case 8192:
                            throw new QtsNoTaskAvailableException();
                        // Error -1 gives QtsHttpNetworkConnectionFailedException.
                        case -1:
                            throw new QtsHttpNetworkConnectionFailedException();
                        // Success returns the local path and file name with upload status 1;
                        // nothing from the reply body beyond the error is read.
                        case 0:
                            DSFileInfo taskInfo = new DSFileInfo();
                            taskInfo.setUploadStatus(1);
                            taskInfo.setPath(torrentPath);
                            taskInfo.setName(file.getName());
                            return taskInfo;
                        // These listed error values all collapse into a plain QtsHttpException.
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 16386:
                            throw new QtsHttpException();
                    }
                }

        }
        // Reached for null content or an error value outside the listed cases.
        return null;
    }

    /**
     * Reads task counters and overall rates from Task/Status with the session SID: counts by
     * protocol and by state, plus the download and upload rates. The seeding count is optional. A
     * non-zero error throws QtsHttpParameterInvalidException; null content returns an empty
     * DSTotalTaskStatus.
     */
    @Override
    public DSTotalTaskStatus getTotalTaskStatus(QtsHttpCancelController cancelController) throws Exception {
        try {
            // Same scheme and port choice as the other GET methods.
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Task/Status?sid=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID());
            DebugLog.log(TAG + "getTotalTaskStatus destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getTotalTaskStatus jsonString:" + jsonString);
                    DSTotalTaskStatus taskStatus = new DSTotalTaskStatus();
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        // Only error 0 reads the counters; every counter except seeding is
                        // required and throws JSONException if missing.
                        if (error == STATUS_SUCCESS) {
                            // The "data" tag text is parsed again as its own JSONObject before the
                            // counters are read.
                            JSONObject dataObject = new JSONObject(parser.getTagValue("data"));
                            taskStatus.setAllCount(dataObject.getInt("all"));
                            taskStatus.setUrlCount(dataObject.getInt("url"));
                            taskStatus.setBtCount(dataObject.getInt("bt"));
                            taskStatus.setActiveCount(dataObject.getInt("active"));
                            taskStatus.setInactiveCount(dataObject.getInt("inactive"));
                            taskStatus.setDownloadingCount(dataObject.getInt("downloading"));
                            taskStatus.setPausedCount(dataObject.getInt("paused"));
                            taskStatus.setStoppedCount(dataObject.getInt("stopped"));
                            taskStatus.setCompletedCount(dataObject.getInt("completed"));
                            taskStatus.setDownloadRate(dataObject.getInt("down_rate"));
                            taskStatus.setUploadRate(dataObject.getInt("up_rate"));
                            // When "seeding" is absent the hasSeeding flag is set to false and the
                            // seeding count is left untouched, so callers should check the flag
                            // before using the count.
                            if (dataObject.has("seeding"))
                                taskStatus.setSeedingCount(dataObject.getInt("seeding"));
                            else
                                taskStatus.setHasSeeding(false);
                        } else {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    return taskStatus;
            }

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Starts tasks through Task/Start by sending their IDs as repeated hash parameters, or "all"
     * when isSelectAllTask is set, with the session SID. A non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public void startTask(boolean isSelectAllTask, ArrayList<DSTaskEntry> taskList, QtsHttpCancelController cancelController)
            throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            int count = 0;
            String hashString = "";
            // "all" replaces the list, which is then not read and may be null.
            if (isSelectAllTask)
                hashString = "all";
            else {
                // IDs are joined so that the first fills the "hash=%s" slot and later ones add
                // "&hash=": IDs a, b, c give "hash=a&hash=b&hash=c". An empty list with
                // isSelectAllTask false sends "hash=" with no value.
                for (int i = 0; i < taskList.size(); i++) {
                    count++;
                    if (count == 1)
                        hashString += taskList.get(i).getTaskID();
                    else
                        hashString += "&hash=" + taskList.get(i).getTaskID();
                }
            }

            // Task IDs are put into the URL without encoding, so they must already be URL-safe.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Task/Start?sid=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), hashString);
            DebugLog.log(TAG + "startTask destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "startTask jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stops tasks; same ID joining, "all" handling and error rule as startTask, on the Task/Stop
     * endpoint.
     */
    @Override
    public void stopTask(boolean isSelectAllTask, ArrayList<DSTaskEntry> taskList, QtsHttpCancelController cancelController)
            throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            int count = 0;
            String hashString = "";
            // "all" replaces the list, which is then not read.
            if (isSelectAllTask)
                hashString = "all";
            else {
                for (int i = 0; i < taskList.size(); i++) {
                    count++;
                    if (count == 1)
                        hashString += taskList.get(i).getTaskID();
                    else
                        hashString += "&hash=" + taskList.get(i).getTaskID();
                }
            }

            // IDs go into the URL as they are, as in startTask.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Task/Stop?sid=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), hashString);
            DebugLog.log(TAG + "stopTask destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "stopTask jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Pauses tasks through Task/Pause, using the same ID joining and "all" handling as startTask,
     * and adds the caller's timeOut as the "time" parameter. A non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public void pauseTask(boolean isSelectAllTask, ArrayList<DSTaskEntry> taskListResult, int timeOut, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            int count = 0;
            String hashString = "";
            // "all" replaces the list, which is then not read.
            if (isSelectAllTask)
                hashString = "all";
            else {
                for (int i = 0; i < taskListResult.size(); i++) {
                    count++;
                    if (count == 1)
                        hashString += taskListResult.get(i).getTaskID();
                    else
                        hashString += "&hash=" + taskListResult.get(i).getTaskID();
                }
            }

            // A negative time is sent as 0; for example -5 becomes time=0.
            if (timeOut < 0)
                timeOut = 0;
            // The int timeOut is formatted with %s, which still gives plain decimal text.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Task/Pause?sid=%s&hash=%s&time=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), hashString, timeOut);
            DebugLog.log(TAG + "pauseTask destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "pauseTask jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Changes one task's queue position through Task/Priority: prior 0 sends "top", 1 sends "up",
     * 2 sends "down". The task ID comes from taskEntry, and a non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public void setTaskPriority(DSTaskEntry taskEntry, int prior, QtsHttpCancelController cancelController)
            throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }

            // Any prior outside 0 to 2 sends an empty priority value.
            String priority = "";
            switch (prior) {
                case 0:
                    priority = "top";
                    break;
                case 1:
                    priority = "up";
                    break;
                case 2:
                    priority = "down";
                    break;
            }

            // The task ID is put into the URL without encoding.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Task/Priority?sid=%s&hash=%s&priority=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), taskEntry.getTaskID(), priority);
            DebugLog.log(TAG + "setTaskPriority destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "setTaskPriority jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Removes tasks through Task/Remove, using the same ID joining and "all" handling as
     * startTask, plus two 1/0 flags. A non-zero error throws QtsHttpParameterInvalidException.
     */
    @Override
    public void removeTask(boolean removeAllTask, ArrayList<DSTaskEntry> taskList, boolean isRemoveCompletedTask, boolean isOnlyRecordTask, QtsHttpCancelController cancelController)
            throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            int count = 0;
            String hashString = "";
            // With removeAllTask set, "all" is sent and the list is not read.
            if (removeAllTask)
                hashString = "all";
            else {
                for (int i = 0; i < taskList.size(); i++) {
                    count++;
                    if (count == 1)
                        hashString += taskList.get(i).getTaskID();
                    else
                        hashString += "&hash=" + taskList.get(i).getTaskID();
                }
            }

            // completed is 1 when isRemoveCompletedTask is set and clean is 1 when
            // isOnlyRecordTask is set; each is 0 otherwise.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Task/Remove?sid=%s&hash=%s&completed=%s&clean=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), hashString, (isRemoveCompletedTask ? 1 : 0), (isOnlyRecordTask ? 1 : 0));
            DebugLog.log(TAG + "removeTask destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "removeTask jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }

                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    //add-on
    @Override
    public ArrayList<DSAddonEntry> getAddonList(boolean isForceRefresh, QtsHttpCancelController cancelController) throws Exception {
        // Lists the installed search/download add-ons from Addon/Query with the session SID;
        // force=1 is sent when isForceRefresh is set. It returns one DSAddonEntry per "data"
        // element with names, metadata, capability flags and localized descriptions, or an empty
        // list for null content.
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The force flag is sent as 1 or 0.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Addon/Query?sid=%s&force=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), (isForceRefresh ? 1 : 0));
            DebugLog.log(TAG + "getAddonList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getAddonList jsonString:" + jsonString);
                    // The list is created before parsing, so null content returns it empty rather
                    // than null.
                    ArrayList<DSAddonEntry> AddonEntryList = new ArrayList<>();
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        } else {
                            // Non-zero error throws before this loop; inside it every key is
                            // required, and one missing key aborts the whole list.
                            JSONArray dataArray = parser.getJsonArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                DSAddonEntry AddonEntry = new DSAddonEntry();
                                HashMap<String, String> description = new HashMap<>();
                                JSONObject objectEntry = dataArray.getJSONObject(j);
                                AddonEntry.setName(objectEntry.getString("addon"));
                                AddonEntry.setDisplayName(objectEntry.getString("name"));
                                AddonEntry.setAuthor(objectEntry.getString("author"));
                                AddonEntry.setDependencies(objectEntry.getString("dependencies"));
                                AddonEntry.setUsername(objectEntry.getString("username"));
                                AddonEntry.setVersion(objectEntry.getString("version"));
                                AddonEntry.setWebsite(objectEntry.getString("website"));
                                // The enabled and capability flags are numeric: 0 gives false, and
                                // any other integer gives true.
                                AddonEntry.setIsEnable((objectEntry.getInt("enabled") == 0) ? false : true);
                                AddonEntry.setHasDownload((objectEntry.getInt("has_download") == 0) ? false : true);
                                AddonEntry.setHasRSS((objectEntry.getInt("has_rss") == 0) ? false : true);
                                AddonEntry.setHasSearch((objectEntry.getInt("has_search") == 0) ? false : true);
                                AddonEntry.setHasVerify((objectEntry.getInt("has_verify") == 0) ? false : true);

                                // The description object must have "eng"; the other two language
                                // keys are optional.
                                JSONObject descriptionObject = objectEntry.getJSONObject("description");
                                String descriptionString = descriptionObject.toString();
                                description.put("eng", descriptionObject.getString("eng"));
                                // The optional keys are found by searching the serialized object
                                // text for the quoted key name, then read with getString.
                                if (descriptionString.contains("\"tch\"")) {
                                    description.put("tch", descriptionObject.getString("tch"));
                                }
                                if (descriptionString.contains("\"sch\"")) {
                                    description.put("sch", descriptionObject.getString("sch"));
                                }
                                AddonEntry.setDescription(description);

                                AddonEntryList.add(AddonEntry);
                            }
                        }
                    }
                    return AddonEntryList;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Runs a search through one add-on via Addon/Search with the session SID, the add-on name, the
     * URL-encoded keyword, a category and a result limit. It returns one DSSearchBTResultEntry per
     * "data" element, or an empty list for null content; a non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public ArrayList<DSSearchBTResultEntry> getSearchBTList(DSAddonEntry addonEntry, String keyword, String source, int number, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // Only the keyword is URL-encoded; the add-on name and the source category go into the
            // URL as they are, and number becomes the decimal "limit".
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Addon/Search?sid=%s&addon=%s&keyword=%s&category=%s&limit=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), addonEntry.getName(), URLEncoder.encode(keyword, "UTF-8"), source, number);
            DebugLog.log(TAG + "getSearchBTList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getSearchBTList jsonString:" + jsonString);
                    // Created before parsing, so null content returns an empty list.
                    ArrayList<DSSearchBTResultEntry> btResultEntryList = new ArrayList<>();
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        } else {
                            JSONArray dataArray = parser.getJsonArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                DSSearchBTResultEntry btResultEntry = new DSSearchBTResultEntry();
                                JSONObject objectEntry = dataArray.getJSONObject(j);
                                // "enclosure_url" is stored as the download link and "link" as the
                                // web page; all listed keys are required.
                                btResultEntry.setName(objectEntry.getString("name"));
                                btResultEntry.setCategory(objectEntry.getString("category"));
                                btResultEntry.setGetLink(objectEntry.getString("enclosure_url"));
                                btResultEntry.setGetWebPage(objectEntry.getString("link"));
                                btResultEntry.setGetSrc(objectEntry.getString("src"));
                                btResultEntry.setTime(objectEntry.getString("time"));
                                btResultEntry.setPeers(objectEntry.getInt("peers"));
                                btResultEntry.setSeeds(objectEntry.getInt("seeds"));
                                btResultEntry.setSize(objectEntry.getDouble("size"));
                                btResultEntryList.add(btResultEntry);
                            }
                        }
                    }
                    return btResultEntryList;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    //rss
    @Override
    public void addRSS(DSRSSEntry rssEntry, QtsHttpCancelController cancelController) throws Exception {
        // Subscribes to an RSS source through Rss/Add, sending the temp folder, destination
        // folder, title and source URL from rssEntry together with the session SID. A non-zero
        // error throws QtsHttpParameterInvalidException.
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // All four user-supplied strings are URL-encoded, so folder paths and feed URLs
            // containing "&" or "?" stay inside their own parameters.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/Add?sid=%s&temp=%s&move=%s&title=%s&url=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), URLEncoder.encode(rssEntry.getTempFolder(), "UTF-8"), URLEncoder.encode(rssEntry.getDestFolder(), "UTF-8"), URLEncoder.encode(rssEntry.getTitle(), "UTF-8"), URLEncoder.encode(rssEntry.getSource(), "UTF-8"));
            DebugLog.log(TAG + "addRSS destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "addRSS jsonString:" + jsonString);
                    // Null content ends the call silently with no error.
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists subscribed RSS sources from Rss/Query with the session SID and returns one DSRSSEntry
     * per "data" element. This parser does not read the reply's error field.
     */
    @Override
    public ArrayList<DSRSSEntry> getRSSList(QtsHttpCancelController cancelController) throws Exception {
        // Created before the request, so null content returns an empty list.
        ArrayList<DSRSSEntry> rssEntryList = new ArrayList<>();
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/Query?sid=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID());
            DebugLog.log(TAG + "getRSSList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getRSSList jsonString:" + jsonString);
                    // Without an error check, a failure reply reaches getJsonArray("data")
                    // directly, and whatever that returns or throws decides the outcome.
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // Every listed key is required; "rss_hash" becomes the ID used by
                        // updateRSS, removeRSS, updateRSSFeed and getRSSJobList.
                        JSONArray dataArray = parser.getJsonArray("data");
                        for (int j = 0; j < dataArray.length(); j++) {
                            DSRSSEntry rssEntry = new DSRSSEntry();
                            JSONObject objectEntry = dataArray.getJSONObject(j);
                            rssEntry.setDestFolder(objectEntry.getString("move"));
                            rssEntry.setOwnerName(objectEntry.getString("username"));
                            rssEntry.setRSSHash(objectEntry.getString("rss_hash"));
                            rssEntry.setSource(objectEntry.getString("source"));
                            rssEntry.setTempFolder(objectEntry.getString("temp"));
                            rssEntry.setTitle(objectEntry.getString("title"));
                            // The owner uid is read as a string here, while getRSSJobList reads
                            // its uid with getInt.
                            rssEntry.setUID(objectEntry.getString("uid"));
                            rssEntryList.add(rssEntry);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
        return rssEntryList;
    }

    /**
     * Edits a subscription through Rss/Update: the same four encoded fields as addRSS plus the
     * entry's RSS hash to name which one. A non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public void updateRSS(DSRSSEntry rssEntry, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The RSS hash is sent without encoding, unlike the four text fields.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/Update?sid=%s&temp=%s&move=%s&title=%s&url=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), URLEncoder.encode(rssEntry.getTempFolder(), "UTF-8"), URLEncoder.encode(rssEntry.getDestFolder(), "UTF-8"), URLEncoder.encode(rssEntry.getTitle(), "UTF-8"), URLEncoder.encode(rssEntry.getSource(), "UTF-8"), rssEntry.getRSSHash());
            DebugLog.log(TAG + "updateRSS destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "updateRSS jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes a subscription through Rss/Remove, naming it by its RSS hash. A non-zero error
     * throws QtsHttpParameterInvalidException.
     */
    @Override
    public void removeRSS(DSRSSEntry rssEntry, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The hash comes from an entry previously returned by getRSSList.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/Remove?sid=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), rssEntry.getRSSHash());
            DebugLog.log(TAG + "removeRSS destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "removeRSS jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists feed items from Rss/QueryFeed with the session SID, one DSRSSFeedEntry per "data"
     * element, or an empty list for null content. Like getRSSList, it does not read the reply's
     * error field.
     */
    @Override
    public ArrayList<DSRSSFeedEntry> getRSSFeedList(QtsHttpCancelController cancelController) throws Exception {
        ArrayList<DSRSSFeedEntry> rssFeedEntryList = new ArrayList<>();
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/QueryFeed?sid=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID());
            DebugLog.log(TAG + "getRSSFeedList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getRSSFeedList jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        JSONArray dataArray = parser.getJsonArray("data");
                        for (int j = 0; j < dataArray.length(); j++) {
                            DSRSSFeedEntry rssFeedEntry = new DSRSSFeedEntry();
                            JSONObject objectEntry = dataArray.getJSONObject(j);
                            rssFeedEntry.setFeedHash(objectEntry.getString("feed_hash"));
                            rssFeedEntry.setFeedSource(objectEntry.getString("feed_source"));
                            // The state is read as text first so that a missing state can be
                            // handled before the number is parsed.
                            String feedState = objectEntry.getString("state");
                            // The text "null" maps to state -1; any other value must be an integer
                            // string, or parseInt throws NumberFormatException and the whole list
                            // fails.
                            if ("null".equals(feedState))
                                rssFeedEntry.setFeedState(-1);
                            else
                                rssFeedEntry.setFeedState(Integer.parseInt(feedState));
                            rssFeedEntry.setFeedTitle(objectEntry.getString("feed_title"));
                            rssFeedEntry.setOwnerName(objectEntry.getString("username"));
                            rssFeedEntry.setRSSHash(objectEntry.getString("hash"));
                            rssFeedEntry.setSource(objectEntry.getString("source"));
                            rssFeedEntry.setTitle(objectEntry.getString("title"));
                            rssFeedEntry.setUID(objectEntry.getString("uid"));
                            rssFeedEntryList.add(rssFeedEntry);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
        return rssFeedEntryList;
    }

    /**
     * Asks the server to refresh one subscription's feed through Rss/UpdateFeed, identified by the
     * RSS hash of the given entry. A non-zero error throws QtsHttpParameterInvalidException.
     */
    @Override
    public void updateRSSFeed(DSRSSEntry rssEntry, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // Only the RSS hash and session SID are sent; the other entry fields are not used.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/UpdateFeed?sid=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), rssEntry.getRSSHash());
            DebugLog.log(TAG + "updateRSSFeed destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "updateRSSFeed jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Creates an RSS download rule through Rss/AddJob for the entry's RSS hash. The title,
     * inclusion, exclusion and episode text are URL-encoded, while quality, the episode-filter
     * flag (1 or 0) and the interval are sent as decimal integers. A non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public void addRSSJob(DSRSSJobEntry rssJobEntry, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The four text filters are encoded so that spaces and symbols in match patterns do
            // not break the URL; the RSS hash is sent as it is.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/AddJob?sid=%s&hash=%s&title=%s&inclusion=%s&exclusion=%s&quality=%d&episode=%s&enable=%d&interval=%d", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), rssJobEntry.getRssHash(), URLEncoder.encode(rssJobEntry.getTitle(), "UTF-8"), URLEncoder.encode(rssJobEntry.getInclusion(), "UTF-8"), URLEncoder.encode(rssJobEntry.getExclusion(), "UTF-8"), rssJobEntry.getQuality(), URLEncoder.encode(rssJobEntry.getEpisode(), "UTF-8"), (rssJobEntry.isEpisodeFilterEnable() ? 1 : 0), rssJobEntry.getInterval());
            DebugLog.log(TAG + "addRSSJob destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "addRSSJob jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists the download rules of one subscription from Rss/QueryJob, selected by the entry's RSS
     * hash, and returns one DSRSSJobEntry per "data" element. Null content returns an empty list,
     * and the error field is not read.
     */
    @Override
    public ArrayList<DSRSSJobEntry> getRSSJobList(DSRSSEntry rssEntry, QtsHttpCancelController cancelController) throws Exception {
        ArrayList<DSRSSJobEntry> rssJobList = new ArrayList<>();
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/QueryJob?sid=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), rssEntry.getRSSHash());
            DebugLog.log(TAG + "getRSSJobList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getRSSJobList jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        // Every key read below is required; one missing key aborts the list.
                        JSONArray dataArray = parser.getJsonArray("data");
                        for (int j = 0; j < dataArray.length(); j++) {
                            DSRSSJobEntry rssJobEntry = new DSRSSJobEntry();
                            JSONObject objectEntry = dataArray.getJSONObject(j);
                            rssJobEntry.setEpisode(objectEntry.getString("episode"));
                            // An "enable" of 0 turns the episode filter off, and any other integer
                            // turns it on.
                            if (objectEntry.getInt("enable") == 0)
                                rssJobEntry.setEpisodeFilterEnable(false);
                            else
                                rssJobEntry.setEpisodeFilterEnable(true);
                            rssJobEntry.setExclusion(objectEntry.getString("exclusion"));
                            rssJobEntry.setInclusion(objectEntry.getString("inclusion"));
                            rssJobEntry.setInterval(objectEntry.getInt("interval"));
                            rssJobEntry.setJobHash(objectEntry.getString("job"));
                            rssJobEntry.setOwnerUID(objectEntry.getInt("uid"));
                            rssJobEntry.setQuality(objectEntry.getInt("quality"));
                            rssJobEntry.setRssHash(objectEntry.getString("rss_hash"));
                            rssJobEntry.setTitle(objectEntry.getString("title"));
                            rssJobList.add(rssJobEntry);
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
        return rssJobList;
    }

    /**
     * Edits a download rule through Rss/UpdateJob: the same parameters as addRSSJob plus the job
     * hash that names the rule. A non-zero error throws QtsHttpParameterInvalidException.
     */
    @Override
    public void updateRSSJob(DSRSSJobEntry rssJobEntry, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The RSS hash and job hash are sent without encoding; the four text filters are
            // encoded.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/UpdateJob?sid=%s&hash=%s&title=%s&inclusion=%s&exclusion=%s&quality=%d&episode=%s&enable=%d&interval=%d&job=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), rssJobEntry.getRssHash(), URLEncoder.encode(rssJobEntry.getTitle(), "UTF-8"), URLEncoder.encode(rssJobEntry.getInclusion(), "UTF-8"), URLEncoder.encode(rssJobEntry.getExclusion(), "UTF-8"), rssJobEntry.getQuality(), URLEncoder.encode(rssJobEntry.getEpisode(), "UTF-8"), (rssJobEntry.isEpisodeFilterEnable() ? 1 : 0), rssJobEntry.getInterval(), rssJobEntry.getJobHash());
            DebugLog.log(TAG + "updateRSSJob destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "updateRSSJob jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes a download rule through Rss/RemoveJob, naming it by both its RSS hash and its job
     * hash. A non-zero error throws QtsHttpParameterInvalidException.
     */
    @Override
    public void removeRSSJob(DSRSSJobEntry rssJobEntry, QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // Both hashes come from an entry returned by getRSSJobList.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Rss/RemoveJob?sid=%s&hash=%s&job=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), rssJobEntry.getRssHash(), rssJobEntry.getJobHash());
            DebugLog.log(TAG + "removeRSSJob destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "removeRSSJob jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Lists stored site accounts from Account/Query with the session SID, one DSTargetAccountEntry
     * per "data" element, or an empty list for null content. A non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public ArrayList<DSTargetAccountEntry> getTargetAccountList(QtsHttpCancelController cancelController) throws Exception {
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Account/Query?sid=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID());
            DebugLog.log(TAG + "getTargetAccountList destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "getTargetAccountList jsonString:" + jsonString);
                    ArrayList<DSTargetAccountEntry> accountEntryList = new ArrayList<>();
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        } else {
                            JSONArray dataArray = parser.getJsonArray("data");
                            for (int j = 0; j < dataArray.length(); j++) {
                                DSTargetAccountEntry accountEntry = new DSTargetAccountEntry();
                                JSONObject objectEntry = dataArray.getJSONObject(j);
                                accountEntry.setTargetAccountID(objectEntry.getString("hash"));
                                accountEntry.setAliasName(objectEntry.getString("name"));
                                accountEntry.setUserName(objectEntry.getString("username"));
                                // "enable" 0 gives a disabled account, and any other integer gives
                                // an enabled one; the "hash" value becomes the account ID used by
                                // update and remove.
                                accountEntry.setIsEnabled((objectEntry.getInt("enable") == 0) ? false : true);
                                accountEntryList.add(accountEntry);
                            }
                        }
                    }
                    return accountEntryList;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Stores a new site account through a POST to Account/Add with the session SID, alias, user
     * name, Base64 password and a 1/0 enable flag. A non-zero error throws
     * QtsHttpParameterInvalidException.
     */
    @Override
    public void addTargetAccount(DSTargetAccountEntry accountEntry, QtsHttpCancelController cancelController) throws Exception {
        // Commons-codec Base64 without line breaks, the same encoding as the login password.
        Base64 base64 = new Base64();
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("sid", mSession.getSID()));
            postData.add(new BasicNameValuePair("name", accountEntry.getAliasName()));
            postData.add(new BasicNameValuePair("username", accountEntry.getUserName()));
            // The password is Base64-encoded first and then URL-encoded by getQuery, so "ab" is
            // sent as "YWI%3D".
            postData.add(new BasicNameValuePair("password", new String(base64.encode(accountEntry.getPassword().getBytes("UTF-8")))));
            postData.add(new BasicNameValuePair("enable", accountEntry.isEnabled() ? "1" : "0"));
            String postString = getQuery(postData);
            // Masks the password value in the log; the alias and user name are logged in clear.
            DebugLog.log(TAG + "addTargetAccount postData:" + postString.replaceAll("password=[^&]*", "password=***"));
            // The SID travels in the form body rather than the URL for this POST.
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Account/Add", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "addTargetAccount jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Edits a stored account through a POST to Account/Update: the same fields as addTargetAccount
     * plus the account ID as "hash". A non-zero error throws QtsHttpParameterInvalidException.
     */
    @Override
    public void updateTargetAccount(DSTargetAccountEntry accountEntry, QtsHttpCancelController cancelController) throws Exception {
        Base64 base64 = new Base64();
        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            List<NameValuePair> postData = new ArrayList<>();
            postData.add(new BasicNameValuePair("sid", mSession.getSID()));
            // The account ID comes from getTargetAccountList and names the account to change.
            postData.add(new BasicNameValuePair("hash", accountEntry.getTargetAccountID()));
            postData.add(new BasicNameValuePair("name", accountEntry.getAliasName()));
            postData.add(new BasicNameValuePair("username", accountEntry.getUserName()));
            // The password is always sent, so an update rewrites it with whatever the entry holds.
            postData.add(new BasicNameValuePair("password", new String(base64.encode(accountEntry.getPassword().getBytes("UTF-8")))));
            postData.add(new BasicNameValuePair("enable", accountEntry.isEnabled() ? "1" : "0"));
            String postString = getQuery(postData);
            DebugLog.log(TAG + "updateTargetAccount postData:" + postString.replaceAll("password=[^&]*", "password=***"));
            QtsHttpResponse httpResponse = QtsHttpConnection.doPost(mSession, "downloadstation/V4/Account/Update", postString, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "updateTargetAccount jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Deletes a stored account through a GET to Account/Remove, naming it by its account ID. A
     * non-zero error throws QtsHttpParameterInvalidException.
     */
    @Override
    public void removeTargetAccount(DSTargetAccountEntry accountEntry, QtsHttpCancelController cancelController) throws Exception {

        try {
            String securePrefix = mSession.isSecureConnection() ? SSLON : SSLOFF;
            int portNum = mSession.getPortNum();
            if (mSession.isSecureConnection()) {
                portNum = mSession.getSSLPortNum();
            }
            // The account ID is put into the URL without encoding.
            String destURL = securePrefix + String.format("://%s:%s/downloadstation/V4/Account/Remove?sid=%s&hash=%s", mSession.getHostName(), String.valueOf(portNum), mSession.getSID(), accountEntry.getTargetAccountID());
            DebugLog.log(TAG + "removeTargetAccount destUrl:" + destURL);
            QtsHttpResponse httpResponse = QtsHttpConnection.setRequest(mSession, destURL, cancelController);
            switch (httpResponse.getResponseCode()) {
                case 84:
                case 96:
                    throw new QtsHttpException();
                case 101:
                    throw new QtsHttpServerNotExistException();
                case 102:
                    throw new QtsHttpSSLCertificateException();

                default:
                    String jsonString = httpResponse.getContent();
                    DebugLog.log(TAG + "removeTargetAccount jsonString:" + jsonString);
                    if (jsonString != null) {
                        QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                        int error = Integer.parseInt(parser.getTagValue("error"));
                        if (error != STATUS_SUCCESS) {
                            throw new QtsHttpParameterInvalidException();
                        }
                    }
                    break;

            }
        } catch (Exception e) {
            throw e;
        }
    }


}
