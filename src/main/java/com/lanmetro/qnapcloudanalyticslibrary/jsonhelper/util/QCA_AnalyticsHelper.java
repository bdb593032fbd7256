package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class QCA_AnalyticsHelper {

    /**
     * The device id sent with analytics records: the SHA-256 hex of the Android ID, so the id
     * itself never leaves the device. A null context or a missing id gives "".
     */
    public static String getEncodeAndroidId(Context context){
        if(context==null) return "";

        String androidId=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if(androidId==null || androidId.isEmpty()) return "";

        try {
            MessageDigest digest=MessageDigest.getInstance("SHA-256");
            byte[] hash=digest.digest(androidId.getBytes("UTF-8"));
            StringBuilder sb=new StringBuilder();
            for (byte b:hash){
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }catch (Exception e){
            e.printStackTrace();
            return "";
        }
    }
}
