/*
 * Holds a device's play list as reported, filled through setters. Status starts at -1, so it reads
 * as not ok until set. The checksum and the item list can be set but have no getter here.
 */
package com.zendavel.qdk.qtshttp.qairplay;

import java.util.ArrayList;

/**
 * A device's play list: status (0 ok), message, the list's checksum (pl_md5), the item playing
 * and the items.
 */
public class PlayListStatus {
    private int mStatus = -1;
    private String mMessage = "";
    private String mPlMd5 = "";
    private String mCurrentItem = "";
    /**
     * Starts as an empty list; setMediaItems replaces it with the caller's list object itself.
     */
    private ArrayList<PlayItem> mMediaItems = new ArrayList<PlayItem>();

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPlMd5(String plMd5) {
        mPlMd5 = plMd5;
    }

    public String getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(String currentItem) {
        mCurrentItem = currentItem;
    }

    public void setMediaItems(ArrayList<PlayItem> mediaItems) {
        mMediaItems = mediaItems;
    }
}
