package com.zendavel.qdk.util;

import com.lanmetro.common.library.util.QCL_PasswordEncode;

/**
 * Text as it goes into request URLs.
 */
public class StringTranslator {

    /**
     * The password as the NAS's login requests take it (see QCL_PasswordEncode.ezEncode).
     */
    public static String ezEncode(String password) {
        return QCL_PasswordEncode.ezEncode(password);
    }

    /**
     * URLEncoder writes a blank as "+"; the NAS wants "%20".
     */
    public static String replaceBlank(String data) {
        String strRet = data;
        if (strRet.contains("+")) {
            strRet = strRet.replace("+", "%20");
        }
        return strRet;
    }
}
