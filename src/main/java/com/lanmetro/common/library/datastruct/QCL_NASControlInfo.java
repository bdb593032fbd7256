package com.lanmetro.common.library.datastruct;

/**
 * The NAS a station control command (install, enable) goes to: the address and port the login
 * reached it on, and its profile.
 */
public class QCL_NASControlInfo {

    private String mConnectionIp;
    private String mConnectionPort;
    private QCL_Server mServer;

    public QCL_NASControlInfo(String connectionIp, String connectionPort, QCL_Server server) {
        mConnectionIp = connectionIp;
        mConnectionPort = connectionPort;
        mServer = server;
    }

    public String getConnectionIp() { return mConnectionIp; }

    public String getConnectionPort() { return mConnectionPort; }

    public QCL_Server getServer() { return mServer; }
}
