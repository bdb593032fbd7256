/*
 * Routes media playback commands from the UI to one of several player controllers: audio, video or
 * photo streaming, Chromecast, or a DLNA/AirPlay renderer, chosen by the output mode and, for
 * streaming, by the current file type. switchOutputMode, first run from onCreate, stores the
 * chosen controller in mMediaPlayerInterface and moves the shared error listener onto it. Most
 * public methods then call that reference without a null check, so a controller must have been
 * selected first. Status events come back through two mode-filtered listeners and fan out to
 * registered MediaPlayerStatusListeners, while a one-second runnable sends progress events during
 * playback. Phone call state pauses and resumes the audio controller, and onDestroy unregisters
 * listeners and releases every controller.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.uicomponent.AudioSimpleAdapter;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.multizone.OutputDeviceInfo;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the int-based SensorListener callbacks so it can receive the accelerometer readings
 * registered in onCreate.
 */
public class AudioPlayerService extends Service implements SensorListener {
	private final static String Tag = "AudioPlayerService";

	/**
	 * Values kept in mOutputMode. Only 0, 2, 3 and 4 select a controller in switchOutputMode; any
	 * other value leaves mMediaPlayerInterface pointing at its previous controller.
	 */
	public final static int OUTPUTMODE_STREAMING = 0;
	public final static int OUTPUTMODE_NAS_AUDIO_OUTPUT = 1;
	public final static int OUTPUTMODE_DMC_DEVICE_DLNA = 2;
	public final static int OUTPUTMODE_DMC_DEVICE_AIRPLAY = 3;
	public static final int OUTPUTMODE_CHROMECAST = 4;
	public static final int OUTPUTMODE_NAS_BLUETOOTH = 5;
	public static final int OUTPUTMODE_NAS_CHROMECAST = 6;
	public static final int OUTPUTMODE_NAS_ALSA = 7;
	public static final int OUTPUTMODE_NAS_ALSA_HDMI = 8;
	public static final int OUTPUTMODE_NAS_ALSA_USB = 9;
	public static final int OUTPUTMODE_NAS_ALSA_ANALOG = 10;
	public static final int OUTPUTMODE_NAS_HDPLAYER = 11;

	private AudioPlayerService sInstance;
	private SensorManager sensorMgr;
	/**
	 * Kept so onDestroy can pass this same listener back with LISTEN_NONE.
	 */
	private AudioTelephoneListener mTelephoneListener = null;
	private enum PlayMode {
		ALBUM, LIST
	};

	/**
	 * Set by pausePlayer only when the audio controller was playing as a call began, so
	 * resumePlayer restarts playback only in that case, and only once.
	 */
	private boolean mResumeRequired = false;
	private QCL_FileItem currentAudioFile = null;
	private String serverId = "";
	// playback file types: 1 photo, 2 video, 3 audio
	protected int currentPlaybackFileType = 0;
	private MediaPlayer mediaPlayer = null;

	private final Handler handler = new Handler();
	private final int NF_ID = 10;

	/**
	 * Session handed to the controllers by setSession; getSession returns a new QCL_Session built
	 * from it rather than this object.
	 */
	private QCL_Session mSession = null;
	private AudioSimpleAdapter audioSimpleAdapter = null;
	private DmcController mDmcController = null;
	/**
	 * Audio streaming controller; it is also the one paused and resumed around phone calls,
	 * whatever the output mode.
	 */
	protected AudioPlayerController mAudioPlayerCtrl = null;
	private ChromecastController mChromecastController = null;
	/**
	 * Active controller that most public methods delegate to; assigned only in switchOutputMode
	 * and setCurrentPlaybackFileType, and null until one of them assigns it.
	 */
	private MediaPlayerInterface mMediaPlayerInterface = null;
	private VideoStreamingController mVideoPlayerCtrl = null;
	private PhotoStreamingController mPhotoPlayerCtrl = null;
	/**
	 * Handler supplied by the UI through setHandlerCallback; serviceHandlerCallback forwards
	 * controller messages to it.
	 */
	private Handler mHandlerCallback = null;
	/**
	 * Time in milliseconds of the last accepted accelerometer sample; the initial -1 lets the
	 * first sample pass the 150 ms gate.
	 */
	private long lastUpdate = -1;
	private float last_x;
	private float last_y;
	private float last_z;
	private float x;
	private float y;
	private float z;
	/**
	 * Status listeners registered by the UI. Add and remove lock the list, and
	 * notifyPlayerStatusChange and doOnProgressBarShow iterate it under the same lock.
	 */
	private List<MediaPlayerStatusListener> mPlayerStatusListenerList = new ArrayList<MediaPlayerStatusListener>();
	/**
	 * Error listeners consulted by doOnAudioError; an error counts as handled if any one of them
	 * returns true.
	 */
	private List<AudioErrorListener> mAudioErrorListenerList = new ArrayList<AudioErrorListener>();
	/**
	 * Current OUTPUTMODE value; the two status listeners below read it to decide whether a
	 * controller's events are passed on.
	 */
	int mOutputMode = OUTPUTMODE_STREAMING;
	protected boolean mIsActivityPageOn = true;
	private PlayMode currentPlayMode = PlayMode.ALBUM;
	private LinearLayout listModeLayout = null;
	private FrameLayout albumModeLayout = null;
	private boolean audioPlayerFinished = false;
	public final static String CMD_NAME = "command";
	public final static String CMD_TOGGLE_PLAY_PAUSE = "toggleplaypause";
	public final static String CMD_STOP = "stop";
	public final static String CMD_PAUSE = "pause";
	public final static String CMD_PREVIOUS = "previous";
	public final static String CMD_NEXT = "next";
	private int bufferingPercent = 0;
	/**
	 * Context forwarded to the Chromecast controller by setContext and by onCreate.
	 */
	Context mContext = null;

	/**
	 * Last non-null folder path, video info and admin flag, and last content type other than -1;
	 * the setters keep them so the stored value can be re-sent to whichever controller the output
	 * mode selects.
	 */
	private String mCurrentFolderPath = "";
	private VideoInfo mVideoInfo = null;
	private String mIsAdmin = "";
	private int mContentType = 0;
	
