/*
 * Turns a NAS file's download path into a streaming viewer URL and hands it to
 * CommonResource.streamingVideoPlaybackProcess. process() swaps func=download for func=get_viewer
 * and reads the resolution code and real-time-transcode flag from VideoInfo. It then appends a
 * quality parameter whose form depends on those two values and on the session's firmware version.
 * The finished URL is written back into the same VideoInfo before playback starts. With
 * enableStreamProcess(false), process() only computes and stores the URL, so a caller can read it
 * through getVideoInfo without starting playback. Nothing happens when videoInfo is null. fileItem
 * must be set, because its path is read with no null check.
 */
package com.zendavel.qsync.common.videoplaybackprocess;

import android.app.Activity;

import com.zendavel.qsync.common.CommonResource;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;

public class VideoPlaybackProcess implements VideoProcessInterface{
    private Activity activity = null;
    private QCL_Session session = null;
    private QCL_FileItem fileItem = null;
    private VideoInfo videoInfo = null;
    /**
     * Defaults to true. When it is false, process() stops after storing the URL.
     */
    private Boolean isEnableStreamProcess = true;

    public VideoPlaybackProcess(Activity mActivity, QCL_Session mSession, QCL_FileItem mFileItem, VideoInfo mVideoInfo) {
        this.activity = mActivity;
        this.session = mSession;
        this.fileItem = mFileItem;
        this.videoInfo = mVideoInfo;
    }

    @Override
    public void process() {
        if(videoInfo!=null){
            String mediaUrl = fileItem.getPath();
            // Replaces every occurrence, not only the first.
            mediaUrl = mediaUrl.replace("func=download","func=get_viewer");
            int resolution = videoInfo.getResolution();
            boolean isNewFw = false;
            // isNewFw is set when compareNASFWversion("4.1.1", firmware) returns zero or more.
            // With no session it stays false, so the older parameter is used.
            if(session!=null && (QCL_FirmwareParserUtil.compareNASFWversion("4.1.1", session.getFirmwareVersion()) >= 0))
                isNewFw = true;
            boolean real_time_transcode = videoInfo.isRealTimeTranscode();

            // Codes 1 to 5 map to 240p, 360p, 480p, 720p and 1080p. For code 3: with transcode on
            // and newer firmware the URL gets "&s=480p", with transcode off it gets
            // "&format=mp4_480", and with transcode on but older firmware it gets "&rtt=1", which
            // carries no size. Any other code leaves the URL with only the func swap.
            switch (resolution) {
                case 1:
                    if(real_time_transcode) {
                        if(isNewFw)
                            mediaUrl += "&s=240p";
                        else
                        mediaUrl += "&rtt=1";
                    } else {
                        mediaUrl += "&format=mp4_240";
                    }
                    break;
                case 2:
                    if(real_time_transcode) {
                        if(isNewFw)
                            mediaUrl += "&s=360p";
                        else
                            mediaUrl += "&rtt=1";
                    } else {
                        mediaUrl += "&format=mp4_360";
                    }
                    break;
                case 3:
                    if(real_time_transcode) {
                        if(isNewFw)
                            mediaUrl += "&s=480p";
                        else
                            mediaUrl += "&rtt=1";
                    } else {
                        mediaUrl += "&format=mp4_480";
                    }
                    break;
                case 4:
                    if(real_time_transcode) {
                        if(isNewFw)
                            mediaUrl += "&s=720p";
                        else
                            mediaUrl += "&rtt=1";
                    } else {
                        mediaUrl += "&format=mp4_720";
                    }
                    break;
                case 5:
                    if(real_time_transcode) {
                        if(isNewFw)
                            mediaUrl += "&s=1080p";
                        else
                            mediaUrl += "&rtt=1";
                    } else {
                        mediaUrl += "&format=mp4_1080";
                    }
                    break;
                default:
                    break;
            }
            // Stored even when no parameter was appended, so VideoInfo always holds the get_viewer
            // form after process().
            videoInfo.setMediaURL(mediaUrl);
            if(isEnableStreamProcess)
                CommonResource.streamingVideoPlaybackProcess(activity, session, fileItem, videoInfo);
        }

    }

    public QCL_FileItem getFileItem() {
        return fileItem;
    }

    public void setFileItem(QCL_FileItem fileItem) {
        this.fileItem = fileItem;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }

    public void setVideoInfo(VideoInfo videoInfo) {
        this.videoInfo = videoInfo;
    }

    public boolean isEnableStreamProcess() {
        return isEnableStreamProcess;
    }

    public void enableStreamProcess(boolean enableStreamProcess) {
        isEnableStreamProcess = enableStreamProcess;
    }
}
