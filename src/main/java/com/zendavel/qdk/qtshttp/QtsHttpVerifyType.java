package com.zendavel.qdk.qtshttp;

/**
 * What the second step of two-step verification is answered with.
 */
public class QtsHttpVerifyType {
    /** The answer to the user's security question (sent as security_answer). */
    public static final int QTS_HTTP_VERIFY_TYPE_ANSWER = 1;
    /** The code from the authenticator app (sent as security_code). */
    public static final int QTS_HTTP_VERIFY_TYPE_CODE = 2;
}
