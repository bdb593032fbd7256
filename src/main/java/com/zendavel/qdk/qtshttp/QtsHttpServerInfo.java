package com.zendavel.qdk.qtshttp;

/**
 * Where and as whom to log in to a NAS.
 */
public class QtsHttpServerInfo {
    private String mHostName = "";
    private String mUserName = "";
    private String mPassword = "";
    private boolean mSecureMode = false;
    private String mComputerName = "";
    private String mServerID = "";
    private boolean mKeepCertificate = false;
    private boolean mRemember = false;

    /**
     * @param serverID the app's id of the server, under which an accepted certificate is kept
     * @param keepCertificate true when the user allowed this server's certificate
     */
    public QtsHttpServerInfo(String hostName, String userName, String password, boolean secureMode, String computerName, String serverID, boolean keepCertificate) {
        mHostName = hostName;
        mUserName = userName;
        mPassword = password;
        mSecureMode = secureMode;
        mComputerName = computerName;
        mServerID = serverID;
        mKeepCertificate = keepCertificate;
    }

    public String getHostName() {
        return mHostName;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isSecureMode() {
        return mSecureMode;
    }

    public String getComputerName() {
        return mComputerName;
    }

    public String getServerID() {
        return mServerID;
    }

    public boolean shouldKeepCertificate() {
        return mKeepCertificate;
    }

    /**
     * Whether the NAS should remember the login (the login's remme parameter).
     */
    public void setRemember(boolean remember) {
        mRemember = remember;
    }

    public boolean isRemember() {
        return mRemember;
    }
}
