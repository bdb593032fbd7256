package com.lanmetro.common.library.datastruct;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A signed-in connection to a NAS. It travels between screens as the Intent extra "session".
 * <p>
 * It carries the parts every request URL is built from:
 * {@code getSSL() + getServerHost() + getPort() + "/cgi-bin/..."}, so getSSL() gives "http://" or
 * "https://" and getPort() gives ":port" (with the colon); getPortInt() gives the bare number.
 */
public class QCL_Session implements Parcelable {

    public static final String SSL_ON = "https://";
    public static final String SSL_OFF = "http://";

    private String mServerName = "";
    private String mServerHost = "";
    private String mUsername = "";
    private String mPassword = "";
    private boolean mAdmin = false;
    private String mSid = "";
    private String mQsyncSid = "";
    private String mPort = "";
    private boolean mUseSSL = false;
    private String mFirmwareVersion = "";
    /** Address of this device on the network it signed in from. */
    private String mConnectType = "";
    private int mConnectiveType = -1;
    private int mLoginMethod = 0;
    private boolean mIsToGoBox = false;
    private long mVerifiedPeriod = 0;
    private String mVlinkId = "";
    private String mQWebPort = "";
    private String mQWebSSLPort = "";
    private String mWfmPort = "";
    private String mWfmSSLPort = "";
    private QCL_Server mServer = null;

    public QCL_Session() {
    }

    /**
     * @param port the port as text, without a colon
     * @param ssl  the profile's SSL setting, "1" for https
     * @param connectType the address of this device
     */
    public QCL_Session(String serverName, String serverHost, String username, String password, boolean admin,
                       String sid, String port, String ssl, String firmwareVersion, String connectType) {
        mServerName = serverName;
        mServerHost = serverHost;
        mUsername = username;
        mPassword = password;
        mAdmin = admin;
        mSid = sid;
        mPort = port;
        mUseSSL = "1".equals(ssl);
        mFirmwareVersion = firmwareVersion;
        mConnectType = connectType;
    }

    /** A plain http session on the given port. */
    public QCL_Session(String serverName, String serverHost, int port, String username, String password) {
        mServerName = serverName;
        mServerHost = serverHost;
        mPort = Integer.toString(port);
        mUsername = username;
        mPassword = password;
    }

    public QCL_Session(QCL_Session session) {
        if (session == null) {
            return;
        }
        mServerName = session.mServerName;
        mServerHost = session.mServerHost;
        mUsername = session.mUsername;
        mPassword = session.mPassword;
        mAdmin = session.mAdmin;
        mSid = session.mSid;
        mQsyncSid = session.mQsyncSid;
        mPort = session.mPort;
        mUseSSL = session.mUseSSL;
        mFirmwareVersion = session.mFirmwareVersion;
        mConnectType = session.mConnectType;
        mConnectiveType = session.mConnectiveType;
        mLoginMethod = session.mLoginMethod;
        mIsToGoBox = session.mIsToGoBox;
        mVerifiedPeriod = session.mVerifiedPeriod;
        mVlinkId = session.mVlinkId;
        mQWebPort = session.mQWebPort;
        mQWebSSLPort = session.mQWebSSLPort;
        mWfmPort = session.mWfmPort;
        mWfmSSLPort = session.mWfmSSLPort;
        mServer = session.mServer != null ? new QCL_Server(session.mServer) : null;
    }

