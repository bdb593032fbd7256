/*
 * Builds the player controls from a layout and links them to the panel listener. Button presses
 * and seek-bar releases become listener calls, and the set methods push the player's state into
 * the views. The seek bar works in whole seconds, the listener in milliseconds. Two flags keep the
 * two directions apart: mTracking stops state updates from moving the thumb under the user's
 * finger, and mSettingQuality stops selections made by setQualityItems from being reported as user
 * choices. Every view is null until onCreateView runs, so each set method checks first.
 */
package com.zendavel.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Locale;

/**
 * The panel of layout qnap_player_panel: title, previous / play-pause / next, elapsed and total
 * time, a seek bar, the quality choice and (for a remote device) its volume.
 */
public class DefaultPlayerPanel extends PlayerPanel {
    private TextView mTitleView;
    private ImageButton mPlayPauseButton;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private TextView mTimeView;
    private SeekBar mSeekBar;
    private Spinner mQualitySpinner;
    private SeekBar mVolumeBar;
    /**
     * True from touch start to touch stop on the seek bar.
     */
    private boolean mTracking = false;
    /**
     * Set just before a change to the adapter or selection made in code; the next onItemSelected
     * clears it.
     */
    private boolean mSettingQuality = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        mView = inflater.inflate(R.layout.qnap_player_panel, container, false);
        mTitleView = (TextView) mView.findViewById(R.id.player_panel_title);
        mPlayPauseButton = (ImageButton) mView.findViewById(R.id.player_panel_play_pause);
        mPreviousButton = (ImageButton) mView.findViewById(R.id.player_panel_previous);
        mNextButton = (ImageButton) mView.findViewById(R.id.player_panel_next);
        mTimeView = (TextView) mView.findViewById(R.id.player_panel_time);
        mSeekBar = (SeekBar) mView.findViewById(R.id.player_panel_seekbar);
        mQualitySpinner = (Spinner) mView.findViewById(R.id.player_panel_quality);
        mVolumeBar = (SeekBar) mView.findViewById(R.id.player_panel_volume);

        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onPlayPauseClick();
            }
        });
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onPreviousClick();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onNextClick();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mTracking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Tracking ends before the seek is sent, so the next setProgress moves the thumb
                // again.
                mTracking = false;
                // The seek bar counts seconds.
                if (mListener != null) mListener.onSeekTo(seekBar.getProgress() * 1000L);
            }
        });
        mQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made by setQualityItems are no user choice.
                if (!mSettingQuality && mListener != null) mListener.onQualitySelected(position);
                // Cleared after every selection, by the user or not, so only the one change made
                // in code is held back.
                mSettingQuality = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return mView;
    }

    @Override
    public void setTitle(String title) {
        // A null title shows as empty text.
        if (mTitleView != null) mTitleView.setText(title != null ? title : "");
    }

    @Override
    public void setPlaying(boolean playing) {
        if (mPlayPauseButton != null) {
            mPlayPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            // The selected state follows playing along with the icon.
            mPlayPauseButton.setSelected(playing);
        }
    }

    @Override
    public void setProgress(long position, long duration) {
        if (mView == null) return;
        if (!mTracking) {
            // A duration of 95500 ms gives max 95 and a position of 30999 gives progress 30;
            // negative values become 0.
            mSeekBar.setMax((int) Math.max(0, duration / 1000));
            mSeekBar.setProgress((int) Math.max(0, position / 1000));
        }
        // The time text keeps updating even while the thumb is held.
        mTimeView.setText(formatTime(position) + " / " + formatTime(duration));
    }

    private static String formatTime(long time) {
        // 3725000 ms gives 3725 s and "1:02:05"; 65000 gives "01:05"; a negative time gives
        // "00:00".
        long seconds = Math.max(0, time / 1000);
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void setSeekEnabled(boolean enabled) {
        if (mSeekBar != null) mSeekBar.setEnabled(enabled);
    }

    @Override
    public void setNextPreviousEnabled(boolean enabled) {
        if (mView == null) return;
        // GONE, so the hidden buttons also take no space.
        mPreviousButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        mNextButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setQualityItems(String[] items, int index) {
        if (mQualitySpinner == null) return;
        // With no choice or just one there is nothing to pick, so the spinner is hidden.
        if (items == null || items.length <= 1) {
            mQualitySpinner.setVisibility(View.GONE);
            return;
        }
        mQualitySpinner.setVisibility(View.VISIBLE);
        // The adapter is rebuilt only when the list has changed; otherwise the current selection
        // stays.
        if (mQualitySpinner.getAdapter() == null || !sameItems(mQualitySpinner.getAdapter(), items)) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mView.getContext(), android.R.layout.simple_spinner_item, items);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSettingQuality = true;
            mQualitySpinner.setAdapter(adapter);
        }
        // Only a valid index that differs from the current one changes the selection.
        if (index >= 0 && index < items.length && mQualitySpinner.getSelectedItemPosition() != index) {
            mSettingQuality = true;
            mQualitySpinner.setSelection(index);
        }
    }

    private static boolean sameItems(SpinnerAdapter adapter, String[] items) {
        if (adapter.getCount() != items.length) return false;
        for (int i = 0; i < items.length; i++) {
            Object item = adapter.getItem(i);
            // Compares the items one by one with equals; two nulls count as equal.
            if (item == null ? items[i] != null : !item.equals(items[i])) return false;
        }
        return true;
    }

    @Override
    public void setVolume(int volume) {
        if (mVolumeBar == null) return;
        // The bar is shown whenever a volume is set.
        mVolumeBar.setVisibility(View.VISIBLE);
        mVolumeBar.setProgress(volume);
    }
}
