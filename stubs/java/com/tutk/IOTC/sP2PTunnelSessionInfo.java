/*
 * Stand-in for the TUTK P2P tunnel session info (com.tutk.IOTC.sP2PTunnelSessionInfo): the values
 * a tunnel session reports. The stand-in SDK makes no sessions, so only its values are kept here.
 */
package com.tutk.IOTC;

public class sP2PTunnelSessionInfo {
    private int mSID = -1;
    private int mMode = -1;
    private int mNatType = 0;
    private int mVersion = 0;
    private String mRemoteIP = "";
    private int mAuthDataLen = 0;

    public int getSID() {
        return mSID;
    }

    public int getMode() {
        return mMode;
    }

    public int getNatType() {
        return mNatType;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getRemoteIP() {
        return mRemoteIP;
    }

    public int getAuthDataLen() {
        return mAuthDataLen;
    }
}
