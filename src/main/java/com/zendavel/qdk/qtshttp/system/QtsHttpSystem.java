/*
 * Wraps a system login answer together with a QtsHttpSession shared with QtsHttpServer. The
 * getters only read tags from the stored XML and send nothing. Each App Center or storage method
 * builds a query, passes it to request, and maps tags of the answer into result objects. request
 * refuses to send without a sid and builds the URL from the session's scheme, host, port and sid.
 * It throws when the answer is not XML or has authPassed "0". Because the session is shared, a
 * later login through the same QtsHttpServer changes the sid this object sends.
 */
package com.zendavel.qdk.qtshttp.system;

import com.zendavel.qdk.qtshttp.QtsHttpCancelController;
import com.zendavel.qdk.qtshttp.QtsHttpConnection;
import com.zendavel.qdk.qtshttp.QtsHttpResponse;
import com.zendavel.qdk.qtshttp.QtsHttpSession;
import com.zendavel.qdk.qtshttp.exception.QtsHttpException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpNotAuthorizedException;
import com.zendavel.qdk.qtshttp.exception.QtsHttpParameterInvalidException;
import com.lanmetro.common.library.parser.QCL_DocXMLParser;
import com.lanmetro.debugtools.DebugLog;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The NAS's system station: what its system login (authLogin.cgi) answered, and the App Center
 * and storage requests, made with that login's sid. Every answer is XML under QDocRoot; an answer
 * with authPassed 0 means the sid is no longer valid.
 * <p>
 * App Center: /cgi-bin/application/appRequest.cgi with subfunc=qpkg_status|qpkg_install|
 * qpkg_enable (qpkg=&lt;name&gt;) or subfunc=available_apps. Storage:
 * /cgi-bin/disk/diskRequest.cgi with subfunc=volume_list or subfunc=pool_list.
 */
public class QtsHttpSystem {
    private static final String TAG = "[QtsHttpSystem]---";
    private static final String APP_REQUEST = "/cgi-bin/application/appRequest.cgi";
    private static final String DISK_REQUEST = "/cgi-bin/disk/diskRequest.cgi";

    private QtsHttpSession mSession;
    /**
     * Parsed once in the constructor and never refreshed; every getter below reads from this
     * snapshot.
     */
    private QCL_DocXMLParser mLoginInfo;

    /**
     * @param loginXml the authLogin.cgi answer; without a login it has only the system information
     */
    public QtsHttpSystem(QtsHttpSession session, String loginXml) {
        mSession = session;
        mLoginInfo = new QCL_DocXMLParser(loginXml);
    }

    public String getSid() {
        // Read from the session on each call rather than stored here, so it follows whatever
        // doLogin last set.
        return mSession.getSID();
    }

    /** "1" when the logged-in user is an administrator. */
    public String getIsAdmin() {
        return mLoginInfo.getTagValue("isAdmin");
    }

    public String getModelName() {
        return mLoginInfo.getTagValue("modelName");
    }

    public String getDisPlayModelName() {
        return mLoginInfo.getTagValue("displayModelName");
    }

    /** Emergency two-step verification tries made so far, "0" when the NAS did not say. */
    public String getEmergencyTryCount() {
        String value = mLoginInfo.getTagValue("emergency_try_count");
        // An empty tag becomes "0"; a value such as "3" is returned unchanged.
        return value.length() > 0 ? value : "0";
    }

    /** Emergency two-step verification tries allowed, "0" when the NAS did not say. */
    public String getEmergencyTryLimit() {
        String value = mLoginInfo.getTagValue("emergency_try_limit");
        return value.length() > 0 ? value : "0";
    }

    public SYSSystemInfo getSystemInfo() {
        // Only "1" gives true; a missing or other value gives false.
        return new SYSSystemInfo(mLoginInfo.getTagValue("HAL").equals("1"));
    }

    public boolean isZfsSupport() {
        return mLoginInfo.getTagValue("ZFS").equals("1");
    }

    /**
     * Reads the state of entry's package into a new entry of the same type.
     */
    public SYSAppCenterQPKGEntry getQPKGStatus(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        // qpkgName throws before any request when the entry is null or has an empty name.
        QCL_DocXMLParser answer = request(APP_REQUEST, "subfunc=qpkg_status&qpkg=" + qpkgName(entry), cancelController);
        SYSAppCenterQPKGEntry status = new SYSAppCenterQPKGEntry();
        // Only the type is copied from the input; the input entry is not changed.
        status.setQpkgType(entry.getQpkgType());
        status.setInstalled(answer.getTagValue("installed").equals("1"));
        status.setEnabled(answer.getTagValue("enabled").equals("1"));
        // These three numbers fall back to -1 when missing or not numeric: "2" gives 2, "" gives
        // -1.
        status.setQpkgStatus(toInt(answer.getTagValue("status"), -1));
        status.setQpkgDownloadPercent(toInt(answer.getTagValue("downloadPercent"), -1));
        status.setQpkgInstallPercent(toInt(answer.getTagValue("installPercent"), -1));
        return status;
    }

