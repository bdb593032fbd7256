package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS's certificate was not accepted (not trusted and not allowed for this server).
 */
public class QtsHttpSSLCertificateException extends QtsHttpException {

    public QtsHttpSSLCertificateException() {
        super();
    }
}
