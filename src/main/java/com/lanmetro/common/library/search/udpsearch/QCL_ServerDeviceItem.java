package com.lanmetro.common.library.search.udpsearch;

/**
 * A server that answered a UDP search: its name and the address the answer came from.
 */
public class QCL_ServerDeviceItem {

    private String mServerName = "";
    private String mLocalAddress = "";
    private String mMacAddress = "";

    public QCL_ServerDeviceItem(String serverName, String localAddress, String macAddress) {
        mServerName = serverName;
        mLocalAddress = localAddress;
        mMacAddress = macAddress;
    }

    public String getServerName() {
        return mServerName;
    }

    public String getLocalAddress() {
        return mLocalAddress;
    }

    String getMacAddress() {
        return mMacAddress;
    }
}
