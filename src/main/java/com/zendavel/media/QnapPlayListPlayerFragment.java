package com.zendavel.media;

import android.os.Bundle;
import android.view.View;

/**
 * The player of a play list: previous and next are offered, and the controllers of the app
 * (Chromecast, the video streaming) drive its title, state, quality and volume. While the media
 * plays on a Chromecast, the local player holds and the panel shows the remote state.
 */
public class QnapPlayListPlayerFragment extends QnapPlayerFragment {

    public static QnapPlayListPlayerFragment newInstance(PlayerPanel panel, String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam) {
        QnapPlayListPlayerFragment fragment = new QnapPlayListPlayerFragment();
        setUp(fragment, panel, url, title, qualityItems, qualityIndex, multiZoneParam);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        enableNextPrevious(true);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Shows a state reported by the remote device (PLAYER_STATE_*); the local player is not
     * touched.
     */
    public void setPlayerState(int state) {
        mPlayerState = state;
        if (mPanel != null) mPanel.setPlaying(state == PLAYER_STATE_PLAYING);
    }

    public void setVolumeSeekBarValue(int volume) {
        if (mPanel != null) mPanel.setVolume(volume);
    }

    public void showControlBarLayout(boolean show) {
        showPanel(show);
    }

    /**
     * casting: the media plays on a Chromecast, so local playback pauses and the panel's
     * actions go to the host.
     */
    public void updateChromecastUIStatus(boolean casting) {
        if (casting && isPlaying()) {
            pause();
        }
        mRemotePlaying = casting;
        if (casting) {
            showPanel(true);
        }
    }

    public void updatePlayerTitle(String title) {
        mTitle = title;
        if (mPanel != null) mPanel.setTitle(title);
    }

    /**
     * Undoes a quality choice the host could not play.
     */
    public void resetQualityToLastSelectValue() {
        mQualityIndex = mLastQualityIndex;
        if (mPanel != null) mPanel.setQualityItems(mQualityItems, mQualityIndex);
    }
}
