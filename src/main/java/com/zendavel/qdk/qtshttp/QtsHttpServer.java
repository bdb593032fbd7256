/*
 * Logs in to a NAS's system station over HTTP or HTTPS and hands out a QtsHttpSystem that is built
 * on the same QtsHttpSession. The constructor copies QtsHttpServerInfo into that session. Port
 * setters and set2StepVerifyString take effect only if called before login or loginBy2Step. Both
 * login methods go through doLogin, which builds the authLogin.cgi URL, sends it, and on success
 * stores the sid in the session and keeps the answer XML. A caller that gets
 * QtsHttpAuthorizationFailedException from login sets the verify string and calls loginBy2Step;
 * openSystem works only after a successful login.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

import com.zendavel.qdk.qtshttp.exception.QtsHttpAuthorizationFailedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.zendavel.qdk.qtshttp.system.QtsHttpSystem;
import com.zendavel.qdk.util.StringTranslator;
import com.lanmetro.common.library.parser.QCL_DocXMLParser;
import com.lanmetro.common.library.util.QCL_CommandHelper;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;

/**
 * A NAS to log in to. The system station's login is
 * GET /cgi-bin/authLogin.cgi?user=&amp;pwd=&amp;service=1&amp;serviceKey=1&amp;force_to_check_2sv=1&amp;remme=,
 * with security_answer= or security_code= in front for the second step of two-step verification.
 * Its XML answer: authPassed 1 with authSid, or authPassed 0 with need_2sv 1 (plus lost_phone and
 * emergency_try_count / emergency_try_limit) when the second step is asked for.
 */
public class QtsHttpServer {
    private static final String TAG = "[QtsHttpServer]---";

    private QtsHttpServerInfo mServerInfo;
    private QtsHttpSession mSession;
    /**
     * 0 matches neither QtsHttpVerifyType value, so loginBy2Step throws until set2StepVerifyString
     * has set a known type.
     */
    private int mVerifyType = 0;
    private String mVerifyString = "";
    /**
     * Null means no successful login; only doLogin's success path sets it, and openSystem checks
     * it.
     */
    private String mLoginXml = null;

    public QtsHttpServer(QtsHttpServerInfo serverInfo, Context context) {
        mServerInfo = serverInfo;
        mSession = new QtsHttpSession();
        mSession.setHostName(serverInfo.getHostName());
        mSession.setComputerName(serverInfo.getComputerName());
        mSession.setUserName(serverInfo.getUserName());
        mSession.setPassword(serverInfo.getPassword());
        mSession.setSecureConnection(serverInfo.isSecureMode());
        mSession.setServerID(serverInfo.getServerID());
        mSession.setKeepCertificate(serverInfo.shouldKeepCertificate());
        mSession.setContext(context);
        // Without a context the agent name stays at the session's default "".
        if (context != null) {
            mSession.setAgentName(QCL_CommandHelper.getAPPUserAgentName(context));
        }
    }

    public void setSystemPortNum(int portNum) {
        mSession.setPortNum(portNum);
    }

    public void setSystemSSLPortNum(int sslPortNum) {
        mSession.setSSLPortNum(sslPortNum);
    }

    /**
     * Sets what loginBy2Step answers the second step with.
     * @param verifyType QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER or QTS_HTTP_VERIFY_TYPE_CODE
     */
    public void set2StepVerifyString(int verifyType, String verifyString) {
        mVerifyType = verifyType;
        // Null is turned into "" so that URLEncoder.encode in loginBy2Step is never handed null.
        mVerifyString = verifyString != null ? verifyString : "";
    }

    /**
     * Reads the NAS's system information (no login needed); the returned system has no sid.
     */
    public QtsHttpSystem getSystemInformation(QtsHttpCancelController cancelController) throws Exception {
        String content = QtsHttpConnection.checkResponse(QtsHttpConnection.setRequest(mSession, getPrefix() + "/cgi-bin/authLogin.cgi", cancelController));
        return new QtsHttpSystem(mSession, content);
    }

    /**
     * Logs in to the station with user name and password.
     * @throws QtsHttpAuthorizationFailedException the NAS asks for two-step verification
     * @throws QtsHttpNotAuthorizedException the NAS refused the user name or password
     */
    public void login(int stationType, QtsHttpCancelController cancelController) throws Exception {
        doLogin(stationType, "", cancelController);
    }

