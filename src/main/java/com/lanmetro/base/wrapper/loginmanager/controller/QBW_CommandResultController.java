/*
 * Each command gets one controller that more than one thread can touch: the worker running the
 * request records its error code, the address it reached and the station progress here, while
 * another thread may call cancel at any time. The cancel and break flags and the open connection
 * are volatile so that a cancel is seen by the worker at once. reset clears only the outcome of
 * one command, so the last reached address, the two-step verification input and the station and
 * volume data carry over to the next command.
 */
package com.lanmetro.base.wrapper.loginmanager.controller;

import com.lanmetro.common.library.datastruct.QCL_VolumeInfo;
import com.lanmetro.debugtools.DebugLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

/**
 * Carries one command (a login, a request to the NAS) and what became of it: the error code, the
 * address the login reached, the station state, and the cancel request. Cancelling drops the
 * connection the command has open.
 */
public class QBW_CommandResultController {

    /**
     * Set by cancel and cleared only by resetCancel or reset; acquireSession checks it before
     * logging in and before keeping a session.
     */
    private volatile boolean mCancel = false;
    private volatile boolean mBreakFlag = false;
    /**
     * The connection the running command has open, kept so that cancel from another thread can
     * disconnect it; reset drops the reference.
     */
    private volatile HttpURLConnection mHttpUrlConnection = null;
    private int mErrorCode = 0;
    private int mNetworkStatusCode = 0;
    /**
     * Strings start as "", which acquireSession's isEmpty checks on the redirect port and the last
     * connection address rely on.
     */
    private String mNewIP = "";
    private String mRedirectIpAddress = "";
    private String mRedirectPort = "";
    private String mLastConnectionIP = "";
    private String mLastConnectionPort = "";
    /**
     * -1 means no login has recorded a type yet; acquireSession clamps it with Math.max, so a -1
     * is stored as 0 in the last-connection entry.
     */
    private int mLastConnectIPType = -1;
    private boolean mContinueLogin = false;
    private int mCloudWithVlinkStatus = 0;
    private String mSecurityAnswer = "";
    private String mSecurityCode = "";
    private String mEmergencyTryCount = "";
    private String mEmergencyTryLimit = "";
    private Integer mLostPhone = 0;
    private Object mQdkSystem = null;
    private int mStationStatus = 0;
    private int mStationInstallStatus = 0;
    private int mStationDownloadingProgress = 0;
    private int mStationInstallingProgress = 0;
    /**
     * Starts empty and only grows through setVolumeInfoArrayList; reset leaves it as it is.
     */
    private ArrayList<QCL_VolumeInfo> mVolumeInfoArrayList = new ArrayList<QCL_VolumeInfo>();

    public QBW_CommandResultController() {
    }

