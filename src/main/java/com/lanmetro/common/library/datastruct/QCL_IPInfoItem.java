package com.lanmetro.common.library.datastruct;

/**
 * One address a login tries: the address, the port to try on it (a value below 1 means the
 * server's own port), and what kind of address it is.
 */
public class QCL_IPInfoItem {

    private String mAddress = "";
    private String mPort = "0";
    private int mConnectIPType = 0;
    private int mPorttype = 0;
    private String mCuid = "";
    private boolean mOneTry = false;
    private boolean mUseUserInputPort = false;

    /**
     * @param connectIPType the kind of address (local, DDNS, cloud link ...), as the login helpers number it
     * @param porttype      the kind of port (system or web, http or https)
     * @param oneTry        true when the address is tried even if it was tried before in this login
     * @param useUserInputPort true when the port the user typed is tried on this address too
     */
    public QCL_IPInfoItem(String address, String port, int connectIPType, int porttype, String cuid,
                          boolean oneTry, boolean useUserInputPort) {
        mAddress = address;
        mPort = port;
        mConnectIPType = connectIPType;
        mPorttype = porttype;
        mCuid = cuid;
        mOneTry = oneTry;
        mUseUserInputPort = useUserInputPort;
    }

    public String getAddress() { return mAddress; }

    public String getPort() { return mPort; }

    public int getConnectIPType() { return mConnectIPType; }

    public int getPorttype() { return mPorttype; }

    public String getCuid() { return mCuid; }

    public boolean getOneTry() { return mOneTry; }

    public boolean isUseUserInputPort() { return mUseUserInputPort; }
}
