package com.zendavel.tutkcontroller.definevalue;

/**
 * How the cloud portal says a NAS is reached: its vlink id (for the P2P tunnel) and the http and
 * https ports inside its LAN and from outside. A port of 0 is unknown.
 */
public class CloudDeviceConnectionInfo {
    private String mVlinkId = "";
    private int mInternalPort = 0;
    private int mInternalSslPort = 0;
    private int mExternalPort = 0;
    private int mExternalSslPort = 0;

    public CloudDeviceConnectionInfo(String vlinkId, int internalPort, int internalSslPort, int externalPort, int externalSslPort) {
        mVlinkId = vlinkId != null ? vlinkId : "";
        mInternalPort = internalPort;
        mInternalSslPort = internalSslPort;
        mExternalPort = externalPort;
        mExternalSslPort = externalSslPort;
    }

    public String getVlinkId() {
        return mVlinkId;
    }

    public int getInternalPort() {
        return mInternalPort;
    }

    public int getInternalSslPort() {
        return mInternalSslPort;
    }

    public int getExternalPort() {
        return mExternalPort;
    }

    public int getExternalSslPort() {
        return mExternalSslPort;
    }
}
