/*
 * Holds one device's playback state, filled field by field through setters. Status starts at -1,
 * so an object whose status was never set does not read as 0. The play item id and pl_md5 can be
 * set but have no getter here.
 */
package com.zendavel.qdk.qtshttp.qairplay;

/**
 * What a device is playing: status (0 ok), message, play item id, duration and position, the
 * current item and the play list's checksum (pl_md5).
 */
public class DeviceStatus {
    private int mStatus = -1;
    private String mMessage = "";
    private String mPlayitemID = "";
    /**
     * Duration and position are kept as strings, in whatever form they were set.
     */
    private String mDuration = "";
    private String mPosition = "";
    private String mCurrentItem = "";
    private String mPlMd5 = "";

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

    public void setPlayitemID(String playitemID) {
        mPlayitemID = playitemID;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public String getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(String currentItem) {
        mCurrentItem = currentItem;
    }

    public void setPlMd5(String plMd5) {
        mPlMd5 = plMd5;
    }
}
