package com.zendavel.qsync.controller;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpServer;
import com.zendavel.qdk.qtshttp.QtsHttpServerInfo;
import com.zendavel.qdk.qtshttp.QtsHttpStationType;
import com.zendavel.qdk.qtshttp.QtsHttpVerifyType;
import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.qtshttp.system.SYSAppCenterQPKGEntry;
import com.zendavel.qdk.qtshttp.system.SYSAvailableAppEntry;
import com.zendavel.qdk.qtshttp.system.SYSVolumeInfo;
import com.zendavel.qdk.qtshttp.system.StorageSnapshotsPoolInfo;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.nassystem.XMLGettersSettersGetAllMacAddress;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.filestation.CgiResult;
import com.zendavel.qsync.jsonTypeRef.qsyncPrepare;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.tutkcontroller.TutkTunnelWrapper;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.zendavel.tutkcontroller.definevalue.CloudDeviceConnectionInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_AuthenticationAPI;
import com.lanmetro.base.wrapper.loginmanager.QBW_LoginStatusListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_AuthInfo;
import com.lanmetro.cerificate.CertificateHelper;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_IPInfoItem;
import com.lanmetro.common.library.datastruct.QCL_NASControlInfo;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.common.library.parser.QCL_DocXMLParser;
import com.lanmetro.common.library.parser.QCL_JsonParser;
import com.lanmetro.common.library.parser.QCL_SaxXMLParser;
import com.lanmetro.common.library.util.QCL_EncodeStringHelper;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.common.library.util.QCL_PasswordEncode;
import com.lanmetro.common.library.util.QCL_QNAPCommonResource;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.util.HttpRequestSSLUtil;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The only per-instance state is the Android context. Everything that changes during a login
 * (codes, last address, opened system, cancellation) lives on the caller's
 * QBW_CommandResultController and QCL_Server, so one instance can serve several logins as long as
 * each has its own controller.
 */
public class AuthController implements QBW_AuthenticationAPI {

    /**
     * Used to read string resources, check network availability, build QtsHttpServer objects and
     * run the wiped-device offline-file handling. A null context only skips the booting-message
     * text in WaitNASBootingCompleted.
     */
    private Context mContext = null;
    private static final int MAX_LOGIN_RETRY_COUNT = 5;

    /**
     * Prefix for the log lines written by the station and QPKG helpers.
     */
    private static final String TAG = "AuthController - ";

    /**
     * Return values of verifyQsyncSid. The two negative values tell which of the two utilRequest
     * flags was 0, and WMF2_FAILED covers exceptions and any other non-success reply.
     */
    public static final int WMF2_SUCCESS = 0;
    public static final int WMF2_FAILED = 1;
    public static final int WMF2_QSYNC_NOT_ENABLE = -1;
    public static final int WMF2_NOT_QSYNC_USER = -2;

    /**
     * Values for the verifyType argument of loginTwoStepVerification. ANSWER and CODE choose the
     * query parameter and the QtsHttpVerifyType sent to the server. NORMAL still sends the answer
     * parameter but logs in to the system station without a two-step string.
     */
    public static final int TWO_STEP_VERIFY_BY_ANSWER = 0;
    public static final int TWO_STEP_VERIFY_BY_CODE = 1;
    public static final int TWO_STEP_VERIFY_BY_NORMAL = 2;

    /**
     * Scheme prefixes put in front of host strings. Session SSL values are compared with these
     * prefixes, while server SSL values are compared with the flags "1" and "0".
     */
    public static final String SSLOFF = "http://";
    public static final String SSLON = "https://";

