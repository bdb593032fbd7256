/*
 * Holds the status code, body text and content type of an HTTP response, set once in a constructor
 * and only read afterwards.
 */
package com.zendavel.qdk.qtshttp;

public class QtsHttpResponse {
    private int mResponseCode = 0;
    private String mContent = null;
    private String mContentType = "";
    /**
     * The content type defaults to an empty string when it is not given.
     */
    public QtsHttpResponse(int responseCode, String content) {
        this(responseCode, content, "");
    }

    public QtsHttpResponse(int responseCode, String content, String contentType) {
        mResponseCode = responseCode;
        mContent = content;
        mContentType = contentType;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getContent() {
        return mContent;
    }

    public String getContentType() {
        return mContentType;
    }
}
