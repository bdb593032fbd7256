/*
 * Builds the JSON text for a batch of analytics records by string concatenation. getJsonData joins
 * a context object, built from the device's Android build, package info and locale, with a records
 * array holding one object per QCA_RecordDataMap. Every field goes through a getRecordSubDataJson
 * overload: Strings are escaped and quoted, while other values are written unquoted as their text.
 * No JSON library is involved, so braces and commas are placed by hand, and each builder must keep
 * them balanced.
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.datastruct.QCA_RecordDataMap;
import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.definevalue.QCA_DataDefine;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class QCA_BaseJsonTransfer {
    final public static String TAG="JsonTransfer";
    final public static String COMMA=",";

    public static String getJsonData(Context context, List<QCA_RecordDataMap> recordDataMap){
        // A null or empty list yields an empty string, not an empty object.
        if(recordDataMap==null|| recordDataMap.isEmpty()) return "";

        String json="{";
        json+=getContextJson(context);
        json+=COMMA;
        json+=getRecoredsJson(recordDataMap);
        json+="}";
        return json;
    }

    private static String getContextJson(Context context){
        String json="\"context\":{";

        // An exception ends the field list where it happened, but the closing brace is still
        // added. For example, if getPackageInfo throws, the result is "context":{}.
        try {
            PackageInfo packageInfo=null;
            // A null context leaves packageInfo null, which makes app_version an empty string.
            if(context!=null) packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            json+=getRecordSubDataJson(QCA_DataDefine.KEY_OS_NAME, QCA_DataDefine.OS_NAME_ANDROID);
            json+=COMMA;
            json+=getRecordSubDataJson(QCA_DataDefine.KEY_OS_VERSION, "Android "+Build.VERSION.RELEASE);
            json+=COMMA;
            json+=getRecordSubDataJson(QCA_DataDefine.KEY_DEVICE_NAME, Build.MANUFACTURER+" "+ Build.MODEL);
            json+=COMMA;
            json+=getRecordSubDataJson(QCA_DataDefine.KEY_DEVICE_UUID, QCA_AnalyticsHelper.getEncodeAndroidId(context));
            json+=COMMA;
            json+=getRecordSubDataJson(QCA_DataDefine.KEY_APP_VERSION, packageInfo!=null?packageInfo.versionName:"");
            json+=COMMA;


            json+=getRecordSubDataJson(QCA_DataDefine.KEY_APP_LANGUAGE, Locale.getDefault().getLanguage());


        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

        json+="}";
        return json;
    }



    private static String getRecoredsJson(List<QCA_RecordDataMap> recordDataMap){
        if(recordDataMap==null || recordDataMap.isEmpty()) return "";
        String json="\"records\" : [";
        int count=recordDataMap.size();
        boolean first=true;
        for (int i = 0; i < count; i++) {
            String record=getRecoredJson(recordDataMap.get(i));
            // Null records and records with an empty map are skipped. If all are skipped, the
            // array is written as [].
            if(record.isEmpty()) continue;
            // Commas go only between non-empty records, so three records get two commas.
            if(!first) json+=COMMA;
            json+=record;
            first=false;
        }
        json+="]";
        return json;
    }

    private static String getRecoredJson(QCA_RecordDataMap recordData){
        if(recordData==null || recordData.objectMap.isEmpty()) return "";

        Map<String,Object> objectMap=recordData.objectMap;
        int count=objectMap.size();
        int position=0;

        String json="{";

        // HashMap iteration order is unspecified, so field order varies between objects, and
        // record_type is not guaranteed to come first.
        for (String key:objectMap.keySet()){
            Object value=objectMap.get(key);
            try {

                if(value instanceof String){
                    json+=getRecordSubDataJson(key,(String)value);
                }else{
                    // value has static type Object here, so this picks the Object overload, which
                    // appends String.valueOf(value) unquoted. For example, Boolean true becomes
                    // "use_ssl":true, and null becomes "key":null.
                    json+=getRecordSubDataJson(key,value);
                }
                // The comma depends only on position, so three entries get two commas. position
                // still advances when an entry throws.
                if(position<(count-1)) json+=COMMA;
            }catch (Exception e){
                e.printStackTrace();
            }
            position++;
        }

        json+="}";
        return json;
    }

    /**
     * The value is placed between quotes with JSON escaping; a null value becomes the text null
     * inside the quotes.
     */
    private static String getRecordSubDataJson(String key,String value){
        String str="";
        str+="\"";
        str+=key;
        str+="\":\"";
        str+=escapeJson(value);
        str+="\"";
        return str;
    }

    private static String escapeJson(String value){
        if(value==null) return null;
        StringBuilder sb=new StringBuilder();
        for(char c: value.toCharArray()){
            switch(c){
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if(c<0x20) sb.append(String.format(Locale.US,"\\u%04x",(int)c));
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String getRecordSubDataJson(String key,int value){
        String str="";
        str+="\"";
        str+=key;
        str+="\":";
        str+=value;
        return str;
    }

    private static String getRecordSubDataJson(String key,boolean value){
        String str="";
        str+="\"";
        str+=key;
        str+="\":";
        str+=value;
        return str;
    }

    private static String getRecordSubDataJson(String key,Object value){
        String str="";
        str+="\"";
        str+=key;
        str+="\":";
        str+=value;
        return str;
    }
}
