/*
 * Holds a renderer's playback state as plain text fields. They are filled one at a time through
 * the setters, or all at once by copying another status with setDmcPlayerStatus.
 */
package com.lanmetro.common.library.datastruct.multizone;

/**
 * The playback state of a renderer as the NAS reports it; every value is the text the NAS sent.
 */
public class QCL_DmcPlayerStatus {

    /**
     * Every field starts as an empty string rather than null, so a status the NAS never filled
     * still reads as blank text. The setters store whatever they are given, including null, which
     * then replaces that default.
     */
    private String mDeviceName = "";
    private String mAppType = "";
    private String mPlayerType = "";
    private String mPlayerState = "";
    private String mStatus = "";
    private String mPlayMode = "";
    private String mPlaylistTitle = "";
    private String mPlayListOwner = "";
    private String mPlayListTag = "";
    private String mCurrTrack = "";
    private String mTotalTracks = "";
    private String mTrackType = "";
    private String mTrackContent = "";
    private String mTrackContentType = "";
    private String mCurrTime = "";
    private String mTotalTime = "";
    private String mVolume = "";
    private String mMute = "";
    private String mMsg = "";

    /** Takes over every value of status; a null status leaves this one as it is. */
    public void setDmcPlayerStatus(QCL_DmcPlayerStatus status) {
        // A null source is ignored rather than clearing the fields, so the values already held
        // stay as they were.
        if (status == null) {
            return;
        }
        // Copies the String references field by field. The result is a snapshot: later setter
        // calls on status reassign its own fields and do not reach this object.
        mDeviceName = status.mDeviceName;
        mAppType = status.mAppType;
        mPlayerType = status.mPlayerType;
        mPlayerState = status.mPlayerState;
        mStatus = status.mStatus;
        mPlayMode = status.mPlayMode;
        mPlaylistTitle = status.mPlaylistTitle;
        mPlayListOwner = status.mPlayListOwner;
        mPlayListTag = status.mPlayListTag;
        mCurrTrack = status.mCurrTrack;
        mTotalTracks = status.mTotalTracks;
        mTrackType = status.mTrackType;
        mTrackContent = status.mTrackContent;
        mTrackContentType = status.mTrackContentType;
        mCurrTime = status.mCurrTime;
        mTotalTime = status.mTotalTime;
        mVolume = status.mVolume;
        mMute = status.mMute;
        mMsg = status.mMsg;
    }

    /**
     * Each setter stores its argument unchanged, with no trimming or checking, and touches no
     * other field.
     */
    public void setDeviceName(String deviceName) { mDeviceName = deviceName; }

    public void setAppType(String appType) { mAppType = appType; }

    public void setPlayerType(String playerType) { mPlayerType = playerType; }

    public void setPlayerState(String playerState) { mPlayerState = playerState; }

    public void setStatus(String status) { mStatus = status; }

    public void setPlayMode(String playMode) { mPlayMode = playMode; }

    public void setPlaylistTitle(String playlistTitle) { mPlaylistTitle = playlistTitle; }

    public void setPlayListOwner(String playListOwner) { mPlayListOwner = playListOwner; }

    public void setPlayListTag(String playListTag) { mPlayListTag = playListTag; }

    public void setCurrTrack(String currTrack) { mCurrTrack = currTrack; }

    public void setTotalTracks(String totalTracks) { mTotalTracks = totalTracks; }

    public void setTrackType(String trackType) { mTrackType = trackType; }

    public void setTrackContent(String trackContent) { mTrackContent = trackContent; }

    public void setTrackContentType(String trackContentType) { mTrackContentType = trackContentType; }

    public void setCurrTime(String currTime) { mCurrTime = currTime; }

    public void setTotalTime(String totalTime) { mTotalTime = totalTime; }

    public void setVolume(String volume) { mVolume = volume; }

    public void setMute(String mute) { mMute = mute; }

    public void setMsg(String msg) { mMsg = msg; }
}
