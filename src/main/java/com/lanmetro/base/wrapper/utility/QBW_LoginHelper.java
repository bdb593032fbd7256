/*
 * Probes a server's login CGI over HTTP or HTTPS and reports whether it answered, its firmware
 * version and whether its cuid matches. It also checks an installed-license list and offers small
 * helpers for the connection type and the login port. setUrlRequest is the single GET routine: it
 * records a numeric result code, the live connection and any redirect target on a
 * QBW_CommandResultController, and returns the body text or an empty string. checkUrlIsExist and
 * isQtsCloudLicenseVailid both call it, read the controller's code to classify failures, and parse
 * the body as XML or JSON. checkUrlIsExist also logs every probe outcome through
 * QCL_PrivacyUtil.addCgiAnalytics.
 */
package com.lanmetro.base.wrapper.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_QuickLoginInfo;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_RedirectInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.startupwizard.QCL_PrivacyUtil;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.common.library.util.QCL_CommonFunctions;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A stateless holder of static helpers; its only field is the firmware placeholder constant.
 */
public class QBW_LoginHelper {
    /**
     * checkUrlIsExist stores this when it gets a non-empty reply without the text "firmware". A
     * caller can then tell a server that answered without firmware data from a failed probe, which
     * leaves the version as an empty string.
     */
    public static String                            NO_FIRMWARE_RETURN    = "no firmware info";

