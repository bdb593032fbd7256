/*
 * The screen shows and drives the queue of the shared player service. setAudioList leaves the list
 * and start item in static fields, which a later onCreate reads. onCreate binds through
 * MediaPlayerManager and puts onServiceReady off until the service is bound; then the start item
 * is queued and played if needed. Service callbacks rebuild the shown list and controls, and each
 * status is copied into a static field that other code can read after the screen closes. onDestroy
 * takes the listeners off before it releases the binding.
 */
package com.zendavel.qsync.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.mediaplayer.component.AudioErrorListener;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerStatusListener;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The audio player: the now-playing list of AudioPlayerService with the playing track, its
 * progress and the play controls. The file list hands the list over by setAudioList before it
 * starts this screen (extras: server, session, issameaudio, dmcviewmode); the screen starts the
 * chosen track unless it is already the one playing.
 */
public class AudioPlayerActivity extends FragmentActivity {
    private static final String TAG = "[AudioPlayerActivity]---";

    /**
     * Static, so the list handed over by setAudioList is still there when the new screen's
     * onCreate runs.
     */
    private static ArrayList<QCL_FileItem> sAudioList = new ArrayList<QCL_FileItem>();
    /**
     * Cleared once used in onServiceReady, so a recreated screen does not start the track again.
     */
    private static QCL_FileItem sStartItem = null;
    /**
     * Starts as STOP and is changed only by updateStatus, so it holds the last status this screen
     * saw.
     */
    private static SystemConfig.PlayerStatus sPlayerStatus = SystemConfig.PlayerStatus.STOP;

    private MediaPlayerManager mPlayerManager = null;
    private QCL_Session mSession = null;
    /**
     * A snapshot of the service queue. List positions index into it, so a click maps to the item
     * that was shown at that position.
     */
    private ArrayList<QCL_FileItem> mShownList = new ArrayList<QCL_FileItem>();
    private ArrayAdapter<String> mListAdapter = null;
    private TextView mTitleView = null;
    private TextView mTimeView = null;
    private SeekBar mSeekBar = null;
    private ImageButton mPlayPauseButton = null;
    /**
     * True while the user drags the seek bar; refreshControls leaves the bar alone then, so
     * progress updates do not pull the thumb back.
     */
    private boolean mSeeking = false;

    /**
     * Must be called before the screen starts. The list is copied, so later changes by the caller
     * do not reach it, and a null list becomes empty.
     */
    public static void setAudioList(ArrayList<QCL_FileItem> audioList, QCL_FileItem startItem) {
        sAudioList = (audioList != null) ? new ArrayList<QCL_FileItem>(audioList) : new ArrayList<QCL_FileItem>();
        sStartItem = startItem;
    }

    /**
     * The status of the audio player, kept while no player screen is open.
     */
    public static SystemConfig.PlayerStatus getCurrentPlayerStatus() {
        return sPlayerStatus;
    }

    private final MediaPlayerStatusListener mStatusListener = new MediaPlayerStatusListener() {
        @Override
        public void notifyChange(int what) {
            // Only queue-change notices rebuild the list; other notify codes are ignored.
            if (what == MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED) {
                refreshList();
            }
        }

        @Override
        public void onPlayerStatusChanged(int status) {
            updateStatus(status);
        }

        @Override
        public void onProgressBarShow(boolean isShow) {
        }

        @Override
        public void updateButtonStatus() {
            refreshControls();
        }

        @Override
        public void updatePlayListStatus() {
            refreshList();
        }

        @Override
        public void updateMediaTitle(String filename) {
            if (mTitleView != null) {
                mTitleView.setText(filename);
            }
        }

        @Override
        public void updateMiniPlayerStatus(int status) {
        }

        @Override
        public void updatePlayListAndIndex(ArrayList<QCL_FileItem> now_playinglist, int index) {
            refreshList();
        }
    };

