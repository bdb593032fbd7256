package com.lanmetro.common.library.util;

import com.lanmetro.debugtools.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QCL_EncodeStringHelper {

    /**
     * URLEncoder writes a space as "+"; a URL path or a NAS parameter needs "%20".
     */
    public static String replaceBlank(String encoded) {
        if (encoded == null) {
            return "";
        }
        return encoded.replace("+", "%20");
    }

    /**
     * @return str encoded as UTF-8 for a URL, with spaces as "%20"; "" for null.
     */
    public static String urlEncode(String str) {
        if (str == null) {
            return "";
        }
        try {
            return replaceBlank(URLEncoder.encode(str, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            DebugLog.log(e);
            return "";
        }
    }
}
