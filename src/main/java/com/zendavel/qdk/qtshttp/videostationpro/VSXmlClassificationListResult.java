/*
 * Holds a parsed classification list as parallel string lists, one per field, plus a status and an
 * item count that the parser raises at each subtype end; entry i of every list belongs to item i.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import java.util.ArrayList;

public class VSXmlClassificationListResult {
    private int mItemCount = 0;
    /**
     * Stays "-1" unless the response carries a status element.
     */
    private String mStatus = "-1";

    private ArrayList<String> mId = new ArrayList<String>();
    private ArrayList<String> mName = new ArrayList<String>();
    private ArrayList<String> mDbSource = new ArrayList<String>();
    private ArrayList<String> mDbLang = new ArrayList<String>();
    private ArrayList<String> mInternalSubType = new ArrayList<String>();


    public int getItemCount() {
        return mItemCount;
    }

    public void increaseItemCount() {
        mItemCount++;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public ArrayList<String> getId() {
        // Returns the live list, so changes made through it by a caller show up in this result.
        return mId;
    }

    public void setId(String mId) {
        // Appends rather than replaces: two calls add two entries, and the list size is what the
        // parser compares with the item count when padding.
        this.mId.add(mId);
    }

    public ArrayList<String> getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName.add(mName);
    }

    public ArrayList<String> getDbSource() {
        return mDbSource;
    }

    public void setDbSource(String mDbSource) {
        this.mDbSource.add(mDbSource);
    }

    public ArrayList<String> getDbLang() {
        return mDbLang;
    }

    public void setDbLang(String mDbLang) {
        this.mDbLang.add(mDbLang);
    }

    public ArrayList<String> getInternalSubType() {
        return mInternalSubType;
    }

    public void setInternalSubType(String mInternalSubType) {
        this.mInternalSubType.add(mInternalSubType);
    }
}
