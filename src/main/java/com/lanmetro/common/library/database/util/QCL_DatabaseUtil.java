package com.lanmetro.common.library.database.util;

import android.util.Base64;

import com.lanmetro.debugtools.DebugLog;

import java.nio.charset.StandardCharsets;

/**
 * Encoding of passwords kept in local storage. Mode 0 keeps the text as it is; mode 1 stores the
 * Base64 text (no line breaks) of its UTF-8 bytes, so the password is not readable at a glance.
 */
public class QCL_DatabaseUtil {

    public static final int PASSWORD_MODE_PLAIN = 0;
    public static final int PASSWORD_MODE_BASE64 = 1;

    /**
     * Returns "" for null.
     */
    public static String passwordEncode(String password, int mode) {
        if (password == null) {
            return "";
        }
        if (mode == PASSWORD_MODE_BASE64) {
            return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        return password;
    }

    /**
     * Returns "" for null or for text that is not valid in the given mode.
     */
    public static String passwordDecode(String encoded, int mode) {
        if (encoded == null) {
            return "";
        }
        if (mode == PASSWORD_MODE_BASE64) {
            try {
                return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                DebugLog.log(e);
                return "";
            }
        }
        return encoded;
    }
}
