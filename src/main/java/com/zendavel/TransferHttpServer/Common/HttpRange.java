/*
 * Holds one byte range taken from an HTTP Range header, with -1 for a bound the header left out.
 * It turns that range into the first byte, length and Content-Range text of a response for a file
 * of given size. getHttpRequestRange builds it from a request, and isExisting tells whether any
 * bound was given; when none was, the getters fall back to the whole file.
 */
package com.zendavel.TransferHttpServer.Common;

import com.lanmetro.debugtools.DebugLog;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class HttpRange {
    /**
     * Both bounds at this value mean no range was requested.
     */
    public static final long INVALID_RANGE_VALUE = -1;
    public long mFirstBytePos = INVALID_RANGE_VALUE;
    public long mLastBytePos = INVALID_RANGE_VALUE;

    public HttpRange() {
        mFirstBytePos = INVALID_RANGE_VALUE;
        mLastBytePos = INVALID_RANGE_VALUE;
    }

    public HttpRange(long a_mFirstBytePos, long a_mLastBytePos) {
        mFirstBytePos = a_mFirstBytePos;
        mLastBytePos = a_mLastBytePos;
    }

    /**
     * Only the first header named Range, in any case, is read, and only a single range: a value
     * without bytes= or with a comma leaves both bounds at -1. Splitting on the dash turns
     * bytes=-500 into first -1, last 500 (a suffix length). It turns bytes=100- into first 100
     * with last still -1, because split drops the trailing empty part. A non-numeric part makes
     * Long.parseLong throw NumberFormatException out of this method.
     */
    public static HttpRange getHttpRequestRange(HttpRequest a_HttpRequest) {
        HttpRange httpRange = new HttpRange();

        if ( a_HttpRequest == null ) {
            return httpRange;
        }

        Header headers[] = a_HttpRequest.getAllHeaders();
        for (Header header : headers) {
            if (header.getName().equalsIgnoreCase("Range")) {
                String headerValue = header.getValue();
                int pos = headerValue.indexOf("bytes=");
                if (pos == -1) {
                    return httpRange;
                }

                String range = headerValue.substring(pos + "bytes=".length());
                if (range.indexOf(',') != -1) {
                    return httpRange;
                }
                String[] rangesSpecifier = range.split("-");

                if ( rangesSpecifier.length > 0 ) {
                    if ( rangesSpecifier[0] == null || rangesSpecifier[0].isEmpty() ) {
                        httpRange.mFirstBytePos = INVALID_RANGE_VALUE;
                    } else {
                        httpRange.mFirstBytePos = Long.parseLong(rangesSpecifier[0]);
                    }
                    DebugLog.log("Http Request Range: rangeFirstBytePos=" + httpRange.mFirstBytePos);
                }

                if ( rangesSpecifier.length > 1 ) {
                    if ( rangesSpecifier[1] == null ) {
                        httpRange.mLastBytePos = INVALID_RANGE_VALUE;
                    } else {
                        httpRange.mLastBytePos = Long.parseLong(rangesSpecifier[1]);
                    }
                    DebugLog.log("Http Request Range: rangeLastBytePos=" + httpRange.mLastBytePos);
                }

                return httpRange;
            }
        }

        return httpRange;
    }

    /**
     * False when both bounds are set and reversed, or when either bound is at or past the file
     * size; an absent bound of -1 passes the size check. With size 1000, 100-999 is valid and
     * 100-1000 is not.
     */
    public boolean isValid(long a_FileSize) {
        boolean flag = true;
        if ( mFirstBytePos != INVALID_RANGE_VALUE
                && mLastBytePos != INVALID_RANGE_VALUE
                && mFirstBytePos > mLastBytePos ) {
            flag = false;
        }
        if ( mFirstBytePos >= a_FileSize || mLastBytePos >= a_FileSize ) {
            flag = false;
        }
        return flag;
    }

    public boolean isExisting() {
        if ( mFirstBytePos == INVALID_RANGE_VALUE &&
                mLastBytePos == INVALID_RANGE_VALUE ) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * For size 1000: no range gives 1000, bytes=-200 gives 200, bytes=100- gives 900 and
     * bytes=100-199 gives 100.
     */
    public long getContentLength(long a_FileSize) {
        long contentLength = a_FileSize;

        if ( !isExisting() ) {
            return contentLength;
        }

        if ( mFirstBytePos == INVALID_RANGE_VALUE ) {
            contentLength = mLastBytePos;
        } else if ( mLastBytePos == INVALID_RANGE_VALUE ) {
            contentLength = a_FileSize - mFirstBytePos;
        } else {
            contentLength = mLastBytePos - mFirstBytePos + 1;
        }

        return contentLength;
    }

    /**
     * Null means no range was requested. For size 1000, bytes=-200 gives bytes 800-999/1000 and
     * bytes=100- gives bytes 100-999/1000.
     */
    public String getContentRange(long a_FileSize) {
        String contentRange = "";

        if ( !isExisting() ) {
            return null;
        }

        if ( mFirstBytePos == INVALID_RANGE_VALUE ) {
            contentRange = "bytes " + String.valueOf(a_FileSize - mLastBytePos) + "-" + String.valueOf(a_FileSize-1) + "/" + String.valueOf(a_FileSize);
        } else if ( mLastBytePos == INVALID_RANGE_VALUE ) {
            contentRange = "bytes " + String.valueOf(mFirstBytePos) + "-" + String.valueOf(a_FileSize-1) + "/" + String.valueOf(a_FileSize);
        } else {
            contentRange = "bytes " + String.valueOf(mFirstBytePos) + "-" + String.valueOf(mLastBytePos) + "/" + String.valueOf(a_FileSize);
        }

        return contentRange;
    }

    public long getFistBytePos(long a_FileSize) {
        long fistBytePos = 0;

        // Returns 0 when no range was requested.
        if ( !isExisting() ) {
            return fistBytePos;
        }

        if ( mFirstBytePos == INVALID_RANGE_VALUE ) {
            // A suffix range starts at the size minus the suffix, floored at 0: for size 1000,
            // bytes=-200 gives 800 and bytes=-1500 gives 0.
            fistBytePos = Math.max(0, a_FileSize - mLastBytePos);
        } else {
            fistBytePos = mFirstBytePos;
        }

        return fistBytePos;
    }
}