	/**
	 * Shared by the audio, video, photo and Chromecast controllers.
	 */
	private MediaPlayerStatusListener mAudioPlayerCtrlStatusListener = new MediaPlayerStatusListener() {
		@Override
		public void updateButtonStatus() {
		}

		@Override
		public void updateMiniPlayerStatus(int status) {
		}

		@Override
		public void updateMediaTitle(String name) {
		}

		// Events are passed on only in streaming or Chromecast mode, so a controller that is not
		// active cannot move the progress timer or reach the listeners.
		@Override
		public void onPlayerStatusChanged(int status) {
			if (mOutputMode == OUTPUTMODE_STREAMING
					|| (mOutputMode == OUTPUTMODE_CHROMECAST)) {
				doOnPlayerStatusChanged(status);
			}
		}
		
		@Override
		public void updatePlayListStatus() {
		}

		// Same mode filter as onPlayerStatusChanged; the notification then goes through the locked
		// loop in notifyPlayerStatusChange.
		@Override
		public void notifyChange(int status) {
			if (mOutputMode == OUTPUTMODE_STREAMING
					|| (mOutputMode == OUTPUTMODE_CHROMECAST)) {
				notifyPlayerStatusChange(status);
			}
		}

		// Progress bar visibility is passed on in every output mode, unlike the status events
		// above.
		@Override
		public void onProgressBarShow(boolean true_or_false) {
			doOnProgressBarShow(true_or_false);
		}

		@Override
		public void updatePlayListAndIndex(
				ArrayList<QCL_FileItem> mPlaylist, int audioIndex) {
		}
	};

	/**
	 * The one error listener that switchOutputMode and setCurrentPlaybackFileType attach to the
	 * active controller; it asks every registered AudioErrorListener and returns true if any
	 * handled the error.
	 */
	private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {

		@Override
		public boolean onAudioError(int what, int extra) {
			return AudioPlayerService.this.doOnAudioError(what, extra);
		}
	};

	/**
	 * Listener for the DMC controller: it passes status events on only in DLNA or AirPlay mode and
	 * ignores progress bar and playlist callbacks.
	 */
	private MediaPlayerStatusListener mDmcCtrlStatusListener = new MediaPlayerStatusListener() {
		@Override
		public void updateButtonStatus() {
		}

		@Override
		public void updateMiniPlayerStatus(int status) {
		}

		@Override
		public void updateMediaTitle(String name) {
		}

		@Override
		public void onPlayerStatusChanged(int status) {

			if ((mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || (mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY))) {
				doOnPlayerStatusChanged(status);
			}
		}
		
		@Override
		public void updatePlayListStatus() {
		}

		@Override
		public void notifyChange(int status) {
			if ((mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || (mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY))) {
				notifyPlayerStatusChange(status);
			}
		}

		@Override
		public void onProgressBarShow(boolean true_or_false) {
		}

		@Override
		public void updatePlayListAndIndex(
				ArrayList<QCL_FileItem> mPlaylist, int audioIndex) {
		}
	};

	/**
	 * Returned from onBind; bound clients call getService on it to reach this instance.
	 */
	private final IBinder mBinder = new ServiceBinder();
	public int comparePosition = 0;
	public int updateCount = 0;
	/**
	 * Created while the service is constructed, which happens on the main thread, so the progress
	 * runnable posted here runs on the main looper.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Stores the session and, only when it is non-null, hands it to each existing controller
	 * except the photo controller; a null session is stored but not forwarded, so the controllers
	 * keep their previous one.
	 */
	public void setSession(QCL_Session mSession) {
		this.mSession = mSession;

		if (this.mSession != null) {
			if (mChromecastController != null) {
				mChromecastController.setSession(mSession);
			}

			if (mDmcController != null) {
				mDmcController.setSession(mSession);
			}

			if (mVideoPlayerCtrl != null) {
				mVideoPlayerCtrl.setSession(mSession);
			}

			if (mAudioPlayerCtrl != null) {
				mAudioPlayerCtrl.setSession(mSession);
			}

			if (mDmcController != null) {
				mDmcController.setSession(mSession);
			}
		}
	}

	/**
	 * A null argument keeps the previous info but still re-sends it. Only the controller for the
	 * current output mode receives it, and in streaming mode that is the video controller whatever
	 * the file type. Chromecast and DMC take it through static setters, called only when their
	 * instance exists.
	 */
	public void setVideoInfo(VideoInfo videoInfo) {
		if (videoInfo != null) {
			mVideoInfo = videoInfo;
		}
		
        if(mOutputMode == OUTPUTMODE_STREAMING) {
        	if(mVideoPlayerCtrl != null) {
        		mVideoPlayerCtrl.setVideoInfo(mVideoInfo);
        	}
        }else if (this.mOutputMode == OUTPUTMODE_CHROMECAST) {
            if(mChromecastController != null) {
            	ChromecastController.setVideoInfo(mVideoInfo);
            }
        }else if (this.mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
            if(mDmcController != null) {
            	DmcController.setVideoInfo(mVideoInfo);
            }
        }
	}

