package com.lanmetro.customerportallibrary.tutkcontroller.exception;

/**
 * The cloud server answered with an HTTP 4xx status.
 */
public class CloudHttp4XxException extends Exception {
    public CloudHttp4XxException() {
        super("HTTP 4xx");
    }
}
