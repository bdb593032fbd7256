package com.zendavel.qsync.mediaplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerStatusListener;
import com.zendavel.qsync.multizone.OutputDeviceInfo;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * A screen's handle on the one AudioPlayerService of the app, which plays the photo, video and
 * audio lists (each screen keeps a manager per media type). The service is bound through the
 * application, so playback outlives the screen; calls made before the service is bound run as
 * soon as it is.
 */
public class MediaPlayerManager {
    private static final String TAG = "[MediaPlayerManager]---";

    private Context mContext = null;
    private QCL_Server mServer = null;
    private String mMediaType = "";
    private MediaPlayerStatusListener mStatusListener = null;
    private AudioPlayerService mService = null;
    private final ArrayList<Runnable> mPendingTasks = new ArrayList<Runnable>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((AudioPlayerService.ServiceBinder) binder).getService();
            mService.setContext(mContext);
            if (mStatusListener != null) {
                mService.setOnPlayerStatusChangeListener(mStatusListener);
            }
            DebugLog.log(TAG + mMediaType + " connected");
            ArrayList<Runnable> tasks = new ArrayList<Runnable>(mPendingTasks);
            mPendingTasks.clear();
            for (Runnable task : tasks) {
                task.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private MediaPlayerManager(Activity activity, QCL_Server server, MediaPlayerStatusListener listener, String mediaType) {
        mContext = activity.getApplicationContext();
        mServer = server;
        mStatusListener = listener;
        mMediaType = (mediaType != null) ? mediaType : "";
    }

    /**
     * mediaType is "photo", "video" or "audio"; listener (may be null) is told of the player's
     * status.
     */
    public static MediaPlayerManager initialize(Activity activity, QCL_Server server, MediaPlayerStatusListener listener, String mediaType) {
        MediaPlayerManager manager = new MediaPlayerManager(activity, server, listener, mediaType);
        Intent intent = new Intent(manager.mContext, AudioPlayerService.class);
        if (!manager.mContext.bindService(intent, manager.mConnection, Context.BIND_AUTO_CREATE)) {
            DebugLog.log(TAG + "cannot bind the player service");
        }
        return manager;
    }

    /**
     * The bound service, null until it is bound.
     */
    public AudioPlayerService getPlayerService() {
        return mService;
    }

    /**
     * Unbinds a player screen's manager (its listener stops hearing); playback goes on while other
     * managers keep the service bound.
     */
    public void release() {
        mPendingTasks.clear();
        if (mService != null && mStatusListener != null) {
            mService.removePlayerStatusChangeListener(mStatusListener);
        }
        mService = null;
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            DebugLog.log(e);
        }
    }

    /**
     * Runs the task with the service: now when bound, else once it is.
     */
    public void runWithService(Runnable task) {
        if (mService != null) {
            task.run();
        } else {
            mPendingTasks.add(task);
        }
    }

    /**
     * Makes list the now-playing list of fileType (MediaPlayerDefineValue.FILE_TYPE_*) on the
     * current output, starting at item. With playNow the item starts at once; otherwise the
     * player screen starts it. serverId names the NAS the items come from ("" for the manager's).
     */
    public void playbackSongList(final ArrayList<QCL_FileItem> list, final QCL_FileItem item, final boolean playNow, final String serverId, final int fileType) {
        runWithService(new Runnable() {
            @Override
            public void run() {
                if (serverId != null && !serverId.equals("")) {
                    mService.setServerId(serverId);
                } else if (mServer != null) {
                    mService.setServerId(mServer.getUniqueID());
                }
                int mode = mService.getOutputMode();
                OutputDeviceInfo device = CommonResource.getOutputDeviceInfo();
                if (CommonResource.isNetworkMediaDevice(mode) && device == null) {
                    mode = AudioPlayerService.OUTPUTMODE_STREAMING;
                }
                mService.switchOutputMode(mode, device, fileType);
                mService.clearPlaylist();
                ArrayList<QCL_FileItem> playList = (list != null) ? list : new ArrayList<QCL_FileItem>();
                mService.enqueue(playList, MediaPlayerDefineValue.ENQUEUE_POSITION_LAST);
                QCL_FileItem startItem = findItem(playList, item);
                DebugLog.log(TAG + "playbackSongList " + playList.size() + " items, type " + fileType + ", play now " + playNow);
                if (startItem != null && (playNow || fileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO)) {
                    play(startItem, 0);
                }
            }
        });
    }

