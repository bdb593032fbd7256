/*
 * Holds one album as its id, name and bucket id text plus a selected flag, read and written
 * through plain getter and setter pairs with no checks.
 */
package com.lanmetro.common.library.database.data;

/**
 * One album (media bucket) of the device chosen for auto upload.
 */
public class QCL_DeviceAlbumItem {
    private String mAlbumId = "";
    private String mAlbumName = "";
    private String mBucketId = "";
    /**
     * Starts unselected; the text fields start as "" but the setters store null as given.
     */
    private boolean mSelect = false;

    public String getAlbumId() {
        return mAlbumId;
    }

    public void setAlbumId(String albumId) {
        mAlbumId = albumId;
    }

    public String getAlbumName() {
        return mAlbumName;
    }

    public void setAlbumName(String albumName) {
        mAlbumName = albumName;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public void setBucketId(String bucketId) {
        mBucketId = bucketId;
    }

    public boolean isSelect() {
        return mSelect;
    }

    public void setSelect(boolean select) {
        mSelect = select;
    }
}
