/*
 * Reports the device's primary CPU ABI and tests a given ABI name against it. getABI reads
 * Build.CPU_ABI below API 21 and the first entry of Build.SUPPORTED_ABIS from then on, and
 * isSupported compares against that one value, ignoring case.
 */
package com.lanmetro.common.library.util;

import android.os.Build;

public class QCL_ABI_Helper{

    public @interface ABIs{}
    public static final String ARM_EABI = "armeabi";
    public static final String ARM_EABI_V7 = "armeabi-v7a";
    public static final String ARM_EABI_V8 = "arm64-v8a";
    public static final String MIPS = "mips";
    public static final String MIPS64 = "mips64";
    public static final String X86 = "x86";
    public static final String X86_64 = "x86_64";

    @ABIs
    public static String getABI(){
        String result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result = Build.CPU_ABI;
        } else {
            result = Build.SUPPORTED_ABIS[0];
        }
        return result;
    }

    public static boolean isSupported(@ABIs String abi){
        if(abi.equalsIgnoreCase(getABI())){
            return true;
        }
        return false;
    }
}
