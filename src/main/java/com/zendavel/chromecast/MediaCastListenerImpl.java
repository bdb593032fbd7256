package com.zendavel.chromecast;

import com.google.android.gms.cast.CastDevice;

/**
 * Receives ChromeCastManager's events; every event is ignored unless overridden. Player states
 * are those of com.google.android.gms.cast.MediaStatus; times are in milliseconds.
 */
public class MediaCastListenerImpl {
    public void onDeviceConnected(CastDevice castDevice) {
    }

    public void onDeviceDisconnected() {
    }

    /**
     * A request to the device failed: what it was (resId), the status code and the request type.
     */
    public void onFailed(String resId, int statusCode, int type) {
    }

    /**
     * The device asks the app for the media to play (a session was joined).
     */
    public void onRemoteMediaInvoke() {
    }

    public void onRemoteMediaPlayerMetadataUpdated(int playerState) {
    }

    public void onRemoteMediaPlayerStatusUpdated(int playerState) {
    }

    public void updateMediaStatus(int mediaStatus) {
    }

    public void updateSeekbar(int position, int duration) {
    }

    public void onMediaPlayEnd() {
    }

    public void onVolumeChanged(double value) {
    }
}
