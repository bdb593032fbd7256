package com.lanmetro.common.library.datastruct;

/**
 * Where a NAS sent a plain http request: the address and the https port of the "Location" it
 * answered with.
 */
public class QCL_RedirectInfo {

    private String mRedirectIp;
    private String mRedirectPort;

    public QCL_RedirectInfo(String redirectIp, String redirectPort) {
        mRedirectIp = redirectIp;
        mRedirectPort = redirectPort;
    }

    public String getRedirectIp() { return mRedirectIp; }

    public String getRedirectPort() { return mRedirectPort; }
}
