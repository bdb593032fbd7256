/*
 * Compares two dotted version strings as numbers after trimming each to three parts.
 * compareAPPversion first normalizes both inputs with extractNumericToThreeVersion. It then walks
 * the parts in pairs and reports which version is newer, or -2 when the input cannot be compared.
 */
package com.zendavel.qdk.util;

import com.lanmetro.debugtools.DebugLog;

public class HelpUtil {

    /**
     * Returns 1 when current is newer than check, -1 when it is older and 0 when they are equal.
     * Returns -2 when either input normalizes to an empty string or parsing throws. A part missing
     * on one side counts as 0.
     */
    public static int compareAPPversion(String check_APP_version,String current_APP_version){//use "." to split String Array
        try {
            String extract_check_APP_version = extractNumericToThreeVersion(check_APP_version);
            String extract_current_APP_version = extractNumericToThreeVersion(current_APP_version);
            DebugLog.log("extracted Check APP version: " + extract_check_APP_version);
            DebugLog.log("extracted current APP version: " +extract_current_APP_version);
            if(extract_check_APP_version.equals("") ||extract_current_APP_version.equals("")){
                return -2;
            }else{
                // Parts are compared one by one as numbers, e.g. "2.0.10" is newer than "2.0.9".
                String[] check_parts = extract_check_APP_version.split("\\.");
                String[] current_parts = extract_current_APP_version.split("\\.");
                // Example: check "2.1" normalizes to "2.1.0" and current "2.0.9.0121" normalizes
                // to "2.0.9". The second parts give 0 < 1, so -1 is returned.
                for (int i = 0; i < Math.max(check_parts.length, current_parts.length); i++) {
                    int int_check_APP_version = i < check_parts.length ? Integer.valueOf(check_parts[i]) : 0;
                    int int_current_APP_version = i < current_parts.length ? Integer.valueOf(current_parts[i]) : 0;
                    if(int_current_APP_version<int_check_APP_version){
                        return -1;
                    }else if(int_current_APP_version>int_check_APP_version){
                        return 1;
                    }
                }
                return 0;
            }
        }catch (Exception e){
            DebugLog.log(e);
            return -2;
        }
    }

    //extract string to number
    private static String extractNumericToThreeVersion(String version_name){
        String return_String = "";
        if(version_name==null || version_name.equals("")){
            return return_String;
        }else{
            String []version_split_array = version_name.split("\\.");
            for (int i=0;i<3;i++) {
                try {
                    if (i < version_split_array.length) {
                        // A part that does not parse as an int throws here. The catch then ends
                        // the loop and returns whatever was appended before that part.
                        if (Integer.valueOf(version_split_array[i]) > -1) {
                            return_String += version_split_array[i];
                            if (i < 2) {
                                return_String += ".";
                            }
                        }
                    }else{
                        return_String += "0";
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                    break;
                }
            }
            return return_String;
        }
    }

}
