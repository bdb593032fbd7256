package com.zendavel.chromecast;

/**
 * The media sent to a Chromecast: where the receiver fetches it, its type, title and picture.
 */
public class CastMediaItem {
    private String mFileUrl = "";
    private String mImageUrl = "";
    private String mMimeType = "";
    private String mTitle = "";

    public String getFileUrl() {
        return mFileUrl;
    }

    public void setFileUrl(String fileUrl) {
        mFileUrl = fileUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeaType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
