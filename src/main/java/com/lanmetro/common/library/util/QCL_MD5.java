package com.lanmetro.common.library.util;

import com.lanmetro.debugtools.DebugLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class QCL_MD5 {

    /** @return the MD5 digest of data as 32 lower-case hex digits, "" when MD5 is unavailable. */
    public static String getMD5(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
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
