/*
 * Base for the player's control panel: a subclass builds mView in onCreateView, the abstract set
 * methods take in the player's state, and user actions go out through the one
 * OnPanelActionListener.
 */
package com.zendavel.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The controls shown over the player: the player fragment puts the panel's view over the video,
 * feeds it the state, and gets the user's actions through OnPanelActionListener.
 */
public abstract class PlayerPanel {
    /**
     * Times are in milliseconds; DefaultPlayerPanel turns its seconds into them.
     */
    public interface OnPanelActionListener {
        void onPlayPauseClick();

        void onSeekTo(long time);

        void onNextClick();

        void onPreviousClick();

        /**
         * An index into the items last passed to setQualityItems.
         */
        void onQualitySelected(int index);
    }

    /**
     * Null until a subclass's onCreateView sets it.
     */
    protected View mView = null;
    /**
     * May be null, so the subclass checks it before each call.
     */
    protected OnPanelActionListener mListener = null;

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    public void setOnPanelActionListener(OnPanelActionListener listener) {
        mListener = listener;
    }

    public View getView() {
        return mView;
    }

    /**
     * Does nothing before the view exists.
     */
    public void show(boolean show) {
        if (mView != null) {
            mView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False before the view exists.
     */
    public boolean isShown() {
        return mView != null && mView.getVisibility() == View.VISIBLE;
    }

    public abstract void setTitle(String title);

    public abstract void setPlaying(boolean playing);

    public abstract void setProgress(long position, long duration);

    public abstract void setSeekEnabled(boolean enabled);

    public abstract void setNextPreviousEnabled(boolean enabled);

    public abstract void setQualityItems(String[] items, int index);

    public abstract void setVolume(int volume);
}
