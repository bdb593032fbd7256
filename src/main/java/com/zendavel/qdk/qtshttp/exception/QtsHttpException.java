package com.zendavel.qdk.qtshttp.exception;

/**
 * A request to the NAS failed; the subclasses say why.
 */
public class QtsHttpException extends Exception {

    public QtsHttpException() {
        super();
    }

    public QtsHttpException(String message) {
        super(message);
    }
}
