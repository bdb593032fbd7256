/*
 * Holds one analytics record as a key-to-value map. The constructor seeds the map with the record
 * type and time, callers add more fields with put, and QCA_BaseJsonTransfer writes the map out as
 * one JSON object.
 */
package com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.datastruct;

import com.lanmetro.qnapcloudanalyticslibrary.jsonhelper.definevalue.QCA_DataDefine;

import java.util.HashMap;
import java.util.Map;

public class QCA_RecordDataMap {
    public Map<String, Object> objectMap=new HashMap<>();

    public QCA_RecordDataMap(String recordType, String recordTime){
        if(objectMap==null) objectMap=new HashMap<>();
        objectMap.put(QCA_DataDefine.KEY_RECORDTYPE, recordType);
        objectMap.put(QCA_DataDefine.KEY_RECORDTIME, recordTime);
    }

    public void put(String key, Object value){
        if(objectMap==null) objectMap=new HashMap<>();
        objectMap.put(key,value);
    }

    public Object get(String key){
        if(objectMap==null) return "";
        return objectMap.get(key);
    }


}
