/*
 * Callbacks a host activity must implement: player control requests, playback state events, errors
 * and quality selection; QnapMiniPlayer rejects any activity lacking it when attached.
 */
package com.zendavel.media;

public interface IPlayerCallback {
    void encounterError();
    void backward();
    void forward();
    void pause();
    void play();
    void stop();
    void seek(long time);
    void next();
    void previous();
    void changeVolumn(int type);
    void hideActionBar(boolean visible);

    void onPlayerPlay();
    void onPlayerPause();
    void onPlayerStop();
    void onPlayerEnd();

    void onVideoOut();

    void handlePlayError();
    void onSelectQualityItem(int index, long time);
}