    // timeout is given in seconds
    private static String setUrlRequest(Context context, String destUrl, boolean useSSL, QBW_CommandResultController ctx, String cuuid, boolean isSslCertPass, int timeout) {
        // Stays empty unless the whole body was read. An exception, an SSL redirect or a
        // cancellation during the read all return an empty string, and callers then read the
        // reason from ctx's error code.
        String data = "";
        StringBuilder stringBuilder = null;
        // The User-Agent header is this name, a space and the app's versionName. If the package
        // lookup fails, the version stays empty and the header ends with a trailing space.
        String appUserAgentString = QCL_CommandHelper.getAPPUserAgentName(context);
        String version = "";
        try {
            PackageInfo infos = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = infos.versionName;
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        BufferedReader in = null;
        try {
            HttpURLConnection urlConn = null;
            HttpsURLConnection urlsConn = null;
            // Both branches send a body-less, uncached GET. The timeout is in seconds and is
            // applied in milliseconds to both connect and read, so 10 becomes 10000 ms each.
            if (useSSL == false) {
                URL url = new URL(destUrl);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setUseCaches(false);
                urlConn.setDoOutput(false);
                urlConn.setDoInput(true);
                urlConn.setRequestMethod("GET");
                urlConn.setRequestProperty("User-Agent", appUserAgentString + " " + version);
                urlConn.setConnectTimeout(timeout * 1000);
                // set read timeout
                urlConn.setReadTimeout(timeout * 1000);
                // Registering the connection on ctx exposes it to other code while the read
                // blocks; the finally block clears it again.
                if (ctx != null) {
                    ctx.setHttpUrlConnection(urlConn);
                }
                in = new BufferedReader(
                        new InputStreamReader(
                                urlConn.getInputStream()));
            } else {
                URL url = new URL(destUrl);
                urlsConn = (HttpsURLConnection) url.openConnection();
                // HttpRequestSSLUtil configures the HTTPS connection from cuuid and isSslCertPass
                // before any request property is set or the request is sent.
                HttpRequestSSLUtil sslUtil = new HttpRequestSSLUtil(context, cuuid, isSslCertPass);
                sslUtil.setConnectionInfo(urlsConn);
                urlsConn.setUseCaches(false);
                urlsConn.setDoOutput(false);
                urlsConn.setDoInput(true);
                urlsConn.setRequestMethod("GET");
                urlsConn.setRequestProperty("User-Agent", appUserAgentString + " " + version);
                urlsConn.setConnectTimeout(timeout * 1000);
                urlsConn.setReadTimeout(timeout * 1000);
                if (ctx != null) {
                    ctx.setHttpUrlConnection(urlsConn);
                }
                in = new BufferedReader(
                        new InputStreamReader(
                                urlsConn.getInputStream()));
            }

            // Only plain "http:" URLs are checked for a redirect. When
            // QCL_HelperUtil.getRedirectAddress finds one, code 128 and the redirect IP and port
            // go on ctx, and the connection is closed. The empty return lets checkUrlIsExist
            // report "SSL Redirect" and copy the target.
            if (urlConn != null && useSSL == false) {
                if (destUrl != null && destUrl.startsWith("http:")) {
                    if (ctx.isCancelled() == false) {
                        QCL_RedirectInfo qclRedirectInfo = QCL_HelperUtil.getRedirectAddress(urlConn, destUrl);
                        if (qclRedirectInfo != null) {
                            // SSL redirect error
                            ctx.setErrorCode(128);
                            ctx.setRedirectIpAddress(qclRedirectInfo.getRedirectIp());
                            ctx.setRedirectPort(qclRedirectInfo.getRedirectPort());
                            urlConn.disconnect();
                            return "";
                        }
                    }
                }
            }

            // Reads line by line and re-appends "\n", so every line of the XML or JSON, including
            // the last, ends in a newline.
            String inputLine;
            stringBuilder = new StringBuilder();
            while ((inputLine = in.readLine()) != null) {
                stringBuilder.append(inputLine + "\n");

                // Cancellation is checked after each line: the connection is dropped and the
                // builder set to null, so a partial body is never returned.
                if (ctx != null && ctx.isCancelled() == true) {
                    if (!useSSL) {
                        urlConn.disconnect();
                    } else {
                        urlsConn.disconnect();
                    }
                    stringBuilder = null;
                    break;
                }
            }

            // success
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(64);

            in.close();

        } catch (SocketTimeoutException e1) {
            // timeout
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(66);
            DebugLog.log(e1);
        } catch (EOFException e1) {
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(67);
            DebugLog.log(e1);
        } catch (SSLHandshakeException sslex) {
            // invalid certificate
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(65);
            DebugLog.log(sslex);
        } catch (ConnectException connectException) {
            if (ctx != null && ctx.isCancelled() == false)
                ctx.setErrorCode(70);
            DebugLog.log(connectException);
        } catch (IOException e) {
            // Other I/O errors whose message contains "not verified" count as the certificate
            // error 65; every other message gets 67.
            if (ctx != null) {
                String errString = e.getMessage();
                if (errString != null && errString.contains("not verified")) {
                    if (ctx.isCancelled() == false)
                        ctx.setErrorCode(65);
                } else {
                    if (ctx.isCancelled() == false)
                        ctx.setErrorCode(67);
                }
            }
            DebugLog.log(e);
        } catch (Exception e) {
            DebugLog.log(e);
            if (ctx.isCancelled() == false)
                ctx.setErrorCode(67);
        } finally {
            // The finally block also runs on the early redirect return, so ctx never keeps a
            // finished connection and the reader is closed on every path, including success where
            // it was already closed.
            if (ctx != null)
                ctx.setHttpUrlConnection(null);
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    DebugLog.log(e);
                }
            }
        }
        // The builder is null after a cancellation or after an exception thrown before it was
        // created; data then stays "".
        if (stringBuilder != null)
            data = stringBuilder.toString();
        return data;
    }

    /**
     * Probes ipInfoItem's address and port with server's SSL setting and returns firmware, cuid
     * and check status in a QBW_QuickLoginInfo. ctxt is written and read directly, so it must be
     * non-null.
     */
    public static QBW_QuickLoginInfo checkUrlIsExist(Context context, QCL_IPInfoItem ipInfoItem, QCL_Server server, int timeout, QBW_CommandResultController ctxt) {
        QBW_QuickLoginInfo quickLoginInfo = new QBW_QuickLoginInfo();

        Document retdoc = null;
        // Holds the probe's start time in milliseconds and is passed to the analytics call as its
        // category.
        long category = 0;
        String firmwareVersion = "";
        String destUrl = "";
        String ipAddr = ipInfoItem.getAddress();
        String port = ipInfoItem.getPort();
        category = System.currentTimeMillis();
        // These defaults describe a failure; only a non-empty reply overwrites them.
        String responseStatus = "Failure";
        String responseErrorType = "Unknown Error";
        try {
            // SSL is used only when server.getSSL() is exactly "1".
            boolean useSSL = server.getSSL().equals("1");
            String uuid = server.getUniqueID();
            boolean hasChkCert = server.isSslCertificatePass();
            String cuid = "";
            // The check status starts at 2 and becomes 1 only when the reply's cuid matches the
            // stored one.
            quickLoginInfo.setCheckCuidStatus(2);
            // Presetting 66 means an empty reply with no code set by setUrlRequest, for example
            // after a cancellation, is reported as "Timeout".
            ctxt.setErrorCode(66);
            Date beginDate = new Date();
            String strProtocol = "http://";
            if (useSSL) {
                strProtocol = "https://";
            }
            if (ipAddr.equalsIgnoreCase("my_qnap_cloud_link"))
                ipAddr = "127.0.0.1";
            DebugLog.log("0824 checkUrlIsExist => timeout:"+timeout);
            destUrl = strProtocol + ipAddr + ":" + port + "/cgi-bin/authLogin.cgi?";

            String ret = setUrlRequest(context, destUrl, useSSL, ctxt, uuid, hasChkCert, timeout);
            if (ret != null && ret.length() > 0) {
                // A reply containing "firmware" anywhere is parsed as XML for its version. Any
                // other non-empty reply still counts as success.
                if (ret.contains("firmware")) {
                    QCL_CommonFunctions cf = new QCL_CommonFunctions(ret);
                    retdoc = cf.getDoc();
                    firmwareVersion = parseFirmwareVersion(retdoc);
                    DebugLog.log("0824 putValidAddressToQueue. ping success => " + destUrl + " , firmware: "
                            + firmwareVersion + ",processTime : " + -1);
                } else {
                    firmwareVersion = NO_FIRMWARE_RETURN;
                }
                responseStatus = "Success";
                responseErrorType = "";
                Date endDate = new Date();
                long processingTime = endDate.getTime() - beginDate.getTime();
                // The cuid tag is read and stored on the result. If the server has a stored cuid,
                // an equal value (ignoring case) sets status 1. A different value turns the
                // success back into "Compare NAS UUID Fail" and clears the firmware. With no
                // stored cuid, the status stays 2 and the probe remains a success.
                if (ret.contains("cuid")) {
                    QCL_CommonFunctions cf = new QCL_CommonFunctions(ret.toString());
                    cuid = cf.getTagValue("cuid");
                    if (cuid != null && !cuid.isEmpty()) {
                        quickLoginInfo.setCuid(cuid);
                        String serverCuid = server.getCuid();
                        if (serverCuid == null || serverCuid.isEmpty()) {
                            // no stored cuid, skip the comparison
                        } else {
                            if (cuid.equalsIgnoreCase(serverCuid)) {
                                quickLoginInfo.setCheckCuidStatus(1);
                            } else {
                                responseStatus = "Failure";
                                responseErrorType = "Compare NAS UUID Fail";
                                firmwareVersion = "";
                            }
                        }
                    }
                }
            } else {

                // For an empty reply, ctxt's code is mapped to an analytics error type, and any
                // code not listed keeps "Unknown Error". Only code 128 copies the redirect IP and
                // port into the result.
                if (ctxt.getErrorCode() == 65) {
                    responseErrorType = "Certificate Error";
                    DebugLog.log("0824 putValidAddressToQueue. ping fail "
                            + "ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_INVALID_CERTIFICATE=> " + destUrl);
                } else if (ctxt.getErrorCode() == 128) {
                    DebugLog.log("0824 putValidAddressToQueue. ping fail "
                            + "ctx.getErrorCode() == ErrorCode.URL_STATUS_FAIL_SSL_REDIRECT_ERROR=> " + destUrl);
                    quickLoginInfo.setRedirectIpAddress(ctxt.getRedirectIpAddress());
                    quickLoginInfo.setRedirectPort(ctxt.getRedirectPort());
                    responseErrorType = "SSL Redirect";
                } else if (ctxt.getErrorCode() == 66) {
                    responseErrorType = "Timeout";
                } else if (ctxt.getErrorCode() == 67 || ctxt.getErrorCode() == 70) {
                    responseErrorType = "Exception Error";
                }

                DebugLog.log("0824 putValidAddressToQueue. ping fail => " + destUrl);
            }
        } catch (IllegalArgumentException e) {
            DebugLog.log("0824 putValidAddressToQueue. ping fail => " + destUrl);
            System.out.println("Problem, timeout was invalid:");
            e.printStackTrace();
            // Sets 67 so ctxt's code agrees with the "Exception Error" reported to analytics.
            if (ctxt != null) {
                ctxt.setErrorCode(67);
            }
            responseErrorType = "Exception Error";
        } catch (Exception e) {
            DebugLog.log("putValidAddressToQueue. Exception" + e.getMessage());
            responseErrorType = "Exception Error";
        }
        // Analytics is recorded after both success and failure. The connect type is derived from
        // ipInfoItem's type and the address as actually used, so the loopback replacement counts.
        if (ipInfoItem != null) {
            QCL_PrivacyUtil.addCgiAnalytics(
                    context,
                    "NAS System",
                    "Ping",
                    category,
                    QCL_PrivacyUtil.getConnectType(ipInfoItem.getConnectIPType(), ipAddr),
                    responseStatus,
                    responseErrorType,
                    server.getUniqueID()
            );
        }
        // Set last, so the version cleared on a cuid mismatch is the value the caller sees.
        quickLoginInfo.setNasFirmware(firmwareVersion);
        return quickLoginInfo;
    }

    /**
     * Returns the trimmed text of the first version element inside the first firmware element, or
     * "" if doc is null or any step is missing. For example, a version element holding " 5.1.0 "
     * gives "5.1.0".
     */
    public static String parseFirmwareVersion(org.w3c.dom.Document doc) {
        String version = "";
        if (doc != null) {
            // normalize merges adjacent text nodes, so the first child of the version element
            // holds its whole text.
            doc.getDocumentElement().normalize();

            NodeList fwNodeList = doc.getElementsByTagName("firmware");
            if (fwNodeList != null) {
                Element fwElement = (Element) fwNodeList.item(0);

                // A firmware element with no children is skipped without any log, unlike the other
                // missing steps.
                if ((fwElement != null) && (fwElement.hasChildNodes())) {
                    NodeList versionNodeList = fwElement.getElementsByTagName("version");

                    if (versionNodeList != null) {
                        Element versionNode = (Element) versionNodeList.item(0);

                        if (versionNode != null) {
                            NodeList textVersionNodeList = versionNode.getChildNodes();

                            if ((textVersionNodeList != null) && (textVersionNodeList.item(0) != null)) {
                                String value = textVersionNodeList.item(0).getNodeValue();
                                DebugLog.log("Firmware Version: " + value);
                                if (value != null) {
                                    version = value.trim();
                                }
                            } else {
                                DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                            }
                        } else {
                            DebugLog.log("versionNode is null! wth!?");
                        }
                    } else {
                        DebugLog.log("versionNodeList is null! wth!?");
                    }
                }
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }

        return version;
    }

    /**
     * 取得連接類型
     */
    public static String getConnectType(int connectType) {
        // QCL_PrivacyUtil turns the integer into a base type name, and getTutkConnectType then
        // refines it for cloud-link connections.
        String type = QCL_PrivacyUtil.getConnectType(connectType);
        return getTutkConnectType(type);
    }

    /**
     *  取得TUTK連接類型
     */
    public static String getTutkConnectType(String baseType) {
        // Types that are not cloud-link are returned unchanged, without touching the tunnel
        // singleton.
        if (QCL_PrivacyUtil.isCloudlinkConnect(baseType) == false) {
            return baseType;
        }
        String type = "";
        // Acquire and release bracket the mode query; each acquire is matched by the release
        // below.
        TutkTunnelWrapper tutkWrapper = TutkTunnelWrapper.acquireSingletonObject();
        int tutkType = tutkWrapper.getTUTKConnectionMode();
        type = QCL_PrivacyUtil.getTutkConnectType(tutkType);
        TutkTunnelWrapper.releaseSingletonObject();
        return type;
    }

    /**
     * 取得登入時需要的port (http or https)
     */
    public static int getMappedInitPort(QCL_Server firstServer, QCL_Server secondServer) {

        // A null firstServer gives the default non-SSL system port constant.
        if (firstServer == null) {
            return QCL_QNAPCommonResource.SYSTEM_PORT_SSL_OFF_INT;
        }

        // secondServer's internal port is chosen by firstServer's SSL flag and used only when
        // positive. For example, with SSL on and an internal HTTPS port of 0, the result falls
        // back to firstServer.getPortInt().
        if (secondServer != null) {
            if (firstServer.isSSL()) {
                if (secondServer.getInternalHttpsPort() > 0) {
                    return secondServer.getInternalHttpsPort();
                }
            } else {
                if (secondServer.getInternalHttpPort() > 0) {
                    return secondServer.getInternalHttpPort();
                }
            }
        }

        return firstServer.getPortInt();
    }
    /**
     * Returns false for a null context or session and true for a model that isQtsCloud rejects.
     * For a matching model, it fetches the installed-license list with a 60-second timeout and
     * returns whether the first entry with app_internal_name "vqtscloud" has status "valid".
     */
    public static boolean isQtsCloudLicenseVailid(Context context, QCL_Session session) {
        boolean isVailid = false;
        if (context != null){
            if (session != null){
                if (QCL_QNAPCommonResource.isQtsCloud(session.getServer().getDisplayModelName()) == true) {
                    try {
                        String destUrl = session.getSSL() + session.getServerHost() + session.getPort()
                                + "/cgi-bin/qid/qlicenseRequest.cgi?cmd=get_installed_license_list&sid=" + session.getSid();
                        // The log line is cut at "&sid=" so the session id never reaches the log.
                        DebugLog.log("isQtsCloudLicenseVailid destUrl: " + destUrl.substring(0, destUrl.indexOf("&sid=")) + "&sid=***");
                        boolean useSSL = session.getServer().getSSL().equals("1");
                        String ec_cuuid = session.getServer().getUniqueID();
                        boolean needSSLCheckCert = session.getServer().isSslCertificatePass();
                        // A fresh controller that nothing cancels. Its error code is never read
                        // here; only whether the body is empty decides the outcome.
                        QBW_CommandResultController ctxt = new QBW_CommandResultController();
                        String jsonString = setUrlRequest(context, destUrl, useSSL, ctxt, ec_cuuid, needSSLCheckCert, 60);
                        DebugLog.log("isQtsCloudLicenseVailid jsonString: " + jsonString);
                        if (TextUtils.isEmpty(jsonString) == false) {
                            QCL_JsonParser parser = new QCL_JsonParser(jsonString);
                            if (parser.hasTagValue("result")){
                                JSONArray jsonArray = parser.getJsonArray("result");
                                // The loop stops at the first matching entry, so later duplicates
                                // are ignored. An entry without "status" compares "" against
                                // "valid" and gives false.
                                for (int i = 0; i < jsonArray.length(); ++i){
                                    JSONObject jojo = jsonArray.getJSONObject(i);
                                    String status = "";
                                    if (jojo.has("status")){
                                        status = jojo.getString("status");
                                    }
                                    DebugLog.log("");
                                    if (jojo.has("license_info")){
                                        JSONObject licenseInfo = jojo.getJSONObject("license_info");
                                        if (licenseInfo.has("app_internal_name")){
                                            String internalName = licenseInfo.getString("app_internal_name");
                                            if (internalName.equalsIgnoreCase("vqtscloud")){
                                                if(status.equalsIgnoreCase("valid")){
                                                    isVailid = true;
                                                }else{
                                                    isVailid = false;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        // A parse or type error, such as "result" not being an array, is logged,
                        // and the method returns false.
                        DebugLog.log("e = " + e);
                    }
                }else{
                    isVailid = true;
                }
            }
        }

        return isVailid;
    }
}
