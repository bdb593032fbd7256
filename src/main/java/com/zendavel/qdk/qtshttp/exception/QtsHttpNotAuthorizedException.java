package com.zendavel.qdk.qtshttp.exception;

/**
 * The NAS refused the user name or password, or the request was made before logging in.
 */
public class QtsHttpNotAuthorizedException extends QtsHttpException {

    public QtsHttpNotAuthorizedException() {
        super();
    }

    public QtsHttpNotAuthorizedException(String message) {
        super(message);
    }
}