    private final AudioErrorListener mErrorListener = new AudioErrorListener() {
        @Override
        public boolean onAudioError(int what, int extra) {
            Toast.makeText(AudioPlayerActivity.this, R.string.str_file_cannot_be_played, Toast.LENGTH_SHORT).show();
            // Shows a short toast for every error the service reports.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        mTitleView = (TextView) findViewById(R.id.audio_player_title);
        mTimeView = (TextView) findViewById(R.id.audio_player_time);
        mSeekBar = (SeekBar) findViewById(R.id.audio_player_seekbar);
        mPlayPauseButton = (ImageButton) findViewById(R.id.audio_player_play_pause);
        ListView listView = (ListView) findViewById(R.id.audio_player_list);
        // The single-choice row layout lets refreshControls mark the current track as checked.
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AudioPlayerService service = getService();
                // The bound check guards a click on a row whose position is past the end of the
                // snapshot.
                if (service != null && position < mShownList.size()) {
                    service.play(mShownList.get(position));
                }
            }
        });
        findViewById(R.id.audio_player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayerService service = getService();
                if (service != null) service.playPrevious();
            }
        });
        findViewById(R.id.audio_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayerService service = getService();
                if (service != null) service.playNext();
            }
        });
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayerService service = getService();
                if (service == null) return;
                // The toggle asks the service whether it is playing instead of looking at the
                // icon, so a stale icon cannot send the wrong command.
                if (service.isPlaying()) {
                    service.pause();
                } else {
                    service.play();
                }
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                AudioPlayerService service = getService();
                // Seeks only when the service allows it. The progress is in the same units as
                // getDuration, because the bar's maximum is set from it.
                if (service != null && service.canSeek()) {
                    service.seek(seekBar.getProgress());
                }
            }
        });

        Intent intent = getIntent();
        QCL_Server server = (QCL_Server) intent.getParcelableExtra("server");
        mSession = (QCL_Session) intent.getParcelableExtra("session");
        final boolean sameAudio = intent.getBooleanExtra("issameaudio", false);
        final boolean dmcViewMode = intent.getBooleanExtra("dmcviewmode", false);
        // The manager starts the binding; runWithService runs the task at once if the service is
        // bound, and otherwise holds it until the connection comes up.
        mPlayerManager = MediaPlayerManager.initialize(this, server, mStatusListener, "audio");
        mPlayerManager.runWithService(new Runnable() {
            @Override
            public void run() {
                // The track is started only when neither issameaudio nor dmcviewmode was passed;
                // with either flag the screen only shows what is playing.
                onServiceReady(!sameAudio && !dmcViewMode);
            }
        });
    }

    /**
     * startTrack: the track chosen in the file list is started, unless it already plays.
     */
    private void onServiceReady(boolean startTrack) {
        AudioPlayerService service = getService();
        if (service == null) {
            return;
        }
        // Both registrations are undone in onDestroy.
        service.setOnAudioErrorListener(mErrorListener);
        service.setActivityPageOn(true);
        if (mSession != null) {
            service.setSession(mSession);
        }
        if (startTrack && sStartItem != null) {
            // Switches the service to audio before anything is queued, so the queue and playback
            // are treated as audio.
            if (service.getCurrentPlaybackFileType() != MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
                service.setCurrentPlaybackFileType(MediaPlayerDefineValue.FILE_TYPE_AUDIO);
            }
            // sAudioList is queued only into an empty queue; an existing queue of, say, 5 tracks
            // is kept, and the start item is looked up in it.
            if (service.getQueue() == null || service.getQueue().size() == 0) {
                service.enqueue(sAudioList, MediaPlayerDefineValue.ENQUEUE_POSITION_LAST);
            }
            // findItem returns the queue's own item with the same name and path, or sStartItem
            // itself when none matches, so the identity check below compares against the object
            // the service plays.
            QCL_FileItem startItem = MediaPlayerManager.findItem(service.getQueue(), sStartItem);
            int status = service.getCurrentPlayerStatus();
            // Preparing counts as playing, so a track that is still loading is not restarted.
            boolean playing = status == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING || status == MediaPlayerDefineValue.PLAYER_STATUS_PREPARING;
            // Plays when nothing plays or when a different item is current; tapping the track that
            // is already playing leaves it running.
            if (!playing || service.getCurrentAudioFile() != startItem) {
                DebugLog.log(TAG + "start " + startItem.getName());
                service.play(startItem);
            }
            sStartItem = null;
        }
        // Runs whether or not a track was started, so the list and controls always reflect the
        // service once it is bound.
        refreshList();
        updateStatus(service.getCurrentPlayerStatus());
    }

    private AudioPlayerService getService() {
        return (mPlayerManager != null) ? mPlayerManager.getPlayerService() : null;
    }

    /**
     * NONE and STOP both map to STOP. An unknown code keeps the previous static status, but the
     * controls are still refreshed.
     */
    private void updateStatus(int status) {
        switch (status) {
            case MediaPlayerDefineValue.PLAYER_STATUS_PLAYING:
                sPlayerStatus = SystemConfig.PlayerStatus.PLAYING;
                break;
            case MediaPlayerDefineValue.PLAYER_STATUS_PAUSED:
                sPlayerStatus = SystemConfig.PlayerStatus.PAUSED;
                break;
            case MediaPlayerDefineValue.PLAYER_STATUS_PREPARING:
                sPlayerStatus = SystemConfig.PlayerStatus.PREPARING;
                break;
            case MediaPlayerDefineValue.PLAYER_STATUS_NONE:
            case MediaPlayerDefineValue.PLAYER_STATUS_STOP:
                sPlayerStatus = SystemConfig.PlayerStatus.STOP;
                break;
            default:
                break;
        }
        refreshControls();
    }

    private void refreshList() {
        AudioPlayerService service = getService();
        if (service == null || mListAdapter == null) {
            return;
        }
        // Copies the queue, so the shown positions stay fixed until the next refresh even if the
        // service changes its queue.
        mShownList = new ArrayList<QCL_FileItem>(service.getQueue());
        mListAdapter.clear();
        for (QCL_FileItem item : mShownList) {
            mListAdapter.add(item.getName());
        }
        refreshControls();
    }

    private void refreshControls() {
        AudioPlayerService service = getService();
        if (service == null || mTitleView == null) {
            return;
        }
        mTitleView.setText(service.getTitleName());
        mPlayPauseButton.setImageResource(service.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        int duration = service.getDuration();
        int position = service.getCurrentPosition();
        // While the user drags, only the bar is skipped; the time text below still updates.
        if (!mSeeking) {
            // Clamps negative values to 0, because a SeekBar cannot take a negative max or
            // progress.
            mSeekBar.setMax(Math.max(0, duration));
            mSeekBar.setProgress(Math.max(0, position));
        }
        mTimeView.setText(formatTime(position) + " / " + formatTime(duration));
        int index = service.getCurrentAudioIndex();
        ListView listView = (ListView) findViewById(R.id.audio_player_list);
        // An index of -1, or one past the rows shown, checks nothing and leaves the previous check
        // in place.
        if (index >= 0 && index < listView.getCount()) {
            listView.setItemChecked(index, true);
        }
    }

    /**
     * Example: 125000 ms is 125 s, which gives "2:05"; a negative value gives "0:00". Locale.US
     * keeps the digits ASCII.
     */
    private static String formatTime(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    protected void onDestroy() {
        // Listeners come off before release, because release clears the manager's service and
        // getService would return null afterwards.
        AudioPlayerService service = getService();
        if (service != null) {
            service.removeAudioErrorListener(mErrorListener);
            service.setActivityPageOn(false);
        }
        if (mPlayerManager != null) {
            mPlayerManager.release();
        }
        super.onDestroy();
    }
}
