/*
 * Holds one NAS connection profile as plain text, number and flag fields with fixed defaults, and
 * moves it between Android components. The copy constructor and the Parcel
 * constructor/writeToParcel pair each rebuild every field, and the two Parcel methods must handle
 * the fields in the same order. The Builder fills a fresh profile for discovered servers and picks
 * a starting port when none was given. Local addresses live in an insertion-ordered map that is
 * flattened to one comma-joined string for parcelling. A set of "address:port" pairs records what
 * a login has already tried; it is copied between instances, not parcelled, and is cleared between
 * attempts.
 */
package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * A NAS server profile: where the NAS is, how to sign in to it and what it told us about itself.
 * It travels between screens as the Intent extra "server".
 * <p>
 * getSSL() is "1" when the profile connects with https and "0" otherwise; getPort() is the bare
 * port number as text. QCL_Session turns them into the URL parts "https://" and ":port".
 */
public class QCL_Server implements Parcelable {

    /** Host name the TV remote (TAS) profile uses for the NAS on the same box; it stands for 127.0.0.1. */
    public static final String QTS_HOST = "localhost";

    /**
     * Both getLocalIPstring and converStringToIPList use this separator, so changing it changes
     * the joined text and how it is split back. String.split treats it as a regex, and "," matches
     * itself literally.
     */
    private static final String IP_LIST_SEPARATOR = ",";

    private String mID = "";
    private String mUniqueID = "";
    private String mName = "";
    private String mHost = "";
    private String mPort = "";
    /**
     * A new profile starts at "0", so it is http until setSSL stores "1". isSSL, and through it
     * getPortInt and Builder.build, compare against the exact text "1".
     */
    private String mSSL = "0";
    private String mUsername = "";
    private String mPassword = "";
    /**
     * Starts at "1", so a new profile keeps its password until setDoRememberPassword stores
     * another value.
     */
    private String mDoRememberPassword = "1";
    private String mSystemPort = "";
    private String mSystemSSLPort = "";
    private String mWebPort = "";
    private String mWebSSLPort = "";
    private String mMAC0 = "";
    private String mPreamble = "";
    private String mFWversion = "";
    private String mModelName = "";
    private String mInternalModelName = "";
    private String mDisplayModelName = "";
    private String mMycloudnas = "";
    private String mDDNS = "";
    private String mExternalIP = "";
    private String mNASUid = "";
    private String mNasUserId = "";
    private String mCuid = "";
    private String mQid = "";
    private String mVlinkId = "";
    private String mQsyncVersion = "";
    private String mQtoken = "";
    private String mLastConnectAddr = "";
    private String mLastConnectPort = "";
    private String mPhotoAutoUploadPath = "";
    private String mOpeninUploadPath = "";
    private String mUserInputInternalPort = "";
    private String mUserInputExternalPort = "";
    /**
     * Unlike the text ports above, these four are numbers and stay 0 until their setters run.
     */
    private int mInternalHttpPort = 0;
    private int mInternalHttpsPort = 0;
    private int mExternalHttpPort = 0;
    private int mExternalHttpsPort = 0;
    private int mLastConnectType = 0;
    /**
     * The default -1 is neither 0 nor 1, so until it changes, getHostUseInputPortMode falls in its
     * "no port typed" case.
     */
    private int mHostUseInputPortMode = -1;
    private int mCloudDeviceBelongType = -1;
    private int mBattery = -1;
    /**
     * With no bits set, isSupport returns false for every query until setFunctionBit stores the
     * NAS's bits.
     */
    private long mFunctionBit = 0;
    private long mModifiedTime = 0;
    private boolean mConfigured = false;
    private boolean mSecureWebEnable = false;
    private boolean mSecureAdminEnable = false;
    private boolean mQGenie = false;
    private boolean mGuestLogin = false;
    private boolean mCharging = false;
    private boolean mHasSSLLoginPass = false;
    private boolean mSslCertificatePass = false;
    private boolean mSameNasConfirmSuccess = false;
    private boolean mEnableAutoUpload = false;
    private boolean mOpeninServer = false;
    private boolean mDeviceWiped = false;
    private boolean mTVRemoteServer = false;
    private boolean mTVRemoteByAuto = false;
    /**
     * Starts true, unlike every other flag in this class.
     */
    private boolean mUseAutoPort = true;
    /** Local addresses of the NAS, kept in the order they were reported; a key is an address. */
    private LinkedHashMap<String, String> mLocalIP = new LinkedHashMap<>();
    /** "address:port" pairs already tried during the current login; not parcelled. */
    private HashSet<String> mAlreadyTryList = new HashSet<>();

