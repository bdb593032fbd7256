package com.lanmetro.customerportallibrary.tutkcontroller.exception;

/**
 * The cloud server answered with an HTTP 5xx status.
 */
public class CloudHttp5XxException extends Exception {
    public CloudHttp5XxException() {
        super("HTTP 5xx");
    }
}
