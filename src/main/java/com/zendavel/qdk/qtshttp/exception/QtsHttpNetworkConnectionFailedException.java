package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS could not be reached, or the connection broke before an answer came.
 */
public class QtsHttpNetworkConnectionFailedException extends QtsHttpException {

    public QtsHttpNetworkConnectionFailedException() {
        super();
    }

    public QtsHttpNetworkConnectionFailedException(String message) {
        super(message);
    }
}
