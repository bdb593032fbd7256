/*
 * Holds one search answer as an immutable value: the constructor takes every field at once and
 * each getter returns its field unchanged. There are no setters, so a newer answer from the same
 * NAS needs a new object. Ports are kept as strings and are not parsed or range-checked here, so
 * callers convert them when they build addresses.
 */
package com.lanmetro.qdk.qtsudp;

/**
 * A NAS that answered the LAN search, with what its answer said about it.
 */
public class QtsUdpRemoteNAS {

    /**
     * All fields are final and set only in the constructor, so an instance can be shared between
     * threads once it is built.
     */
    private final String mServerName;
    private final String mIpAddress;
    private final boolean mConfigured;
    private final String mSystemPort;
    private final String mSecureSystemPort;
    private final String mWebServerPort;
    private final String mSecureWebServerPort;
    /**
     * Stored exactly as given; this class does not check or normalise the "xx:xx:xx:xx:xx:xx"
     * form.
     */
    private final String mMacAddress;
    /**
     * Kept apart from mMacAddress because the two may differ in form, and callers match answers by
     * this one.
     */
    private final String mIdentifiedMACValue;
    private final String mFirmwareVersion;
    /**
     * These two flags sit beside the secure port strings, which are stored whether or not the
     * flags are set.
     */
    private final boolean mSecureWebEnable;
    private final boolean mSecureAdminEnable;
    private final String mModelName;
    private final String mInternalModelName;
    private final String mDisplayModelName;
    private final String mMycloudnas;

    /**
     * @param macAddress         the first MAC address, "xx:xx:xx:xx:xx:xx"
     * @param identifiedMACValue the MAC as the answer carried it, which tells NAS answers apart
     * @param mycloudnas         the NAS's cloud name, "" when it has none
     */
    public QtsUdpRemoteNAS(String serverName, String ipAddress, boolean configured,
                           String systemPort, String secureSystemPort, String webServerPort, String secureWebServerPort,
                           String macAddress, String identifiedMACValue, String firmwareVersion,
                           boolean secureWebEnable, boolean secureAdminEnable,
                           String modelName, String internalModelName, String displayModelName, String mycloudnas) {
        // Parameters are stored as passed, with no null checks, so a null argument comes back as
        // null from its getter.
        mServerName = serverName;
        mIpAddress = ipAddress;
        mConfigured = configured;
        mSystemPort = systemPort;
        mSecureSystemPort = secureSystemPort;
        mWebServerPort = webServerPort;
        mSecureWebServerPort = secureWebServerPort;
        mMacAddress = macAddress;
        mIdentifiedMACValue = identifiedMACValue;
        mFirmwareVersion = firmwareVersion;
        mSecureWebEnable = secureWebEnable;
        mSecureAdminEnable = secureAdminEnable;
        mModelName = modelName;
        mInternalModelName = internalModelName;
        mDisplayModelName = displayModelName;
        mMycloudnas = mycloudnas;
    }

    public String getServerName() { return mServerName; }

    public String getIpAddress() { return mIpAddress; }

    public boolean isConfigured() { return mConfigured; }

    /**
     * Returned as the string it was stored as; callers must parse it and handle a null or
     * non-numeric value themselves.
     */
    public String getSystemPort() { return mSystemPort; }

    public String getSecureSystemPort() { return mSecureSystemPort; }

    public String getWebServerPort() { return mWebServerPort; }

    public String getSecureWebServerPort() { return mSecureWebServerPort; }

    public String getMacAddress() { return mMacAddress; }

    public String getIdentifiedMACValue() { return mIdentifiedMACValue; }

    public String getFirmwareVersion() { return mFirmwareVersion; }

    public boolean isSecureWebEnable() { return mSecureWebEnable; }

    public boolean isSecureAdminEnable() { return mSecureAdminEnable; }

    public String getModelName() { return mModelName; }

    public String getInternalModelName() { return mInternalModelName; }

    public String getDisplayModelName() { return mDisplayModelName; }

    public String getMycloudnas() { return mMycloudnas; }
}
