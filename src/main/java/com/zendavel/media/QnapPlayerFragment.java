/*
 * Plays a url through an IMediaPlayer from QMediaPlayerFactory, with a PlayerPanel drawn over a
 * SurfaceView. setUp stores the arguments in a Bundle, and onViewCreated hands them to
 * playLocation, which either opens a local player through openLocation or switches to multi-zone
 * mode. Player events (onPrepared, onCompletion, onError) call setState, which repaints the
 * panel's play button and restarts mProgressRunnable. The runnable keeps reposting itself every
 * 500 ms only while the state is PLAYING. Panel actions come back through the
 * OnPanelActionListener methods, and the host is reached only when the activity implements
 * IPlayerCallback. Shown positions add mSeekOffset, because a stream may begin part way into the
 * media.
 */
package com.zendavel.media;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetro.debugtools.DebugLog;
import com.zendavel.playerlibrary.IMediaPlayer;
import com.zendavel.playerlibrary.QMediaPlayerFactory;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a video or audio url through the Android media player, with a PlayerPanel over it. In
 * multi-zone mode (the media plays on another device) nothing plays here: the panel shows the
 * device's time and its actions go to the host's IPlayerCallback. Times are in milliseconds.
 */
public class QnapPlayerFragment extends Fragment implements IPlayerFunc, IMediaPlayer.Listener,
        SurfaceHolder.Callback, PlayerPanel.OnPanelActionListener {
    /**
     * Values of mPlayerState. Only PLAYER_STATE_PLAYING shows the panel as playing and keeps the
     * progress runnable repeating.
     */
    public static final int PLAYER_STATE_STOPPED = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_ENDED = 24;

    /**
     * Delay in milliseconds between progress refreshes while playing.
     */
    private static final int PROGRESS_INTERVAL = 500;

    /**
     * Set by setUp, or replaced by a DefaultPlayerPanel in onCreateView. Outside onCreateView each
     * use checks for null, since host calls such as playLocation may come before the view exists.
     */
    protected PlayerPanel mPanel = null;
    /**
     * Created by openLocation and dropped by releasePlayer. enableMultiZoneMode releases it, and
     * nothing reopens it while mMultiZoneParam is set, so it stays null in multi-zone mode.
     */
    private IMediaPlayer mMediaPlayer = null;
    /**
     * Held between surfaceCreated and surfaceDestroyed, so a player opened while the surface
     * exists gets its display at once.
     */
    private SurfaceHolder mSurfaceHolder = null;
    private View mLoadingView = null;
    private TextView mSubtitleView = null;
    /**
     * Runs mProgressRunnable on the main thread. onDestroyView clears everything pending on it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The url last opened or given for multi-zone mode, kept so the play button,
     * disableMultiZoneMode and a rebuilt view can reopen it. A non-null value also tells
     * onViewCreated that the arguments were already applied.
     */
    private String mLocation = null;
    protected String mTitle = null;
    protected String[] mQualityItems = null;
    protected int mQualityIndex = 0;
    /**
     * The quality index before the latest onQualitySelected, restored by
     * resetQualityToLastSelectValue in the play-list subclass.
     */
    protected int mLastQualityIndex = 0;
    /**
     * Non-null means multi-zone mode: times come from mMultiZonePlayTime and itemLength, and no
     * local player runs.
     */
    private MultiZoneParam mMultiZoneParam = null;
    /**
     * Last position reported by the other device. It starts at itemTime clamped to 0, and
     * disableMultiZoneMode resumes locally from it.
     */
    private long mMultiZonePlayTime = 0;
    /**
     * Where in the whole media the current stream begins. It is added to shown positions and
     * subtracted from seek targets, and each use treats a negative value as 0.
     */
    private long mSeekOffset = 0;
    /**
     * Position to seek to once the player is prepared, and onPrepared clears it. onDestroyView
     * saves the play time here so that a rebuilt view resumes there.
     */
    private long mStartTime = 0;
    /**
     * Set only by onPrepared, and cleared by releasePlayer, stop and onError. play, pause and
     * local seeks do nothing while it is false.
     */
    private boolean mPrepared = false;
    /**
     * Both are set by updateSeekControl: a locked seek is ignored, and a seek by host goes to
     * IPlayerCallback.seek.
     */
    private boolean mSeekLocked = false;
    private boolean mSeekByHost = false;
    /**
     * Kept so that a panel created later in onCreateView receives the setting.
     */
    private boolean mNextPreviousEnabled = false;
    /**
     * Set by the play-list subclass while casting. It makes isRemoteMode true and keeps onPrepared
     * from starting playback.
     */
    protected boolean mRemotePlaying = false;
    protected int mPlayerState = PLAYER_STATE_STOPPED;
    /**
     * Subtitle paths added so far. A player accepts them only once prepared, so onPrepared adds
     * them all again to each newly prepared player.
     */
    private final ArrayList<String> mSubtitleFiles = new ArrayList<String>();

    /**
     * setState always removes this runnable before posting it, so only one refresh chain runs at a
     * time.
     */
    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Any other state ends the chain after this last refresh, so a paused or stopped panel
            // keeps the final position.
            if (mPlayerState == PLAYER_STATE_PLAYING) {
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /**
     * The values travel in the arguments Bundle, so a fragment rebuilt by the system gets them
     * back.
     */
    public static QnapPlayerFragment newInstance(PlayerPanel panel, String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam) {
        QnapPlayerFragment fragment = new QnapPlayerFragment();
        setUp(fragment, panel, url, title, qualityItems, qualityIndex, multiZoneParam);
        return fragment;
    }

    /**
     * The panel is kept in the field only; a fragment rebuilt by the system gets a
     * DefaultPlayerPanel.
     */
    protected static void setUp(QnapPlayerFragment fragment, PlayerPanel panel, String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam) {
        fragment.mPanel = panel;
        // These keys must match the ones read back in onViewCreated.
        Bundle bundle = new Bundle();
        bundle.putString("itemLocation", url);
        bundle.putString("itemTitle", title);
        bundle.putStringArray("qualityItem", qualityItems);
        bundle.putInt("qualityIndex", qualityIndex);
        bundle.putSerializable("multiZoneParam", multiZoneParam);
        fragment.setArguments(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.qnap_player_fragment, container, false);
        SurfaceView surfaceView = (SurfaceView) rootView.findViewById(R.id.player_surface);
        // surfaceCreated and surfaceDestroyed attach and detach the player's display.
        surfaceView.getHolder().addCallback(this);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mPanel is always set by the time a click arrives. The host receives the same
                // flag to hide its action bar together with the panel.
                boolean show = !mPanel.isShown();
                showPanel(show);
                IPlayerCallback callback = getPlayerCallback();
                if (callback != null) callback.hideActionBar(show);
            }
        });
        mLoadingView = rootView.findViewById(R.id.player_loading);
        mSubtitleView = (TextView) rootView.findViewById(R.id.player_subtitle);

        if (mPanel == null) {
            mPanel = new DefaultPlayerPanel();
        }
        // The panel's view goes into this container, and its actions come back to this fragment.
        ViewGroup panelContainer = (ViewGroup) rootView.findViewById(R.id.player_panel_container);
        panelContainer.addView(mPanel.onCreateView(inflater, panelContainer));
        mPanel.setOnPanelActionListener(this);
        // Applies a next/previous setting made before the panel existed.
        mPanel.setNextPreviousEnabled(mNextPreviousEnabled);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // The arguments are applied only while mLocation is still null. Later, when the view is
        // rebuilt while the fragment lives, the saved location reopens locally from mStartTime,
        // which onDestroyView stored. In multi-zone mode nothing is reopened.
        if (bundle != null && mLocation == null) {
            playLocation(bundle.getString("itemLocation"), bundle.getString("itemTitle"), bundle.getStringArray("qualityItem"),
                    bundle.getInt("qualityIndex"), (MultiZoneParam) bundle.getSerializable("multiZoneParam"));
        } else if (mLocation != null && mMultiZoneParam == null && mMediaPlayer == null) {
            openLocation(mLocation, mStartTime);
        }
    }

    @Override
    public void onDestroyView() {
        // The position must be read before releasePlayer drops the player.
        if (mPrepared && mMediaPlayer != null) mStartTime = getPlayTime();
        releasePlayer();
        // Clears every pending post on the handler, not only the progress runnable.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    protected IPlayerCallback getPlayerCallback() {
        // Returns null when the activity does not implement IPlayerCallback, and every caller then
        // skips the host call.
        if (getActivity() instanceof IPlayerCallback) {
            return (IPlayerCallback) getActivity();
        }
        return null;
    }

    public void showPanel(boolean show) {
        if (mPanel != null) mPanel.show(show);
    }

    protected boolean isRemoteMode() {
        // Remote when another device plays (multi-zone) or while casting.
        return mMultiZoneParam != null || mRemotePlaying;
    }

    private void releasePlayer() {
        // The listener is detached before release, so events from the released player no longer
        // reach this fragment. mPlayerState is left as it was.
        mHandler.removeCallbacks(mProgressRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.setListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    /**
     * Starts the url from startTime on.
     */
    private void openLocation(String url, long startTime) {
        // The url and start time are stored even when the method returns early, so a later reopen
        // still uses them. It returns early when there is no url or the fragment has no context.
        releasePlayer();
        mLocation = url;
        mStartTime = startTime;
        if (url == null || url.length() <= 0 || getContext() == null) {
            return;
        }
        DebugLog.log("QnapPlayerFragment openLocation: " + url + ", from " + startTime);
        mMediaPlayer = QMediaPlayerFactory.getMediaPlayer(getContext(), QMediaPlayerFactory.MEDIAPLAYER_TYPE_ANDROID);
        mMediaPlayer.setListener(this);
        // Without a surface yet, the display is attached later in surfaceCreated.
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        try {
            mMediaPlayer.setDataSource(getContext(), Uri.parse(url));
            // The result arrives in onPrepared, which seeks to mStartTime and starts playback.
            mMediaPlayer.prepareAsync();
            if (mLoadingView != null) mLoadingView.setVisibility(View.VISIBLE);
        } catch (IOException | RuntimeException e) {
            DebugLog.log(e);
            // A failed setup takes the same path as a player error: unprepared, loading hidden,
            // STOPPED, and the host is told handlePlayError. mMediaPlayer stays set to the failed
            // player.
            onError(mMediaPlayer, 0, 0);
        }
    }

    private void setState(int state) {
        mPlayerState = state;
        // Restarting the runnable refreshes the progress at once for every state, and keeps it
        // repeating only for PLAYING.
        if (mPanel != null) mPanel.setPlaying(state == PLAYER_STATE_PLAYING);
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);
    }

    private void updateProgress() {
        if (mPanel != null) mPanel.setProgress(getPlayTimeWithAppendOffset(), getDurationWithAppendOffset());
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public void play() {
        // Ignored until onPrepared has run. The host is told onPlayerPlay only after the player
        // has started.
        if (mMediaPlayer == null || !mPrepared) {
            return;
        }
        mMediaPlayer.start();
        setState(PLAYER_STATE_PLAYING);
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.onPlayerPlay();
    }

    public void pause() {
        if (mMediaPlayer == null || !mPrepared) {
            return;
        }
        mMediaPlayer.pause();
        setState(PLAYER_STATE_PAUSED);
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.onPlayerPause();
    }

    /**
     * Works even when unprepared. It clears mPrepared, so onPlayPauseClick reopens the url from 0
     * afterwards.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        mPrepared = false;
        setState(PLAYER_STATE_STOPPED);
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.onPlayerStop();
    }

    /**
     * time counts from the start of the media. A locked seek does nothing; a seek the host
     * handles (a transcoded stream) goes to IPlayerCallback.seek.
     */
    public void seekTo(long time) {
        if (mSeekLocked) {
            return;
        }
        IPlayerCallback callback = getPlayerCallback();
        // Here the time goes to the host unchanged, as a whole-media position.
        if (isRemoteMode() || mSeekByHost) {
            if (callback != null) callback.seek(time);
            return;
        }
        if (mMediaPlayer != null && mPrepared) {
            // The target is made relative to the stream. For example, with the stream beginning at
            // 60000, a seek to 90000 becomes 30000, and a seek to 45000 clamps to 0.
            mMediaPlayer.seekTo(Math.max(0, time - Math.max(0, mSeekOffset)));
            updateProgress();
        }
    }

    @Override
    public long getPlayTime() {
        if (mMultiZoneParam != null) {
            // In multi-zone mode the last time reported by the device is returned.
            return mMultiZonePlayTime;
        }
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        if (mMultiZoneParam != null) {
            return mMultiZoneParam.itemLength;
        }
        return (mMediaPlayer != null) ? mMediaPlayer.getDuration() : 0;
    }

    /**
     * The play time within the whole media, for a stream that begins at the seek offset.
     */
    public long getPlayTimeWithAppendOffset() {
        if (mMultiZoneParam != null) {
            return getPlayTime();
        }
        // For example, with an offset of 60000 and the player at 5000, this returns 65000.
        // Multi-zone times are already whole-media, so no offset is added there.
        return Math.max(0, mSeekOffset) + getPlayTime();
    }

    public long getDurationWithAppendOffset() {
        if (mMultiZoneParam != null) {
            return getDuration();
        }
        return Math.max(0, mSeekOffset) + getDuration();
    }

    @Override
    public void playLocation(String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam) {
        // Plays from the start of the stream with a zero offset.
        playLocation(url, title, qualityItems, qualityIndex, multiZoneParam, 0);
    }

    @Override
    public void playLocation(String url, String title, String[] qualityItems, int qualityIndex, MultiZoneParam multiZoneParam, long time) {
        mTitle = title;
        mQualityItems = qualityItems;
        mQualityIndex = qualityIndex;
        // Resetting both indexes makes any later undo return to this quality.
        mLastQualityIndex = qualityIndex;
        // time is a seek offset, not a start position: the stream opens at 0 and the offset is
        // added to what is shown.
        mSeekOffset = time;
        if (mPanel != null) {
            mPanel.setTitle(title);
            mPanel.setQualityItems(qualityItems, qualityIndex);
        }
        if (multiZoneParam != null) {
            // Only the url is kept. disableMultiZoneMode opens it later.
            mLocation = url;
            enableMultiZoneMode(multiZoneParam);
        } else {
            mMultiZoneParam = null;
            openLocation(url, 0);
        }
    }

    @Override
    public void updateMultiZonePlayTime(long time) {
        mMultiZonePlayTime = time;
        // Only the panel changes; no local player runs in this mode.
        updateProgress();
    }

    @Override
    public void updateSeekOffset(long offset) {
        mSeekOffset = offset;
        updateProgress();
    }

    @Override
    public void changeLocation(String url, long time, boolean change) {
        // A new url starts a new stream, so the offset is cleared. change true starts from time,
        // and false starts from 0.
        mSeekOffset = 0;
        if (mMultiZoneParam != null) {
            mLocation = url;
            return;
        }
        openLocation(url, change ? time : 0);
    }

    @Override
    public void changeLocation(String url) {
        changeLocation(url, 0, false);
    }

    @Override
    public void enableNextPrevious(boolean enable) {
        mNextPreviousEnabled = enable;
        if (mPanel != null) mPanel.setNextPreviousEnabled(enable);
    }

    /**
     * Local playback takes over where the other device was.
     */
    @Override
    public void disableMultiZoneMode() {
        // Does nothing unless multi-zone mode is on. It resumes from the device's last reported
        // position.
        if (mMultiZoneParam == null) {
            return;
        }
        mMultiZoneParam = null;
        openLocation(mLocation, mMultiZonePlayTime);
    }

    @Override
    public void enableMultiZoneMode(MultiZoneParam multiZoneParam) {
        if (multiZoneParam == null) {
            return;
        }
        // Drops any local player before the device's values take over.
        releasePlayer();
        mMultiZoneParam = multiZoneParam;
        mMultiZonePlayTime = Math.max(0, multiZoneParam.itemTime);
        if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
        if (mPanel != null) mPanel.setVolume(multiZoneParam.volume);
        updateProgress();
    }

    /**
     * The player itself opens no setting dialogs; the quality choice closes with the panel.
     */
    @Override
    public void dismissAllSettingDlg() {
    }

    @Override
    public void updateSeekControl(boolean seek, boolean autoRotate) {
        mSeekLocked = seek;
        mSeekByHost = autoRotate;
        // seek true locks seeking and disables the panel's seek control. autoRotate true routes
        // seeks to the host.
        if (mPanel != null) mPanel.setSeekEnabled(!seek);
    }

    @Override
    public void setImportSubtitle(String filePath, String displayName, boolean first) {
        // first true clears the list and the shown text. A following null or empty path then ends
        // the call, so (empty, first) removes every subtitle.
        if (first) {
            mSubtitleFiles.clear();
            if (mSubtitleView != null) mSubtitleView.setText("");
        }
        if (filePath == null || filePath.length() <= 0) {
            return;
        }
        mSubtitleFiles.add(filePath);
        // Unprepared players get the file later, in onPrepared.
        if (mPrepared && mMediaPlayer != null) {
            mMediaPlayer.addSubtitle(filePath);
        }
    }

    // IMediaPlayer.Listener

    @Override
    public void onPrepared(IMediaPlayer player) {
        mPrepared = true;
        if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
        // Subtitles go in before the seek and the start, so they apply from the first frame shown.
        for (String subtitle : mSubtitleFiles) {
            player.addSubtitle(subtitle);
        }
        if (mStartTime > 0) {
            player.seekTo(mStartTime);
            // Cleared so that a later prepare does not seek here again.
            mStartTime = 0;
        }
        // While casting, the local player stays paused at the position.
        if (mRemotePlaying) {
            setState(PLAYER_STATE_PAUSED);
        } else {
            play();
        }
    }

    @Override
    public void onCompletion(IMediaPlayer player) {
        setState(PLAYER_STATE_ENDED);
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.onPlayerEnd();
    }

    @Override
    public void onSeekComplete(IMediaPlayer player) {
        // Refreshes at once, so a paused panel shows the new position without waiting for the
        // runnable.
        updateProgress();
    }

    @Override
    public boolean onError(IMediaPlayer player, int what, int extra) {
        DebugLog.log("QnapPlayerFragment onError what: " + what + ", extra: " + extra);
        // Returns true so the error counts as handled. Clearing mPrepared makes the play button
        // reopen the url.
        mPrepared = false;
        if (mLoadingView != null) mLoadingView.setVisibility(View.GONE);
        setState(PLAYER_STATE_STOPPED);
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.handlePlayError();
        return true;
    }

    @Override
    public void onSubtitleText(IMediaPlayer player, String text) {
        // A null text clears the subtitle.
        if (mSubtitleView != null) mSubtitleView.setText(text != null ? text : "");
    }

    // SurfaceHolder.Callback

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
        // The player keeps running without a display until surfaceCreated attaches a new one.
        if (mMediaPlayer != null) mMediaPlayer.setDisplay(null);
    }

    // PlayerPanel.OnPanelActionListener

    @Override
    public void onPlayPauseClick() {
        if (isRemoteMode()) {
            // Without a host nothing happens. The local state flips at once on mPlayerState,
            // without waiting for the device to report.
            IPlayerCallback callback = getPlayerCallback();
            if (callback == null) return;
            if (mPlayerState == PLAYER_STATE_PLAYING) {
                callback.pause();
                setState(PLAYER_STATE_PAUSED);
            } else {
                callback.play();
                setState(PLAYER_STATE_PLAYING);
            }
            return;
        }
        if (mPlayerState == PLAYER_STATE_PLAYING) {
            pause();
        } else if (mPrepared) {
            play();
        } else {
            openLocation(mLocation, 0);
        }
    }

    @Override
    public void onSeekTo(long time) {
        seekTo(time);
    }

    @Override
    public void onNextClick() {
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.next();
    }

    @Override
    public void onPreviousClick() {
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.previous();
    }

    @Override
    public void onQualitySelected(int index) {
        // Choosing the current quality does nothing. Otherwise the old index is kept for undo, and
        // the host gets the new index with the current whole-media position.
        if (index == mQualityIndex) {
            return;
        }
        mLastQualityIndex = mQualityIndex;
        mQualityIndex = index;
        IPlayerCallback callback = getPlayerCallback();
        if (callback != null) callback.onSelectQualityItem(index, getPlayTimeWithAppendOffset());
    }
}
