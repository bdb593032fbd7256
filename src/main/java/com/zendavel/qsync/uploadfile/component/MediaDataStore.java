/*
 * Holds one media record (id, data string, type, and modification time formatted as text) and
 * orders records by that time text.
 */
package com.zendavel.qsync.uploadfile.component;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MediaDataStore implements Comparable<MediaDataStore> {
    private int mID = 0;
    private String mData = "";
    private String mDateModified = "";
    private String mType = "";

    public int getID()
    {
        return mID;
    }
    public void setID(int id)
    {
        mID = id;
    }

    public String getData()
    {
        return mData;
    }
    public void setData(String data)
    {
        mData = data;
    }

    public String getDateModified()
    {
        return mDateModified;
    }
    /**
     * The time is taken in seconds and multiplied by 1000 for Date; for example, 60 becomes 60000
     * ms. It is formatted with the default locale and time zone.
     */
    public void setDateModified(long time)
    {
        Date dateTmp = new Date(1000L * time);
        mDateModified = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(dateTmp);
    }

    public String getType()
    {
        return mType;
    }
    public void setType(String type)
    {
        mType = type;
    }

    @Override
    public int compareTo(MediaDataStore another) {
        if(mDateModified.equals(""))
            throw new IllegalArgumentException();

        return mDateModified.compareTo(another.getDateModified());
    }

}