    /**
     * Fixed query suffix added to every authLogin.cgi request built here, after the user and pwd
     * parameters.
     */
    private final static String loginSubTag = "&service=1" + "&serviceKey=1" + "&force_to_check_2sv=1";
    public AuthController(Context context) {
        mContext = context;
    }
    /**
     * Fetches utilRequest.cgi with no function parameter and returns its JSON "version" field. Any
     * failure (no host, empty or non-JSON reply, network error) is logged and gives an empty
     * string instead of an exception.
     */
    public String getFileStationAppVersion(QCL_Session session, QBW_CommandResultController commandResultController) {
        String version = "";
        try {
            String destUrl = "";
            String serverHost = "";
            String port = "";
            String ssl = "";
            String responseFull = "";

            if (session != null) {
                serverHost = session.getServerHost();
            }
            // With no session the host stays empty and no request is made, so the method returns
            // "".
            if (serverHost != "") {
                //------------------------------------------------------------------
                //- get File Station info
                //------------------------------------------------------------------

                port = session.getPort();
                ssl = session.getSSL();
                destUrl = ssl + serverHost + port + "/cgi-bin/filemanager/utilRequest.cgi";
                DebugLog.log("destUrl: " + destUrl);
                // The setRequest flag means "plain HTTP", so a session whose scheme equals SSLOFF
                // gets true and every other scheme goes through the HTTPS branch with certificate
                // handling.
                if (session.getSSL().equals(SSLOFF)) {
                    responseFull = setRequest(session, null, destUrl, true, commandResultController);
                } else {
                    responseFull = setRequest(session, null, destUrl, false, commandResultController);
                }
                DebugLog.log("response: " + responseFull.toString());

                // An empty reply makes the JSONObject constructor throw, which the catch below
                // turns into an empty version.
                JSONObject obj = new JSONObject(responseFull);
                if (obj.has("version")) {
                    version = obj.getString("version");
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return version;
    }

    /**
     * Sends the stored credentials to authLogin.cgi at the controller's last address and reports
     * whether the server asks for two-step verification. When need_2sv is 1 it sets code 49, the
     * lost-phone flag and the emergency counters and returns true; every other outcome, including
     * exceptions and no last address, returns false.
     */
    private boolean checkTwoStepVerification(QBW_AuthInfo info, QBW_CommandResultController commandResultController) {
        QCL_Session session = new QCL_Session();
        String xmlstring = "";
        QCL_Server server = info.getServer();
        String strRemmemberMe = "";
        // The password is passed through QCL_PasswordEncode.ezEncode before it goes into the query
        // string.
        String pwdString = "&pwd=" + QCL_PasswordEncode.ezEncode(server.getPassword());

        String lastConnectIP = commandResultController.getLastConnectionIP();
        String lastConnectPort = commandResultController.getLastConnectionPort();
        try {
            int loginmethod = 0;

            // Only the exact string "1" turns on remme; any other stored value sends remme=0.
            if (server.getDoRememberPassword().equals("1")) {
                strRemmemberMe = "&remme=" + "1";
            } else {
                strRemmemberMe = "&remme=" + "0";
            }

            // URLEncoder turns spaces into "+", and replaceBlank changes those to "%20". Example:
            // "john doe" becomes "john%20doe".
            String username = URLEncoder.encode(server.getUsername(), "UTF-8");
            username = replaceBlank(username);

            // With no last address, xmlstring stays empty and the method falls through to return
            // false.
            if (!lastConnectIP.equals("")) {
                if (server.getSSL().equals("1")) {
                    String destUrl = SSLON + lastConnectIP + ":" + lastConnectPort + "/cgi-bin/authLogin.cgi?user=" + username + pwdString + loginSubTag + strRemmemberMe;
                    xmlstring = setRequest(session, server, destUrl, false, loginmethod, commandResultController);
                } else {
                    String destUrl = SSLOFF + lastConnectIP + ":" + lastConnectPort + "/cgi-bin/authLogin.cgi?user=" + username + pwdString + loginSubTag + strRemmemberMe;
                    DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                    xmlstring = setRequest(session, server, destUrl, true, loginmethod, commandResultController);
                }
            }

            String emergency_try_limit = "0";
            String emergency_try_count = "0";

            DebugLog.log("loginTwoStepVerification xmlstring length: " + xmlstring.length());
            // Fields absent from the reply keep the default "0". Each lookup is guarded by a
            // contains test on the raw text, so a missing tag never reaches getTagValue.
            if (xmlstring.length() > 0) {
                CommonFunctions common = new CommonFunctions(xmlstring.toString());
                common.getTagValue("authPassed");
                String need_2sv = "0";
                String lost_phone = "0";
                if (xmlstring.contains("need_2sv")) {
                    need_2sv = common.getTagValue("need_2sv");
                }
                if (xmlstring.contains("qtoken")) {
                    common.getTagValue("qtoken");
                }
                if (xmlstring.contains("emergency_try_count")) {
                    emergency_try_count = common.getTagValue("emergency_try_count");
                }
                if (xmlstring.contains("emergency_try_limit")) {
                    emergency_try_limit = common.getTagValue("emergency_try_limit");
                }
                DebugLog.log(" loginTwoStepVerificationSecurityAnswer emergencyTryCount:" + emergency_try_count);
                DebugLog.log(" loginTwoStepVerificationSecurityAnswer emergencyTryLimit:" + emergency_try_limit);
                commandResultController.setEmergencyTryCount(emergency_try_count);
                commandResultController.setEmergencyTryLimit(emergency_try_limit);
                // A need_2sv value that is not a number throws here and ends in the catch, which
                // returns false.
                if (Integer.parseInt(need_2sv) == 1) {
                    if (xmlstring.contains("lost_phone")) {
                        lost_phone = common.getTagValue("lost_phone");
                    }
                    commandResultController.setErrorCode(49);
                    commandResultController.setLostPhone(Integer.valueOf(lost_phone));
                    commandResultController.setEmergencyTryCount(emergency_try_count);
                    commandResultController.setEmergencyTryLimit(emergency_try_limit);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Finishes a login that needs a security answer, an emailed code or (NORMAL) none, against the
     * controller's last address and port. If authPassed is 0 it sets a failure code and returns
     * the empty placeholder session. Otherwise it builds the session, checks MAC0 against the
     * stored server, updates the server record, and then logs in through QtsHttpServer so
     * checkStationInstallOrNot can inspect the system station. Any exception, such as a
     * non-numeric authPassed, is printed and the placeholder session is returned.
     */
    @Override
    public QCL_Session loginTwoStepVerification(QBW_AuthInfo info, QBW_CommandResultController commandResultController, int verifyType) {
        // Placeholder returned on every failure path. Callers see success only when it has been
        // replaced by the populated session below.
        QCL_Session session = new QCL_Session();
        String xmlstring = "";
        QCL_Server server = info.getServer();
        VlinkController1_1 vlinkController = info.getVlinkController();
        String strRemmemberMe = "";
        String securityAnswerTag = "";
        String pwdString = "&pwd=" + QCL_PasswordEncode.ezEncode(server.getPassword());

        String lastConnectIP = commandResultController.getLastConnectionIP();
        String lastConnectPort = commandResultController.getLastConnectionPort();
        try {
            int loginmethod = 0;

            if (server.getDoRememberPassword().equals("1")) {
                strRemmemberMe = "&remme=" + "1";
            } else {
                strRemmemberMe = "&remme=" + "0";
            }
            // The answer is URL-encoded with %20 for spaces. For TWO_STEP_VERIFY_BY_CODE the next
            // line replaces it with the raw security code, so only one of the two parameters is
            // sent.
            securityAnswerTag = "security_answer=" + replaceBlank(URLEncoder.encode(commandResultController.getSecurityAnswer(), "UTF-8"));
            if (verifyType == TWO_STEP_VERIFY_BY_CODE) {
                securityAnswerTag = "security_code=" + commandResultController.getSecurityCode();
            }

            // A server with no stored firmware version is treated as never logged in before. This
            // changes which failure code a rejected login gets below.
            boolean emptyFWversion = server.getFWversion().equals("");
            String username = URLEncoder.encode(server.getUsername(), "UTF-8");
            username = replaceBlank(username);

            // Without a last address no request is made, xmlstring stays empty, and the
            // placeholder session is returned with the controller untouched except for the earlier
            // setup.
            if (!lastConnectIP.equals("")) {
                if (server.getSSL().equals("1")) {
                    String destUrl = SSLON + lastConnectIP + ":" + lastConnectPort + "/cgi-bin/authLogin.cgi?" + securityAnswerTag + "&user=" + username + pwdString + loginSubTag + strRemmemberMe;
                    xmlstring = setRequest(session, server, destUrl, false, loginmethod, commandResultController);
                } else {
                    String destUrl = SSLOFF + lastConnectIP + ":" + lastConnectPort + "/cgi-bin/authLogin.cgi?" + securityAnswerTag + "&user=" + username + pwdString + loginSubTag + strRemmemberMe;
                    DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                    xmlstring = setRequest(session, server, destUrl, true, loginmethod, commandResultController);
                }
            }

            String emergency_try_limit = "0";
            String emergency_try_count = "0";

            DebugLog.log("loginTwoStepVerification xmlstring length: " + xmlstring.length());
            // The emergency counters are copied to the controller on every reply, success or not,
            // so the UI can show remaining attempts.
            if (xmlstring.length() > 0) {
                CommonFunctions common = new CommonFunctions(xmlstring.toString());
                String auth = common.getTagValue("authPassed");
                String need_2sv = "0";
                String lost_phone = "0";
                String qtoken = "";
                if (xmlstring.contains("need_2sv")) {
                    need_2sv = common.getTagValue("need_2sv");
                }
                if (xmlstring.contains("qtoken")) {
                    qtoken = common.getTagValue("qtoken");
                }
                if (xmlstring.contains("emergency_try_count")) {
                    emergency_try_count = common.getTagValue("emergency_try_count");
                }
                if (xmlstring.contains("emergency_try_limit")) {
                    emergency_try_limit = common.getTagValue("emergency_try_limit");
                }
                DebugLog.log(" loginTwoStepVerificationSecurityAnswer emergencyTryCount:" + emergency_try_count);
                DebugLog.log(" loginTwoStepVerificationSecurityAnswer emergencyTryLimit:" + emergency_try_limit);
                commandResultController.setEmergencyTryCount(emergency_try_count);
                commandResultController.setEmergencyTryLimit(emergency_try_limit);
                // authPassed 0 means the credentials were not accepted. Any other integer goes to
                // the success branch.
                if (Integer.parseInt(auth) == 0) {
                    // A server that still wants two-step verification gets code 49 and the
                    // lost-phone flag, and the method stops before any other failure code can be
                    // set.
                    if (Integer.parseInt(auth) == 0 && Integer.parseInt(need_2sv) == 1) {
                        if (xmlstring.contains("lost_phone")) {
                            lost_phone = common.getTagValue("lost_phone");
                        }
                        commandResultController.setErrorCode(49);
                        commandResultController.setLostPhone(Integer.valueOf(lost_phone));
                        commandResultController.setEmergencyTryCount(emergency_try_count);
                        commandResultController.setEmergencyTryLimit(emergency_try_limit);
                        return session;
                    }
                    // Failure code selection. Example: stored firmware present and model "TGB…"
                    // with user "guest" gives 39; the same box with another user gives 3; any
                    // non-TGB device gives 2, whether or not firmware was stored.
                    if (commandResultController != null) {
                        String strDeviceModelNameTag = common.getTagValue("DeviceModelName");
                        boolean bIsToGoBox = false;
                        if (strDeviceModelNameTag != null && strDeviceModelNameTag.toLowerCase().startsWith("tgb")) {
                            bIsToGoBox = true;
                        }
                        // The device counts as TGB when its DeviceModelName starts with "tgb" in
                        // any letter case.
                        if (!emptyFWversion || bIsToGoBox) {
                            if (bIsToGoBox) {
                                if (username.equalsIgnoreCase("guest")) {
                                    commandResultController.setErrorCode(39);
                                    DebugLog.log("====Login fail LOGIN_QGENIE_GUEST_NO_PERMISSION===");
                                } else {
                                    commandResultController.setErrorCode(3);
                                    DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                                }
                            } else {
                                commandResultController.setErrorCode(2);
                                DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                            }
                        } else {
                            commandResultController.setErrorCode(2);
                            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                        }
                    }
                } else {
                    // Success path. authSid becomes the session id, and the firmware version is
                    // read from the same reply's firmware/version element.
                    DebugLog.log("====Login success  Integer.parseInt(status)==");
                    // Only the exact value "1" marks the account as administrator. This later
                    // decides how MAC0 is fetched.
                    String isAdmin = common.getTagValue("isAdmin");
                    boolean admin = false;

                    if (isAdmin.equals("1")) {
                        admin = true;
                    }
                    //------------------------------------------------------------------
                    //- Login Success
                    //------------------------------------------------------------------
                    String strSidTag = common.getTagValue("authSid");
                    String fwVersionTag = parseFirmwareVersion(common.getDoc());
                    // Firmware that validNASFWversion rejects against "4.2.0" skips all session
                    // setup and goes to the logout and code 11 branch at the end.
                    if (QCL_FirmwareParserUtil.validNASFWversion("4.2.0", fwVersionTag)) {
                        //-- QPanel Ports
                        String httpPort = common.getTagValue("QWebPort");
                        String httpsPort = common.getTagValue("QWebSSLPort");
                        String wfmHttpPort = common.getTagValue("wfmPort");
                        String wfmHttpsPort = common.getTagValue("wfmSSLPort");
                        String model_name = common.getTagValue("DeviceModelName");
                        String modelNameTag = common.getTagValue("modelName");
                        String internalModelNameTag = common.getTagValue("internalModelName");
                        String displayModelNameTag = common.getTagValue("displayModelName");

                        // Takes the device's address from QCL_NetworkCheck, trying
                        // getIPAddress(true) first and falling back to getIPAddress(false) when
                        // that is empty.
                        String connectType = QCL_NetworkCheck.getIPAddress(true);
                        if (connectType.equals("")) {
                            connectType = QCL_NetworkCheck.getIPAddress(false);
                        }
                        //------------------------------------------------------------------
                        session = new QCL_Session(server.getName(), lastConnectIP, server.getUsername(), server.getPassword(), admin, strSidTag, lastConnectPort, server.getSSL(), fwVersionTag, connectType);
                        // The session stores the last address and port as given by the controller,
                        // not a resolved IP. The resolved IP is used only for the QtsHttpServer
                        // further down.
                        session.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
                        // TGB devices use AWebPort instead of QWebPort. Guests, either by flag or
                        // by user name, lose administrator rights whatever isAdmin said. Battery
                        // and charging are copied only when present, and any charging value other
                        // than "0" counts as charging.
                        if (model_name != null && model_name.toLowerCase().startsWith("tgb")) {
                            session.setIsToGoBox(true);
                            httpPort = common.getTagValue("AWebPort");
                            server.setIsQGenie(true);
                            boolean isAdmin1 = true;
                            if (server.isGuestLogin() || server.getUsername().toLowerCase().equals("guest")) {
                                isAdmin1 = false;
                            }
                            session.setAdmin(isAdmin1);
                            String strBatteryTag = common.getTagValue("Battery");
                            String strChargingTag = common.getTagValue("Charging");
                            if (strBatteryTag != null && !strBatteryTag.equals("")) {
                                server.setBattery(Integer.parseInt(strBatteryTag));
                            }
                            if (strChargingTag != null && !strChargingTag.equals("")) {
                                server.setCharging(strChargingTag.equals("0") ? false : true);
                            }

                        } else {
                            session.setIsToGoBox(false);
                            server.setIsQGenie(false);
                        }
                        // The verification time uses the uptime clock, which does not jump with
                        // wall-clock changes.
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        session.setLoginMethod(loginmethod);

                        // The vlink id comes from the live cloud connection when there is one,
                        // otherwise from the stored server.
                        if (vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null) {
                            session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                        } else {
                            session.setVlinkId(server.getVlinkId());
                        }

                        session.setQWebPort(httpPort);
                        session.setQWebSSLPort(httpsPort);
                        session.setWfmPort(wfmHttpPort);
                        session.setWfmSSLPort(wfmHttpsPort);

                        // checkMAC0Result starts true, so a device that reports no MAC0 is treated
                        // as the same device. bCheckMAC0Success is true only when a stored MAC0
                        // actually matched.
                        boolean checkMAC0Result = true;
                        boolean bCheckMAC0Success = false;
                        String NASMac0 = "";
                        // Administrators read MAC0 through the authenticated net_setting request,
                        // or the AMac tag for TGB. A first-time server (empty stored MAC0) adopts
                        // the reported value instead of being compared.
                        if (admin) {
                            if (!session.isToGoBox()) {
                                NASMac0 = getNASMac0Info(session, commandResultController);
                            } else {
                                NASMac0 = common.getTagValue("AMac");
                            }

                            if (!NASMac0.equals("")) {
                                if (!server.getMAC0().equals("")) {
                                    if (!NASMac0.equalsIgnoreCase(server.getMAC0())) {
                                        checkMAC0Result = false;
                                    } else {
                                        bCheckMAC0Success = true;
                                    }
                                } else {
                                    server.setMAC0(NASMac0);
                                }
                            }
                        } else if (!admin && QCL_FirmwareParserUtil.validNASFWversion("4.0.0", fwVersionTag)) {
                            if (!session.isToGoBox()) {
                                NASMac0 = getMAC0BeforeLogin(server, lastConnectIP, loginmethod, lastConnectPort, commandResultController);
                            } else {
                                NASMac0 = common.getTagValue("AMac");
                            }
                            if (!NASMac0.equals("")) {
                                if (!server.getMAC0().equals("")) {
                                    if (NASMac0.equalsIgnoreCase(server.getMAC0())) {
                                        bCheckMAC0Success = true;
                                    } else {
                                        checkMAC0Result = false;
                                    }
                                } else {
                                    server.setMAC0(NASMac0);
                                }
                            }
                        } else {
                            // Older firmware for non-administrators skips the comparison, though
                            // TGB devices still store AMac as the server's MAC0.
                            if (session.isToGoBox()) { // TGB: can get mac from session.xml
                                server.setMAC0(common.getTagValue("AMac"));
                            }
                        }

                        // Reached on a match, or when no comparison could be made. From here the
                        // stored server record is overwritten with the values from this login.
                        if (checkMAC0Result == true)  //if old NAS will not return MAC0 ,assume that they are the same NAS.
                        {
                            DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                            server.setLastConnectAddr(lastConnectIP);
                            server.setLastConnectPort(lastConnectPort);

                            // Login-related lists on the server are reset once this login
                            // succeeds.
                            server.cleanLoginRelatedList();

                            server.setFWversoin(fwVersionTag);
                            server.setModelName(modelNameTag);
                            server.setInternalModelName(internalModelNameTag);
                            server.setDisplayModelName(displayModelNameTag);
                            DebugLog.log("qtoken length: " + (qtoken != null ? qtoken.length() : 0));
                            // A qtoken is stored only when the reply carried a non-empty one, so
                            // an earlier token survives a reply without it.
                            if (qtoken != null && qtoken.length() > 0) {
                                server.setQtoken(qtoken);
                            }
                            if (session.getSSL().equals(SSLON)) {
                                server.setHasSSLLoginPass(true);
                            }

                            // A login through the loopback address (the local tunnel) is treated
                            // as a confirmed same-device login even without a MAC0 match.
                            if (lastConnectIP.equals("127.0.0.1")) {
                                bCheckMAC0Success = true;
                            }
                            server.setSameNasConfirmSuccess(bCheckMAC0Success);

                            // Port numbers reported by the cloud connection override the stored
                            // internal and external ports.
                            if (vlinkController != null) {
                                CloudDeviceConnectionInfo connectionInfo = vlinkController.getCloudDeviceConnectionInfo();
                                if (connectionInfo != null) {
                                    server.setInternalHttpPort(connectionInfo.getInternalPort());
                                    server.setInternalHttpsPort(connectionInfo.getInternalSslPort());

                                    server.setExternalHttpPort(connectionInfo.getExternalPort());
                                    server.setExternalHttpsPort(connectionInfo.getExternalSslPort());

                                }
                            }
                            // Example: internal HTTP port 8080 gives system port "8080". With
                            // internal port 0 and SSL "0", the login port (say "5000") is used.
                            // With SSL "1" and no internal port, the HTTP system port is left as
                            // it was.
                            if (server.getInternalHttpPort() > 0) {
                                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                            } else if (server.getSSL().equals("0")) {
                                server.setSystemPort(lastConnectPort);
                            }

                            if (server.getInternalHttpsPort() > 0) {
                                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                            } else if (server.getSSL().equals("1")) {
                                server.setSystemSSLPort(lastConnectPort);
                            }

                            // The session holds the updated server so later calls that take only
                            // the session can reach it.
                            session.setServer(server);
                            if (commandResultController != null) {
                                // A cancellation here returns the populated session without
                                // opening the system station.
                                if (commandResultController.isCancelled()) {
                                    return session;
                                }
                                // The host name is resolved to an IP for QtsHttpServer, which gets
                                // the same credentials, the SSL flag, the unique id and the
                                // certificate-pass flag as the HTTP requests above.
                                String hostIP = QCL_BoxServerUtil.transferHostNameToIP(lastConnectIP);
                                String username1 = server.getUsername();
                                String password1 = server.getPassword();
                                boolean isSSL = server.isSSL();
                                String uniqueID = server.getUniqueID();
                                boolean checkSSLCert = server.isSslCertificatePass();
                                QtsHttpServerInfo qtsHttpServerInfo = new QtsHttpServerInfo(hostIP, username1, password1, isSSL, "", uniqueID, checkSSLCert);
                                qtsHttpServerInfo.setRemember(server.getDoRememberPassword().equals("1") ? true : false);
                                QtsHttpServer qtsHttpServer = new QtsHttpServer(qtsHttpServerInfo, mContext);
                                // The last port is given as the system SSL port or the plain
                                // system port, depending on the server's SSL setting. A
                                // non-numeric port throws and ends in the outer catch.
                                if (server.isSSL()) {
                                    qtsHttpServer.setSystemSSLPortNum(Integer.valueOf(lastConnectPort));
                                } else {
                                    qtsHttpServer.setSystemPortNum(Integer.valueOf(lastConnectPort));
                                }
                                // The two-step string is set only for ANSWER and CODE. NORMAL then
                                // uses the plain login call on the next branch.
                                if (verifyType == TWO_STEP_VERIFY_BY_ANSWER) {
                                    qtsHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER, commandResultController.getSecurityAnswer());
                                } else if (verifyType == TWO_STEP_VERIFY_BY_CODE) {
                                    qtsHttpServer.set2StepVerifyString(QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE, commandResultController.getSecurityCode());
                                }
                                QtsHttpSystem sytem = null;
                                QtsHttpCancelController cancelController = new QtsHttpCancelController();
                                if (verifyType == TWO_STEP_VERIFY_BY_NORMAL) {
                                    qtsHttpServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
                                } else {
                                    qtsHttpServer.loginBy2Step(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, new QtsHttpCancelController());
                                }
                                // The opened system is stored on the controller.
                                // getStationInstallStatus, isInstallStationVolumeSelectable,
                                // installStation and enableStation later read it from there.
                                sytem = qtsHttpServer.openSystem();
                                commandResultController.setEmergencyTryCount(sytem.getEmergencyTryCount());
                                commandResultController.setEmergencyTryLimit(sytem.getEmergencyTryLimit());
                                commandResultController.setQdkSystem(sytem);
                                // A fresh BreakFlag is passed because this path has no address
                                // loop to stop. checkStationInstallOrNot acts only if the
                                // controller's code is 91, 2 or 41.
                                session = checkStationInstallOrNot(sytem, session, server, lastConnectIP, lastConnectPort, info, commandResultController, new SyncUtils.BreakFlag());
                            }

                            DebugLog.log("====Login SUCCESS===");
                            return session;
                        } else {
                            // A MAC0 mismatch means a different device answered at this address.
                            // The method logs out of it and sets code 12. Both branches below
                            // return the same session.
                            logout(session, commandResultController);
                            commandResultController.setErrorCode(12);
                            DebugLog.log("====Login fail:MAC0 error===");

                            if (commandResultController.getBreakFlag() || !commandResultController.getNewIP().equals("")) {
                                return session;
                            }
                            return session;
                        }
                    } else {
                        // Firmware too old: the new session is logged out and code 11 is set when
                        // a controller exists.
                        logout(session, commandResultController);
                        if (commandResultController != null) {
                            commandResultController.setErrorCode(11);
                        }
                        DebugLog.log("====Login fail LOGIN_QFILE_FW_LIMIT===");
                        return session;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return session;
    }

    /**
     * Tries each address from info.getIPInfoList in order until one logs in, the user cancels, or
     * a code that stops all further tries appears. For each address it queries the pre-login
     * identity, checks the reported version and device identity, calls the login CGI with port
     * fallbacks, and on status "1" builds the session, checks MAC0 and the file-manager setting,
     * and returns. Failed addresses may pass through checkStationInstallOrNot, which can set the
     * shared break flag or switch to loginTwoStepVerification. The finally block converts code 81
     * to 0 on every exit path.
     */
    @Override
    public QCL_Session login(QBW_AuthInfo info, QBW_CommandResultController commandResultController) {
        QCL_Session session = new QCL_Session();
        // Shared with checkStationInstallOrNot. Once that sets the flag, the loop breaks at the
        // start of the next address.
        SyncUtils.BreakFlag breakFlag = new SyncUtils.BreakFlag();
        // Ports already tried for the current address. Cleared per address, it stops the auto-port
        // and user-input-port retries from repeating a port the main attempt already used.
        HashMap<String, String> alreadyTryPorts = new HashMap<String, String>();
        // CgiResult performs the pre-login, login and system-info CGI calls with the application
        // context.
        CgiResult result = new CgiResult(CommonResource.getApplicationContext());
        VlinkController1_1 vlinkController = info.getVlinkController();
        QBW_LoginStatusListener loginListener = info.getLoginStatusListener();
        QCL_Server server = info.getServer();

        try {
            String hostName = QCL_QNAPCommonResource.getVlinkHostName(server);
            // True for a server that looks unused: it lacks a firmware version or NAS uid, and
            // also lacks a MAC0 or a Qid. Example: firmware "4.5.1" stored but NAS uid empty, with
            // MAC0 empty, gives true.
            boolean emptyFWversion = (server.getFWversion().equals("") || server.getNASUid().equals(""))
                    && (server.getMAC0() == null || server.getMAC0().isEmpty() || server.getQid() == null || server.getQid().isEmpty());
            // checkUrl only affects which text is sent to the login listener.
            boolean checkUrl = info.isCheckUrl();
            String port = server.getPort();
            String xmlstring = "";
            boolean useHTTPS = false;

            for (QCL_IPInfoItem ipInfoItem : info.getIPInfoList()) {
                // Reset for each address. Only the skip of an already-tried address and a
                // cloud-named host with a TGB or first-time failure set it back to true.
                commandResultController.setContinueLogin(false);
                alreadyTryPorts.clear();
                if (commandResultController != null) {
                    if (commandResultController.isCancelled()) {
                        return session;
                    }
                }
                // Set by checkStationInstallOrNot when the system login yields no system object.
                // Breaking here skips the remaining addresses and goes to the post-loop code
                // checks.
                if (breakFlag.isBreakFlag()) {
                    break;
                }
                // The address is lower-cased, so comparisons with the cloud-link placeholders and
                // with the already-tried list use lower case.
                String destURL = ipInfoItem.getAddress().toLowerCase();

                int connectIPType = ipInfoItem.getConnectIPType();
                // Example: connect type 4 maps to mode 5, which getConnectionTimeout gives 60000
                // ms; type 2 maps to mode 4 with the 30000 ms default.
                int methodMode = getMethodByConnectType(connectIPType);

                // A missing, empty or below-1 port falls back to the server's configured port. A
                // non-numeric value throws, and the outer catch turns that into code 2.
                String connectPort = ipInfoItem.getPort();

                // fall back to the port configured on the server
                if (connectPort == null || connectPort.equals("") || Integer.valueOf(connectPort) < 1) {
                    connectPort = server.getPort();
                }
                boolean isOneTry = ipInfoItem.getOneTry();
                // An address already tried on this port is skipped unless the item allows a single
                // try or its connect type is 5.
                if (!isOneTry && server.isAlreadyTry(destURL, connectPort) && connectIPType != 5) {
                    commandResultController.setContinueLogin(true);
                    continue;
                }

                // Cloud-link items are reported to the listener under one label; with debug
                // logging on, the label says whether a first or retry port mapping is being
                // prepared (mode 5 or not).
                if (loginListener != null) {
                    String connctType = destURL.equals("my_qnap_cloud_link_retry") ? "my_qnap_cloud_link" : destURL;
                    if (DebugLog.getEnable() && (destURL.equals("my_qnap_cloud_link") || destURL.equals("my_qnap_cloud_link_retry"))) {
                        connctType = "127.0.0.1" + " : prepare port mapping(" + (methodMode == 5 ? "First" : "Retry") + ")";
                    }
                    loginListener.notifyConnectionTypeChange(connctType);
                }

                if (commandResultController != null && commandResultController.isCancelled()) {
                    return session;
                }

                // Both cloud-link placeholders are reached through the loopback address. Connect
                // type 5 uses mode 6 and every other type uses mode 5; both get the 60000 ms
                // timeout.
                if (destURL.equals("my_qnap_cloud_link") || destURL.equals("my_qnap_cloud_link_retry")) {
                    if (connectIPType == 5) {
                        destURL = "127.0.0.1";
                        methodMode = 6;
                    } else {
                        destURL = "127.0.0.1";
                        methodMode = 5;
                    }
                }

                // With debug logging the listener sees address and port; otherwise it sees the
                // address only when checkUrl is set.
                if (loginListener != null) {
                    if (DebugLog.getEnable()) {
                        loginListener.notifyConnectionTypeChange(destURL + ":" + connectPort);
                    } else if (checkUrl == true) {
                        loginListener.notifyConnectionTypeChange(destURL.equals("my_qnap_cloud_link_retry") ? "my_qnap_cloud_link" : destURL);
                    }
                }

                if (commandResultController != null && commandResultController.isCancelled()) {
                    return session;
                }

                // Chosen from the mode after the cloud-link rewrite, so loopback tunnel logins get
                // the long timeout.
                int connectionTimeout = getConnectionTimeout(methodMode);

                // Only a negative server port reaches this check, because the earlier fallback
                // already replaced item ports below 1.
                if (connectPort != null && !connectPort.equals("") && Integer.parseInt(connectPort) < 0) {
                    continue;
                }

                // The pre-login identity query returns null when the CGI reply is empty or fails.
                // Its error code has already been mapped through
                // CgiResult.CommandResultCodeToLoginResultCode.
                qsyncPrepare nasInfo = getQsyncNasIdInfo(server, destURL, methodMode, connectPort, commandResultController);

                // An SSL handshake failure (41) on an HTTPS server, or code 129, ends the whole
                // login and records this address as the last one, so the caller can retry there.
                if (commandResultController.getErrorCode() == 41 && server.getSSL().equals("1")) {
                    commandResultController.setLastConnectionIP(destURL);
                    return session;
                }
                if (commandResultController.getErrorCode() == 129) {
                    commandResultController.setLastConnectionIP(destURL);
                    commandResultController.setContinueLogin(false);
                    return session;
                }
                // Code 88 comes from an exception in getQsyncNasIdInfo, such as a malformed reply.
                // It is reported as the generic code 2, and no further addresses are tried.
                if (commandResultController.getErrorCode() == 88) {
                    commandResultController.setErrorCode(2);
                    commandResultController.setContinueLogin(false);
                    return session;
                }

                // No identity reply. Unless code 84 was set, the system info decides the outcome:
                // an empty reply stops with code 2, firmware that validNASFWversion rejects
                // against 4.2.0 stops with code 61, and an acceptable firmware moves on to the
                // next address.
                if (nasInfo == null || nasInfo.equals("")) {
                    if (commandResultController.getErrorCode() != 84) {
                        String systemInfo = result.getSystemInfo(destURL, connectPort, server, connectionTimeout, commandResultController);
                        if (systemInfo == null || systemInfo.equals("")) {
                            if (commandResultController != null) {
                                commandResultController.setErrorCode(2);
                            }
                            return session;
                        }
                        if (!QCL_FirmwareParserUtil.validNASFWversion("4.2.0", parseFirmwareVersion(new QCL_DocXMLParser(systemInfo).getDoc()))) {
                            if (commandResultController != null) {
                                commandResultController.setErrorCode(61);
                            }
                            return session;
                        }
                    }
                    continue;
                }

                // nasInfoUpdated marks that the stored identity was just written or is unknown. A
                // later credential failure then becomes code 2 rather than 3. sameNasConfirmed
                // feeds setSameNasConfirmSuccess on success.
                boolean nasInfoUpdated;
                boolean sameNasConfirmed;
                // A reply without a version is not rejected. It is treated as unconfirmed, and the
                // login continues.
                if (nasInfo.getQsync_version().equals("")) {
                    DebugLog.log("AuthController - Error Info - Qsync version is empty");
                    nasInfoUpdated = true;
                    sameNasConfirmed = false;
                } else {
                    // When compareAPPversion of "3.0.0" against the reported version is negative,
                    // the method stops with code 59 before any login request.
                    if (QCL_FirmwareParserUtil.compareAPPversion("3.0.0", nasInfo.getQsync_version()) < 0) {
                        commandResultController.setErrorCode(59);
                        return session;
                    }
                    //-- old NAS info
                    String oldNasUid = server.getNASUid();
                    String oldNasUserId = server.getNasUserId();
                    //-- new NAS info
                    String newNasUid = nasInfo.getSUID();
                    String newNasUserId = nasInfo.getUID();
                    // Only an unused server with no Qid, or a device that checkIsTheSameNas
                    // accepts, goes on. Any other address is skipped.
                    if ((emptyFWversion && (server.getQid() == null || server.getQid().isEmpty())) || checkIsTheSameNas(nasInfo, server)) {
                        server.setQsyncVersion(nasInfo.getQsync_version());
                        SystemConfig.QSYNC_QPKG_VERSION = nasInfo.getQsync_qpkg_version();

                        // An unused server, or one missing either stored id, adopts the reported
                        // SUID and UID.
                        if (emptyFWversion || oldNasUid.equals("") || oldNasUserId.equals("")) {
                            server.setNASUid(nasInfo.getSUID());
                            server.setNasUserId(nasInfo.getUID());
                            nasInfoUpdated = true;
                            sameNasConfirmed = false;
                        } else if (oldNasUid.equals("") || oldNasUserId.equals("") || newNasUid.equals("") || newNasUserId.equals("")) {
                            DebugLog.logE("AuthController - Error info - oldNasUid = " + oldNasUid + " , oldNasUserId = " + oldNasUserId);
                            DebugLog.logE("AuthController - Error info - newNasUid = " + newNasUid + " , newNasUserId = " + newNasUserId);
                            continue;
                        } else if (oldNasUid.equalsIgnoreCase(newNasUid)) {
                            if (oldNasUserId.equals(nasInfo.getUID())) {
                                if (nasInfo.getIs_booting() == 1 && WaitNASBootingCompleted(checkUrl, destURL, loginListener, server, destURL, methodMode, connectPort, commandResultController)) {
                                    return session;
                                }
                                nasInfoUpdated = false;
                                sameNasConfirmed = true;
                            } else {
                                server.setNasUserId(nasInfo.getUID());
                                nasInfoUpdated = true;
                                sameNasConfirmed = false;
                            }
                        } else {
                            // A different device id skips the address, or ends the login if the
                            // controller's break flag is set.
                            if (commandResultController.getBreakFlag()) {
                                return session;
                            }
                            DebugLog.log("Check oldNasUid not equals newNasUid");
                            continue;
                        }
                    } else {
                        continue;
                    }
                }

                if (commandResultController != null && commandResultController.isCancelled()) {
                    return session;
                }

                //---------------------------------------------------
                DebugLog.log("==== setRequest start ==");
                if (!destURL.equals("")) {
                    // The login CGI gets the device's user id from the identity reply and the
                    // app's internal version. An empty result means the request failed, and the
                    // port fallbacks below handle that.
                    xmlstring = result.Login(destURL, connectPort, nasInfo.getUID(), CommonResource.getInternalVersion(), server, connectionTimeout, commandResultController);
                    if (SyncUtils.isStringNotEmpty(xmlstring)) {
                        // Unknown JSON fields are ignored and names match in any letter case.
                        // func_bits is copied to the server on every non-empty reply, before the
                        // status is judged.
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
                        JsonNode rootNode = mapper.readTree(xmlstring);

                        rootNode.at("/status").asInt();
                        long functionBit = rootNode.at("/func_bits").asLong();
                        server.setFunctionBit(functionBit);

                        // isLoginErrorCase maps the status to a code. Any status other than 1 or
                        // -1 ends the whole login here rather than trying the next address.
                        if (isLoginErrorCase(server, xmlstring, commandResultController)) {
                            boolean isTheSameNAS = checkIsTheSameNas(nasInfo, server);

                            commandResultController.setContinueLogin(false);
                            // A wrong-password status on an identity that was just adopted is
                            // reported as connection failure (2), because the stored identity was
                            // not confirmed.
                            if (nasInfoUpdated && commandResultController.getErrorCode() == 3) {
                                commandResultController.setErrorCode(2);
                                return session;
                            }
                            // For a cloud host name that failed with code 3 on an unconfirmed
                            // device, waits until the cloud link status becomes non-zero: 20
                            // checks 300 ms apart, at most 6 seconds.
                            if (commandResultController.getErrorCode() == 3 && QCL_QNAPCommonResource.checkIsMyQNAPcloud(hostName) && (!isTheSameNAS)) {
                                // wait up to 6 seconds for the cloud link status
                                for (int i = 0; i < 20; i++) {
                                    if (commandResultController.getCloudWithVlinkStatus() != 0) {
                                        DebugLog.log("171011 - cloudlink:" + commandResultController.getCloudWithVlinkStatus() + ", i:" + i);
                                        break;
                                    }
                                    Thread.sleep(300);
                                }
                            }
                            return session;
                        }
                        // A reply that passed the error check marks this address and port as tried
                        // on the server, and marks the port as tried for this address.
                        server.addAlreadyTryAddress(ipInfoItem.getAddress(), connectPort);
                        alreadyTryPorts.put(connectPort, connectPort);
                    }
                }

                // These repeat the pre-login SSL checks for codes the login CGI call itself may
                // have set.
                if (commandResultController.getErrorCode() == 41) {
                    if (server.getSSL().equals("1")) {
                        commandResultController.setErrorCode(41);
                        commandResultController.setLastConnectionIP(destURL);
                        return session;
                    }
                }
                if (commandResultController.getErrorCode() == 129) {
                    if (server.getSSL().equals("1")) {
                        commandResultController.setErrorCode(129);
                        commandResultController.setLastConnectionIP(destURL);
                        return session;
                    }
                }

                // The user name is URL-encoded for the guest comparisons below.
                String username = QCL_EncodeStringHelper.urlEncode(server.getUsername());

                String statusRequest;
                String xmlSystemInfoString;
                boolean isQGenieMachine;
                // Empty login reply. If automatic ports are on, the address is not loopback, and
                // the server's own port has not been tried yet, one more login is sent on that
                // port. Status "1" there makes it the login port.
                if (xmlstring.length() <= 0) {
                    // Example: item port "8080" failed, server port "443" not yet tried, auto port
                    // on: a login goes to port 443, and on status "1" connectPort becomes "443".
                    if (server.isUseAutoPort() && xmlstring.length() == 0 && !destURL.equals("127.0.0.1") && (alreadyTryPorts.get(port) == null && !destURL.equals(""))) {
                        xmlstring = result.Login(destURL, port, nasInfo.getUID(), CommonResource.getInternalVersion(), server, connectionTimeout, commandResultController);
                        alreadyTryPorts.put(port, port);
                        if (xmlstring.length() > 0) {
                            QCL_JsonParser parser = new QCL_JsonParser(xmlstring);
                            statusRequest = parser.getTagValue("status");
                            String functionBit = parser.getTagValue("func_bits");
                            if (SyncUtils.isStringNotEmpty(functionBit)) {
                                server.setFunctionBit(Long.parseLong(functionBit));
                            }
                            if (statusRequest.equals(Integer.toString(1))) {
                                connectPort = port;
                            }
                        } else {
                            statusRequest = "0";
                        }
                    } else {
                        statusRequest = "0";
                    }
                    xmlSystemInfoString = "";
                    isQGenieMachine = false;
                } else {
                    // For a non-empty reply the system info is fetched on the same port. It
                    // supplies the model name, firmware and file-manager flag used further down.
                    statusRequest = new QCL_JsonParser(xmlstring).getTagValue("status");
                    xmlSystemInfoString = result.getSystemInfo(destURL, connectPort, server, connectionTimeout, commandResultController);
                    String strDeviceModelNameTag = new QCL_DocXMLParser(xmlSystemInfoString).getTagValue("DeviceModelName");
                    // On a TGB device a guest with status 0 stops at once with code 39. Other TGB
                    // users are only flagged, which keeps the user-input-port retry below from
                    // running.
                    if (strDeviceModelNameTag != null && strDeviceModelNameTag.toLowerCase().startsWith("tgb")) {
                        if (statusRequest.equals(Integer.toString(0)) && username.equalsIgnoreCase("guest")) {
                            commandResultController.setErrorCode(39);
                            DebugLog.log("====Login fail LOGIN_QGENIE_GUEST_NO_PERMISSION===");
                            return session;
                        }
                        isQGenieMachine = true;
                    } else {
                        isQGenieMachine = false;
                    }
                }

                // retry with the port the user entered
                String loginPort = connectPort;
                // The user-typed port is tried when the address is not loopback and not a TGB
                // device, and either nothing answered yet or an adopted identity got status 0.
                if (!isQGenieMachine && !destURL.equals("127.0.0.1")
                        && (xmlstring.length() == 0 || (nasInfoUpdated && !statusRequest.equals("") && Integer.parseInt(statusRequest) == 0))) {
                    // Applies only when the item allows it and the server's input-port mode is 0
                    // or 1. Port type 1 takes the external port; any other type takes the internal
                    // one.
                    if (ipInfoItem.isUseUserInputPort() && (server.getHostUseInputPortMode() == 0 || server.getHostUseInputPortMode() == 1)) {
                        String userInputPort;
                        if (ipInfoItem.getPorttype() == 1) {
                            userInputPort = server.getUserInputExternalPort();
                        } else {
                            userInputPort = server.getUserInputInternalPort();
                        }
                        // Skipped if that port was already tried for this address. A status "1"
                        // reply makes it the login port; the new reply then replaces xmlstring
                        // even if it failed.
                        if (alreadyTryPorts.get(userInputPort) == null) {
                            if (commandResultController != null) {
                                if (commandResultController.isCancelled()) {
                                    return session;
                                }
                                if (loginListener != null && DebugLog.getEnable()) {
                                    loginListener.notifyConnectionTypeChange(destURL + ":" + userInputPort);
                                }
                            }
                            if (!destURL.equals("")) {
                                xmlstring = result.Login(destURL, userInputPort, nasInfo.getUID(), CommonResource.getInternalVersion(), server, connectionTimeout, commandResultController);
                                alreadyTryPorts.put(userInputPort, userInputPort);
                                if (xmlstring.length() > 0) {
                                    QCL_JsonParser parser = new QCL_JsonParser(xmlstring);
                                    String status = parser.getTagValue("status");
                                    String functionBit = parser.getTagValue("func_bits");
                                    if (SyncUtils.isStringNotEmpty(functionBit)) {
                                        server.setFunctionBit(Long.parseLong(functionBit));
                                    }
                                    if (status.equals(Integer.toString(1))) {
                                        loginPort = userInputPort;
                                    }
                                }
                            }
                        }
                    }
                }

                // For the tunnel modes, the TutkTunnelWrapper connection mode (-1, 0, 1 or 2) is
                // logged and sent to the listener as text. Other values are ignored.
                if (methodMode == 5 || methodMode == 6) {
                    switch (TutkTunnelWrapper.acquireSingletonObject().getTUTKConnectionMode()) {
                        case -1:
                            if (loginListener != null) {
                                loginListener.sendInformation("Tutk mode: none");
                            }
                            DebugLog.log("Tutk mode: none");
                            break;
                        case 0:
                            if (loginListener != null) {
                                loginListener.sendInformation("Tutk mode: P2P");
                            }
                            DebugLog.log("Tutk mode: P2P");
                            break;
                        case 1:
                            if (loginListener != null) {
                                loginListener.sendInformation("Tutk mode: Relay");
                            }
                            DebugLog.log("Tutk mode: Relay");
                            break;
                        case 2:
                            if (loginListener != null) {
                                loginListener.sendInformation("Tutk mode: Lan");
                            }
                            DebugLog.log("Tutk mode: Lan");
                            break;
                        default:
                            break;
                    }
                }

                DebugLog.log("==== setRequest end ==");
                DebugLog.log("xmlSystemInfoString: " + xmlSystemInfoString);

                //------------------------------------------------------------------
                //- Login
                //------------------------------------------------------------------
                if (xmlstring.length() > 0) {
                    // Status "1" is success. If the system info was not fetched yet (the reply
                    // came from a fallback port), it is fetched now on the login port.
                    QCL_JsonParser loginJSONParser = new QCL_JsonParser(xmlstring);
                    String status = loginJSONParser.getTagValue("status");

                    if (xmlSystemInfoString == null || xmlSystemInfoString.equals("")) {
                        xmlSystemInfoString = result.getSystemInfo(destURL, loginPort, server, connectionTimeout, commandResultController);
                    }

                    QCL_DocXMLParser systemInfoXMLParser = new QCL_DocXMLParser(xmlSystemInfoString);

                    if (status.equals(Integer.toString(1))) {
                        //------------------------------------------------------------------
                        //- Login Success
                        //------------------------------------------------------------------
                        DebugLog.log("====Login success====");
                        // "admingroup" equal to "1" marks an administrator. The sid is stored both
                        // as the session id and as the Qsync sid.
                        boolean admin = loginJSONParser.getTagValue("admingroup").equals("1");
                        String strSidTag = loginJSONParser.getTagValue("sid");
                        String fwVersionTag = parseFirmwareVersion(systemInfoXMLParser.getDoc());
                        String httpPort = systemInfoXMLParser.getTagValue("QWebPort");
                        String httpsPort = systemInfoXMLParser.getTagValue("QWebSSLPort");
                        String wfmHttpPort = systemInfoXMLParser.getTagValue("wfmPort");
                        String wfmHttpsPort = systemInfoXMLParser.getTagValue("wfmSSLPort");
                        String model_name = systemInfoXMLParser.getTagValue("DeviceModelName");
                        String modelNameTag = systemInfoXMLParser.getTagValue("modelName");
                        String internalModelNameTag = systemInfoXMLParser.getTagValue("internalModelName");
                        String displayModelNameTag = systemInfoXMLParser.getTagValue("displayModelName");

                        String connectType = QCL_NetworkCheck.getIPAddress(true);
                        if (connectType.equals("")) {
                            connectType = QCL_NetworkCheck.getIPAddress(false);
                        }
                        session = new QCL_Session(server.getName(), destURL, server.getUsername(), server.getPassword(), admin, strSidTag, loginPort, server.getSSL(), fwVersionTag, connectType);
                        session.setQsyncSid(strSidTag);
                        DebugLog.log("LOGIN_TAG - login serverUid:" + server.getUniqueID());
                        session.setConnectiveType(QCL_NetworkCheck.getConnectiveType());
                        // Same TGB handling as in loginTwoStepVerification: AWebPort replaces
                        // QWebPort, guests are not administrators, and battery and charging values
                        // are copied when present.
                        if (model_name != null && model_name.toLowerCase().startsWith("tgb")) {
                            session.setIsToGoBox(true);
                            httpPort = systemInfoXMLParser.getTagValue("AWebPort");
                            server.setIsQGenie(true);
                            boolean isAdmin = true;
                            if (server.isGuestLogin() || server.getUsername().toLowerCase().equals("guest")) {
                                isAdmin = false;
                            }
                            session.setAdmin(isAdmin);
                            String strBatteryTag = systemInfoXMLParser.getTagValue("Battery");
                            String strChargingTag = systemInfoXMLParser.getTagValue("Charging");
                            if (strBatteryTag != null && !strBatteryTag.equals("")) {
                                server.setBattery(Integer.parseInt(strBatteryTag));
                            }
                            if (strChargingTag != null && !strChargingTag.equals("")) {
                                server.setCharging(strChargingTag.equals("0") ? false : true);
                            }

                        } else {
                            session.setIsToGoBox(false);
                            server.setIsQGenie(false);
                        }
                        // The login method stored on the session is the mode chosen for this
                        // address. setRequest later reads it to pick a 30 or 60 second timeout.
                        session.setVerifiedPeriod(SystemClock.uptimeMillis());
                        session.setLoginMethod(methodMode);

                        if (vlinkController != null && vlinkController.getCloudDeviceConnectionInfo() != null) {
                            session.setVlinkId(vlinkController.getCloudDeviceConnectionInfo().getVlinkId());
                        } else {
                            session.setVlinkId(server.getVlinkId());
                        }

                        session.setQWebPort(httpPort);
                        session.setQWebSSLPort(httpsPort);
                        session.setWfmPort(wfmHttpPort);
                        session.setWfmSSLPort(wfmHttpsPort);
                        // MAC0 comes from the identity reply, already formatted with colons. An
                        // empty value counts as a match. A first-time server adopts it, and a
                        // match confirms the device.
                        String _mac00 = nasInfo == null ? "" : nasInfo.getMAC0();
                        String _cuid = ipInfoItem.getCuid();

                        // A CUID from the identity reply is preferred over the one on the address
                        // item.
                        if (nasInfo != null && nasInfo.getCUID() != null && !nasInfo.getCUID().isEmpty()) {
                            _cuid = nasInfo.getCUID();
                        }
                        boolean checkMAC0Result;
                        if (!_mac00.equals("")) {
                            if (!server.getMAC0().equals("")) {
                                if (!_mac00.equalsIgnoreCase(server.getMAC0())) {
                                    checkMAC0Result = false;
                                } else {
                                    checkMAC0Result = true;
                                    sameNasConfirmed = true;
                                }
                            } else {
                                server.setMAC0(_mac00);
                                checkMAC0Result = true;
                            }
                        } else {
                            checkMAC0Result = true;
                        }
                        if (checkMAC0Result)  //if old NAS will not return MAC0 ,assume that they are the same NAS.
                        {
                            // A CUID is stored only when the server has none yet, so the first
                            // CUID seen is kept.
                            if (server.getCuid() == null || server.getCuid().isEmpty()) {
                                if (SyncUtils.isStringNotEmpty(_cuid)) {
                                    server.setCuid(_cuid);
                                }
                            }
                            DebugLog.log("====Login success  (bCheckMAC0Success == true)==");
                            // The address, connect type and port that worked are stored, so later
                            // sessions can start from them.
                            server.setLastConnectAddr(destURL);
                            server.setLastConnectType(ipInfoItem.getConnectIPType());
                            server.setLastConnectPort(loginPort);

                            server.setFWversoin(fwVersionTag);
                            server.setModelName(modelNameTag);
                            server.setInternalModelName(internalModelNameTag);
                            server.setDisplayModelName(displayModelNameTag);

                            if (session.getSSL().equals(SSLON)) {
                                server.setHasSSLLoginPass(true);
                            }

                            // Loopback logins are always marked as confirmed, the same rule as in
                            // loginTwoStepVerification.
                            if (destURL.equals("127.0.0.1")) {
                                sameNasConfirmed = true;
                            }
                            server.setSameNasConfirmSuccess(sameNasConfirmed);

                            if (vlinkController != null) {
                                CloudDeviceConnectionInfo connectionInfo = vlinkController.getCloudDeviceConnectionInfo();
                                if (connectionInfo != null) {
                                    server.setInternalHttpPort(connectionInfo.getInternalPort());
                                    server.setInternalHttpsPort(connectionInfo.getInternalSslPort());

                                    server.setExternalHttpPort(connectionInfo.getExternalPort());
                                    server.setExternalHttpsPort(connectionInfo.getExternalSslPort());

                                }
                            }

                            // Same system-port derivation as in loginTwoStepVerification, but
                            // using the port that actually logged in.
                            if (server.getInternalHttpPort() > 0) {
                                server.setSystemPort(Integer.toString(server.getInternalHttpPort()));
                            } else if (server.getSSL().equals("0")) {
                                server.setSystemPort(loginPort);
                            }

                            if (server.getInternalHttpsPort() > 0) {
                                server.setSystemSSLPort(Integer.toString(server.getInternalHttpsPort()));
                            } else if (server.getSSL().equals("1")) {
                                server.setSystemSSLPort(loginPort);
                            }

                            // HTTPS servers have their unique id added to the certificate white
                            // list after a successful login.
                            if (server.getSSL().equals("1")) {
                                CertificateHelper.addWhiteList(server.getUniqueID());
                            }

                            // Both ids from this identity reply are stored, replacing older
                            // values.
                            if (nasInfo != null) {
                                server.setNASUid(nasInfo.getSUID());
                                server.setNasUserId(nasInfo.getUID());
                            }

                            session.setServer(server);

                            // Returns false only when the login was cancelled. In that case the
                            // session is returned without the last-connection fields being stored
                            // on the controller.
                            boolean enableFileStation = checkFileStationEnableOrNot(commandResultController, session, destURL, loginPort, methodMode, server, systemInfoXMLParser, admin, strSidTag, fwVersionTag);
                            if (!enableFileStation) {
                                return session;
                            }
                            // These fields are what sendSecurityCodeByMail, getSecurityQuestion
                            // and loginTwoStepVerification later read as the target address.
                            commandResultController.setLastConnectionIP(destURL);
                            commandResultController.setLastConnectIPType(ipInfoItem.getConnectIPType());
                            commandResultController.setLastConnectionPort(loginPort);

                            // Called with false after a successful login. The failure path in
                            // isLoginErrorCase makes the same call with true.
                            CommonResource.deviceWipedOfflineFileProcess(mContext, session.getServer(), false);
                            DebugLog.log("====Login SUCCESS===");
                            return session;
                        } else {
                            // MAC0 mismatch: log out of this device, set code 12, and try the next
                            // address unless the break flag or a new IP is set on the controller.
                            logout(session, commandResultController);
                            commandResultController.setErrorCode(12);
                            DebugLog.log("====Login fail:MAC0 error===");

                            if (!commandResultController.getBreakFlag() && commandResultController.getNewIP().equals("")) {
                                continue;
                            }
                            return session;
                        }
                    } else if (commandResultController != null) {
                        //------------------------------------------------------------------
                        //- UserName/Password Error
                        //------------------------------------------------------------------
                        String strDeviceModelNameTag = systemInfoXMLParser.getTagValue("DeviceModelName");
                        // Status other than 1. The outcome depends on whether the device is TGB
                        // and whether the server record looked unused.
                        boolean bIsToGoBox = false;
                        if (strDeviceModelNameTag != null && strDeviceModelNameTag.toLowerCase().startsWith("tgb")) {
                            bIsToGoBox = true;
                        }
                        // For a known non-TGB server: an identity that was not just adopted lets
                        // isLoginErrorCase decide, while an adopted identity gets code 2 and moves
                        // on unless the break flag is set.
                        if (!emptyFWversion && !bIsToGoBox) {
                            if (!nasInfoUpdated) {
                                if (isLoginErrorCase(session.getServer(), xmlstring, commandResultController)) {
                                    return session;
                                }
                            } else {
                                commandResultController.setErrorCode(2);
                                DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                                if (!commandResultController.getBreakFlag()) {
                                    continue;
                                }
                            }
                        } else {
                            // TGB guests get 39 and other TGB users 3. Otherwise the identity
                            // state decides between isLoginErrorCase and code 2.
                            if (bIsToGoBox) {
                                if (username.equalsIgnoreCase("guest")) {
                                    commandResultController.setErrorCode(39);
                                    DebugLog.log("====Login fail LOGIN_QGENIE_GUEST_NO_PERMISSION===");
                                } else {
                                    commandResultController.setErrorCode(3);
                                    DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                                }
                            } else if (!nasInfoUpdated) {
                                if (isLoginErrorCase(session.getServer(), xmlstring, commandResultController)) {
                                    return session;
                                }
                            } else {
                                // Called only for its side effect, which marks the server as
                                // confirmed when the identity matches.
                                checkIsTheSameNas(nasInfo, server);
                                commandResultController.setErrorCode(2);
                                DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                            }

                            // A host with a cloud name keeps looking for another address and sets
                            // continueLogin so the caller knows it may retry.
                            if (QCL_QNAPCommonResource.checkHasQNAPcloudName(destURL)) {
                                commandResultController.setContinueLogin(true);
                                continue;
                            }
                            if (isLoginErrorCase(session.getServer(), xmlstring, commandResultController)) {
                                return session;
                            }
                        }
                    }
                } else {
                    // No reply on any port. An SSL handshake failure on an HTTPS server is
                    // remembered, so that after the loop the result can be reported as 41 instead
                    // of 2.
                    if (commandResultController.getBreakFlag()) {
                        return session;
                    }
                    if (commandResultController.getErrorCode() == 41 && server.getSSL().equals("1")) {
                        useHTTPS = true;
                    }
                    commandResultController.setErrorCode(2);
                    DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
                }

                // Every failed address not stopped by code 3 or the break flag goes through
                // checkStationInstallOrNot. With code 2 just set, this opens a system login that
                // may set the break flag or finish through loginTwoStepVerification, whose session
                // replaces the placeholder.
                if (!commandResultController.getBreakFlag() && commandResultController.getErrorCode() != 3) {
                    session = checkStationInstallOrNot(null, session, server, destURL, loginPort, info, commandResultController, breakFlag);
                    continue;
                }
                commandResultController.setContinueLogin(false);
                return session;
            }

            // After all addresses: a remembered handshake failure overrides the last code with 41,
            // and code 3 clears continueLogin so the caller does not retry.
            if (useHTTPS) {
                commandResultController.setErrorCode(41);
                commandResultController.setContinueLogin(false);
            } else if (commandResultController.getErrorCode() == 3) {
                commandResultController.setContinueLogin(false);
            }
        } catch (Exception e) {
            // Unexpected exceptions, including number parsing of ports and statuses, become code 2
            // unless the user cancelled, in which case the code is left as it was.
            if (commandResultController != null) {
                if (!commandResultController.isCancelled()) {
                    commandResultController.setErrorCode(2);
                    commandResultController.setContinueLogin(false);
                }
            }
            DebugLog.log(e);
        } finally {
            // Runs on every exit, including early returns. Code 81 from the CGI layer is changed
            // to 0 so callers see a plain success.
            if (commandResultController != null && commandResultController.getErrorCode() == 81) {
                DebugLog.log("Transfer errorcode from EVENT_RESULT_OK to LOGIN_SUCCESS");
                commandResultController.setErrorCode(0);
            }
        }
        return session;
    }

    /**
     * Decides whether the identity reply belongs to the stored server. When both CUIDs are
     * non-empty they decide alone, compared without case. Otherwise only two non-empty, differing
     * MAC0 values mean a different device. Example: stored CUID empty, stored MAC0
     * "AA:BB:CC:DD:EE:FF", reply MAC0 empty gives true. A null server gives false.
     */
    private boolean checkIsTheSameNas(qsyncPrepare nasInfo, QCL_Server server) {
        boolean isTheSameNAS = false;
        if (server == null) {
            return false;
        }
        if (SyncUtils.isStringNotEmpty(server.getCuid()) && SyncUtils.isStringNotEmpty(nasInfo.getCUID())) {
            if (SyncUtils.isStringNotEmpty(server.getCuid()) && SyncUtils.isStringNotEmpty(nasInfo.getCUID()) && !server.getCuid().equalsIgnoreCase(nasInfo.getCUID())) {
                DebugLog.log("Cuid is different, getCuid:" + server.getCuid() + ", nasInfo.cuid:" + nasInfo.getCUID());
            } else {
                isTheSameNAS = true;
            }
        } else if (SyncUtils.isStringNotEmpty(server.getMAC0()) && SyncUtils.isStringNotEmpty(nasInfo.getMAC0()) && !server.getMAC0().equalsIgnoreCase(nasInfo.getMAC0())) {
            DebugLog.log("MAC0 is different");
        } else {
            isTheSameNAS = true;
        }
        DebugLog.log("isTheSameNas:" + isTheSameNAS);
        // Only a positive result is written to the server. A negative one leaves the earlier
        // confirmation flag as it was.
        if (isTheSameNAS) {
            server.setSameNasConfirmSuccess(isTheSameNAS);
        }
        return isTheSameNAS;
    }

    /**
     * Builds a QtsHttpServer for the host and port and returns a logged-in system object, or null
     * when the login fails. It first asks for system information without a session to refresh the
     * model and display names, then resets the cancel controller so the earlier request cannot
     * cancel the login. The method is synchronized on this instance.
     */
    private synchronized QtsHttpSystem createQtsHttpSystem(QCL_Server server, String host, String port, QBW_CommandResultController commandResultController, QtsHttpCancelController cancelController) throws Exception {
        String username1 = server.getUsername();
        String password1 = server.getPassword();
        boolean isSSL = server.isSSL();
        String uniqueID = server.getUniqueID();
        boolean checkSSLCert = server.isSslCertificatePass();
        // QtsHttpServer receives a resolved IP instead of the host name.
        String hostIP = QCL_BoxServerUtil.transferHostNameToIP(host);
        QtsHttpServerInfo qtsHttpServerInfo = new QtsHttpServerInfo(hostIP, username1, password1, isSSL, "", uniqueID, checkSSLCert);
        QtsHttpServer qtsHttpServer = new QtsHttpServer(qtsHttpServerInfo, mContext);
        if (server.isSSL()) {
            qtsHttpServer.setSystemSSLPortNum(Integer.valueOf(port));
        } else {
            qtsHttpServer.setSystemPortNum(Integer.valueOf(port));
        }
        // A null result here only skips the model-name update; the login below still runs.
        QtsHttpSystem sytemWithoutSid = initSystemLoginWithoutSid(qtsHttpServer, cancelController);
        if (sytemWithoutSid != null) {
            server.setModelName(sytemWithoutSid.getModelName());
            server.setDisplayModelName(sytemWithoutSid.getDisPlayModelName());
        }
        cancelController.reset();
        return initSystemLogin(qtsHttpServer, commandResultController, cancelController);
    }

    /**
     * Checks that the file-manager service (WFM2) is on and reachable for this user, writing the
     * verdict as an error code: 0 fine, 13 or 14 disabled, 15 no access. Returns false only when
     * cancelled; every other outcome returns true and leaves the code for the caller. A null
     * controller skips all checks and returns true.
     */
    private boolean checkFileStationEnableOrNot(QBW_CommandResultController commandResultController, QCL_Session session, String destURL, String port, int method, QCL_Server server, QCL_DocXMLParser systemInfoXMLParser, boolean admin, String strSidTag, String fwVersionTag) {
        if (commandResultController == null) {
            return true;
        }
        //------------------------------------------------------------------
        //- Check WebFileManager is Enable
        //------------------------------------------------------------------

        if (commandResultController.isCancelled()) {
            // A login cancelled before this point stops here, and the caller returns without
            // storing the last connection.
            return false;
        }
        // A missing WFM2 tag is treated as enabled.
        String enableWebFileManager = systemInfoXMLParser.getTagValue("WFM2");

        if (enableWebFileManager.equals("")) {
            enableWebFileManager = "1";
        }
        if (Integer.parseInt(enableWebFileManager) == 1) {
            // Non-"admin" users on firmware that passes the 4.0.0 check must see "webFileManager"
            // in the sysinfoReq appsjson reply. An empty reply also logs the session out.
            if (QCL_FirmwareParserUtil.validNASFWversion("4.0.0", fwVersionTag) && (!server.getUsername().equals("admin"))) {
                //--check sid info
                String xmlstring = "";
                if (server.getSSL().equals("1")) {
                    String destUrl = SSLON + destURL + ":" + port + "/cgi-bin/sysinfoReq.cgi?appsjson=1" + "&sid=" + strSidTag;
                    DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                    xmlstring = setRequest(session, server, destUrl, false, method, commandResultController);
                } else {
                    String destUrl = SSLOFF + destURL + ":" + port + "/cgi-bin/sysinfoReq.cgi?appsjson=1" + "&sid=" + strSidTag;
                    DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                    xmlstring = setRequest(session, server, destUrl, true, method, commandResultController);
                }

                if (commandResultController.isCancelled()) {
                    return false;
                }
                if (xmlstring.length() > 0) {
                    // This is a plain text search on the raw reply, not a JSON parse.
                    if (xmlstring.contains("webFileManager")) {
                        commandResultController.setErrorCode(0);
                    } else {
                        commandResultController.setErrorCode(15);
                    }
                } else {
                    logout(session, commandResultController);
                    commandResultController.setErrorCode(15);
                }
            } else {
                commandResultController.setErrorCode(0);
            }
        } else {
            // Disabled service: administrators keep the session and get 13; other users are logged
            // out and get 14.
            if (admin) {
                commandResultController.setErrorCode(13);
            } else {
                logout(session, commandResultController);
                commandResultController.setErrorCode(14);
            }

        }
        return true;
    }

    /**
     * Runs only when the controller's code is 91, 2 or 41, and works out why the station cannot be
     * used. It logs in to the system station (or reuses mQdkSystem), then sets a station status
     * and an error code from the Qsync QPKG state and the user's admin flag. If no system object
     * results, it sets the break flag and, after code 2, retries through loginTwoStepVerification
     * in NORMAL mode, returning that session.
     */
    private synchronized QCL_Session checkStationInstallOrNot(@Nullable QtsHttpSystem mQdkSystem, QCL_Session session, QCL_Server server, String destURL, String port, QBW_AuthInfo info, QBW_CommandResultController commandResultController, SyncUtils.BreakFlag breakFlag) {
        if (commandResultController.getErrorCode() == 91 || commandResultController.getErrorCode() == 2 || commandResultController.getErrorCode() == 41) {
            DebugLog.log("AuthController - Before call initSystemLogin()");

            QtsHttpSystem sytem = null;
            QtsHttpCancelController cancelController = new QtsHttpCancelController();
            // With no system passed in, createQtsHttpSystem logs in anew. Its exceptions end the
            // method with the session unchanged; a failed login returns null and is handled in the
            // else branch below.
            if (mQdkSystem == null) {
                try {
                    sytem = createQtsHttpSystem(server, destURL, port, commandResultController, cancelController);
                } catch (Exception e) {
                    e.printStackTrace();
                    return session;
                }
            } else {
                sytem = mQdkSystem;
            }

            if (sytem != null) {
                String isAdmin = sytem.getIsAdmin();

                DebugLog.log("AuthController - ====Login Failed isAdmin:" + isAdmin);
                // Only "1" counts as administrator. Non-administrators get code 101 and no QPKG
                // checks.
                if (isAdmin.equals("1")) {
                    cancelController.reset();
                    // For versions that SyncUtils.isUseQsyncClustor accepts, station status 2
                    // means neither installed nor enabled and 1 means installed but disabled.
                    // Other states leave the station status untouched.
                    if (SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
                        SYSAppCenterQPKGEntry qpkgEntry = getQpkgStatus(sytem, cancelController);
                        if (qpkgEntry != null) {
                            if (qpkgEntry.isEnabled() == false && qpkgEntry.isInstalled() == false) {
                                commandResultController.setStationStatus(2);
                            } else if (qpkgEntry.isEnabled() == false) {
                                commandResultController.setStationStatus(1);
                            }
                        }

                        // getStationInstallStatus reads the system object that initSystemLogin or
                        // loginTwoStepVerification stored on the controller, and returns -1 when
                        // it cannot.
                        int installStatus = getStationInstallStatus(commandResultController);
                        DebugLog.log("AuthController - ====Login installStatus: " + installStatus);
                        // Example: install status 2 with station status 1 first sets 99, then the
                        // next block replaces it with 51. Status 1 or 3 keeps 99. Status -1 with
                        // station status 2 gives 100.
                        if (installStatus == 1 || installStatus == 3 || installStatus == 2) {
                            commandResultController.setErrorCode(99);
                        }

                        if (installStatus != 1 && installStatus != 3) {
                            if (commandResultController.getStationStatus() == 1) {
                                commandResultController.setErrorCode(51);
                            } else if (commandResultController.getStationStatus() == 2) {
                                commandResultController.setErrorCode(100);
                            }
                        }
                    } else {
                        // For other versions, an administrator is always told the station needs
                        // enabling (status 1, code 51).
                        commandResultController.setStationStatus(1);
                        commandResultController.setErrorCode(51);
                    }
                } else {

                    commandResultController.setErrorCode(101);
                }
                // The controller keeps this address and port and stops the login loop from
                // continuing, whichever code was set.
                commandResultController.setLastConnectionIP(destURL);
                commandResultController.setLastConnectionPort(port);
                commandResultController.setContinueLogin(false);
                DebugLog.log("AuthController - ====Login Failed Station not enable===");
            } else {
                commandResultController.setLastConnectionIP(destURL);
                commandResultController.setLastConnectionPort(port);
                // No system object. The shared break flag makes login stop after this address.
                if (breakFlag != null) {
                    breakFlag.setBreakFlag(true);
                }
                // initSystemLogin sets 49 when the server demands two-step verification; it is
                // reported as 86. Code 2 clears the stored qtoken and starts a NORMAL two-step
                // login at the same controller address.
                if (commandResultController.getErrorCode() == 49) {
                    commandResultController.setErrorCode(86);
                } else if (commandResultController.getErrorCode() == 2) {
                    server.setQtoken("");
                    return loginTwoStepVerification(info, commandResultController, TWO_STEP_VERIFY_BY_NORMAL);
                }
            }
        }
        return session;
    }

    /**
     * Times a bare GET to the address and port and returns the elapsed milliseconds, or -1 if the
     * timeout setup threw IllegalArgumentException. Code 66 is set first and stays unless
     * setUrlRequest replaces it; a fully read reply sets 64. Example: a request started at 1000 ms
     * and finished at 1250 ms returns 250.
     */
    @Deprecated
    private int checkUrlIsExist(String destURL, String port, boolean useHTTPS, String cuid, boolean checkSSLCert, QBW_CommandResultController commandResultController) {
        commandResultController.setErrorCode(66);
        long checkConnectDelayStartTime = new Date().getTime();
        int checkConnectDelayTime;
        // Only the first cloud-link placeholder is mapped to loopback here.
        if (destURL.equals("my_qnap_cloud_link")) {
            destURL = "127.0.0.1";
        }
        try {
            if (useHTTPS) {
                setUrlRequest(SSLON + destURL + ":" + port, useHTTPS, commandResultController, cuid, checkSSLCert);
            } else {
                setUrlRequest(SSLOFF + destURL + ":" + port, useHTTPS, commandResultController, cuid, checkSSLCert);
            }

            long endTime = new Date().getTime();
            checkConnectDelayTime = (int) (endTime - checkConnectDelayStartTime);
        } catch (java.lang.IllegalArgumentException ex) {
            System.out.println("Problem, timeout was invalid:");
            ex.printStackTrace();
            commandResultController.setErrorCode(67);
            checkConnectDelayTime = -1;
        }
        return checkConnectDelayTime;
    }

    /**
     * Asks authLogin.cgi at the controller's last address to mail a security code, and returns the
     * integer send_result (0 when absent or on any failure). The emergency counters are copied to
     * the controller whenever a reply arrives.
     */
    @Override
    public int sendSecurityCodeByMail(QCL_Server server, QBW_CommandResultController commandResultController) {
        int sendResult = 0;
        String strRemmemberMe = "";
        String pwdString = "&pwd=" + QCL_PasswordEncode.ezEncode(server.getPassword());

        String destURL = commandResultController.getLastConnectionIP();
        String port = commandResultController.getLastConnectionPort();

        if (server.getDoRememberPassword().equals("1")) {
            strRemmemberMe = "&remme=" + "1";
        } else {
            strRemmemberMe = "&remme=" + "0";
        }

        if (server == null) {
            return sendResult;
        }
        String xmlstring = "";
        try {
            String username = URLEncoder.encode(server.getUsername(), "UTF-8");
            username = replaceBlank(username);

            if (server.getSSL().equals("1")) {
                // The same credentials and remme flag as the login requests, plus send_mail=1.
                // setRequest is called with no session and login method 0, so the 30 second
                // timeout applies.
                String destUrl = SSLON + destURL + ":" + port + "/cgi-bin/authLogin.cgi?send_mail=1&user=" + username + pwdString + loginSubTag + strRemmemberMe;
                xmlstring = setRequest(null, server, destUrl, false, 0, commandResultController);
            } else {
                String destUrl = SSLOFF + destURL + ":" + port + "/cgi-bin/authLogin.cgi?send_mail=1&user=" + username + pwdString + loginSubTag + strRemmemberMe;
                DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                xmlstring = setRequest(null, server, destUrl, true, 0, commandResultController);
            }

            String emergency_try_limit = "0";
            String emergency_try_count = "0";
            String sendResultString = "";

            if (xmlstring.length() > 0) {
                CommonFunctions common = new CommonFunctions(xmlstring.toString());
                if (xmlstring.contains("send_result")) {
                    sendResultString = common.getTagValue("send_result");
                }
                if (xmlstring.contains("emergency_try_count")) {
                    emergency_try_count = common.getTagValue("emergency_try_count");
                }
                if (xmlstring.contains("emergency_try_limit")) {
                    emergency_try_limit = common.getTagValue("emergency_try_limit");
                }
                DebugLog.log(" sendSecurityCodeByMail emergencyTryCount:" + emergency_try_count);
                DebugLog.log(" sendSecurityCodeByMail emergencyTryLimit:" + emergency_try_limit);
                commandResultController.setEmergencyTryCount(emergency_try_count);
                commandResultController.setEmergencyTryLimit(emergency_try_limit);
                // A non-numeric send_result throws and is caught, returning the initial 0.
                if (sendResultString != null && !sendResultString.isEmpty()) {
                    sendResult = Integer.parseInt(sendResultString);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
            return sendResult;
        }
        return sendResult;
    }


    /**
     * Fetches the two-step security question for the controller's last address and returns its
     * text, or "" on failure. The question language comes from securityQuestionLanguageMapping.
     */
    @Override
    public String getSecurityQuestion(QCL_Server server, QBW_CommandResultController commandResultController) {
        String strRemmemberMe = "";
        String pwdString = "&pwd=" + QCL_PasswordEncode.ezEncode(server.getPassword());

        String destURL = commandResultController.getLastConnectionIP();
        String port = commandResultController.getLastConnectionPort();


        if (server.getDoRememberPassword().equals("1")) {
            strRemmemberMe = "&remme=" + "1";
        } else {
            strRemmemberMe = "&remme=" + "0";
        }

        if (server == null) {
            return "";
        }
        String xmlstring = "";
        try {
            String username = URLEncoder.encode(server.getUsername(), "UTF-8");
            username = replaceBlank(username);

            if (server.getSSL().equals("1")) {
                // get_question=1 is sent with the normal credentials, and q_lang carries the
                // three-letter language code.
                String destUrl = SSLON + destURL + ":" + port + "/cgi-bin/authLogin.cgi?get_question=1&user=" + username + pwdString + strRemmemberMe + loginSubTag + "&q_lang=" + securityQuestionLanguageMapping();
                xmlstring = setRequest(null, server, destUrl, false, 0, commandResultController);
            } else {
                String destUrl = SSLOFF + destURL + ":" + port + "/cgi-bin/authLogin.cgi?get_question=1&user=" + username + pwdString + strRemmemberMe + loginSubTag + "&q_lang=" + securityQuestionLanguageMapping();
                DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                xmlstring = setRequest(null, server, destUrl, true, 0, commandResultController);
            }

            String securityQuestion = "";

            if (xmlstring.length() > 0) {
                CommonFunctions common = new CommonFunctions(xmlstring.toString());
                common.getTagValue("authPassed");
                String security_question_no = "0";
                if (xmlstring.contains("security_question_no")) {
                    security_question_no = common.getTagValue("security_question_no");
                }
                String security_question_text = "";
                if (xmlstring.contains("security_question_text")) {
                    security_question_text = common.getTagValue("security_question_text");
                }
                String system_question_text = "";
                if (xmlstring.contains("system_question_text")) {
                    system_question_text = common.getTagValue("system_question_text");
                }
                // The built-in question text is the default. The number check below switches to
                // the custom text.
                securityQuestion = system_question_text;
                // question number 4 uses the custom question text
                if (security_question_no.equalsIgnoreCase("4")) {
                    securityQuestion = security_question_text;
                }
            }

            return securityQuestion;
        } catch (Exception e) {
            DebugLog.log(e);
            return "";
        }

    }

    /**
     * Maps the device locale to a three-letter code for the question request. Chinese picks TCH
     * for country TW and SCH otherwise. Listed languages map one to one, and anything else,
     * including an exception reading the locale, gives "ENG". Example: ja gives JPN, nb gives NOR.
     */
    public String securityQuestionLanguageMapping() {
        String language = "ENG";
        String country = "";
        try {
            language = Locale.getDefault().getLanguage();
            DebugLog.log("language = " + language);
            country = Locale.getDefault().getCountry();
            DebugLog.log("country is " + country);
        } catch (Exception e) {
            DebugLog.log("e = " + e);
            language = "ENG";
        }
        // The zh test is case-sensitive while the others ignore case. An exception while reading
        // the locale leaves the language "ENG", which matches none of the branches and ends at the
        // final return.
        if (language.equals("zh")) {
            if (country.equalsIgnoreCase("TW"))
                return "TCH";
            else
                return "SCH";
        } else if (language.equalsIgnoreCase("ja")) {
            return "JPN";
        } else if (language.equalsIgnoreCase("ro")) {
            return "ROM";
        } else if (language.equalsIgnoreCase("el")) {
            return "GRK";
        } else if (language.equalsIgnoreCase("de")) {
            return "GER";
        } else if (language.equalsIgnoreCase("es")) {
            return "SPA";
        } else if (language.equalsIgnoreCase("pl")) {
            return "POL";
        } else if (language.equalsIgnoreCase("nl")) {
            return "DUT";
        } else if (language.equalsIgnoreCase("cs")) {
            return "CZE";
        } else if (language.equalsIgnoreCase("it")) {
            return "ITA";
        } else if (language.equalsIgnoreCase("pt")) {
            return "POR";
        } else if (language.equalsIgnoreCase("hu")) {
            return "HUN";
        } else if (language.equalsIgnoreCase("fi")) {
            return "FIN";
        } else if (language.equalsIgnoreCase("fr")) {
            return "FRE";
        } else if (language.equalsIgnoreCase("ko")) {
            return "KOR";
        } else if (language.equalsIgnoreCase("th")) {
            return "THA";
        } else if (language.equalsIgnoreCase("ru")) {
            return "RUS";
        } else if (language.equalsIgnoreCase("da")) {
            return "DAN";
        } else if (language.equalsIgnoreCase("nb")) {
            return "NOR";
        } else if (language.equalsIgnoreCase("tr")) {
            return "TUR";
        } else if (language.equalsIgnoreCase("sv")) {
            return "SWE";
        } else if (language.equalsIgnoreCase("es")) {
            return "ESM";
        } else if (language.equalsIgnoreCase("en")) {
            return "ENG";
        }

        return "ENG";
    }

    /**
     * Confirms that an existing session still works by calling ListController.verifyNasStatus with
     * the value 10000 and the controller. Returns true with code 0 on success; a null session,
     * empty host, failed check or exception returns false, with code 2 where a controller exists.
     */
    @Override
    public boolean verify(QCL_Session session, QBW_CommandResultController commandResultController) {
        try {
            if (session == null) {
                if (commandResultController != null) {
                    commandResultController.setErrorCode(2);
                }
                return false;
            }
            // A null controller is replaced by a fresh one so the status check always has one. An
            // existing controller has its cancel state reset first.
            if (commandResultController == null) {
                commandResultController = new QBW_CommandResultController();
            } else {
                commandResultController.resetCancel();
            }

            if (SyncUtils.isStringNotEmpty(session.getServerHost())) {
                if (ListController.verifyNasStatus(session, mContext, 10000, commandResultController)) {
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(0);
                    }
                    return true;
                } else {
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(2);
                    }
                }
            } else {
                if (commandResultController != null) {
                    commandResultController.setErrorCode(2);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return false;
    }

    /**
     * Ends the session through authLogout.cgi. Any non-empty reply counts as success, clears the
     * session id and sets code 0. Otherwise it sets code 2 unless cancelled. A null session
     * returns false with no request.
     */
    @Override
    public boolean logout(QCL_Session session, QBW_CommandResultController commandResultController) {
        if (session == null) {
            return false;
        }
        try {
            String destUrl = "";
            String responseFull = "";

            //------------------------------------------------------------------
            //- authLogout.cgi
            //------------------------------------------------------------------
            if (session.getServerHost() != "") {
                DebugLog.log("user.getServerHost(): " + session.getServerHost());
                DebugLog.log("user.getPort(): " + session.getPort());

                // The URL is built by appending session scheme, host and port as stored, followed
                // by the sid and logout=1.
                destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/authLogout.cgi?sid=" + session.getSid() + "&logout=1";

                DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);

                if (session.getSSL().equals(SSLOFF)) {
                    responseFull = setRequest(session, null, destUrl, true, commandResultController);
                } else {
                    responseFull = setRequest(session, null, destUrl, false, commandResultController);
                }
                DebugLog.log("response: " + responseFull.toString());

                if (responseFull != null && responseFull.length() > 0) {
                    session.setSid("");

                    if (commandResultController != null) {
                        commandResultController.setErrorCode(0);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        if (commandResultController != null && !commandResultController.isCancelled()) {
            commandResultController.setErrorCode(2);
        }
        return false;
    }

    /**
     * Reads the first MAC address from the authenticated net_setting request and returns it
     * upper-cased. When the parsed list is empty it uses the parser's single-address field.
     * Returns "" on a null session or any exception.
     */
    public String getNASMac0Info(QCL_Session session, QBW_CommandResultController commandResultController) {
        try {
            if (session == null) {
                return "";
            }
            String destUrl = "";
            String responseFull = "";

            String serverHost = session.getServerHost();
            if (serverHost != "") {
                // A random number from 0 to 99999 is added, so each request URL differs.
                int count = (int) (Math.random() * 100000);

                destUrl = session.getSSL() + serverHost + session.getPort() + "/cgi-bin/sys/sysRequest.cgi?subfunc=net_setting&count=" + count + "&sid=" + session.getSid();
                DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                if (session.getSSL().equals(SSLOFF)) {
                    responseFull = setRequest(session, null, destUrl, true, commandResultController);
                } else {
                    responseFull = setRequest(session, null, destUrl, false, commandResultController);
                }
                DebugLog.log("response: " + responseFull.toString());

            }
            // The reply is parsed with a SAX parser into the getter/setter holder. With no host,
            // the empty reply still goes through the parser.
            XMLGettersSettersGetAllMacAddress pojo = new XMLGettersSettersGetAllMacAddress();
            QCL_SaxXMLParser saxlparser = new QCL_SaxXMLParser(responseFull, pojo);
            XMLGettersSettersGetAllMacAddress resultpojo = (XMLGettersSettersGetAllMacAddress) saxlparser.getParseData();
            ArrayList<String> macAddrList = resultpojo.getAllMacAddressList();
            String macString = "";
            if (macAddrList != null && macAddrList.size() > 0) {
                macString = macAddrList.get(0);
            }
            if (macString == null || macString.isEmpty()) {
                macString = resultpojo.getMacAddress();
            }
            if (macString == null) {
                return "";
            } else if (!macString.isEmpty()) {
                macString = macString.toUpperCase();
            }
            return macString;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return "";
    }

    /**
     * Reads MAC0 through the pre-login identity CGI on the resolved IP and formats it with colons.
     * Example: "001122aabbcc" becomes "00:11:22:AA:BB:CC". A value shorter than ten characters
     * throws during formatting and sets code 88, as does any other exception. Returns "" when the
     * reply is empty or has no MAC0 text.
     */
    public String getMAC0BeforeLogin(QCL_Server server, String nasIP, int mode, String port, QBW_CommandResultController commandResultController) {
        String strUid = "";

        String ip = QCL_BoxServerUtil.transferHostNameToIP(nasIP);
        try {
            int connectionTimeout = getConnectionTimeout(mode);
            CgiResult result = new CgiResult(CommonResource.getApplicationContext());
            String rtnCGIMsg = result.getQsyncNasIdInfoWithoutLogin(ip, port, server, connectionTimeout, commandResultController);
            if (!rtnCGIMsg.equals("")) {
                JSONObject json = new JSONObject(rtnCGIMsg);
                if (rtnCGIMsg.contains("MAC0")) {
                    strUid = json.getString("MAC0");
                    strUid = strUid.substring(0, 2) + ":" + strUid.substring(2, 4) + ":" + strUid.substring(4, 6) + ":" + strUid.substring(6, 8) + ":" + strUid.substring(8, 10) + ":" + strUid.substring(10);
                    strUid = strUid.toUpperCase();
                }
            }

            if (commandResultController != null) {
                // The CGI result code on the controller is converted to its login equivalent with
                // CgiResult.CommandResultCodeToLoginResultCode.
                commandResultController.setErrorCode(CgiResult.CommandResultCodeToLoginResultCode(commandResultController.getErrorCode()));
            }
        } catch (Exception e) {
            DebugLog.log(e);

            if (commandResultController != null) {
                commandResultController.setErrorCode(88);
            }
        }
        return strUid;
    }

    /**
     * Calls the pre-login identity CGI and maps the JSON into qsyncPrepare, ignoring unknown
     * fields and letter case. A non-empty MAC0 is rewritten to colon form and upper-cased, e.g.
     * "001122aabbcc" becomes "00:11:22:AA:BB:CC". Returns null for an empty reply. Parse or
     * formatting errors set code 88, which login reports as 2.
     */
    public qsyncPrepare getQsyncNasIdInfo(QCL_Server server, String nasIP, int mode, String port, QBW_CommandResultController commandResultController) {
        qsyncPrepare nasInfo = null;
        try {
            int connectionTimeout = getConnectionTimeout(mode);
            CgiResult result = new CgiResult(CommonResource.getApplicationContext());
            String rtnCGIMsg = result.getQsyncNasIdInfoWithoutLogin(nasIP, port, server, connectionTimeout, commandResultController);
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

            if (!rtnCGIMsg.equals("")) {
                nasInfo = mapper.readValue(rtnCGIMsg, qsyncPrepare.class);

                if (nasInfo != null && !nasInfo.equals("") && !nasInfo.getMAC0().equals("")) {
                    String strUid = nasInfo.getMAC0();
                    strUid = strUid.substring(0, 2) + ":" + strUid.substring(2, 4) + ":" + strUid.substring(4, 6) + ":" + strUid.substring(6, 8) + ":" + strUid.substring(8, 10) + ":" + strUid.substring(10);
                    nasInfo.setMAC0(strUid.toUpperCase());
                }
            }
            if (commandResultController != null) {
                // The controller code is translated to login terms even when the reply was empty.
                commandResultController.setErrorCode(CgiResult.CommandResultCodeToLoginResultCode(commandResultController.getErrorCode()));
            }
        } catch (Exception e) {
            DebugLog.log(e);

            if (commandResultController != null) {
                commandResultController.setErrorCode(88);
            }
        }
        return nasInfo;
    }

    /**
     * Reads "UID" from the qbox_get_nas_uid function of utilRequest.cgi using the session's sid.
     * Returns "" for an empty reply or on any error.
     */
    @Deprecated
    public String getNASUidAfterLogin(QCL_Session qCLSession) {
        String strUid = "";
        try {
            String destUrl = qCLSession.getSSL() + qCLSession.getServerHost() + qCLSession.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_nas_uid" + "&sid=" + qCLSession.getSid();
            DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
            String xmlstring = HttpRequestHelper.get(destUrl, qCLSession);
            DebugLog.log("xmlString: " + xmlstring);
            if (xmlstring.equals("")) {
                return strUid;
            }
            JSONObject json = new JSONObject(xmlstring);
            strUid = json.getString("UID");
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return strUid;
    }

    /**
     * Calls qsyncPrepare.cgi on the server's host and port with only the encoded user name and
     * returns the "UID" field. The scheme is HTTPS unless the SSL flag is exactly "0". Any error
     * gives "".
     */
    public String getNASUidBeforeLogin(QCL_Server server) {
        String strUid = "";
        try {
            String lastConnectAddr = server.getHost();
            String lastConnectPort = server.getPort();
            String lastSSLlogin = server.getSSL();
            String encodedUsername = replaceBlank(URLEncoder.encode(server.getUsername(), "UTF-8"));

            String protocol = "https://";
            if (lastSSLlogin.equals("0"))
                protocol = "http://";
            String serverIP = lastConnectAddr;
            String destUrl = protocol + serverIP + ":" + lastConnectPort + "/cgi-bin/filemanager/qsyncPrepare.cgi?user=" + encodedUsername;
            DebugLog.log("destUrl: " + destUrl);

            String xmlstring = HttpRequestHelper.get(destUrl, server);
            DebugLog.log("xmlString: " + xmlstring);
            if (xmlstring.equals("")) {
                return strUid;
            }
            JSONObject json = new JSONObject(xmlstring);
            strUid = json.getString("UID");
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return strUid;
    }

    /**
     * Returns the trimmed text of the first version element under the first firmware element.
     * Example: "<firmware><version> 4.3.6 </version></firmware>" gives "4.3.6". A null document,
     * missing elements, a firmware element without children, or an empty version all give "".
     */
    public String parseFirmwareVersion(Document doc) {
        String fwVersion = "";
        if (doc != null) {
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());
            NodeList firmwareNodeList = doc.getElementsByTagName("firmware");
            if (firmwareNodeList != null) {
                // item(0) is null when no firmware element exists, which leaves the result empty.
                Element firmwareElement = (Element) firmwareNodeList.item(0);
                if (firmwareElement != null) {
                    if (firmwareElement.hasChildNodes()) {
                        NodeList versionNodeList = firmwareElement.getElementsByTagName("version");
                        if (versionNodeList != null) {
                            Element versionElement = (Element) versionNodeList.item(0);
                            if (versionElement != null) {
                                NodeList nameNodeList = versionElement.getChildNodes();
                                if (nameNodeList != null && nameNodeList.item(0) != null) {
                                    fwVersion = nameNodeList.item(0).getNodeValue();
                                    DebugLog.log("Firmware Version: " + fwVersion);
                                    if (fwVersion != null) {
                                        fwVersion = fwVersion.trim();
                                    } else {
                                        fwVersion = "";
                                    }

                                } else {
                                    DebugLog.log("versionNodeList or versionNodeList.item(0) is null! wth!?");
                                    fwVersion = "";
                                }
                            } else {
                                DebugLog.log("versionNode is null! wth!?");
                                fwVersion = "";
                            }
                        } else {
                            DebugLog.log("versionNodeList is null! wth!?");
                            fwVersion = "";
                        }
                    }
                }
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }
        return fwVersion;
    }

    /**
     * Same walk as parseFirmwareVersion, for the first modelName inside the first model element,
     * trimmed. Returns "" when any step is missing.
     */
    public String parseModelName(Document doc) {
        String modelName = "";
        if (doc != null) {
            doc.getDocumentElement().normalize();
            DebugLog.log("Xml document root: " + doc.getDocumentElement().getNodeName());

            NodeList modelNodeList = doc.getElementsByTagName("model");
            if (modelNodeList != null) {
                Element modelElement = (Element) modelNodeList.item(0);
                if (modelElement != null && modelElement.hasChildNodes()) {
                    NodeList modelNameNodeList = modelElement.getElementsByTagName("modelName");
                    if (modelNameNodeList != null) {
                        Element modelNameElement = (Element) modelNameNodeList.item(0);
                        if (modelNameElement != null) {
                            NodeList nameNodeList = modelNameElement.getChildNodes();
                            if (nameNodeList != null && nameNodeList.item(0) != null) {
                                modelName = nameNodeList.item(0).getNodeValue();
                                DebugLog.log("modelName: " + modelName);
                                if (modelName != null) {
                                    modelName = modelName.trim();
                                } else {
                                    modelName = "";
                                }
                            } else {
                                DebugLog.log("nameNodeList or versionNodeList.item(0) is null! wth!?");
                                modelName = "";
                            }
                        } else {
                            DebugLog.log("modelNameElement is null! wth!?");
                            modelName = "";
                        }
                    } else {
                        DebugLog.log("modelNameNodeList is null! wth!?");
                        modelName = "";
                    }
                } else {
                    DebugLog.log("modelElement is null or has no child nodes! wth!?");
                }
            } else {
                DebugLog.log("modelNodeList is null! wth!?");
            }
        } else {
            DebugLog.log("doc is null! wth!?");
        }
        return modelName;
    }


    /**
     * Modes 2, 3, 5 and 6 get 60000 ms and all other modes 30000 ms. Example: connect type 3 maps
     * to mode 2 and so gets 60000 ms.
     */
    private int getConnectionTimeout(int method) {
        int connectionTimeout = 0;
        switch (method) {
            case 2:
            case 3:
            case 5:
            case 6:
                connectionTimeout = 60000;
                break;
            default:
                connectionTimeout = 30000;
                break;
        }
        return connectionTimeout;
    }

    /**
     * Maps an address's connect type to the login mode: 2→4, 3→2, 4→5, 5→6, and anything else to
     * 0.
     */
    private int getMethodByConnectType(int connectIPType) {
        int methodMode = 0;
        switch (connectIPType) {
            case 2:
                methodMode = 4;
                break;
            case 3:
                methodMode = 2;
                break;
            case 4:
                methodMode = 5;
                break;
            case 5:
                methodMode = 6;
                break;
            default:
                break;
        }
        return methodMode;
    }

    /**
     * Replaces the "+" that URLEncoder uses for spaces with "%20". A literal plus sign was already
     * encoded as "%2B", so only spaces are affected.
     */
    private String replaceBlank(String str) {
        if (str.contains("+")) {
            str = str.replace("+", "%20");
        }
        return str;
    }

    /**
     * Translates the login CGI status into a controller code and reports whether login must stop.
     * Statuses 1 and -1 return false, and -1 also sets code 2. A missing status becomes -5000,
     * which falls to the default branch and stops with code 2. A non-numeric status throws to the
     * caller. Empty or null input returns false and sets nothing.
     */
    private boolean isLoginErrorCase(QCL_Server server, String xmlstring, QBW_CommandResultController commandResultController) {
        boolean isErrorCase = false;
        if (xmlstring != null && !xmlstring.equals("")) {
            QCL_JsonParser parser = new QCL_JsonParser(xmlstring);
            String statusRequest = parser.getTagValue("status");
            int status = -5000;
            if (statusRequest.equals("")) {
                status = -5000;
            } else {
                status = Integer.parseInt(statusRequest);
            }
            DebugLog.log("statusRequest:" + status);

            String adminGroup = parser.getTagValue("admingroup");
            boolean isAdminGroup = false;

            if (adminGroup.equals("1")) {
                isAdminGroup = true;
            }

            // Example: status -10 sets 54 and returns true. Status 8 sets 13 for the admin group
            // and 14 for others.
            if (status == -101) {
                commandResultController.setErrorCode(58);
                isErrorCase = true;
            } else if (status == -46) {
                commandResultController.setErrorCode(130);
                isErrorCase = true;
            } else if (status == -19) {
                commandResultController.setErrorCode(57);
                // Status -19 also sends message event 7 for the server and runs the wiped-device
                // offline-file handling with true, before the code is returned.
                QCL_MessageEvent.send(7, server);
                CommonResource.deviceWipedOfflineFileProcess(mContext, server, true);
                isErrorCase = true;
            } else if (status == -10) {
                commandResultController.setErrorCode(54);
                isErrorCase = true;
            } else if (status == -4) {
                commandResultController.setErrorCode(53);
                isErrorCase = true;
            } else if (status == 8) {
                if (isAdminGroup) {
                    commandResultController.setErrorCode(13);
                } else {
                    commandResultController.setErrorCode(14);
                }
                isErrorCase = true;
            } else if (status == -16) {
                commandResultController.setErrorCode(56);
                isErrorCase = true;
            } else if (status == -15) {
                commandResultController.setErrorCode(55);
                isErrorCase = true;
            } else {
                switch (status) {
                    case -2:
                        commandResultController.setErrorCode(52);
                        isErrorCase = true;
                        break;
                    case -1:
                        // status -1 lets the next address be tried
                        commandResultController.setErrorCode(2);
                        isErrorCase = false;
                        break;
                    case 0:
                        commandResultController.setErrorCode(3);
                        commandResultController.setContinueLogin(false);
                        isErrorCase = true;
                        DebugLog.log("====Login fail WRONG_USERNAME_OR_PASSWORD===");
                        break;
                    case 1:
                        isErrorCase = false;
                        break;
                    default:
                        commandResultController.setErrorCode(2);
                        isErrorCase = true;
                        break;
                }
            }
        }
        return isErrorCase;
    }

    /**
     * Polls the pre-login identity CGI until the device reports is_booting 0, showing the booting
     * text to the listener on every pass. Returns true only if the user cancels, either during the
     * wait or just as booting ends. Each pass starts a new request right after the previous one. A
     * null reply or is_booting 1 keeps waiting; any other value returns false.
     */
    private boolean WaitNASBootingCompleted(boolean checkUrl, String destURL, QBW_LoginStatusListener loginListener, QCL_Server server, String tempHostName, int mode, String port, QBW_CommandResultController commandResultController) {
        // The starting object is only a placeholder; the first poll replaces it.
        qsyncPrepare nasInfo = new qsyncPrepare();
        nasInfo.setIs_booting(1);
        //-- NAS is rebooting
        while (true) {

            if (loginListener != null) {
                String nasIsBootingStr = "";
                if (mContext != null) {
                    nasIsBootingStr = mContext.getString(R.string.qsync_is_booting);
                }
                if (!nasIsBootingStr.equals("")) {
                    loginListener.notifyConnectionTypeChange(nasIsBootingStr);
                }
            }
            nasInfo = getQsyncNasIdInfo(server, tempHostName, mode, port, commandResultController);

            // When booting is over, the listener gets the connection label again, but only when
            // checkUrl is false.
            if (nasInfo != null && nasInfo.getIs_booting() == 0) {
                if (loginListener != null && checkUrl == false) {
                    String connctType = destURL.equals("my_qnap_cloud_link_retry") ? "my_qnap_cloud_link" : destURL;
                    if (DebugLog.getEnable() && (destURL.equals("my_qnap_cloud_link") || destURL.equals("my_qnap_cloud_link_retry"))) {
                        connctType = "127.0.0.1" + " : prepare port mapping(" + (mode == 5 ? "First" : "Retry") + ")";
                    }
                    loginListener.notifyConnectionTypeChange(connctType);
                }
                return commandResultController != null && commandResultController.isCancelled();
            }

            if (commandResultController != null) {
                if (commandResultController.isCancelled()) {
                    return true;
                }
            }
            if (nasInfo == null || nasInfo.getIs_booting() == 1) {
                continue;
            }
            return false;
        }
    }

    /**
     * Asks the system for the QPKG entry of type 7 and returns the server's answer, or null on any
     * exception.
     */
    public SYSAppCenterQPKGEntry getQpkgStatus(@NonNull QtsHttpSystem qdkSystem, @NonNull QtsHttpCancelController cancelController) {
        DebugLog.log(TAG + "MailStationAPI getQpkgStatus()");
        try {
            SYSAppCenterQPKGEntry qpkgEntry = new SYSAppCenterQPKGEntry();
            qpkgEntry.setQpkgType(7);
            return qdkSystem.getQPKGStatus(qpkgEntry, cancelController);
        } catch (Exception e) {
            DebugLog.logE(e.toString());
            return null;
        }
    }

    /**
     * Requests system information without a session id. Returns null on any exception, which
     * callers treat as "model names unknown".
     */
    private QtsHttpSystem initSystemLoginWithoutSid(@NonNull QtsHttpServer qdkServer, QtsHttpCancelController cancelController) {
        DebugLog.log(TAG + "MailStationAPI initSystemLoginWithoutSid()");
        try {
            return qdkServer.getSystemInformation(cancelController);
        } catch (Exception e) {
            DebugLog.log("Exception e:" + e);
        }
        return null;
    }

    /**
     * Logs in to the system station and opens it. A two-step demand sets 49 with the lost-phone
     * flag and emergency counters; a not-authorized reply sets 2; other exceptions set nothing.
     * The result, null on failure, is always stored on the controller, so the null replaces any
     * earlier system.
     */
    private QtsHttpSystem initSystemLogin(@NonNull QtsHttpServer qdkServer, QBW_CommandResultController commandResultController, QtsHttpCancelController cancelController) {
        DebugLog.log("MailStationAPI initSystemLogin()");
        QtsHttpSystem qdkSystem = null;
        try {
            qdkServer.login(QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM, cancelController);
            qdkSystem = qdkServer.openSystem();
        } catch (QtsHttpAuthorizationFailedException e) {
            commandResultController.setErrorCode(49);
            commandResultController.setLostPhone(e.getLostPhone());
            commandResultController.setEmergencyTryCount(Integer.toString(e.getEmergencyTryCount()));
            commandResultController.setEmergencyTryLimit(Integer.toString(e.getEmergencyTryLimit()));
            DebugLog.log("initSystemLogin() QtsHttpAuthorizationFailedException e:" + e);
        } catch (QtsHttpNotAuthorizedException e) {
            commandResultController.setErrorCode(2);
            DebugLog.log("====Login fail LOGIN_CONNECT_TO_SERVER_FAILED===");
            DebugLog.log("initSystemLogin() QtsHttpNotAuthorizedException e:" + e);
        } catch (Exception ex) {
            DebugLog.log("initSystemLogin() Exception e:" + ex);
        }
        commandResultController.setQdkSystem(qdkSystem);
        return qdkSystem;
    }

    /**
     * Reads the type 7 QPKG state from the system stored on the controller and returns its numeric
     * status. Returns -1 when there is no system (code 82), when the query throws (82), or when
     * the network is down (104). setStationInstallStatus copies progress to the controller.
     */
    @Override
    public int getStationInstallStatus(QBW_CommandResultController commandResultController) {
        int status = -1;
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        QtsHttpSystem qdkSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
        if (qdkSystem != null) {
            try {
                SYSAppCenterQPKGEntry qpkgEntry = new SYSAppCenterQPKGEntry();
                qpkgEntry.setQpkgType(7);
                // The first query fills the entry. The second, done only when the network is
                // available, is the one whose status is reported.
                qpkgEntry = qdkSystem.getQPKGStatus(qpkgEntry, cancelController);
                if (qpkgEntry != null) {
                    try {
                        if (QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                            qpkgEntry = qdkSystem.getQPKGStatus(qpkgEntry, cancelController);
                            setStationInstallStatus(commandResultController, qpkgEntry, "getStationInstallStatus");
                            DebugLog.log(TAG + "Qsync Central getStationInstallStatus() status: " + qpkgEntry.getQpkgStatus());
                            status = qpkgEntry.getQpkgStatus();
                        } else {
                            commandResultController.setErrorCode(104);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }
        } else {
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
        }
        return status;
    }

    /**
     * Maps QPKG status to the controller's install stage: 0→2, 1→3 with download percent, 2→4, 3→5
     * with install percent, anything else→0. A percent of -1 leaves the stored progress unchanged.
     */
    private void setStationInstallStatus(QBW_CommandResultController commandResultController, SYSAppCenterQPKGEntry qpkgEntry, String tag) {
        switch (qpkgEntry.getQpkgStatus()) {
            case 0:
                DebugLog.log(tag + ": queue");
                commandResultController.setStationInstallStatus(2);
                break;
            case 1:
                DebugLog.log(tag + ": download: " +  qpkgEntry.getQpkgDownloadPercent() + "%");
                commandResultController.setStationInstallStatus(3);
                if (qpkgEntry.getQpkgDownloadPercent() != -1) {
                    commandResultController.setStationDownloadingProgress(qpkgEntry.getQpkgDownloadPercent());
                }
                break;
            case 2:
                DebugLog.log(tag + ": download complete");
                commandResultController.setStationInstallStatus(4);
                break;
            case 3:
                DebugLog.log(tag + ": install: " + qpkgEntry.getQpkgInstallPercent() + "%");
                commandResultController.setStationInstallStatus(5);
                if (qpkgEntry.getQpkgInstallPercent() != -1) {
                    commandResultController.setStationInstallingProgress(qpkgEntry.getQpkgInstallPercent());
                }
                break;
            default:
                DebugLog.log(tag + ": unknown");
                commandResultController.setStationInstallStatus(0);
                break;
        }
    }

    /**
     * Decides whether the user may pick a volume for the station install, adding each choice to
     * the controller's volume list as a side effect. Only HAL systems qualify. The QsyncServer app
     * entry must allow selection (1 or 3), and more than one pool or volume must be found. Any
     * exception returns false.
     */
    @Override
    public boolean isInstallStationVolumeSelectable(QBW_CommandResultController commandResultController) {
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        QtsHttpSystem qdkSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
        if (qdkSystem != null && qdkSystem.getSystemInfo().isHAL()) {
            int volumeArraySize = 0;
            try {
                // for check available application version
                ArrayList<SYSAvailableAppEntry> availableAppsList = qdkSystem.getAvailableAppsList(cancelController);
                // Only the first entry named QsyncServer, compared without case, is checked. If no
                // such entry exists, the check passes.
                for (int i = 0 ; i < availableAppsList.size() ; i++)
                {
                    if(availableAppsList.get(i).getQpkgName().equalsIgnoreCase("QsyncServer"))
                    {
                        int selectable = availableAppsList.get(i).getInstallToVolumeSelectable();
                        if (selectable != 1 && selectable != 3) {
                            return false;
                        }
                        break;
                    }
                }

                // On ZFS systems every storage pool is offered, labelled with the storage_pool
                // string and the pool id. A missing string leaves the label empty.
                if (qdkSystem.isZfsSupport()) {
                    ArrayList<StorageSnapshotsPoolInfo> storagePoolList = qdkSystem.getStorageSnapshotsPoolInfoList(cancelController);
                    if (storagePoolList != null) {
                        for (StorageSnapshotsPoolInfo storageSnapshotsPoolInfo : storagePoolList) {
                            QCL_VolumeInfo item = new QCL_VolumeInfo(true);
                            String volumeLabel = "";
                            try {
                                volumeLabel = mContext.getString(R.string.storage_pool) + " :" + storageSnapshotsPoolInfo.getPoolID();
                            } catch (Exception e) {
                            }
                            item.setVolumeLabel(volumeLabel);
                            item.setVolumeNumber(storageSnapshotsPoolInfo.getPoolID());
                            commandResultController.setVolumeInfoArrayList(item);
                            volumeArraySize++;
                        }
                    }
                } else {
                    ArrayList<SYSVolumeInfo> volumeInfo = qdkSystem.getVolumeInfo(cancelController);
                    if (volumeInfo != null) {
                        // A single volume is never added. With several, only volumes whose status
                        // is 0 or higher count.
                        if (volumeInfo.size() > 1) { //multiple volume
                            volumeArraySize = 0;
                            for (int i = 0; i < volumeInfo.size(); i++) {
                                if (volumeInfo.get(i).getVolumeStatus() >= 0) {
                                    QCL_VolumeInfo item = new QCL_VolumeInfo();
                                    item.setVolumeLabel(volumeInfo.get(i).getVolumeLabel());
                                    item.setVolumeNumber(volumeInfo.get(i).getVolumeNumber());
                                    commandResultController.setVolumeInfoArrayList(item);
                                    volumeArraySize++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            // Example: three volumes with statuses 0, -1 and 2 add two items and return true. One
            // pool returns false.
            return (volumeArraySize > 1) ? true : false;
        }
        return false;
    }

    /**
     * Installs the type 7 QPKG on the chosen volume and polls it until it reports status 5
     * (success), the network drops (104) or the status leaves the 0–3 range. Each poll updates the
     * controller, sends message 10 to the handler and waits 3 seconds. The method then sleeps a
     * further 12 seconds before returning, on every path. Requires a system object stored by an
     * earlier login; without one it sets 82.
     */
    @Override
    public boolean installStation(Object nasObject, String volumeIndex, QBW_CommandResultController commandResultController, Handler mHandler) {
        DebugLog.log(TAG + "Qsync Agent installStation()");
        long startTime = System.currentTimeMillis();

        boolean result = false;
        QtsHttpCancelController cancelController = new QtsHttpCancelController();
        QtsHttpSystem qdkSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
        if (qdkSystem != null) {
            try {
                // Stage 1 is set before any request, so the UI can show a preparing state.
                commandResultController.setStationInstallStatus(1);
                DebugLog.log("installStation: preparing");
                SYSAppCenterQPKGEntry qpkgEntry = new SYSAppCenterQPKGEntry();
                qpkgEntry.setQpkgType(7);
                qpkgEntry = qdkSystem.getQPKGStatus(qpkgEntry, cancelController);
                // When installQPKG returns false, no polling happens and the result stays false.
                if (qdkSystem.installQPKG(qpkgEntry, volumeIndex, cancelController)) {
                    do {
                        SYSAppCenterQPKGEntry currentEntry;
                        try {
                            if (!QCL_NetworkCheck.isNetworkAvailable(mContext)) {
                                commandResultController.setErrorCode(104);
                                break;
                            }
                            currentEntry = qdkSystem.getQPKGStatus(qpkgEntry, cancelController);
                            DebugLog.log(TAG + "Qsync Agent installStation() status: " + currentEntry.getQpkgStatus());
                            // Status 5 is checked before the stage mapping, so
                            // setStationInstallStatus never sees it.
                            if (currentEntry.getQpkgStatus() == 5) {
                                result = true;
                                break;
                            }
                            setStationInstallStatus(commandResultController, currentEntry, "installStation");
                            // mHandler must be non-null here. A null handler throws, and the catch
                            // just below ends the polling.
                            mHandler.sendEmptyMessage(10);
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            break;
                        }
                        DebugLog.log("installStation qpkg status:" + currentEntry.getQpkgStatus());
                        // Any status outside 0–3 ends polling with result false.
                        if (currentEntry.getQpkgStatus() != 1 &&
                                currentEntry.getQpkgStatus() != 3 &&
                                currentEntry.getQpkgStatus() != 0 &&
                                currentEntry.getQpkgStatus() != 2) {
                            break;
                        }
                    } while (true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }
        } else {
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
        }

        try {
            Thread.sleep(12000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        DebugLog.log(TAG + "Qsync AgentInstall() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + result);
        return result;
    }

    /**
     * Turns the station on for the server in the QCL_NASControlInfo. For versions that
     * isUseQsyncClustor accepts, it enables the type 7 QPKG through the stored system object.
     * Otherwise it calls ListController.setEnableQsyncStation with the system's sid. Code 82 marks
     * a missing info object, a missing system object, or a failed QPKG call.
     */
    @Override
    public boolean enableStation(Object nasObject, QBW_CommandResultController commandResultController) {
        DebugLog.log("QNAP----enableStation()");
        long startTime = System.currentTimeMillis();
        boolean result = false;

        // nasObject must be a QCL_NASControlInfo; any other type throws ClassCastException to the
        // caller.
        QCL_NASControlInfo nasControlInfo = (QCL_NASControlInfo) nasObject;

        if (nasControlInfo == null) {
            DebugLog.log("NASControlInfo is null");
            if (commandResultController != null) {
                commandResultController.setErrorCode(82);
            }
            return result;
        }
        QCL_Server server = nasControlInfo.getServer();
        if (SyncUtils.isUseQsyncClustor(server.getQsyncVersion())) {
            QtsHttpSystem qdkSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
            if (qdkSystem != null) {
                try {

                    SYSAppCenterQPKGEntry qpkgEntry = new SYSAppCenterQPKGEntry();
                    qpkgEntry.setQpkgType(7);
                    // The result is whatever enableQPKG reports.
                    result = qdkSystem.enableQPKG(qpkgEntry, new QtsHttpCancelController());
                } catch (Exception e) {
                    e.printStackTrace();
                    if (commandResultController != null) {
                        commandResultController.setErrorCode(82);
                    }
                }
            } else {
                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }
        } else {

            QtsHttpSystem qdkSystem = (QtsHttpSystem) commandResultController.getQdkSystem();
            if (qdkSystem != null) {
                String strSidTag = qdkSystem.getSid();
                QCL_Session qsyncSession = new QCL_Session(server.getName(), server.getHost(), server.getPortInt(), server.getUsername(), server.getPassword());
                qsyncSession.setSid(strSidTag);
                qsyncSession.setServer(server);
                // The call gets a fresh controller, so its codes do not reach the caller. Result
                // is true as soon as the call returns.
                ListController.setEnableQsyncStation(mContext, nasControlInfo.getConnectionIp(), nasControlInfo.getConnectionPort(), qsyncSession.getSid(), nasControlInfo.getServer(), new QBW_CommandResultController());
                result = true;
            } else {
                if (commandResultController != null) {
                    commandResultController.setErrorCode(82);
                }
            }

        }
        DebugLog.log(TAG + "QsyncAgentEnable() time: " + (System.currentTimeMillis() - startTime) + "ms ,result: " + result);
        return result;
    }


    /**
     * Delegates with login method 0.
     */
    @Override
    public int getQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController) {
        return getQsyncSid(session, 0, commandResultController);
    }

    /**
     * Copies the current session id into the Qsync sid without any request, always returning 0.
     */
    public int getQsyncSid(QCL_Session session, int loginmethod, QBW_CommandResultController commandResultController) {
        session.setQsyncSid(session.getSid());
        return 0;
    }

    /**
     * Checks through qbox_get_qbox_info that the function and this user are both enabled. Returns
     * WMF2_SUCCESS when both flags are 1; otherwise clears the Qsync sid and returns -1 if the
     * function flag is 0, -2 if only the user flag is 0, and WMF2_FAILED for other values or
     * exceptions. An empty reply leaves both flags 0 and so returns -1.
     */
    public int verifyQsyncSid(QCL_Session session, QBW_CommandResultController commandResultController)
    {
        String xmlstring = "";
        int function_enable = 0;
        int user_enable = 0;
        try
        {
            String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=qbox_get_qbox_info&sid=" + session.getSid();
            DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
            if (session.getSSL().equals(SSLOFF))
                xmlstring = setRequest(session, null, destUrl, true, commandResultController);
            else
                xmlstring = setRequest(session, null, destUrl, false, commandResultController);

            DebugLog.log("response: " + xmlstring);
            // getInt throws if either key is missing, which clears the Qsync sid and returns
            // WMF2_FAILED.
            if (SyncUtils.isStringNotEmpty(xmlstring)) {
                JSONObject jsonResult = new JSONObject(xmlstring);
                function_enable = jsonResult.getInt("qbox_function_enable");
                user_enable = jsonResult.getInt("qbox_user_enable");
            }
            if (function_enable == 1 && user_enable == 1) {
                return WMF2_SUCCESS;
            }
            session.setQsyncSid("");
            if (function_enable == 0)
            {
                return WMF2_QSYNC_NOT_ENABLE;
            }
            if (user_enable == 0)
            {
                return WMF2_NOT_QSYNC_USER;
            }
        }
        catch(Exception e)
        {
            DebugLog.log(e);
            session.setQsyncSid("");
        }
        return WMF2_FAILED;
    }

    /**
     * Always reports failure without contacting the server.
     */
    @Override
    public boolean enableWebServer(Object nasObject, QBW_CommandResultController commandResultController) {
        return false;
    }

    /**
     * Does nothing.
     */
    @Override
    public void updateQDKServerInfo(QCL_Session qCLSession) {

    }

    /**
     * Always reports the station as valid.
     */
    @Override
    public boolean validateStationStatus(QCL_Session session, QBW_CommandResultController commandResultController) {
        return true;
    }

    /**
     * GET helper for requests made with an existing session. It returns the body with a newline
     * after each line, or "" on cancel or failure. The timeout is 60 or 30 seconds depending on
     * HttpRequestHelper.isLongTimeoutConnectionType for the session's login method, so a session
     * is needed on both branches. Timeouts set 48, handshake and hostname-verification failures
     * set 41, and other I/O errors set 2. Other exceptions reach the caller.
     */
    private String setRequest(QCL_Session session, QCL_Server server, String destUrl, boolean bHttp, QBW_CommandResultController commandResultController) {
        BufferedReader rd = null;
        StringBuilder sb = null;
        try {
            HttpURLConnection httpConnection = null;
            HttpsURLConnection httpsConnection = null;
            if (bHttp == true) {
                httpConnection = (HttpURLConnection) new URL(destUrl).openConnection();
                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(false);
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                // The session's stored login method decides the timeout, so a tunnel session made
                // by login keeps the longer limit.
                if (HttpRequestHelper.isLongTimeoutConnectionType(session.getLoginMethod())) {
                    httpConnection.setConnectTimeout(60000);
                    httpConnection.setReadTimeout(60000);
                } else {
                    httpConnection.setConnectTimeout(30000);
                    httpConnection.setReadTimeout(30000);
                }
                // The open connection is registered on the controller while the read runs, and
                // cleared again in finally.
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpConnection);
                }

                rd = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            } else {
                httpsConnection = (HttpsURLConnection) new URL(destUrl).openConnection();

                // Certificate settings come from the explicit server when given, otherwise from
                // the session's server. CommonResource.setConnectionInfo applies them to the HTTPS
                // connection.
                String uniqueId = "";
                if (server != null)
                    uniqueId = server.getUniqueID();
                else if (session != null)
                    uniqueId = session.getServer().getUniqueID();

                boolean checkSSLCert = false;
                if (server != null)
                    checkSSLCert = server.isSslCertificatePass();
                else if (session != null)
                    checkSSLCert = session.getServer().isSslCertificatePass();

                CommonResource.setConnectionInfo(httpsConnection, uniqueId, checkSSLCert, null);

                httpsConnection.setUseCaches(false);
                httpsConnection.setDoOutput(false);
                httpsConnection.setDoInput(true);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                if (HttpRequestHelper.isLongTimeoutConnectionType(session.getLoginMethod())) {
                    httpsConnection.setConnectTimeout(60000);
                    httpsConnection.setReadTimeout(60000);
                } else {
                    httpsConnection.setConnectTimeout(30000);
                    httpsConnection.setReadTimeout(30000);
                }
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpsConnection);
                }
                rd = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            }
            String line = "";
            sb = new StringBuilder();
            // Cancellation is checked after each line read. A cancel disconnects and discards the
            // partial body, so the caller receives "".
            do {
                line = rd.readLine();
                if (line != null) {
                    sb.append(line + "\n");
                    if (commandResultController != null) {
                        if (commandResultController.isCancelled()) {
                            if (bHttp == true) {
                                httpConnection.disconnect();
                            } else {
                                httpsConnection.disconnect();
                            }
                            sb = null;
                            break;
                        }
                    }
                } else {
                    break;
                }
            } while (true);

            rd.close();
        } catch (SocketTimeoutException e) {
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(48);
            }
            DebugLog.log(e);
            return "";
        } catch (SSLHandshakeException ex) {
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(41);
            }
            DebugLog.log(ex);
            return "";
        } catch (IOException ex) {
            // I/O errors whose message contains "was not verified" are treated as certificate
            // failures (41), like a handshake failure. This branch reads the controller without a
            // null check.
            if (ex.getMessage() != null && ex.getMessage().contains("was not verified")) {
                if (!commandResultController.isCancelled()) {
                    commandResultController.setErrorCode(41);
                }
            } else {
                if (!commandResultController.isCancelled()) {
                    commandResultController.setErrorCode(2);
                }
            }
            DebugLog.log(ex);
            return "";
        } finally {
            if (commandResultController != null) {
                commandResultController.setHttpUrlConnection(null);
            }
        }
        return (sb != null ? sb.toString() : "");
    }

    /**
     * GET helper for login-time requests, where the caller passes the login method instead of a
     * session. Modes 5 and 6 get 60 second timeouts and every other mode 30 seconds. Codes match
     * the other helper, with 4 added for an early end of stream. All exceptions are caught, and
     * any failure returns "".
     */
    private String setRequest(QCL_Session session, QCL_Server server, String destUrl, boolean bHttp, int loginMethod, QBW_CommandResultController commandResultController) {
        BufferedReader rd = null;
        StringBuilder sb = null;
        try {
            HttpURLConnection httpConnection = null;
            HttpsURLConnection httpsConnection = null;
            if (bHttp == true) {
                httpConnection = (HttpURLConnection) new URL(destUrl).openConnection();
                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(false);
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                // Modes 5 and 6 are the loopback tunnel modes that login sets for the cloud-link
                // placeholders.
                if (loginMethod == 6) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpConnection.setConnectTimeout(60000);
                    httpConnection.setReadTimeout(60000);
                } else if (loginMethod == 5) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpConnection.setConnectTimeout(60000);
                    httpConnection.setReadTimeout(60000);
                } else {
                    httpConnection.setConnectTimeout(30000);
                    httpConnection.setReadTimeout(30000);
                }
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpConnection);
                }

                rd = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            } else {
                httpsConnection = (HttpsURLConnection) new URL(destUrl).openConnection();

                String uniqueId = "";
                if (server != null)
                    uniqueId = server.getUniqueID();
                else if (session != null)
                    uniqueId = session.getServer().getUniqueID();

                boolean checkSSLCert = false;
                if (server != null)
                    checkSSLCert = server.isSslCertificatePass();
                else if (session != null)
                    checkSSLCert = session.getServer().isSslCertificatePass();

                CommonResource.setConnectionInfo(httpsConnection, uniqueId, checkSSLCert, null);

                httpsConnection.setUseCaches(false);
                httpsConnection.setDoOutput(false);
                httpsConnection.setDoInput(true);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());

                if (loginMethod == 6) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpsConnection.setConnectTimeout(60000);
                    httpsConnection.setReadTimeout(60000);
                } else if (loginMethod == 5) {
                    DebugLog.log("loginMethod: " + loginMethod);
                    httpsConnection.setConnectTimeout(60000);
                    httpsConnection.setReadTimeout(60000);
                } else {
                    httpsConnection.setConnectTimeout(30000);
                    httpsConnection.setReadTimeout(30000);
                }
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpsConnection);
                }
                rd = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            }
            String line = "";
            sb = new StringBuilder();
            do {
                line = rd.readLine();
                if (line != null) {
                    sb.append(line + "\n");
                    if (commandResultController != null) {
                        if (commandResultController.isCancelled()) {
                            if (bHttp == true) {
                                httpConnection.disconnect();
                            } else {
                                httpsConnection.disconnect();
                            }
                            sb = null;
                            break;
                        }
                    }
                } else {
                    break;
                }
            } while (true);

            rd.close();
        } catch (SocketTimeoutException e) {
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(48);
            }
            DebugLog.log(e);
        } catch (EOFException e) {
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(4);
            }
            DebugLog.log(e);
        } catch (SSLHandshakeException e) {
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(41);
            }
            DebugLog.log(e);
        } catch (IOException e) {
            if (commandResultController != null) {
                if (e.getMessage() != null && e.getMessage().contains("was not verified")) {
                    if (!commandResultController.isCancelled()) {
                        commandResultController.setErrorCode(41);
                    }
                } else {
                    if (!commandResultController.isCancelled()) {
                        commandResultController.setErrorCode(2);
                    }
                }
            }
            DebugLog.log(e);
        } catch (Exception e) {
            // Any other exception is only logged and gives an empty result with no code change.
            DebugLog.log(e);
        } finally {
            if (commandResultController != null) {
                commandResultController.setHttpUrlConnection(null);
            }
            // The reader is closed again in finally so an exception mid-read does not leave it
            // open. The second close after a normal read is harmless.
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException ignored) {
                }
            }
        }
        return (sb != null ? sb.toString() : "");
    }



    /**
     * Ends the Qsync side of a session through wfm2Logout.cgi. Only a JSON reply with status 0
     * clears both the Qsync sid and the session id and returns true. An empty or non-JSON reply
     * throws inside the try and returns false.
     */
    @Override
    public boolean qsyncLogout(QCL_Session session, QBW_CommandResultController commandResultController) {
        if (session == null) {
            return false;
        }
        try {
            String xmlstring = "";
            if (session.getServerHost() != "") {
                String destUrl = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/wfm2Logout.cgi?sid=" + session.getSid() + "&logout=1";
                DebugLog.log("destUrl: " + destUrl.split("\\?")[0]);
                if (session.getSSL().equals(SSLOFF))
                    xmlstring = setRequest(session, null, destUrl, true, commandResultController);
                else
                    xmlstring = setRequest(session, null, destUrl, false, commandResultController);

                if ((new JSONObject(xmlstring)).getInt("status") == 0) {
                    session.setQsyncSid("");
                    session.setSid("");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
    }

    /**
     * Bare GET used only by checkUrlIsExist, with 3 second timeouts and certificate handling from
     * HttpRequestSSLUtil. A reply read to its end sets 64. Timeouts set 66, early end of stream
     * and other I/O errors set 67, and handshake or hostname-verification failures set 65. A
     * cancel returns "".
     */
    @Deprecated
    private String setUrlRequest(String url, boolean isHttps, QBW_CommandResultController commandResultController, String cuid, boolean checkSSLCert) {
        BufferedReader rd = null;
        StringBuilder sbRequestBfr = null;
        try {
            HttpURLConnection httpConnection = null;
            HttpsURLConnection httpsConnection = null;
            if (isHttps == false) {
                httpConnection = (HttpURLConnection) new URL(url).openConnection();

                httpConnection.setUseCaches(false);
                httpConnection.setDoOutput(false);
                httpConnection.setDoInput(true);
                httpConnection.setRequestMethod("GET");
                httpConnection.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                httpConnection.setConnectTimeout(3000);
                httpConnection.setReadTimeout(3000);
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpConnection);
                }

                rd = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            } else {
                httpsConnection = (HttpsURLConnection) new URL(url).openConnection();
                new HttpRequestSSLUtil(null, cuid, checkSSLCert).setConnectionInfo(httpsConnection);

                httpsConnection.setUseCaches(false);
                httpsConnection.setDoOutput(false);
                httpsConnection.setDoInput(true);
                httpsConnection.setRequestMethod("GET");
                httpsConnection.setRequestProperty("User-Agent", "QNAP Qsync for Android " + QsyncApplication.getVersion());
                httpsConnection.setConnectTimeout(3000);
                httpsConnection.setReadTimeout(3000);
                if (commandResultController != null) {
                    commandResultController.setHttpUrlConnection(httpsConnection);
                }

                rd = new BufferedReader(new InputStreamReader(httpsConnection.getInputStream()));
            }
            String line = "";
            sbRequestBfr = new StringBuilder();
            do {
                line = rd.readLine();
                if (line != null) {
                    sbRequestBfr.append(line + "\n");
                    if (commandResultController != null) {
                        if (commandResultController.isCancelled()) {
                            if (isHttps == false) {
                                httpConnection.disconnect();
                            } else {
                                httpsConnection.disconnect();
                            }
                            sbRequestBfr = null;
                            break;
                        }
                    }
                } else {
                    // Reaching the end of the body is the normal finish, and it is the only place
                    // code 64 is set.
                    if (commandResultController != null && !commandResultController.isCancelled()) {
                        commandResultController.setErrorCode(64);
                    }
                    break;
                }
            } while (true);

            rd.close();
        } catch (SocketTimeoutException e) {

            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(66);
            }
            DebugLog.log(e);
        } catch (EOFException e) {
            if (commandResultController != null) {
                if (!commandResultController.isCancelled()) {
                    commandResultController.setErrorCode(67);
                }
            }
            DebugLog.log(e);
        } catch (SSLHandshakeException e) {
            if (commandResultController != null && !commandResultController.isCancelled()) {
                commandResultController.setErrorCode(65);
            }
            DebugLog.log(e);
        } catch (IOException ex) {
            if (commandResultController != null) {
                if (ex.getMessage() != null && ex.getMessage().contains("was not verified")) {
                    if (!commandResultController.isCancelled()) {
                        commandResultController.setErrorCode(65);
                    }
                } else {
                    if (!commandResultController.isCancelled()) {
                        commandResultController.setErrorCode(67);
                    }
                }
            }
            DebugLog.log(ex);
        } catch (Exception e) {
            DebugLog.log(e);
            if (!commandResultController.isCancelled()) {
                commandResultController.setErrorCode(67);
            }
        } finally {
            if (commandResultController != null) {
                commandResultController.setHttpUrlConnection(null);
            }
        }
        return (sbRequestBfr != null ? sbRequestBfr.toString() : "");
    }

}