    /**
     * Every field keeps its initializer, so the port is "" and getPortInt falls back to 8080.
     */
    public QCL_Server() {
    }

    /**
     * Only name and host are set and the rest keep their defaults. Unlike Builder.build, this
     * constructor picks no port.
     */
    public QCL_Server(String name, String host) {
        mName = name;
        mHost = host;
    }

    public QCL_Server(QCL_Server server) {
        // A null source yields a profile with all defaults instead of throwing.
        if (server == null) {
            return;
        }
        mID = server.mID;
        mUniqueID = server.mUniqueID;
        mName = server.mName;
        mHost = server.mHost;
        mPort = server.mPort;
        mSSL = server.mSSL;
        mUsername = server.mUsername;
        mPassword = server.mPassword;
        mDoRememberPassword = server.mDoRememberPassword;
        mSystemPort = server.mSystemPort;
        mSystemSSLPort = server.mSystemSSLPort;
        mWebPort = server.mWebPort;
        mWebSSLPort = server.mWebSSLPort;
        mMAC0 = server.mMAC0;
        mPreamble = server.mPreamble;
        mFWversion = server.mFWversion;
        mModelName = server.mModelName;
        mInternalModelName = server.mInternalModelName;
        mDisplayModelName = server.mDisplayModelName;
        mMycloudnas = server.mMycloudnas;
        mDDNS = server.mDDNS;
        mExternalIP = server.mExternalIP;
        mNASUid = server.mNASUid;
        mNasUserId = server.mNasUserId;
        mCuid = server.mCuid;
        mQid = server.mQid;
        mVlinkId = server.mVlinkId;
        mQsyncVersion = server.mQsyncVersion;
        mQtoken = server.mQtoken;
        mLastConnectAddr = server.mLastConnectAddr;
        mLastConnectPort = server.mLastConnectPort;
        mPhotoAutoUploadPath = server.mPhotoAutoUploadPath;
        mOpeninUploadPath = server.mOpeninUploadPath;
        mUserInputInternalPort = server.mUserInputInternalPort;
        mUserInputExternalPort = server.mUserInputExternalPort;
        mInternalHttpPort = server.mInternalHttpPort;
        mInternalHttpsPort = server.mInternalHttpsPort;
        mExternalHttpPort = server.mExternalHttpPort;
        mExternalHttpsPort = server.mExternalHttpsPort;
        mLastConnectType = server.mLastConnectType;
        mHostUseInputPortMode = server.mHostUseInputPortMode;
        mCloudDeviceBelongType = server.mCloudDeviceBelongType;
        mBattery = server.mBattery;
        mFunctionBit = server.mFunctionBit;
        mModifiedTime = server.mModifiedTime;
        mConfigured = server.mConfigured;
        mSecureWebEnable = server.mSecureWebEnable;
        mSecureAdminEnable = server.mSecureAdminEnable;
        mQGenie = server.mQGenie;
        mGuestLogin = server.mGuestLogin;
        mCharging = server.mCharging;
        mHasSSLLoginPass = server.mHasSSLLoginPass;
        mSslCertificatePass = server.mSslCertificatePass;
        mSameNasConfirmSuccess = server.mSameNasConfirmSuccess;
        mEnableAutoUpload = server.mEnableAutoUpload;
        mOpeninServer = server.mOpeninServer;
        mDeviceWiped = server.mDeviceWiped;
        mTVRemoteServer = server.mTVRemoteServer;
        mTVRemoteByAuto = server.mTVRemoteByAuto;
        mUseAutoPort = server.mUseAutoPort;
        // New containers are made so that adding addresses or tried pairs on the copy does not
        // change the source. The string fields can be shared because Java strings are immutable.
        mLocalIP = new LinkedHashMap<>(server.mLocalIP);
        mAlreadyTryList = new HashSet<>(server.mAlreadyTryList);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added there must be
     * read at the same position here, or every later value comes from the wrong slot.
     */
    protected QCL_Server(Parcel in) {
        mID = in.readString();
        mUniqueID = in.readString();
        mName = in.readString();
        mHost = in.readString();
        mPort = in.readString();
        mSSL = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mDoRememberPassword = in.readString();
        mSystemPort = in.readString();
        mSystemSSLPort = in.readString();
        mWebPort = in.readString();
        mWebSSLPort = in.readString();
        mMAC0 = in.readString();
        mPreamble = in.readString();
        mFWversion = in.readString();
        mModelName = in.readString();
        mInternalModelName = in.readString();
        mDisplayModelName = in.readString();
        mMycloudnas = in.readString();
        mDDNS = in.readString();
        mExternalIP = in.readString();
        mNASUid = in.readString();
        mNasUserId = in.readString();
        mCuid = in.readString();
        mQid = in.readString();
        mVlinkId = in.readString();
        mQsyncVersion = in.readString();
        mQtoken = in.readString();
        mLastConnectAddr = in.readString();
        mLastConnectPort = in.readString();
        mPhotoAutoUploadPath = in.readString();
        mOpeninUploadPath = in.readString();
        mUserInputInternalPort = in.readString();
        mUserInputExternalPort = in.readString();
        mInternalHttpPort = in.readInt();
        mInternalHttpsPort = in.readInt();
        mExternalHttpPort = in.readInt();
        mExternalHttpsPort = in.readInt();
        mLastConnectType = in.readInt();
        mHostUseInputPortMode = in.readInt();
        mCloudDeviceBelongType = in.readInt();
        mBattery = in.readInt();
        mFunctionBit = in.readLong();
        mModifiedTime = in.readLong();
        // Flags travel as ints, and only 1 reads back as true.
        mConfigured = in.readInt() == 1;
        mSecureWebEnable = in.readInt() == 1;
        mSecureAdminEnable = in.readInt() == 1;
        mQGenie = in.readInt() == 1;
        mGuestLogin = in.readInt() == 1;
        mCharging = in.readInt() == 1;
        mHasSSLLoginPass = in.readInt() == 1;
        mSslCertificatePass = in.readInt() == 1;
        mSameNasConfirmSuccess = in.readInt() == 1;
        mEnableAutoUpload = in.readInt() == 1;
        mOpeninServer = in.readInt() == 1;
        mDeviceWiped = in.readInt() == 1;
        mTVRemoteServer = in.readInt() == 1;
        mTVRemoteByAuto = in.readInt() == 1;
        mUseAutoPort = in.readInt() == 1;
        // The address map is rebuilt from the joined text, so each entry's value becomes its own
        // address. Nothing is read for mAlreadyTryList, so the receiving instance starts with an
        // empty tried set.
        mLocalIP = converStringToIPList(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is the wire format that the Parcel constructor reads back.
        dest.writeString(mID);
        dest.writeString(mUniqueID);
        dest.writeString(mName);
        dest.writeString(mHost);
        dest.writeString(mPort);
        dest.writeString(mSSL);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeString(mDoRememberPassword);
        dest.writeString(mSystemPort);
        dest.writeString(mSystemSSLPort);
        dest.writeString(mWebPort);
        dest.writeString(mWebSSLPort);
        dest.writeString(mMAC0);
        dest.writeString(mPreamble);
        dest.writeString(mFWversion);
        dest.writeString(mModelName);
        dest.writeString(mInternalModelName);
        dest.writeString(mDisplayModelName);
        dest.writeString(mMycloudnas);
        dest.writeString(mDDNS);
        dest.writeString(mExternalIP);
        dest.writeString(mNASUid);
        dest.writeString(mNasUserId);
        dest.writeString(mCuid);
        dest.writeString(mQid);
        dest.writeString(mVlinkId);
        dest.writeString(mQsyncVersion);
        dest.writeString(mQtoken);
        dest.writeString(mLastConnectAddr);
        dest.writeString(mLastConnectPort);
        dest.writeString(mPhotoAutoUploadPath);
        dest.writeString(mOpeninUploadPath);
        dest.writeString(mUserInputInternalPort);
        dest.writeString(mUserInputExternalPort);
        dest.writeInt(mInternalHttpPort);
        dest.writeInt(mInternalHttpsPort);
        dest.writeInt(mExternalHttpPort);
        dest.writeInt(mExternalHttpsPort);
        dest.writeInt(mLastConnectType);
        dest.writeInt(mHostUseInputPortMode);
        dest.writeInt(mCloudDeviceBelongType);
        dest.writeInt(mBattery);
        dest.writeLong(mFunctionBit);
        dest.writeLong(mModifiedTime);
        dest.writeInt(mConfigured ? 1 : 0);
        dest.writeInt(mSecureWebEnable ? 1 : 0);
        dest.writeInt(mSecureAdminEnable ? 1 : 0);
        dest.writeInt(mQGenie ? 1 : 0);
        dest.writeInt(mGuestLogin ? 1 : 0);
        dest.writeInt(mCharging ? 1 : 0);
        dest.writeInt(mHasSSLLoginPass ? 1 : 0);
        dest.writeInt(mSslCertificatePass ? 1 : 0);
        dest.writeInt(mSameNasConfirmSuccess ? 1 : 0);
        dest.writeInt(mEnableAutoUpload ? 1 : 0);
        dest.writeInt(mOpeninServer ? 1 : 0);
        dest.writeInt(mDeviceWiped ? 1 : 0);
        dest.writeInt(mTVRemoteServer ? 1 : 0);
        dest.writeInt(mTVRemoteByAuto ? 1 : 0);
        dest.writeInt(mUseAutoPort ? 1 : 0);
        // Written last as one comma-joined string of the map's keys. Map values are not written,
        // and converStringToIPList sets them equal to the keys.
        dest.writeString(getLocalIPstring());
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled contents hold no special objects such as file descriptors.
        return 0;
    }

    /**
     * Android unparcels through this field. QCL_Session's readParcelable call reaches it with
     * QCL_Server's class loader.
     */
    public static final Creator<QCL_Server> CREATOR = new Creator<QCL_Server>() {
        @Override
        public QCL_Server createFromParcel(Parcel in) {
            return new QCL_Server(in);
        }

        @Override
        public QCL_Server[] newArray(int size) {
            // The array comes back filled with nulls for the caller to populate.
            return new QCL_Server[size];
        }
    };

    /**
     * Builds a profile found on the LAN or handed over by the TV remote box.
     */
    public static class Builder {
        /**
         * Each Builder owns one instance, and build returns it without copying. Setters called
         * after build therefore change the returned profile, and a second build returns the same
         * object.
         */
        private QCL_Server mServer = new QCL_Server();

        /**
         * Each setter writes straight into the profile and returns this builder so calls can be
         * chained.
         */
        public Builder setName(String name) { mServer.mName = name; return this; }
        public Builder setHost(String host) { mServer.mHost = host; return this; }
        public Builder setConfigured(boolean configured) { mServer.mConfigured = configured; return this; }
        public Builder setPort(String port) { mServer.mPort = port; return this; }
        public Builder setSystemPort(String port) { mServer.mSystemPort = port; return this; }
        public Builder setSystemSSLPort(String port) { mServer.mSystemSSLPort = port; return this; }
        public Builder setWebPort(String port) { mServer.mWebPort = port; return this; }
        public Builder setWebSSLPort(String port) { mServer.mWebSSLPort = port; return this; }
        public Builder setUsername(String username) { mServer.mUsername = username; return this; }
        public Builder setPassword(String password) { mServer.mPassword = password; return this; }
        public Builder setDoRememberPassword(String remember) { mServer.mDoRememberPassword = remember; return this; }
        public Builder setMac0(String mac0) { mServer.mMAC0 = mac0; return this; }
        public Builder setPreamble(String preamble) { mServer.mPreamble = preamble; return this; }
        public Builder setFirmwareVersion(String version) { mServer.mFWversion = version; return this; }
        public Builder setIsSecureWebEnable(boolean enable) { mServer.mSecureWebEnable = enable; return this; }
        public Builder setIsSecureAdminEnable(boolean enable) { mServer.mSecureAdminEnable = enable; return this; }
        public Builder setModelName(String modelName) { mServer.mModelName = modelName; return this; }
        public Builder setInternalModelName(String modelName) { mServer.mInternalModelName = modelName; return this; }
        public Builder setDisplayModelName(String modelName) { mServer.mDisplayModelName = modelName; return this; }
        public Builder setMycloudnas(String mycloudnas) { mServer.mMycloudnas = mycloudnas; return this; }
        public Builder setIsQGenie(boolean isQGenie) { mServer.mQGenie = isQGenie; return this; }
        public Builder setTVRemoteServer(boolean tvRemote) { mServer.mTVRemoteServer = tvRemote; return this; }

        public QCL_Server build() {
            // Without an explicit port the profile starts on the system port its SSL setting picks.
            if (mServer.mPort == null || mServer.mPort.isEmpty()) {
                // No Builder setter changes mSSL, which starts at "0", so this branch picks
                // mSystemPort. For example, setSystemPort("8080") with no setPort gives port
                // "8080". If the system port is also empty, the port stays "" and getPortInt later
                // falls back to 8080.
                mServer.mPort = mServer.isSSL() ? mServer.mSystemSSLPort : mServer.mSystemPort;
            }
            return mServer;
        }
    }

    public String getID() { return mID; }
    public void setID(String id) { mID = id; }

    public String getUniqueID() { return mUniqueID; }
    public void setUniqueID(String uniqueID) { mUniqueID = uniqueID; }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public String getHost() { return mHost; }
    public void setHost(String host) { mHost = host; }

    /** @return the port as text, without a colon. */
    public String getPort() { return mPort; }
    public void setPort(String port) { mPort = port; }

    /**
     * @return the port as a number; when the profile has none (or no number), the default NAS
     * port of its scheme: 443 with SSL, else 8080.
     */
    public int getPortInt() {
        // trim lets " 8081 " parse as 8081. An empty port throws NumberFormatException and a null
        // port throws NullPointerException, and both reach the fallback. QCL_Session.getPortInt
        // falls back to 80 for http, where this returns 8080.
        try {
            return Integer.parseInt(mPort.trim());
        } catch (Exception e) {
            return isSSL() ? 443 : 8080;
        }
    }

    /** @return "1" for https, "0" for http. */
    public String getSSL() { return mSSL; }
    public void setSSL(String ssl) { mSSL = ssl; }

    /**
     * Only the exact text "1" counts, so null, "true" or "01" all read as http.
     */
    public boolean isSSL() { return "1".equals(mSSL); }

    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }

    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }

