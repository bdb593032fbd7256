package com.zendavel.qdk.qtshttp;

/**
 * The station a QtsHttpServer logs in to. The system station is the NAS's own login
 * (authLogin.cgi), which opens a QtsHttpSystem.
 */
public class QtsHttpStationType {
    public static final int QTS_HTTP_STATION_TYPE_SYSTEM = 0;
}
