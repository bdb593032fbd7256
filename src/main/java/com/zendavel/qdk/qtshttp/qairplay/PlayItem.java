/*
 * Holds one play list entry, filled through setters. Every field has a default: strings are "",
 * photo duration is 0 and the effect is None, so an unset field reads as empty rather than null.
 * The extension can be set but has no getter here.
 */
package com.zendavel.qdk.qtshttp.qairplay;

/**
 * An entry of a device's play list as the NAS reports it.
 */
public class PlayItem {
    private String mID = "";
    private String mMediaType = "";
    private String mFileURL = "";
    private String mName = "";
    private String mExtenstion = "";
    /**
     * 0 here matches MediaItem's meaning of the default photo duration.
     */
    private int mPhotoDuration = 0;
    private QAirPlay.PhotoTransitionEffect mPhotoEffect = QAirPlay.PhotoTransitionEffect.None;

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaType(String mediaType) {
        mMediaType = mediaType;
    }

    public String getFileURL() {
        return mFileURL;
    }

    public void setFileURL(String fileURL) {
        mFileURL = fileURL;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setExtenstion(String extenstion) {
        mExtenstion = extenstion;
    }

    public int getPhotoDuration() {
        return mPhotoDuration;
    }

    public void setPhotoDuration(int photoDuration) {
        mPhotoDuration = photoDuration;
    }

    public QAirPlay.PhotoTransitionEffect getPhotoEffect() {
        return mPhotoEffect;
    }

    public void setPhotoEffect(QAirPlay.PhotoTransitionEffect photoEffect) {
        mPhotoEffect = photoEffect;
    }
}
