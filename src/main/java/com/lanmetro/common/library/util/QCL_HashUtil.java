package com.lanmetro.common.library.util;

import com.lanmetro.debugtools.DebugLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QCL_HashUtil {

    /** @return the SHA-256 of text's UTF-8 bytes as 64 lower-case hex digits; "" for null. */
    public static String computeSha256HexString(String text) {
        if (text == null) {
            return "";
        }
        return computeHexString("SHA-256", text.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the algorithm's digest of data as lower-case hex digits; "" when it is unavailable. */
    static String computeHexString(String algorithm, byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] hash = digest.digest(data);
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            DebugLog.log(e);
            return "";
        }
    }
}
