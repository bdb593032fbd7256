package com.zendavel.qsync.common.videoplaybackprocess;

import java.net.URLConnection;

/**
 * How a video is played: the chosen resolution (0 original, 1 to 5 for 240p to 1080p), whether the
 * NAS transcodes it on the fly, and the URL VideoPlaybackProcess builds for it.
 */
public class VideoInfo {
    private int mResolution = 0;
    private boolean mRealTimeTranscode = false;
    private String mMediaURL = "";

    public VideoInfo(int resolution, boolean realTimeTranscode) {
        mResolution = resolution;
        mRealTimeTranscode = realTimeTranscode;
    }

    public int getResolution() {
        return mResolution;
    }

    public boolean isRealTimeTranscode() {
        return mRealTimeTranscode;
    }

    public String getMediaURL() {
        return mMediaURL;
    }

    public void setMediaURL(String mediaURL) {
        mMediaURL = mediaURL != null ? mediaURL : "";
    }

    /**
     * A transcoded stream is always mp4; the original file goes by the extension of its path, and
     * "" when that tells nothing (callers then fall back to the type of the file name).
     */
    public String getMimeType() {
        if (mResolution != 0 || mRealTimeTranscode) {
            return "video/mp4";
        }
        String path = mMediaURL;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        String mimeType = URLConnection.guessContentTypeFromName(path);
        return mimeType != null ? mimeType : "";
    }
}