	/**
	 * -1 keeps the stored type, which is then sent to the controller for the current mode; for
	 * example, calling setContentType(-1) after switching to Chromecast re-sends the previous type
	 * to the Chromecast controller.
	 */
	public void setContentType(int contentType) {
		if (contentType != -1) {
			mContentType = contentType;
		}
		
		if(mOutputMode == OUTPUTMODE_STREAMING) {
	        if (mVideoPlayerCtrl != null) {
	        	mVideoPlayerCtrl.setContentType(mContentType);
	        }
		}else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
	        if(mChromecastController != null) {
	        	mChromecastController.setContentType(mContentType);
	        }
		}else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
	        if(mDmcController != null) {
	        	mDmcController.setContentType(mContentType);
	        }
		}
	}
	
	/**
	 * A null argument keeps the stored flag; routing to the controllers follows setContentType.
	 */
	public void setIsAdmin(String isAdmin) {
		if (isAdmin != null) {
			mIsAdmin = isAdmin;
		}
		
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if (mVideoPlayerCtrl != null) {
				mVideoPlayerCtrl.setIsAdmin(mIsAdmin);
			}
		}else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
	        if(mChromecastController != null) {
	            ChromecastController.setIsAdmin(mIsAdmin);
	        }
		}else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
	        if(mDmcController != null) {
	            DmcController.setIsAdmin(mIsAdmin);
	        }
		}
	}


	/**
	 * A null path keeps the stored one; the value reaches only the controller matching the output
	 * mode, as in setContentType.
	 */
	public void setCurrentFolderPath(String path) {
		if (path != null) {
			mCurrentFolderPath = path;
		}
		
        if(mOutputMode == OUTPUTMODE_STREAMING) {
		    if (mVideoPlayerCtrl != null) {
		    	mVideoPlayerCtrl.setCurrentFolderPath(mCurrentFolderPath);
		    }
        }else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
            if(mChromecastController != null) {
            	ChromecastController.setCurrentFolderPath(mCurrentFolderPath);
            }
        }else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
            if(mDmcController != null) {
                DmcController.setCurrentFolderPath(mCurrentFolderPath);
            }
        }
	}

	/**
	 * A non-null fragment goes to the Chromecast, DMC and video controllers; the audio and photo
	 * controllers never receive it.
	 */
	public void setPlayerFragment(QnapPlayListPlayerFragment playerFrag) {
		if (playerFrag != null) {
			if (mChromecastController != null) {
				mChromecastController.setPlayerFragment(playerFrag);
			}

			if (mDmcController != null) {
				mDmcController.setPlayerFragment(playerFrag);
			}

			if (mVideoPlayerCtrl != null) {
				mVideoPlayerCtrl.setPlayerFragment(playerFrag);
			}
		}
	}

	/**
	 * Same fan-out as setPlayerFragment: Chromecast, DMC and video controllers only, and null is
	 * ignored.
	 */
	public void setActivity(Activity activity) {
		if (activity != null) {
			if (mChromecastController != null) {
				mChromecastController.setActivity(activity);
			}

			if (mDmcController != null) {
				mDmcController.setActivity(activity);
			}

			if (mVideoPlayerCtrl != null) {
				mVideoPlayerCtrl.setActivity(activity);
			}
		}
	}

	public QCL_Session getSession() {
		return new QCL_Session(mSession);
	}

	/**
	 * The context is stored even when null, but only a non-null context is forwarded to the
	 * Chromecast controller.
	 */
	public void setContext(Context context) {
		mContext = context;
		
		if (mContext != null && mChromecastController != null) {
			mChromecastController.setContext(mContext);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Call-state changes then drive pausePlayer and resumePlayer through
		// AudioTelephoneListener.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephoneListener = new AudioTelephoneListener();
		telephonyManager.listen(mTelephoneListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// registerListener returns false when no accelerometer is available, and the listener is
		// then unregistered again.
		boolean accelSupported = sensorMgr.registerListener(this,
				SensorManager.SENSOR_ACCELEROMETER,
				SensorManager.SENSOR_DELAY_GAME);
		if (!accelSupported) {
			sensorMgr.unregisterListener(this,
					SensorManager.SENSOR_ACCELEROMETER);
		}
		/* Init Audio Controller */
		mAudioPlayerCtrl = new AudioPlayerController(AudioPlayerService.this);
		// Every controller must exist before switchOutputMode runs below, since it assigns one of
		// them to mMediaPlayerInterface.
		mChromecastController = new ChromecastController(getApplicationContext());
		mVideoPlayerCtrl = new VideoStreamingController(getApplicationContext());
		mPhotoPlayerCtrl = new PhotoStreamingController(getApplicationContext());
		// Created with an empty device ID and type; switchOutputMode fills them in with
		// setDeviceInfo when a DLNA or AirPlay mode is selected.
		mDmcController = new DmcController(this,
				"",
				"");
		// Mode and device come from CommonResource; the file type 1 is stored because it is not
		// -1.
		switchOutputMode(CommonResource.getRenderDeviceOutputMode(),
				CommonResource.getOutputDeviceInfo(),
				1);

		/* Connect Audio Controller and Activity */
		if (mAudioPlayerCtrl != null) {
			// The audio, video, photo and Chromecast controllers share the streaming/Chromecast
			// status listener, while the DMC controller gets its own.
			mAudioPlayerCtrl
					.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
			
			if (mSession != null) {
				mAudioPlayerCtrl.setSession(mSession);
			}
		}

		if (mVideoPlayerCtrl != null) {
			mVideoPlayerCtrl
					.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
			
			if (mSession != null) {
				mVideoPlayerCtrl.setSession(mSession);
			}
		}

		if (mPhotoPlayerCtrl != null) {
			mPhotoPlayerCtrl
					.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
		}

		if (mDmcController != null) {
			mDmcController.setPlayerStatusListener(mDmcCtrlStatusListener);
			
			if (mSession != null) {
				mDmcController.setSession(mSession);
			}
		}

		if (mChromecastController != null) {
			mChromecastController
					.setPlayerStatusListener(mAudioPlayerCtrlStatusListener);
			
			if (mSession != null) {
				mChromecastController.setSession(mSession);
			}
			
			if (mContext != null) { 			
				mChromecastController.setContext(mContext);
			}			
		}

		// After this, Handler messages from the controllers reach the UI handler through
		// serviceHandlerCallback.
		setInternalHandlerCallback();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log("AudioPlayerServicestatusservice on destroy");

		if (mTelephoneListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(mTelephoneListener, PhoneStateListener.LISTEN_NONE);
			mTelephoneListener = null;
		}

		// Removes any pending progress runnable so it does not fire after the service is gone.
		doUpdatePlayProgress(false);

		if (sensorMgr != null) {
			sensorMgr.unregisterListener(this,
					SensorManager.SENSOR_ACCELEROMETER);
			sensorMgr = null;
		}
		
		// Releases all five controllers, whichever one was active.
		internalControllerRelease();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

	/**
	 * Pauses the audio controller when a call rings or is answered, and resumes it when the line
	 * goes idle, only if pausePlayer found it playing. The IDLE callback that follows registration
	 * does nothing because mResumeRequired starts false.
	 */
	class AudioTelephoneListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				DebugLog.log("AudioPlayerServiceCALL_STATE_IDLE");
				resumePlayer();
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				DebugLog.log("AudioPlayerServiceCALL_STATE_OFFHOOK");
				pausePlayer();
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				DebugLog.log("AudioPlayerServiceCALL_STATE_RINGING");
				pausePlayer();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Selects the active controller for a mode and file type. Every controller is first
	 * de-initialised and detached from the error listener, and only the selected one gets
	 * mAudioErrorListener back. A file type of -1 keeps the stored type. When no branch matches,
	 * mMediaPlayerInterface keeps its previous controller, which now has no error listener.
	 */
	public void switchOutputMode(int mode, OutputDeviceInfo device,
			int currentPlaybackFileType) {
		mOutputMode = mode;
		
		if(currentPlaybackFileType != -1) {
			DebugLog.log("SystemConfig - switchOutputMode : fileType>" + currentPlaybackFileType);
			this.currentPlaybackFileType = currentPlaybackFileType;
		}
		
		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.deinitStatus();
			mAudioPlayerCtrl.setErrorListener(null);
		}
		if (mVideoPlayerCtrl != null) {
			mVideoPlayerCtrl.deinitStatus();
			mVideoPlayerCtrl.setErrorListener(null);
		}
		if(mPhotoPlayerCtrl != null) {
			mPhotoPlayerCtrl.deinitStatus();
			mPhotoPlayerCtrl.setErrorListener(null);
		}
		if (mDmcController != null) {
			mDmcController.deinitStatus();
			mDmcController.setErrorListener(null);
		}
		if (mChromecastController != null) {
			mChromecastController.deinitStatus();
			mChromecastController.setErrorListener(null);
		}

		DebugLog.log("SystemConfig -  switchOutputMode > outputMode:"+mOutputMode);

		if (mOutputMode == OUTPUTMODE_STREAMING) {
			DebugLog.log("0401 switchOutputMode OUTPUTMODE_STREAMING");
			
			// In streaming mode the stored file type picks the controller; a video type also calls
			// the video controller's switchMultiZone, and an unmatched type leaves the previous
			// controller in place.
			if(this.currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
				mMediaPlayerInterface = mAudioPlayerCtrl;
			}else if(this.currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				mMediaPlayerInterface = mVideoPlayerCtrl;
				mVideoPlayerCtrl.switchMultiZone();
			}else if(this.currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
				mMediaPlayerInterface = mPhotoPlayerCtrl;
			}
			if (mMediaPlayerInterface != null) {
				mMediaPlayerInterface.setErrorListener(mAudioErrorListener);
			}
			if (mChromecastController != null) {
				mChromecastController.setErrorListener(null);
			}
		}  else if (mOutputMode == OUTPUTMODE_CHROMECAST) {
			DebugLog.log("0401 switchOutputMode OUTPUTMODE_CHROMECAST");
			
			if (mAudioPlayerCtrl != null)
				mAudioPlayerCtrl.setErrorListener(null);
			if (mVideoPlayerCtrl != null)
				mVideoPlayerCtrl.setErrorListener(null);
			if (mPhotoPlayerCtrl != null)
				mPhotoPlayerCtrl.setErrorListener(null);

			// The Chromecast controller receives the file type argument as passed, switches over
			// and takes the error listener.
			if (mChromecastController != null) {
				mChromecastController.setCurrentPlaybackFileType(currentPlaybackFileType);
				mChromecastController.switchMultiZone();
				mChromecastController.setErrorListener(mAudioErrorListener);
			}
			mMediaPlayerInterface = mChromecastController;

		}   else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA
				|| mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
			DebugLog.log("0401 switchOutputMode OUTPUTMODE_DMC_DEVICE_DLNA");

			// A missing DMC controller is created with the device's render ID and type, and an
			// existing one is updated in place, so device must be non-null in these modes.
			if (mDmcController == null) {
				mDmcController = new DmcController(this,
						device.getRenderDeviceID(),
						device.getRenderDeviceType());
			} else {
				mDmcController.setDeviceInfo(device.getRenderDeviceID(),
						device.getRenderDeviceType());
			}
			
			if (mDmcController != null) {
				mDmcController.setCurrentPlaybackFileType(currentPlaybackFileType);
				mDmcController.setErrorListener(mAudioErrorListener);
				// Re-initialised and given its listener again because the loop above called
				// deinitStatus on it.
				mDmcController.initStatus();
				mDmcController.setPlayerStatusListener(mDmcCtrlStatusListener);
				mDmcController.switchMultiZone();
			}
			mMediaPlayerInterface = mDmcController;

		}

		// A progress event goes out first, then the new controller's status, which starts or stops
		// the one-second progress timer; the second call needs a controller, hence the null check.
		doOnPlayerStatusChanged(MediaPlayerDefineValue.PLAYER_STATUS_PROGRESS_CHANGED);
		if (mMediaPlayerInterface != null) {
			doOnPlayerStatusChanged(getCurrentPlayerStatus());
		}
	}

	public int getOutputMode() {
		return this.mOutputMode;
	}

	/**
	 * Forwards each message to mHandlerCallback synchronously through dispatchMessage, only when
	 * handled on the main looper; with no UI handler set, the message is dropped.
	 */
	private Handler serviceHandlerCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				if (mHandlerCallback != null) {
					mHandlerCallback.dispatchMessage(msg);
				}
			}
		}
	};

	/**
	 * Highlights a button's parent while pressed and clears it on release; returning false lets
	 * the view still handle the touch. The view must be an ImageButton whose parent is a
	 * FrameLayout, or the casts throw.
	 */
	private View.OnTouchListener buttonOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			FrameLayout parent = (FrameLayout) ((ImageButton) view.findViewById(view.getId())).getParent();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				parent.setBackgroundResource(R.drawable.ic_light_50);
				break;
			case MotionEvent.ACTION_UP:
				parent.setBackgroundColor(Color.TRANSPARENT);
				break;
			default:
				break;
			}
			return false;
		}
	};

	/**
	 * Stops whichever controller is active; like most delegating methods here, it needs
	 * switchOutputMode to have selected one.
	 */
	public void stop() {
		mMediaPlayerInterface.stop();
		DebugLog.log("AudioPlayerServicestatus: Stop");
	}

	/**
	 * Stops the audio controller directly, whatever controller is active.
	 */
	public void stopAudioController() {
		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.stop();
			DebugLog.log("AudioPlayerServicestatus: Stop");
		}
	}

	public void setShuffleMode(int mode) {
		mMediaPlayerInterface.setShuffleMode(mode);
	}

	public void setRepeatMode(int mode) {
		mMediaPlayerInterface.setRepeatMode(mode);
	}

	/**
	 * Null is ignored. The same listener added twice is stored and notified twice, and one remove
	 * call takes out only one copy.
	 */
	public void setOnPlayerStatusChangeListener(MediaPlayerStatusListener playerStatusChangeListener) {
		if (playerStatusChangeListener != null) {
			synchronized (mPlayerStatusListenerList) {
				mPlayerStatusListenerList.add(playerStatusChangeListener);
			}
		}
	}

	public void removePlayerStatusChangeListener(MediaPlayerStatusListener playerStatusChangeListener) {
		if (playerStatusChangeListener != null) {
			synchronized (mPlayerStatusListenerList) {
				mPlayerStatusListenerList.remove(playerStatusChangeListener);
			}
		}
	}

	/**
	 * As with status listeners, null is ignored and duplicates are kept.
	 */
	public void setOnAudioErrorListener(AudioErrorListener listener) {
		if (listener != null) {
			synchronized (mAudioErrorListenerList) {
				mAudioErrorListenerList.add(listener);
			}
		}
	}

	public void removeAudioErrorListener(AudioErrorListener listener) {
		if (listener != null) {
			synchronized (mAudioErrorListenerList) {
				mAudioErrorListenerList.remove(listener);
			}
		}
	}

	/**
	 * Returns the position the active controller reports, then sends a progress event at once so
	 * listeners refresh without waiting for the one-second timer.
	 */
	public long seek(long pos) {
		long position = mMediaPlayerInterface.seek(pos);
		doOnPlayerStatusChanged(MediaPlayerDefineValue.PLAYER_STATUS_PROGRESS_CHANGED);

		return position;
	}

	public void playPrevious() {
		mMediaPlayerInterface.previous();
	}

	public void playNext() {
		mMediaPlayerInterface.next();
	}

	public void playFile(QCL_FileItem fileItem) {
		mMediaPlayerInterface.play(fileItem);
	}

	public void play() {
		mMediaPlayerInterface.play();
	}

	public void pause() {
		mMediaPlayerInterface.pause();
	}

	public int getShuffleMode() {
		return mMediaPlayerInterface.getShuffleMode();
	}

	public int getRepeatMode() {
		return mMediaPlayerInterface.getRepeatMode();
	}

	/**
	 * Picks the controller from the output mode and, in streaming mode, the file type instead of
	 * using mMediaPlayerInterface, so it works with no active controller. An unmatched mode or
	 * type, or a missing controller, gives 0.
	 */
	public int getDuration() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
				if (mAudioPlayerCtrl != null)
					return mAudioPlayerCtrl.getDuration();
			}else if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					return mVideoPlayerCtrl.getDuration();
			}else if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
				if (mPhotoPlayerCtrl != null)
					return mPhotoPlayerCtrl.getDuration();
			}
		} else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
			if (mChromecastController != null)
				return mChromecastController.getDuration();
		} else if(mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
			if (mDmcController != null)
				return mDmcController.getDuration();
		}
		return 0;
	}

	/**
	 * Same controller selection as getDuration, again with 0 as the fallback.
	 */
	public int getCurrentPosition() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
				if (mAudioPlayerCtrl != null)
					return mAudioPlayerCtrl.getCurrentPosition();
			}else if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					return mVideoPlayerCtrl.getCurrentPosition();
			}else if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
				if (mPhotoPlayerCtrl != null)
					return mPhotoPlayerCtrl.getCurrentPosition();
			}
		} else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
			if (mChromecastController != null)
				return mChromecastController.getCurrentPosition();
		} else if(mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
			if (mDmcController != null)
				return mDmcController.getCurrentPosition();
		}

		return 0;		
	}

	/**
	 * Reads the active controller directly; isPlaying and the end of switchOutputMode depend on
	 * it.
	 */
	public int getCurrentPlayerStatus() {
		return mMediaPlayerInterface.getPlayerStatus();
	}

	/**
	 * Prefers a non-empty title, then the file name, else an empty string; for example, a file
	 * with title "" and name "a.mp3" yields "a.mp3".
	 */
	public String getTitleName() {
		String titleName = "";
		QCL_FileItem currentAudioFile = this.getCurrentPlaybackFile();
		if (currentAudioFile != null) {
			if (currentAudioFile.getTitle() != null
					&& !currentAudioFile.getTitle().equals("")) {
				titleName = currentAudioFile.getTitle();
			} else if (currentAudioFile.getName() != null) {
				titleName = currentAudioFile.getName();
			}
		}
		return titleName;
	}

	public String getFileName() {
		String fileName = "";
		QCL_FileItem currentAudioFile = this.getCurrentPlaybackFile();
		if (currentAudioFile != null) {
			if (currentAudioFile.getName() != null) {
				fileName = currentAudioFile.getName();
			}
		}

		return fileName;
	}

	/**
	 * Finds the current file in the active controller's playlist by path, skipping items whose
	 * path is empty. For local files both sides are compared as "/" plus the name, so local files
	 * with the same name in different folders resolve to the first. Returns -1 when nothing
	 * matches or the playlist or current file is missing.
	 */
	public int getCurrentAudioIndex() {
		ArrayList<QCL_FileItem> nowplayingList = mMediaPlayerInterface.getPlaylist();
		QCL_FileItem currentPlaybackFile = mMediaPlayerInterface
				.getCurrentPlaybackFile();
		if (nowplayingList != null && nowplayingList.size() > 0
				&& currentPlaybackFile != null) {
			for (int i = 0; i < nowplayingList.size(); i++) {
				if (!nowplayingList.get(i).getPath().equals("")) {
					String getPath = nowplayingList.get(i).getPath();
					String curPath = currentPlaybackFile.getPath();
					if (CommonResource.isLocalFile(nowplayingList.get(i)
							.getPath())) {
						getPath = "/" + nowplayingList.get(i).getName();
						curPath = "/" + currentPlaybackFile.getName();
					}
					if (getPath.equals(curPath)) {
						DebugLog.log("AudioPlayerServicegetCurrentAudioIndex: "
								+ i);
						return i;
					}
				}
			}
		}
		return -1;
	}

	public void clearPlaylist() {
		mMediaPlayerInterface.clearPlaylist();
	}

	/**
	 * Clears only the audio controller's playlist, whatever controller is active.
	 */
	public void clearAudioPlaylist() {
		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.clearPlaylist();
		}
	}

	public QCL_FileItem getCurrentAudioFile() {
		return this.getCurrentPlaybackFile();
	}

	/**
	 * Empty string when no controller is active.
	 */
	public String getCurrentPlaybackPath() {
		String path = "";
		if (mMediaPlayerInterface != null) {
			path = mMediaPlayerInterface.getCurrentPlaybackPath();
		}
		return path;
	}

	public String getCurrentPlaybackTitle() {
		String title = "";
		if (mMediaPlayerInterface != null) {
			title = mMediaPlayerInterface.getCurrentPlaybackTitle();
		}
		return title;
	}

	/**
	 * -1 when no controller is active; otherwise the controller's own value.
	 */
	public int getUrlCurrentOffset() {
		int offset = -1;
		if (mMediaPlayerInterface != null) {
			offset = mMediaPlayerInterface.getUrlCurrentOffset();
		}
		return offset;
	}

	/**
	 * Same selection as getDuration, except that other modes go to the DMC controller when
	 * CommonResource.isNetworkMediaDevice accepts the mode; otherwise 0.
	 */
	public long getDurationWithAppendOffset() {
		long duration = 0;
		
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
				if (mAudioPlayerCtrl != null)
					duration = mAudioPlayerCtrl.getDurationWithAppendOffset();
			}else if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					duration = mVideoPlayerCtrl.getDurationWithAppendOffset();
			}else if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
				if (mPhotoPlayerCtrl != null)
					duration = mPhotoPlayerCtrl.getDurationWithAppendOffset();
			}
		} else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
			if (mChromecastController != null)
				duration = mChromecastController.getDurationWithAppendOffset();
		}  else if (CommonResource.isNetworkMediaDevice(mOutputMode)) {
			if (null != mDmcController) {
				duration = mDmcController.getDurationWithAppendOffset();
			}
		}

		return duration;
	}

	public boolean isPlaying() {
		// status 1 means playing
		return getCurrentPlayerStatus() == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING;
	}

	/**
	 * A null file is logged and ignored rather than passed to the controller.
	 */
	public void play(QCL_FileItem audioFileInfo) {
		if(audioFileInfo != null) {
			mMediaPlayerInterface.play(audioFileInfo);
		} else {
			DebugLog.log("AudioPlayerServiceplay(): file item is null");
		}
	}
	
	/**
	 * As play(file), with the position passed through unchanged.
	 */
	public void play(QCL_FileItem audioFileInfo, int pos) {
		if(audioFileInfo != null) {
			mMediaPlayerInterface.play(audioFileInfo, pos);
		} else {
			DebugLog.log("AudioPlayerServiceplay(): file item is null");
		}
	}
	
	public void setVolume(int volume) {
		mMediaPlayerInterface.setVolume(volume);
	}

	/**
	 * A negative value from the controller is reported as 0; for example, -1 becomes 0.
	 */
	public int getCurrentVolume() {
		int currentVolume = mMediaPlayerInterface.getCurrentVolume();
		if (currentVolume < 0) {
			currentVolume = 0;
		}
		return currentVolume;
	}

	public int getMaxVolume() {
		return mMediaPlayerInterface.getMaxVolume();
	}

	public void setHandlerCallback(Handler handler) {
		mHandlerCallback = handler;
	}

	/**
	 * enqueueState is passed to the controller unchanged.
	 */
	public void enqueue(final ArrayList<QCL_FileItem> fileItemList, final int enqueueState) {
		mMediaPlayerInterface.addPlaylistItems(fileItemList, enqueueState);
		
	}

	/**
	 * Null or empty lists are ignored.
	 */
	public void deletePlaylistItems(ArrayList<QCL_FileItem> checkedItemList) {
		if (checkedItemList != null && checkedItemList.size() > 0) {
			mMediaPlayerInterface.deletePlaylistItems(checkedItemList);
		}
	}

	/**
	 * No copy is made here; the list is whatever the controller's getPlaylist returns, fetched
	 * while holding the service's monitor.
	 */
	public ArrayList<QCL_FileItem> getQueue() {
		synchronized (this) {
			ArrayList<QCL_FileItem> list = mMediaPlayerInterface
					.getPlaylist();
			return list;
		}
	}

	@Override
	public void onAccuracyChanged(int sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(int sensor, float[] values) {
		// Readings are throttled. After a sample accepted at time t, readings at t+100 and t+200
		// ms keep only the t+200 one, since only a gap greater than 150 ms passes.
		if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			// only allow one update every 150ms.
			if ((curTime - lastUpdate) > 150) {
				lastUpdate = curTime;

				x = values[SensorManager.DATA_X];
				y = values[SensorManager.DATA_Y];
				z = values[SensorManager.DATA_Z];

				@SuppressWarnings("unused")
				float speed = Math.abs(x + y + z - last_x - last_y - last_z);

				// Keeps this reading so the next accepted sample is compared against it.
				last_x = x;
				last_y = y;
				last_z = z;
			}
		}
	}

	public void changeAudioListStatus(int id, QCL_FileItem audioFileInfo) {
		mMediaPlayerInterface.changeAudioListData(id, audioFileInfo);
	}

	public void reset() {
		mMediaPlayerInterface.reset();
	}

	/**
	 * Unlike reset, this forces streaming mode and resets every controller, but it does not
	 * reassign mMediaPlayerInterface, which keeps its old controller until switchOutputMode or
	 * setCurrentPlaybackFileType runs.
	 */
	public void resetAll() {
		DebugLog.log("0401 resetAll OUTPUTMODE_STREAMING");
		mOutputMode = OUTPUTMODE_STREAMING;

		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.reset();
		}
		if (mVideoPlayerCtrl != null) {
			mVideoPlayerCtrl.reset();
		}
		if (mPhotoPlayerCtrl != null) {
			mPhotoPlayerCtrl.reset();
		}
		if (mDmcController != null) {
			mDmcController.reset();
		}
		if (mChromecastController != null) {
			mChromecastController.reset();
		}
	}

	public boolean isNowPlayinglistReady() {
		return mMediaPlayerInterface.isNowPlayinglistReady();
	}

	public boolean isPlayerStatusReady() {
		return mMediaPlayerInterface.isPlayerStatusReady();
	}

	/**
	 * The flag is cleared before playing, so a second IDLE event does not resume again.
	 */
	private void resumePlayer() {
		if (mResumeRequired) {
			mResumeRequired = false;
			if (mAudioPlayerCtrl != null) {
				mAudioPlayerCtrl.play();
			}
		}
	}

	/**
	 * Pauses on every ringing or off-hook event, but records a resume only if the controller was
	 * playing. If a call rings and is then answered, the flag is set on the first event and kept
	 * on the second.
	 */
	private void pausePlayer() {
		if (mAudioPlayerCtrl != null) {
			if (mAudioPlayerCtrl.getPlayerStatus() == MediaPlayerDefineValue.PLAYER_STATUS_PLAYING) {
				mResumeRequired = true;
			}
			mAudioPlayerCtrl.pause();
		}
	}

	public void onSelectQualityItem(int index, long time) {
		mMediaPlayerInterface.onSelectQualityItem(index, time);
	}

	/**
	 * Local binder: getService hands bound clients this service instance directly.
	 */
	public class ServiceBinder extends Binder {
		public AudioPlayerService getService() {
			return AudioPlayerService.this;
		}
	}

	/**
	 * Builds an intent that opens AudioPlayerActivity with FLAG_ACTIVITY_BROUGHT_TO_FRONT, wrapped
	 * with request code 0 and no PendingIntent flags.
	 */
	private PendingIntent getAudioPlayerPendingIntent() {
		Intent intent = new Intent(this, AudioPlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, 0);
		return contentIntent;
	}

	/**
	 * Any other status, such as the progress event, leaves the timer as it is and is only passed
	 * to the listeners.
	 */
	void doOnPlayerStatusChanged(int msg) {
		// status 1 (playing) starts the progress updates, 0, 2 and 3 stop them
		switch(msg) {
		case MediaPlayerDefineValue.PLAYER_STATUS_NONE:
		case MediaPlayerDefineValue.PLAYER_STATUS_PAUSED:
		case MediaPlayerDefineValue.PLAYER_STATUS_STOP:
			doUpdatePlayProgress(false);
			break;
		case MediaPlayerDefineValue.PLAYER_STATUS_PLAYING:
			doUpdatePlayProgress(true);
			break;
		}

		for (MediaPlayerStatusListener mPlayerStatusChangeListener : mPlayerStatusListenerList) {
			mPlayerStatusChangeListener.onPlayerStatusChanged(msg);
		}
	}

	/**
	 * Each listener is called in its own try block, so an exception in one is logged and the rest
	 * are still notified.
	 */
	void notifyPlayerStatusChange(int status) {
		synchronized (mPlayerStatusListenerList) {
			for (MediaPlayerStatusListener mPlayerStatusChangeListener : mPlayerStatusListenerList) {
				try {
					mPlayerStatusChangeListener.notifyChange(status);
				} catch (Exception e) {
					DebugLog.log("AudioPlayerServicenotifyChange(): Failed to inform" + e);
				}
			}
		}
	}

	/**
	 * Same per-listener try and log as notifyPlayerStatusChange, under the list lock.
	 */
	void doOnProgressBarShow(boolean true_or_false) {
		synchronized (mPlayerStatusListenerList) {
			for (MediaPlayerStatusListener mPlayerStatusChangeListener : mPlayerStatusListenerList) {
				try {
					mPlayerStatusChangeListener.onProgressBarShow(true_or_false);
				} catch (Exception e) {
					DebugLog.log("AudioPlayerServicenotifyChange(): Failed to inform" + e);
				}
			}
		}
	}

	/**
	 * Every listener is called even after one returns true. The result is true if at least one
	 * returned true, and false when there are no listeners.
	 */
	private boolean doOnAudioError(int what, int extra) {
		boolean ret = false;

		for (AudioErrorListener l : mAudioErrorListenerList) {
			if (l.onAudioError(what, extra)) {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * Sends a progress event and reposts itself one second later, so it keeps ticking until
	 * doUpdatePlayProgress(false) removes it.
	 */
	private Runnable mUpdatePlayProgressRunnable = new Runnable() {
		@Override
		public void run() {
			doOnPlayerStatusChanged(MediaPlayerDefineValue.PLAYER_STATUS_PROGRESS_CHANGED);

			mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000);
		}
	};

	/**
	 * Removing first leaves at most one pending runnable, so repeated PLAYING events restart the
	 * one-second wait instead of stacking timers; the first tick comes 1000 ms after start.
	 */
	private void doUpdatePlayProgress(boolean start) {
		if (start) {
			mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
			mHandler.postDelayed(mUpdatePlayProgressRunnable, 1000);
		} else {
			mHandler.removeCallbacks(mUpdatePlayProgressRunnable);
		}
	}

	/**
	 * Public entry to start or stop the progress timer without a status change.
	 */
	public void startUpdatePlayProgress(boolean start) {
		doUpdatePlayProgress(start);
	}

	private void setInternalHandlerCallback() {
		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.setHandlerCallback(serviceHandlerCallback);
		}
		if (mVideoPlayerCtrl != null) {
			mVideoPlayerCtrl.setHandlerCallback(serviceHandlerCallback);
		}
		if (mPhotoPlayerCtrl != null) {
			mPhotoPlayerCtrl.setHandlerCallback(serviceHandlerCallback);
		}
		if (mChromecastController != null) {
			mChromecastController.setHandlerCallback(serviceHandlerCallback);
		}
		if (mDmcController != null) {
			mDmcController.setHandlerCallback(serviceHandlerCallback);
		}
	}

	private void internalControllerRelease() {
		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.release();
		}

		if (mChromecastController != null) {
			mChromecastController.release();
		}

		if (mVideoPlayerCtrl != null) {
			mVideoPlayerCtrl.release();
		}

		if (mPhotoPlayerCtrl != null) {
			mPhotoPlayerCtrl.release();
		}

		if (mDmcController != null) {
			mDmcController.release();
		}
	}

	/**
	 * Backs getTitleName, getFileName and getCurrentAudioFile; it needs an active controller.
	 */
	private QCL_FileItem getCurrentPlaybackFile() {
		return mMediaPlayerInterface.getCurrentPlaybackFile();
	}

	public boolean canSeek() {
		return mMediaPlayerInterface.canSeek();
	}

	public void notifyAudioPlayerFinish() {
		audioPlayerFinished = true;
	}

	public synchronized boolean isWorking() {
		if (mediaPlayer != null
				&& (mediaPlayer.isPlaying() || AudioPlayerActivity
						.getCurrentPlayerStatus().equals(
								SystemConfig.PlayerStatus.PAUSED))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Compares the current file and the given one by destination path joined with the name through
	 * SyncUtils.formatPath; false if either is missing or has an empty destination path.
	 */
	public boolean iSamesAudio(QCL_FileItem audioFileInfo_) {
		boolean isSames = false;
		QCL_FileItem ai = getCurrentAudioFile();
		if (ai != null && SyncUtils.isStringNotEmpty(ai.getDownloadDestPath())) {
			if (audioFileInfo_ != null
					&& SyncUtils.isStringNotEmpty(audioFileInfo_
							.getDownloadDestPath())) {
				String path = SyncUtils.formatPath(
						ai.getDownloadDestPath(), ai.getName());
				String pathNew = SyncUtils.formatPath(
						audioFileInfo_.getDownloadDestPath(),
						audioFileInfo_.getName());
				if (path.equals(pathNew)) {
					isSames = true;
				}

			}
		}

		return isSames;
	}

	public String getServerId() {
		return serverId;
	}

	/**
	 * Stored and passed to the audio, video and Chromecast controllers; the DMC and photo
	 * controllers do not receive it.
	 */
	public void setServerId(String serverId) {
		this.serverId = serverId;
		if (mAudioPlayerCtrl != null) {
			mAudioPlayerCtrl.setServerId(serverId);
		}
		
		if (mVideoPlayerCtrl != null) {
			mVideoPlayerCtrl.setServerId(serverId);
		}
		
		if (mChromecastController != null) {
			mChromecastController.setServerId(serverId);
		}
	}

	public void connectDevice(int outputType, OutputDeviceInfo newDevice) {
		mMediaPlayerInterface.connectDevice("", "");
	}

	public void disconnectDevice(int outputMode, OutputDeviceInfo device) {
		if (mMediaPlayerInterface != null) {
			mMediaPlayerInterface.disconnectDevice("", "");
		}
	}

	public void initStreamingContent(ArrayList<QCL_FileItem> fileItemList, int playIndex, VideoInfo videoInfo, QCL_Session session,
			QCL_Server selectedServer, Bundle bundle, int mediaType) {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
			}else if (currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
			}
		}
	}
	
	/**
	 * The URL and slide-direction methods below return their default unless the stored file type
	 * is the photo type and a controller is active; the call then goes to whichever controller is
	 * active, which in Chromecast or renderer mode is not the photo controller.
	 */
	public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem fileItem){
		String photoDownloadUrlString = "";
		
		if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
			if(mMediaPlayerInterface != null)
				photoDownloadUrlString = mMediaPlayerInterface.generatePhotoOriginalSizeDownloadUrl(session, fileItem);
		}
		
		return photoDownloadUrlString;
	}
	
	public String generatePhotoThumbnailDownloadUrl(QCL_Session session, QCL_FileItem fileItem, int thumbnailLevel){
		String photoDownloadUrlString = "";
		
		if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
			if(mMediaPlayerInterface != null)
				photoDownloadUrlString = mMediaPlayerInterface.generatePhotoThumbnailDownloadUrl(session, fileItem, thumbnailLevel);
		}
		
		return photoDownloadUrlString;
	}
	
	public String generateDownloadUrlByPreference(QCL_Session session, QCL_FileItem fileItem){
		String photoDownloadUrlString = "";
		
		if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
			if(mMediaPlayerInterface != null)
				photoDownloadUrlString = mMediaPlayerInterface.generateDownloadUrlByPreference(session, fileItem);
		}
		
		return photoDownloadUrlString;
	}
	
	public String generateOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem fileItem){
		String photoDownloadUrlString = "";
		
		if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
			if(mMediaPlayerInterface != null)
				photoDownloadUrlString = mMediaPlayerInterface.generateOriginalSizeDownloadUrl(session, fileItem);
		}
		
		return photoDownloadUrlString;
	}

	/**
	 * 0 unless the photo type is set and a controller is active.
	 */
	public int getSlideDirection() {
		int slideDirection = 0;
		
		if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
			if(mMediaPlayerInterface != null)
				slideDirection = mMediaPlayerInterface.getSlideDirection();
		}
		
		return slideDirection;
	}
	
	public int getCurrentPlaybackFileType() {
		return currentPlaybackFileType;
	}

	public void setCurrentPlaybackFileType(int currentPlaybackFileType) {
		// 0 keeps the stored type. In streaming mode the active controller is rebound and takes
		// over the error listener, but switchMultiZone is not called.
		if(currentPlaybackFileType != 0) {
			DebugLog.log("SystemConfig - setCurrentPlaybackFileType : fileType>" + currentPlaybackFileType);
			this.currentPlaybackFileType = currentPlaybackFileType;
		}
		
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			// The outgoing controller loses the error listener before the new one is chosen, so
			// only one controller reports errors.
			if (mMediaPlayerInterface != null) {
				mMediaPlayerInterface.setErrorListener(null);
			}
			if(this.currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_AUDIO) {
				mMediaPlayerInterface = mAudioPlayerCtrl;
			}else if(this.currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				mMediaPlayerInterface = mVideoPlayerCtrl;
			}else if(this.currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
				mMediaPlayerInterface = mPhotoPlayerCtrl;
			}
			if (mMediaPlayerInterface != null) {
				mMediaPlayerInterface.setErrorListener(mAudioErrorListener);
			}
		} else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
		
			// In Chromecast and renderer modes the active controller stays the same and is only
			// told the new type.
			if (mChromecastController != null)
				mChromecastController.setCurrentPlaybackFileType(this.currentPlaybackFileType);
		}  else if (mOutputMode == OUTPUTMODE_DMC_DEVICE_DLNA || mOutputMode == OUTPUTMODE_DMC_DEVICE_AIRPLAY) {
			if (mDmcController != null)
				mDmcController.setCurrentPlaybackFileType(this.currentPlaybackFileType);
		}
	}

	/**
	 * Only video content starts here: streaming goes to the video controller and Chromecast to its
	 * own controller, while renderer modes and other file types do nothing.
	 */
	public void startPlayContent() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.startPlayContent();
			}
		} else if(mOutputMode == OUTPUTMODE_CHROMECAST) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mChromecastController != null)
					mChromecastController.startPlayContent();
			}
		}
	}
	
	/**
	 * This and the following player callbacks reach the video controller only in streaming mode
	 * with the video file type, and otherwise do nothing.
	 */
	public void onPlayerPlay() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.onPlayerPlay();
			}
		} else {
		}

	}

	public void onPlayerPause() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.onPlayerPause();
			}
		}
		
		
	}

	public void onPlayerStop() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.onPlayerStop();
			}
		}
		
		
	}

	public void onPlayerEnd() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.onPlayerEnd();
			}
		}
	}

	public void encounterError() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.encounterError();
			}
		}
	}

	public void handlePlayError() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.handlePlayError();
			}
		}
	}

	public void onVideoOut() {
		if(mOutputMode == OUTPUTMODE_STREAMING) {
			if(currentPlaybackFileType == MediaPlayerDefineValue.FILE_TYPE_VIDEO) {
				if (mVideoPlayerCtrl != null)
					mVideoPlayerCtrl.onVideoOut();
			}
		}
	}

	/**
	 * Calls the active controller's switchMultiZone; nothing happens without one.
	 */
	public void switchMultiZone() {
		if (mMediaPlayerInterface != null) {
			mMediaPlayerInterface.switchMultiZone();
		}
	}

	/**
	 * Changes only the mode value, without switchOutputMode's controller swap, so mode-based
	 * routing such as getDuration follows the new mode while mMediaPlayerInterface stays as it
	 * was.
	 */
	public void setOutputMode(int outputMode) {
		mOutputMode = outputMode;
	}

	/**
	 * Only writes a log line, as does hideNotificationBar.
	 */
	public void showNotification() {
		DebugLog.log("SystemConfig -  AudioPlayerService showNotification notify!!!!!");
	}
	
	public void hideNotificationBar() {
		DebugLog.log("SystemConfig -  AudioPlayerService hideNotificationBar !!!!!");
	}
	
	public void setActivityPageOn(boolean isActivityPageOn){
		mIsActivityPageOn = isActivityPageOn;
	}
}
