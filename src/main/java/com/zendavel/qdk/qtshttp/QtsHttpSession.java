/*
 * Holds the state of one NAS connection, shared by QtsHttpServer and every QtsHttpSystem it opens.
 * The server fills it from QtsHttpServerInfo, and doLogin sets or clears the sid. QtsHttpSystem
 * reads the scheme, host, ports and sid from it to build each URL, and the session is passed to
 * QtsHttpConnection.setRequest with every request.
 */
package com.zendavel.qdk.qtshttp;

import android.content.Context;

/**
 * One connection to a NAS: address, ports, user, the sid once logged in, and the settings every
 * request uses (time-out, user agent, certificate handling).
 */
public class QtsHttpSession {
    private String mHostName = "";
    private String mComputerName = "";
    private String mUserName = "";
    private String mPassword = "";
    private boolean mSecureConnection = false;
    /**
     * Used for plain HTTP URLs; mSecureConnection decides whether this port or mSSLPortNum is
     * used.
     */
    private int mPortNum = 8080;
    /**
     * Used for HTTPS URLs when mSecureConnection is true.
     */
    private int mSSLPortNum = 443;
    /**
     * Stays "" when QtsHttpServer was built without a context.
     */
    private String mAgentName = "";
    /**
     * 30000 ms is 30 seconds.
     */
    private int mTimeOutMilliseconds = 30000;
    private Context mContext = null;
    /**
     * An empty sid means no login; QtsHttpSystem.request refuses to send while it is empty.
     */
    private String mSID = "";
    private String mServerID = "";
    private boolean mKeepCertificate = false;

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public void setComputerName(String computerName) {
        mComputerName = computerName;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public void setSecureConnection(boolean secureConnection) {
        mSecureConnection = secureConnection;
    }

    public int getPortNum() {
        return mPortNum;
    }

    public void setPortNum(int portNum) {
        mPortNum = portNum;
    }

    public int getSSLPortNum() {
        return mSSLPortNum;
    }

    public void setSSLPortNum(int sslPortNum) {
        mSSLPortNum = sslPortNum;
    }

    public String getAgentName() {
        return mAgentName;
    }

    public void setAgentName(String agentName) {
        mAgentName = agentName;
    }

    public int getTimeOutMilliseconds() {
        return mTimeOutMilliseconds;
    }

    public void setTimeOutMilliseconds(int timeOutMilliseconds) {
        mTimeOutMilliseconds = timeOutMilliseconds;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public String getSID() {
        return mSID;
    }

    public void setSID(String sid) {
        mSID = sid;
    }

    public String getServerID() {
        return mServerID;
    }

    public void setServerID(String serverID) {
        mServerID = serverID;
    }

    public boolean isKeepCertificate() {
        return mKeepCertificate;
    }

    public void setKeepCertificate(boolean keepCertificate) {
        mKeepCertificate = keepCertificate;
    }
}