    /** @return "1" when the password is kept with the profile, "0" otherwise. */
    public String getDoRememberPassword() { return mDoRememberPassword; }
    public void setDoRememberPassword(String remember) { mDoRememberPassword = remember; }

    public void setSystemPort(String port) { mSystemPort = port; }
    public void setSystemSSLPort(String port) { mSystemSSLPort = port; }

    public String getMAC0() { return mMAC0; }
    public void setMAC0(String mac0) { mMAC0 = mac0; }

    public String getPreamble() { return mPreamble; }

    public String getFWversion() { return mFWversion; }
    public void setFWversoin(String version) { mFWversion = version; }

    public String getModelName() { return mModelName; }
    public void setModelName(String modelName) { mModelName = modelName; }

    public void setInternalModelName(String modelName) { mInternalModelName = modelName; }

    public String getDisplayModelName() { return mDisplayModelName; }
    public void setDisplayModelName(String modelName) { mDisplayModelName = modelName; }

    public String getMycloudnas() { return mMycloudnas; }
    public void setMycloudnas(String mycloudnas) { mMycloudnas = mycloudnas; }

    public String getDDNS() { return mDDNS; }
    public void setDDNS(String ddns) { mDDNS = ddns; }

    public String getExternalIP() { return mExternalIP; }
    public void setExternalIP(String externalIP) { mExternalIP = externalIP; }

