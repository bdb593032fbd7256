package com.lanmetro.common.library.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the password for the login requests' "pwd" parameter.
 * <p>
 * Encoding: standard Base64 (RFC 4648 alphabet with '+' and '/', '=' padding, no line breaks) of
 * the password's UTF-8 bytes. The callers put the result into the URL as it is, without URL
 * encoding, so a server decodes the raw "pwd" value with a plain Base64 decoder: it must not turn
 * '+' into a space, and it ignores any '=' after the padding.
 */
public class QCL_PasswordEncode {

    /** @return the Base64 text of password's UTF-8 bytes; "" for null. */
    public static String ezEncode(String password) {
        if (password == null) {
            return "";
        }
        return Base64.encodeToString(password.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
