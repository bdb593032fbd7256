package com.lanmetro.common.library.parser;

import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values out of a JSON object answer. A missing key, or an answer that is no JSON object,
 * gives "" (or 0, or null for an array), never an exception.
 */
public class QCL_JsonParser {

    private JSONObject mJsonObject = null;
    private JSONArray mJsonArray = null;

    public QCL_JsonParser(String json) {
        try {
            mJsonObject = new JSONObject(json);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * @param arrayTag the key of the array that getTagValueByIndex reads
     */
    public QCL_JsonParser(String json, String arrayTag) {
        this(json);
        mJsonArray = getJsonArray(arrayTag);
    }

    public boolean hasTagValue(String tag) {
        return mJsonObject != null && mJsonObject.has(tag) && !mJsonObject.isNull(tag);
    }

    /** @return the value of tag as text, "" when it is missing. */
    public String getTagValue(String tag) {
        if (!hasTagValue(tag)) {
            return "";
        }
        return mJsonObject.optString(tag, "");
    }

    /** @return the value of tag as a number, 0 when it is missing or no number. */
    public int getTagIntegerValue(String tag) {
        if (!hasTagValue(tag)) {
            return 0;
        }
        return mJsonObject.optInt(tag, 0);
    }

    /** @return the array under tag, null when there is none. */
    public JSONArray getJsonArray(String tag) {
        return mJsonObject != null ? mJsonObject.optJSONArray(tag) : null;
    }

    public int getJsonArrayLength(String tag) {
        JSONArray array = getJsonArray(tag);
        return array != null ? array.length() : 0;
    }

    /**
     * @return the value of tag in the index-th object of the array named in the constructor, ""
     * when there is none.
     */
    public String getTagValueByIndex(String tag, int index) {
        if (mJsonArray == null) {
            return "";
        }
        JSONObject item = mJsonArray.optJSONObject(index);
        if (item == null || item.isNull(tag)) {
            return "";
        }
        return item.optString(tag, "");
    }
}