    /**
     * Starts installing entry's package; volume is the volume (or pool) number, "" for the NAS's
     * default. Returns whether the NAS took the task; its progress is read with getQPKGStatus.
     */
    public boolean installQPKG(SYSAppCenterQPKGEntry entry, String volume, QtsHttpCancelController cancelController) throws Exception {
        // A null or empty volume adds nothing; "1" adds "&volume=1", URL-encoded.
        String volumeParam = (volume != null && volume.length() > 0) ? "&volume=" + URLEncoder.encode(volume, "UTF-8") : "";
        QCL_DocXMLParser answer = request(APP_REQUEST, "subfunc=qpkg_install&qpkg=" + qpkgName(entry) + volumeParam, cancelController);
        // Only a result of exactly "1" counts as accepted.
        return answer.getTagValue("result").equals("1");
    }

    public boolean enableQPKG(SYSAppCenterQPKGEntry entry, QtsHttpCancelController cancelController) throws Exception {
        QCL_DocXMLParser answer = request(APP_REQUEST, "subfunc=qpkg_enable&qpkg=" + qpkgName(entry), cancelController);
        return answer.getTagValue("result").equals("1");
    }

    public ArrayList<SYSAvailableAppEntry> getAvailableAppsList(QtsHttpCancelController cancelController) throws Exception {
        QCL_DocXMLParser answer = request(APP_REQUEST, "subfunc=available_apps", cancelController);
        ArrayList<SYSAvailableAppEntry> list = new ArrayList<SYSAvailableAppEntry>();
        // The i-th name and installToVolumeSelectable tags are paired with the i-th app node, so
        // the values line up only when each app node has each tag once.
        int count = answer.getXMLNodeCount("app");
        for (int i = 0; i < count; i++) {
            // A missing or non-numeric installToVolumeSelectable becomes 0.
            list.add(new SYSAvailableAppEntry(answer.getTagValueByIndex("name", i), toInt(answer.getTagValueByIndex("installToVolumeSelectable", i), 0)));
        }
        return list;
    }

    public ArrayList<SYSVolumeInfo> getVolumeInfo(QtsHttpCancelController cancelController) throws Exception {
        QCL_DocXMLParser answer = request(DISK_REQUEST, "subfunc=volume_list", cancelController);
        ArrayList<SYSVolumeInfo> list = new ArrayList<SYSVolumeInfo>();
        int count = answer.getXMLNodeCount("volume");
        for (int i = 0; i < count; i++) {
            // Volumes are paired by index the same way; a missing or non-numeric status becomes
            // -1.
            list.add(new SYSVolumeInfo(answer.getTagValueByIndex("volumeNumber", i), answer.getTagValueByIndex("volumeLabel", i), toInt(answer.getTagValueByIndex("volumeStatus", i), -1)));
        }
        return list;
    }

    public ArrayList<StorageSnapshotsPoolInfo> getStorageSnapshotsPoolInfoList(QtsHttpCancelController cancelController) throws Exception {
        QCL_DocXMLParser answer = request(DISK_REQUEST, "subfunc=pool_list", cancelController);
        ArrayList<StorageSnapshotsPoolInfo> list = new ArrayList<StorageSnapshotsPoolInfo>();
        int count = answer.getXMLNodeCount("pool");
        for (int i = 0; i < count; i++) {
            list.add(new StorageSnapshotsPoolInfo(answer.getTagValueByIndex("poolID", i)));
        }
        return list;
    }

    private static String qpkgName(SYSAppCenterQPKGEntry entry) throws QtsHttpParameterInvalidException {
        // A null entry or an empty package name fails here, so no request is sent.
        if (entry == null || entry.getQpkgName().length() == 0) {
            throw new QtsHttpParameterInvalidException("unknown QPKG type");
        }
        return entry.getQpkgName();
    }

    private QCL_DocXMLParser request(String cgi, String params, QtsHttpCancelController cancelController) throws Exception {
        // With an empty sid nothing is sent, whether there was no login or the last login was
        // cleared or refused.
        if (getSid().length() == 0) {
            throw new QtsHttpNotAuthorizedException("not logged in");
        }
        String destUrl = (mSession.isSecureConnection() ? "https://" : "http://") + mSession.getHostName() + ":"
                + (mSession.isSecureConnection() ? mSession.getSSLPortNum() : mSession.getPortNum())
                + cgi + "?" + params + "&sid=" + getSid();
        // Cutting at "&sid=" keeps the sid out of the log.
        DebugLog.log(TAG + "destUrl: " + destUrl.split("&sid=")[0]);
        QtsHttpResponse response = QtsHttpConnection.setRequest(mSession, destUrl, cancelController);
        String content = QtsHttpConnection.checkResponse(response);
        QCL_DocXMLParser answer = new QCL_DocXMLParser(content);
        // A null document means the text did not parse as XML.
        if (answer.getDoc() == null) {
            throw new QtsHttpException("not an XML answer");
        }
        // Only an explicit "0" is refused; an answer without authPassed is returned to the caller.
        if (answer.getTagValue("authPassed").equals("0")) {
            throw new QtsHttpNotAuthorizedException("sid not valid");
        }
        return answer;
    }

    /**
     * Leading and trailing spaces are trimmed first. A null, empty or non-numeric value returns
     * defaultValue, because any exception is caught.
     */
    private static int toInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