    /**
     * Returns the live map, so edits to it change what getLocalIPstring joins and what gets
     * parcelled.
     */
    public LinkedHashMap<String, String> getLocalIP() { return mLocalIP; }
    /**
     * Stores the caller's map itself, so the caller's later edits show through. Null becomes an
     * empty map, which keeps getLocalIPstring and writeToParcel from meeting null.
     */
    public void setLocalIP(LinkedHashMap<String, String> localIP) { mLocalIP = localIP != null ? localIP : new LinkedHashMap<String, String>(); }

    /** @return the local addresses joined with ",", as the transfer tables store them. */
    public String getLocalIPstring() {
        StringBuilder sb = new StringBuilder();
        for (String ip : mLocalIP.keySet()) {
            if (sb.length() > 0) {
                sb.append(IP_LIST_SEPARATOR);
            }
            sb.append(ip);
        }
        return sb.toString();
    }

    /** Reads back what getLocalIPstring wrote; null or "" gives an empty list. */
    public LinkedHashMap<String, String> converStringToIPList(String ipList) {
        // A null input returns before splitting and yields an empty map.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        if (ipList == null) {
            return result;
        }
        for (String ip : ipList.split(IP_LIST_SEPARATOR)) {
            String address = ip.trim();
            if (!address.isEmpty()) {
                result.put(address, address);
            }
        }
        return result;
    }

    public String getNASUid() { return mNASUid; }
    public void setNASUid(String uid) { mNASUid = uid; }

    public String getNasUserId() { return mNasUserId; }
    public void setNasUserId(String userId) { mNasUserId = userId; }

    public String getCuid() { return mCuid; }
    public void setCuid(String cuid) { mCuid = cuid; }

    public String getQid() { return mQid; }

    /** Forgets the cloud ID the profile was signed in with. */
    public void resetQIDInfo() {
        // Only these three cloud fields are cleared. mCuid, mNasUserId and mNASUid keep their
        // values.
        mQid = "";
        mVlinkId = "";
        mQtoken = "";
    }

    public String getVlinkId() { return mVlinkId; }

    public String getQsyncVersion() { return mQsyncVersion; }
    public void setQsyncVersion(String version) { mQsyncVersion = version; }

    public void setQtoken(String qtoken) { mQtoken = qtoken; }

    public void setLastConnectAddr(String address) { mLastConnectAddr = address; }
    public void setLastConnectPort(String port) { mLastConnectPort = port; }

    public int getLastConnectType() { return mLastConnectType; }
    public void setLastConnectType(int type) { mLastConnectType = type; }

    public String getPhotoAutoUploadPath() { return mPhotoAutoUploadPath; }
    public void setPhotoAutoUploadPath(String path) { mPhotoAutoUploadPath = path; }

    /** @return the auto upload folder as shown to the user: the NAS path with the "/home" share shown as "/Home". */
    public String getDisplayPhotoAutoUploadPath() {
        // "/home/Photos" becomes "/Home/Photos" and "/home" becomes "/Home". "/homework" matches
        // neither test and is returned unchanged. A null path is returned as null. The stored path
        // is never altered.
        if (mPhotoAutoUploadPath != null && (mPhotoAutoUploadPath.equals("/home") || mPhotoAutoUploadPath.startsWith("/home/"))) {
            return "/Home" + mPhotoAutoUploadPath.substring("/home".length());
        }
        return mPhotoAutoUploadPath;
    }

    public String getOpeninUploadPath() { return mOpeninUploadPath; }
    public void setOpeninUploadPath(String path) { mOpeninUploadPath = path; }

    public String getUserInputInternalPort() { return mUserInputInternalPort; }
    public String getUserInputExternalPort() { return mUserInputExternalPort; }

    /** @return the NAS's http port inside its own network, as its cloud link reported it; 0 when unknown. */
    public int getInternalHttpPort() { return mInternalHttpPort; }
    public void setInternalHttpPort(int port) { mInternalHttpPort = port; }

    public int getInternalHttpsPort() { return mInternalHttpsPort; }
    public void setInternalHttpsPort(int port) { mInternalHttpsPort = port; }

    /** Ports the NAS's router forwards to it, as its cloud link reported them. */
    public void setExternalHttpPort(int port) { mExternalHttpPort = port; }
    public void setExternalHttpsPort(int port) { mExternalHttpsPort = port; }

    /** @return 0 internal host, 1 external host, any other value: the user typed no port. */
    public int getHostUseInputPortMode() { return mHostUseInputPortMode; }

    public int getCloudDeviceBelongType() { return mCloudDeviceBelongType; }

    public int getBattery() { return mBattery; }
    public void setBattery(int battery) { mBattery = battery; }

    public boolean isCharging() { return mCharging; }
    public void setCharging(boolean charging) { mCharging = charging; }

    public void setFunctionBit(long functionBit) { mFunctionBit = functionBit; }

    /** @return true when the NAS reported the given bit(s) of func_bits at login. */
    public boolean isSupport(long functionBit) { return (mFunctionBit & functionBit) != 0; }

    /** Marks the profile as used now, for the "recent" order of the server list. */
    public void updateModifiedTime() { mModifiedTime = System.currentTimeMillis(); }

    public boolean isQGenie() { return mQGenie; }
    public void setIsQGenie(boolean isQGenie) { mQGenie = isQGenie; }

    public boolean isGuestLogin() { return mGuestLogin; }
    public void setIsGuestLogin(boolean guestLogin) { mGuestLogin = guestLogin; }

    public boolean isHasSSLLoginPass() { return mHasSSLLoginPass; }
    public void setHasSSLLoginPass(boolean pass) { mHasSSLLoginPass = pass; }

    public boolean isSslCertificatePass() { return mSslCertificatePass; }
    public void setSslCertificatePass(boolean pass) { mSslCertificatePass = pass; }

    public void setSameNasConfirmSuccess(boolean success) { mSameNasConfirmSuccess = success; }

    public void setEnableAutoUpload(boolean enable) { mEnableAutoUpload = enable; }

    public void setOpeninServer(boolean openin) { mOpeninServer = openin; }

    public boolean isDeviceWiped() { return mDeviceWiped; }

    public boolean isTVRemoteServer() { return mTVRemoteServer; }
    public boolean isTVRemoteByAuto() { return mTVRemoteByAuto; }

    public boolean isUseAutoPort() { return mUseAutoPort; }

    public void addAlreadyTryAddress(String address, String port) {
        mAlreadyTryList.add(address + ":" + port);
    }

    public boolean isAlreadyTry(String address, String port) {
        return mAlreadyTryList.contains(address + ":" + port);
    }

    public void cleanAlreadyConnectList() {
        // Empties the tried set, which has the same effect as cleanLoginRelatedList.
        mAlreadyTryList.clear();
    }

    /** Clears what one login attempt collected, before the next attempt starts. */
    public void cleanLoginRelatedList() {
        // The tried set is the only state this clears. Profile fields such as mLastConnectAddr are
        // left untouched.
        mAlreadyTryList.clear();
    }
}
