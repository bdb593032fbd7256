package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS host name could not be resolved.
 */
public class QtsHttpServerNotExistException extends QtsHttpException {

    public QtsHttpServerNotExistException() {
        super();
    }
}
