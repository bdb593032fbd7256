/*
 * Reads the user's selected region, stored as an int in private SharedPreferences, and maps region
 * words to the same ints. getLinkTransfer uses the stored choice to switch a link's domain for
 * China.
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util;

import android.content.Context;
import android.content.SharedPreferences;

public class QCA_RegionUtil {
    final public static int REGION_PAGE_TYPE_SETTING =0;
    final public static int REGION_PAGE_TYPE_INIT =1;
    public final static String REGION_PAGE_TYPE ="QBU_REGION_TYPE";
    public final static String REGION_PREFERENCES_NAME="QBU_REGION_PROPERTY";
    public final static String REGION_PREFERENCE_KEY_SELECT ="region_select";
    public final static int REGION_GLOBAL =0;
    public final static int REGION_CHINA =1;

    public static boolean isChinaByRegionNumber(int regionNumber){
        return regionNumber==REGION_CHINA;
    }

    /**
     * Null, empty or unknown text gives REGION_GLOBAL. Matching ignores case, so "CHINA" gives 1.
     */
    public static int getRegionNumber(String region){
        if(region==null||region.isEmpty()) return QCA_RegionUtil.REGION_GLOBAL;
        if(region.equalsIgnoreCase("global")) return QCA_RegionUtil.REGION_GLOBAL;
        else if(region.equalsIgnoreCase("china")) return QCA_RegionUtil.REGION_CHINA;
        return QCA_RegionUtil.REGION_GLOBAL;
    }

    public static boolean isInChina(Context context){

        return getCurrenttSelectRegionFromDB(context)== REGION_CHINA;
    }

    /**
     * A null context, a missing preference entry or any exception all read as 0, which is
     * REGION_GLOBAL.
     */
    public static int getCurrenttSelectRegionFromDB(Context context){
        if(context==null) return 0;
        int i;
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences(REGION_PREFERENCES_NAME,Context.MODE_PRIVATE);
            i= sharedPreferences.getInt(REGION_PREFERENCE_KEY_SELECT, 0);

        }catch (Exception e){
            e.printStackTrace();
            i=0;
        }
        return i;

    }

    public static String getLinkTransfer(Context context, String link){
        if(context==null) return link;
        if(isInChina(context)){
            // replace changes every occurrence, not only the domain, e.g. "a.com/x.com" becomes
            // "a.cn/x.cn".
            link=link.replace(".com",".cn");
        }
        return link;
    }
}
