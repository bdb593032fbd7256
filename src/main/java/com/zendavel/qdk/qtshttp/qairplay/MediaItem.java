package com.zendavel.qdk.qtshttp.qairplay;

/**
 * A file to add to a device's play list: its name, its URL on the NAS and its type ("photo" is
 * shown for getPhotoDuration seconds, 0 for the default, with getPhotoEffect; any other type is
 * played).
 */
public class MediaItem {
    private String mName;
    private String mFileURL;
    private String mMediaType;
    private int mPhotoDuration;
    private QAirPlay.PhotoTransitionEffect mPhotoEffect;

    public MediaItem(String name, String fileURL, String mediaType, int photoDuration, QAirPlay.PhotoTransitionEffect photoEffect) {
        mName = name;
        mFileURL = fileURL;
        mMediaType = mediaType;
        mPhotoDuration = photoDuration;
        mPhotoEffect = photoEffect;
    }

    public String getName() {
        return mName;
    }

    public String getFileURL() {
        return mFileURL;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public int getPhotoDuration() {
        return mPhotoDuration;
    }

    public QAirPlay.PhotoTransitionEffect getPhotoEffect() {
        return mPhotoEffect;
    }
}
