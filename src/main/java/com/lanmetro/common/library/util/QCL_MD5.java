package com.lanmetro.common.library.util;

public class QCL_MD5 {

    /** @return the MD5 digest of data as 32 lower-case hex digits, "" when MD5 is unavailable. */
    public static String getMD5(byte[] data) {
        return QCL_HashUtil.computeHexString("MD5", data);
    }
}
