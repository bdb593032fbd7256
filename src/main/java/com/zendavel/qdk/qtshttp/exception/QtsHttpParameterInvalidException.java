package com.zendavel.qdk.qtshttp.exception;

/**
 * A request was asked for with missing or wrong values; nothing was sent.
 */
public class QtsHttpParameterInvalidException extends QtsHttpException {

    public QtsHttpParameterInvalidException() {
        super();
    }

    public QtsHttpParameterInvalidException(String message) {
        super(message);
    }
}