    /**
     * Logs in answering the second step with what set2StepVerifyString set.
     */
    public void loginBy2Step(int stationType, QtsHttpCancelController cancelController) throws Exception {
        String verifyParam;
        if (mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_ANSWER) {
            // The trailing "&" joins this parameter to the "user=" that doLogin appends. Only the
            // security answer also goes through replaceBlank after encoding; the code path does
            // not.
            verifyParam = "security_answer=" + StringTranslator.replaceBlank(URLEncoder.encode(mVerifyString, "UTF-8")) + "&";
        } else if (mVerifyType == QtsHttpVerifyType.QTS_HTTP_VERIFY_TYPE_CODE) {
            verifyParam = "security_code=" + URLEncoder.encode(mVerifyString, "UTF-8") + "&";
        } else {
            throw new QtsHttpParameterInvalidException("no two-step verification answer set");
        }
        doLogin(stationType, verifyParam, cancelController);
    }

    /**
     * The logged-in system station.
     */
    public QtsHttpSystem openSystem() throws QtsHttpNotAuthorizedException {
        if (mLoginXml == null) {
            throw new QtsHttpNotAuthorizedException("not logged in");
        }
        return new QtsHttpSystem(mSession, mLoginXml);
    }

    private void doLogin(int stationType, String verifyParam, QtsHttpCancelController cancelController) throws Exception {
        if (stationType != QtsHttpStationType.QTS_HTTP_STATION_TYPE_SYSTEM) {
            throw new QtsHttpParameterInvalidException("unknown station type " + stationType);
        }
        // Login state is cleared before anything is sent. A refused, failed or cancelled attempt
        // therefore leaves openSystem throwing. Every QtsHttpSystem on this session then sees an
        // empty sid and refuses requests.
        mLoginXml = null;
        mSession.setSID("");
        // With remember off and a code answer "123456", this gives prefix +
        // "/cgi-bin/authLogin.cgi?security_code=123456&user=…&pwd=…&service=1&serviceKey=1&force_to_check_2sv=1&remme=0".
        String destUrl = getPrefix() + "/cgi-bin/authLogin.cgi?" + verifyParam
                + "user=" + StringTranslator.replaceBlank(URLEncoder.encode(mServerInfo.getUserName(), "UTF-8"))
                + "&pwd=" + StringTranslator.ezEncode(mServerInfo.getPassword())
                + "&service=1&serviceKey=1&force_to_check_2sv=1&remme=" + (mServerInfo.isRemember() ? "1" : "0");
        // Only the text before "?" is logged, so the query holding user name and password is not
        // written.
        DebugLog.log(TAG + "destUrl: " + destUrl.split("\\?")[0]);
        String content = QtsHttpConnection.checkResponse(QtsHttpConnection.setRequest(mSession, destUrl, cancelController));
        QCL_DocXMLParser answer = new QCL_DocXMLParser(content);
        if (answer.getDoc() == null) {
            throw new QtsHttpException("not an XML answer");
        }
        // Success needs both authPassed "1" and a non-empty authSid; authPassed "1" with no sid
        // falls through to the checks below.
        if (answer.getTagValue("authPassed").equals("1") && answer.getTagValue("authSid").length() > 0) {
            mSession.setSID(answer.getTagValue("authSid"));
            mLoginXml = content;
            return;
        }
        // A need_2sv of "1" becomes the two-step exception, carrying three counters parsed by
        // toInt. Any other refusal ends in QtsHttpNotAuthorizedException.
        if (answer.getTagValue("need_2sv").equals("1")) {
            throw new QtsHttpAuthorizationFailedException(toInt(answer.getTagValue("lost_phone")),
                    toInt(answer.getTagValue("emergency_try_count")), toInt(answer.getTagValue("emergency_try_limit")));
        }
        throw new QtsHttpNotAuthorizedException("login refused");
    }

    private String getPrefix() {
        if (mSession.isSecureConnection()) {
            return "https://" + mSession.getHostName() + ":" + mSession.getSSLPortNum();
        }
        return "http://" + mSession.getHostName() + ":" + mSession.getPortNum();
    }

    /**
     * " 5 " gives 5; an empty, non-numeric or null value gives 0 because any exception is caught.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