    /**
     * The flags are set before the disconnect, so any read that fails because of the dropped
     * connection finds the cancel already set.
     */
    public void cancel() {
        mCancel = true;
        mBreakFlag = true;
        // Copied to a local so that a concurrent reset or setHttpUrlConnection(null) cannot make
        // it null between the check and the disconnect.
        HttpURLConnection connection = mHttpUrlConnection;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    public boolean isCancelled() {
        return mCancel;
    }

    public void resetCancel() {
        mCancel = false;
        mBreakFlag = false;
    }

    /** Makes the controller ready for the next command. */
    public void reset() {
        // Clears the cancel and break flags too, so a cancelled controller can run another
        // command.
        resetCancel();
        mErrorCode = 0;
        mNetworkStatusCode = 0;
        mNewIP = "";
        mRedirectIpAddress = "";
        mRedirectPort = "";
        mContinueLogin = false;
        mHttpUrlConnection = null;
    }

    /** True when the login must stop trying further addresses. */
    public boolean getBreakFlag() {
        return mBreakFlag;
    }

    public void setBreakFlag(boolean breakFlag) {
        mBreakFlag = breakFlag;
    }

    /** The address a quick IP change switched to, "" while there is none. */
    public String getNewIP() {
        return mNewIP;
    }

    public void setNewIP(String newIP) {
        // null is stored as "", so getNewIP callers can test isEmpty without a null check.
        mNewIP = newIP != null ? newIP : "";
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public void setNetworkStatusCode(int networkStatusCode) {
        mNetworkStatusCode = networkStatusCode;
    }

    public void setHttpUrlConnection(HttpURLConnection httpUrlConnection) {
        mHttpUrlConnection = httpUrlConnection;
    }

    public String getRedirectIpAddress() {
        return mRedirectIpAddress;
    }

    public void setRedirectIpAddress(String redirectIpAddress) {
        mRedirectIpAddress = redirectIpAddress;
    }

    public String getRedirectPort() {
        return mRedirectPort;
    }

    public void setRedirectPort(String redirectPort) {
        mRedirectPort = redirectPort;
    }

    public String getLastConnectionIP() {
        return mLastConnectionIP;
    }

    public void setLastConnectionIP(String lastConnectionIP) {
        mLastConnectionIP = lastConnectionIP;
    }

    public String getLastConnectionPort() {
        return mLastConnectionPort;
    }

    public void setLastConnectionPort(String lastConnectionPort) {
        mLastConnectionPort = lastConnectionPort;
    }

    public int getLastConnectIPType() {
        return mLastConnectIPType;
    }

    public void setLastConnectIPType(int lastConnectIPType) {
        mLastConnectIPType = lastConnectIPType;
    }

    public void setContinueLogin(boolean continueLogin) {
        mContinueLogin = continueLogin;
    }

    public int getCloudWithVlinkStatus() {
        return mCloudWithVlinkStatus;
    }

    public String getSecurityAnswer() {
        return mSecurityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        mSecurityAnswer = securityAnswer;
    }

    public String getSecurityCode() {
        return mSecurityCode;
    }

    public void setSecurityCode(String securityCode) {
        mSecurityCode = securityCode;
    }

    public String getEmergencyTryCount() {
        return mEmergencyTryCount;
    }

    public void setEmergencyTryCount(String emergencyTryCount) {
        mEmergencyTryCount = emergencyTryCount;
    }

    public String getEmergencyTryLimit() {
        return mEmergencyTryLimit;
    }

    public void setEmergencyTryLimit(String emergencyTryLimit) {
        mEmergencyTryLimit = emergencyTryLimit;
    }

    public Integer getLostPhone() {
        return mLostPhone;
    }

    public void setLostPhone(Integer lostPhone) {
        mLostPhone = lostPhone;
    }

    /** The QDK system object of the last login (a QtsHttpSystem). */
    public Object getQdkSystem() {
        return mQdkSystem;
    }

    public void setQdkSystem(Object qdkSystem) {
        mQdkSystem = qdkSystem;
    }

    public int getStationStatus() {
        return mStationStatus;
    }

    public void setStationStatus(int stationStatus) {
        mStationStatus = stationStatus;
    }

    public int getStationInstallStatus() {
        return mStationInstallStatus;
    }

    public void setStationInstallStatus(int stationInstallStatus) {
        mStationInstallStatus = stationInstallStatus;
    }

    public void setStationDownloadingProgress(int stationDownloadingProgress) {
        mStationDownloadingProgress = stationDownloadingProgress;
    }

    public void setStationInstallingProgress(int stationInstallingProgress) {
        mStationInstallingProgress = stationInstallingProgress;
    }

    /** The volumes the station can be installed to (isInstallStationVolumeSelectable fills them). */
    public ArrayList<QCL_VolumeInfo> getVolumeInfoArrayList() {
        // Hands out the list itself, so changes a caller makes to it are seen by this controller.
        return mVolumeInfoArrayList;
    }

    /** Adds one volume the station can be installed to. */
    public void setVolumeInfoArrayList(QCL_VolumeInfo volumeInfo) {
        // A null volume is skipped; the same volume added twice appears twice, for example adding
        // A, then B, then A leaves [A, B, A].
        if (volumeInfo != null) {
            mVolumeInfoArrayList.add(volumeInfo);
        }
    }
}