    protected QCL_Session(Parcel in) {
        mServerName = in.readString();
        mServerHost = in.readString();
        mUsername = in.readString();
        mPassword = in.readString();
        mAdmin = in.readInt() == 1;
        mSid = in.readString();
        mQsyncSid = in.readString();
        mPort = in.readString();
        mUseSSL = in.readInt() == 1;
        mFirmwareVersion = in.readString();
        mConnectType = in.readString();
        mConnectiveType = in.readInt();
        mLoginMethod = in.readInt();
        mIsToGoBox = in.readInt() == 1;
        mVerifiedPeriod = in.readLong();
        mVlinkId = in.readString();
        mQWebPort = in.readString();
        mQWebSSLPort = in.readString();
        mWfmPort = in.readString();
        mWfmSSLPort = in.readString();
        mServer = in.readParcelable(QCL_Server.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mServerName);
        dest.writeString(mServerHost);
        dest.writeString(mUsername);
        dest.writeString(mPassword);
        dest.writeInt(mAdmin ? 1 : 0);
        dest.writeString(mSid);
        dest.writeString(mQsyncSid);
        dest.writeString(mPort);
        dest.writeInt(mUseSSL ? 1 : 0);
        dest.writeString(mFirmwareVersion);
        dest.writeString(mConnectType);
        dest.writeInt(mConnectiveType);
        dest.writeInt(mLoginMethod);
        dest.writeInt(mIsToGoBox ? 1 : 0);
        dest.writeLong(mVerifiedPeriod);
        dest.writeString(mVlinkId);
        dest.writeString(mQWebPort);
        dest.writeString(mQWebSSLPort);
        dest.writeString(mWfmPort);
        dest.writeString(mWfmSSLPort);
        dest.writeParcelable(mServer, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QCL_Session> CREATOR = new Creator<QCL_Session>() {
        @Override
        public QCL_Session createFromParcel(Parcel in) {
            return new QCL_Session(in);
        }

        @Override
        public QCL_Session[] newArray(int size) {
            return new QCL_Session[size];
        }
    };

    public String getServerName() { return mServerName; }

    public String getServerHost() { return mServerHost; }

    public String getUsername() { return mUsername; }

    public String getPassword() { return mPassword; }

    public boolean isAdmin() { return mAdmin; }
    public void setAdmin(boolean admin) { mAdmin = admin; }

    public String getSid() { return mSid; }
    public void setSid(String sid) { mSid = sid; }

    public String getQsyncSid() { return mQsyncSid; }
    public void setQsyncSid(String sid) { mQsyncSid = sid; }

    /** @return "https://" or "http://". */
    public String getSSL() { return mUseSSL ? SSL_ON : SSL_OFF; }

    /** @return ":port", ready to follow the host in a URL; "" when the session has no port. */
    public String getPort() {
        if (mPort == null || mPort.isEmpty()) {
            return "";
        }
        return ":" + mPort;
    }

    /** @return the port number; when the session has none, the default port of its scheme. */
    public int getPortInt() {
        try {
            return Integer.parseInt(mPort.trim());
        } catch (Exception e) {
            return mUseSSL ? 443 : 80;
        }
    }

    public String getFirmwareVersion() { return mFirmwareVersion; }

    public void setConnectiveType(int connectiveType) { mConnectiveType = connectiveType; }

    public int getLoginMethod() { return mLoginMethod; }
    public void setLoginMethod(int loginMethod) { mLoginMethod = loginMethod; }

    public boolean isToGoBox() { return mIsToGoBox; }
    public void setIsToGoBox(boolean isToGoBox) { mIsToGoBox = isToGoBox; }

    /** @param verifiedPeriod the uptime in ms when the sid was last known valid */
    public void setVerifiedPeriod(long verifiedPeriod) { mVerifiedPeriod = verifiedPeriod; }

    public void setVlinkId(String vlinkId) { mVlinkId = vlinkId; }

    /** @return the QTS web port, without a colon. */
    public String getQWebPort() { return mQWebPort; }
    public void setQWebPort(String port) { mQWebPort = port; }

    public String getQWebSSLPort() { return mQWebSSLPort; }
    public void setQWebSSLPort(String port) { mQWebSSLPort = port; }

    /** @return the File Station port, without a colon. */
    public String getWfmPort() { return mWfmPort; }
    public void setWfmPort(String port) { mWfmPort = port; }

    public void setWfmSSLPort(String port) { mWfmSSLPort = port; }

    public QCL_Server getServer() { return mServer; }
    public void setServer(QCL_Server server) { mServer = server; }
}