    /**
     * The list's own copy of item (same name and path), else item itself.
     */
    static QCL_FileItem findItem(ArrayList<QCL_FileItem> list, QCL_FileItem item) {
        if (item == null) {
            return null;
        }
        for (QCL_FileItem listItem : list) {
            if (listItem == item || (listItem.getName() != null && listItem.getName().equals(item.getName())
                    && listItem.getPath() != null && listItem.getPath().equals(item.getPath()))) {
                return listItem;
            }
        }
        return item;
    }

    /**
     * Whether item is the audio the player has now.
     */
    public boolean iSamesAudio(QCL_FileItem item) {
        if (mService == null || item == null || mService.getCurrentPlaybackFileType() != MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
            return false;
        }
        QCL_FileItem current = mService.getCurrentAudioFile();
        if (current == null) {
            return false;
        }
        if (mService.iSamesAudio(item)) {
            return true;
        }
        return current.getName() != null && current.getName().equals(item.getName())
                && current.getPath() != null && current.getPath().equals(item.getPath());
    }

    public void reset() {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.reset();
            }
        });
    }

    public void clearNowPlayingList() {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.clearPlaylist();
            }
        });
    }

    public void hideNotificationBar() {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.hideNotificationBar();
            }
        });
    }

    /**
     * 1 photo, 2 video, 3 audio, 0 while the service is not bound or nothing was played.
     */
    public int getCurrentPlaybackFileType() {
        return (mService != null) ? mService.getCurrentPlaybackFileType() : MediaPlayerDefineValue.FILE_TYPE_NONE;
    }

    /**
     * Sets the output (AudioPlayerService.OUTPUTMODE_*) the next list is played on.
     */
    public void setOutputMode(final int outputMode) {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.setOutputMode(outputMode);
            }
        });
    }

    public void stop() {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.stop();
            }
        });
    }

    public void setCurrentPlaybackFileType(final int fileType) {
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.setCurrentPlaybackFileType(fileType);
            }
        });
    }

    /**
     * Plays on outputMode from now on (a media renderer names its device); fileType -1 keeps the
     * media type.
     */
    public void switchOutputMode(final int outputMode, final OutputDeviceInfo device, final int fileType) {
        CommonResource.setRenderDeviceOutput(outputMode, device);
        runWithService(new Runnable() {
            @Override
            public void run() {
                mService.switchOutputMode(outputMode, device, fileType);
            }
        });
    }

    /**
     * Appends list to the now-playing list (with the session its items come from, when given) and,
     * with playNow, plays playItem.
     */
    public void addToNowPlayingList(final QCL_Session session, final ArrayList<QCL_FileItem> list, final QCL_FileItem playItem, final boolean playNow) {
        runWithService(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    mService.setSession(session);
                }
                if (list != null) {
                    mService.enqueue(list, MediaPlayerDefineValue.ENQUEUE_POSITION_LAST);
                }
                if (playNow && playItem != null) {
                    play(playItem, 0);
                }
            }
        });
    }

    /**
     * A media renderer is driven through the NAS, so it needs a session: when the service has
     * none, one is signed in for the manager's server first.
     */
    public void play(final QCL_FileItem item, final int position) {
        runWithService(new Runnable() {
            @Override
            public void run() {
                if (!CommonResource.isNetworkMediaDevice(mService.getOutputMode()) || mServer == null || hasSession()) {
                    mService.play(item, position);
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, null);
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (session != null && mService != null) {
                                    mService.setSession(session);
                                }
                                if (mService != null) {
                                    mService.play(item, position);
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    private boolean hasSession() {
        try {
            QCL_Session session = mService.getSession();
            return session != null && session.getSid() != null && !session.getSid().equals("");
        } catch (Exception e) {
            return false;
        }
    }
}
