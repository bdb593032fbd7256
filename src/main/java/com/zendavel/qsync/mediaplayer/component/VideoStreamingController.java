/*
 * Controls video playback for a player fragment by keeping a playlist of file items, the selected
 * index and the current media URL, title and quality list. startPlayContent picks a quality for
 * streamed content and resolves the URL and title through refreshVideoInfo, then starts
 * DownloadSubTitleAsyncTask, whose onPostExecute hands everything to the fragment's playLocation.
 * Seeks and quality changes on streams that need a seek callback append "&ss=" whole seconds to
 * the URL and run a ProcessSeekStep worker thread. That worker downloads subtitles for the offset
 * and posts to main-thread handlers that call playLocation or changeLocation. After playLocation,
 * a further thread asks the server for the real start second and posts it to
 * updateSeekOffsetHandler. The session, the last downloaded subtitle file and subtitleName are
 * static, so every instance shares them; mSubtitleInfoList is always replaced whole, never edited
 * in place.
 */
package com.zendavel.qsync.mediaplayer.component;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendavel.media.QnapPlayListPlayerFragment;
import com.zendavel.media.component.SubtitleInfoItem;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.util.HttpRequestHelper;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.common.videoplaybackprocess.VideoPlaybackProcess;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.jsonTypeRef.get_subtitle;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class VideoStreamingController implements MediaPlayerInterface {
	public static final String TAG = "[VideoStreamingController]---";

	/**
	 * Static, so setSession, initStreamingContent and reset on any instance change it for all; the
	 * static getSeekPosFromNAS also sends its request with it.
	 */
	protected static QCL_Session mSession;
	protected QCL_Server mServer;
	/**
	 * Playlist that mSelectIndex points into; every mVideoList.get(mSelectIndex) call assumes the
	 * index is in range whenever the list is non-empty.
	 */
	private ArrayList<QCL_FileItem> mVideoList = new ArrayList();
	/**
	 * Last file returned by the server subtitle download; written only inside the class-level lock
	 * in downloadRealtimeSubtitle and cleared by resetSubtitle.
	 */
	private static File downloadSubtitleFile = null;
	private static String subtitleName = "";
	/**
	 * Subtitle entries the server lists for the current video, filled by getSubtitleNameFromNAS
	 * and emptied by resetSubtitle.
	 */
	private ArrayList<SubtitleInfoItem> mSubtitleFromNasList = new ArrayList();

	/**
	 * 0 takes the streamed path (quality table, seek workers, server subtitles); 1 takes the
	 * local-file branch of refreshVideoInfo and skips the server subtitle download.
	 */
	protected int mContentType = 0;

	private boolean mActionViewFromQsync = false;
	/**
	 * When true, the next generateVideoQuality keeps the current VideoInfo and does not switch
	 * sources; initStreamingContent and addToPlayList set it, and generateVideoQuality clears it.
	 */
	private boolean mFirstItem = false;
	/**
	 * Set when the last item ends, cleared when playback starts again.
	 */
	private boolean mPlayListEndReached = false;
	private boolean mOpenFullPlayerMode = false;

	/**
	 * State reported to the mini player through updateMiniPlayerStatus; separate from
	 * mVideoPlayerStatus, which goes to onPlayerStatusChanged.
	 */
	private int mPlaybackState = MediaPlayerDefineValue.PLAYER_STATUS_IDLE;

	/**
	 * Subtitles handed to the fragment by setSubtitleToVLC; writers assign a new list instead of
	 * changing this one, so a reader holding the old reference sees a complete list.
	 */
	protected ArrayList<SubtitleInfoItem> mSubtitleInfoList = new ArrayList();
	public static boolean isFileExisted = false;
	protected AsyncTask<Long, Void, Boolean> mDownloadSubTitleAsyncTask = null;

	/**
	 * Offset in milliseconds and original URL of the last real-time seek, stored by
	 * ProcessSeekStep just before it posts to playLocationHandler, which reads them to query the
	 * start second.
	 */
	protected long mSeekOffsetGetPos = 0L;
	protected String mSeekUrlGetPos = "";

	/**
	 * At most one seek worker is tracked; each new seek stops the old runnable and interrupts the
	 * old thread before starting its own.
	 */
	protected Thread mGetSeekSecondThread = null;

	/**
	 * True when the current source is real-time transcoded; processQualityChange uses it to route
	 * a switch back to a non-transcoded source through a worker instead of a direct
	 * changeLocation.
	 */
	protected boolean mLastTimeIsRTT = false;
	protected long mOrgSeekPos = 0L;

	/**
	 * Milliseconds, set by play(item, pos); switchMultiZone divides it by 1000 for the "&ss="
	 * parameter.
	 */
	protected int mChromecastSeekBarPos = 0;

	protected ProcessSeekStep mProcessSeekRunnable = null;

	protected QnapPlayListPlayerFragment mPlayerFragment = null;

	private Activity mActivity;

	/**
	 * Passed to getUrlFromTransferHttpServer for every https URL.
	 */
	protected String mServerId = "";
	protected String mMediaUrl = "";
	/**
	 * Last URL handed to the fragment; each reload path compares against it and returns early when
	 * nothing changed.
	 */
	protected String mMediaPreviousUrl = "";
	protected String mMediaTitle = "";

	/**
	 * Quality labels shown by the fragment, with the selected entry; null when the resolution
	 * table is empty.
	 */
	protected String[] mQualityList = null;
	protected int mQualityListIndex = 0;

	protected boolean mUseNowPlayingList = false;
	protected int mSelectIndex = 0;
	private QCL_FileItem mCurrentVideoFile = null;
	private String mCurrentFolderPath = "";

	private VideoInfo mVideoInfo = null;
	private String mIsAdmin = "";

	private Handler mHandlerCallback = null;

	private MediaPlayerStatusListener mVideoPlayerStatusListener = null;

	private long mLocalMediaDuration = 0L;
	private Context mContext = null;

	private int mVideoPlayerStatus = MediaPlayerDefineValue.PLAYER_STATUS_NONE;

	/**
	 * The context is used only by switchMultiZone for URL transfer; the other paths use mActivity
	 * from setActivity.
	 */
	public VideoStreamingController(Context context) {
		this.mContext = context;
	}

	public void setPlayerFragment(QnapPlayListPlayerFragment fragment) {
		this.mPlayerFragment = fragment;
	}

	/**
	 * Copies the given playlist and selects index, which must be valid when the list is non-empty.
	 * Setting mFirstItem makes the first generateVideoQuality keep videoInfo as given.
	 */
	@Deprecated
	public void initStreamingContent(ArrayList<QCL_FileItem> playList, int index, VideoInfo videoInfo, QCL_Session session, QCL_Server server,
			Bundle bundle, int contentType) {
		this.mVideoList.clear();
		this.mVideoList.addAll(playList);
		this.mSelectIndex = index;
		this.mVideoInfo = videoInfo;
		mSession = session;
		this.mServer = server;
		this.mContentType = contentType;

		this.mFirstItem = true;

		if (mSession != null) {
			// The server id comes from the session's server when a session exists, even if that
			// server is null, giving ""; the server argument is used only without a session.
			this.mServerId = mSession.getServer() != null ? mSession.getServer().getUniqueID() : "";
		} else if (this.mServer != null) {
			this.mServerId = this.mServer.getUniqueID();
		}

		if (bundle != null) {
			// Only this one flag is read from the bundle, defaulting to false.
			this.mActionViewFromQsync = bundle.getBoolean("actionViewfromQsync", false);
		}
		if (this.mVideoList.size() > 0) {
			this.mCurrentVideoFile = this.mVideoList.get(this.mSelectIndex);
		}
	}

	/**
	 * Replaces the playlist and selection without setting mFirstItem, so the next
	 * generateVideoQuality switches source to the last quality entry.
	 */
	public void addPlayListItems(ArrayList<QCL_FileItem> videoList, int startIndex) {
		this.mVideoList.clear();
		this.mVideoList.addAll(videoList);
		this.mSelectIndex = startIndex;
		if (this.mVideoList.size() > 0)
			this.mCurrentVideoFile = this.mVideoList.get(this.mSelectIndex);
	}

	/**
	 * Shows the progress bar, hides the control bar, then either restarts a seek-callback stream
	 * at mChromecastSeekBarPos through a worker or disables multi-zone mode in the fragment. Only
	 * the duplicate-URL branch hides the progress bar here; on the worker path, onPlayerPlay hides
	 * it once playback starts.
	 */
	public void switchMultiZone() {
		DebugLog.log("[VideoStreamingController]---switchMultiZone");

		boolean isFromBackPressed = false;

		if (this.mVideoPlayerStatusListener != null) {
			this.mVideoPlayerStatusListener.onProgressBarShow(true);
		}

		if (this.mPlayerFragment != null) {
			this.mPlayerFragment.showControlBarLayout(false);
		}

		if (this.mContentType == 0) {
			if (this.mVideoInfo == null) {
				return;
			}
			boolean isRTT = this.mVideoInfo.isRealTimeTranscode();
			String url = this.mVideoInfo.getMediaURL();
			if (isRTT) {
				boolean canSeek = VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession);
				if (canSeek) {
					// Position in milliseconds becomes whole seconds, so 95500 gives "&ss=95".
					String seekUrl = url + "&ss=" + this.mChromecastSeekBarPos / 1000;

					// The same URL is already loaded, so nothing is restarted.
					if (this.mMediaPreviousUrl.equals(seekUrl)) {
						if (this.mVideoPlayerStatusListener != null) {
							this.mVideoPlayerStatusListener.onProgressBarShow(false);
						}

						return;
					}

					if ((this.mGetSeekSecondThread != null) && (this.mGetSeekSecondThread.isAlive())) {
						this.mGetSeekSecondThread.interrupt();
						this.mGetSeekSecondThread = null;
					}

					this.mLastTimeIsRTT = true;

					if (this.mProcessSeekRunnable != null) {
						this.mProcessSeekRunnable.stopThread();
					}

					// Https URLs are played through the transfer server; the worker gets the
					// untransferred seekUrl for the later start-second query and the transferred
					// url to play.
					if ((seekUrl != null) && (!seekUrl.isEmpty()) && (seekUrl.startsWith("https"))) {
						url = CommonResource.getUrlFromTransferHttpServer(this.mContext, seekUrl, this.mServerId);
					} else {
						url = seekUrl;
					}
					this.mProcessSeekRunnable = new ProcessSeekStep(this.mChromecastSeekBarPos, seekUrl, url, true);
					this.mGetSeekSecondThread = new Thread(this.mProcessSeekRunnable);
					this.mGetSeekSecondThread.start();
				} else {
					DebugLog.log("[VideoStreamingController]---switchMultiZone() isRTT true");

					// Without a seek callback only the URL is recorded; no reload is started.
					this.mMediaUrl = url;

					if (this.mPlayerFragment != null) {
						this.mPlayerFragment.disableMultiZoneMode();
					}
				}
			} else {
				DebugLog.log("[VideoStreamingController]---switchMultiZone not rtt");
				if (this.mPlayerFragment != null)
					this.mPlayerFragment.disableMultiZoneMode();
			}
		} else if (this.mPlayerFragment != null) {
			this.mPlayerFragment.disableMultiZoneMode();
		}

		if (this.mActionViewFromQsync)
			isFromBackPressed = true;
	}

	/**
	 * The fragment value passes through int before widening back to long; 0 without a fragment.
	 */
	public long getDurationWithAppendOffset() {
		if (this.mPlayerFragment != null) {
			return (int) this.mPlayerFragment.getDurationWithAppendOffset();
		}
		return 0L;
	}

	public long getPositionWithAppendOffset() {
		if (this.mPlayerFragment != null) {
			return (int) this.mPlayerFragment.getPlayTimeWithAppendOffset();
		}
		return 0L;
	}

	/**
	 * Builds quality labels from the resolution table for the given file. Unless mFirstItem is
	 * set, it first switches to the last table entry's source, for example changeVideoSource(2)
	 * for three entries. It then selects index 0 for a single entry, or the index
	 * getSelectResolutionIndex picks for mVideoInfo.
	 */
	private void generateVideoQuality(QCL_FileItem currentVideoFile) {
		if (currentVideoFile == null) {
			return;
		}
		DebugLog.log("[VideoStreamingController]---generateVideoQuality");

		ArrayList choiceList = VideoPlayBackUtil.getVideoResolutionTable(this.mActivity, mSession, this.mIsAdmin, this.mCurrentFolderPath,
				currentVideoFile, this.mVideoInfo);

		DebugLog.log("[VideoStreamingController]---generateVideoQuality arrayChoiceList size:" + choiceList.size());
		if (choiceList.size() > 0) {
			// An empty table yields a null list and index 0, so no quality choice is offered.
			this.mQualityList = VideoPlayBackUtil.convertToQualityList(choiceList);
		} else {
			this.mQualityList = null;
			this.mQualityListIndex = 0;
		}

		if (this.mQualityList != null) {
			if (this.mFirstItem) {
				this.mFirstItem = false;
			} else {
				int index = this.mQualityList.length - 1;

				changeVideoSource(index);
			}

			if (this.mQualityList.length == 1)
				this.mQualityListIndex = 0;
			else {
				this.mQualityListIndex = VideoPlayBackUtil.getSelectResolutionIndex(this.mVideoInfo, this.mQualityList);
			}
		}
		DebugLog.log("[VideoStreamingController]---generateVideoQuality mQualityListIndex:" + this.mQualityListIndex);
	}

	/**
	 * Takes the playback process for the index from the shared map, runs it with stream processing
	 * off, and adopts its VideoInfo; a missing entry leaves mVideoInfo unchanged.
	 */
	private void changeVideoSource(int index) {
		DebugLog.log("[VideoStreamingController]---changeVideoSource index:" + index);

		VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(index);
		if (videoProcess != null) {
			DebugLog.log("[VideoStreamingController]---videoProcess is not null");

			videoProcess.enableStreamProcess(false);
			videoProcess.process();
			this.mVideoInfo = videoProcess.getVideoInfo();
		} else {
			DebugLog.log("[VideoStreamingController]---videoProcess is null");
		}
	}

	/**
	 * Nothing to play only when the list is empty and no current file is set; a current file with
	 * an empty list still plays.
	 */
	public void startPlayContent() {
		DebugLog.log("[VideoStreamingController]---startPlayContent title:" + this.mMediaTitle);
		DebugLog.log("[VideoStreamingController]---startPlayContent mMediaUrl:" + this.mMediaUrl);

		if ((this.mVideoList.size() == 0) && (this.mCurrentVideoFile == null)) {
			if (this.mPlayerFragment != null) {
				this.mPlayerFragment.showControlBarLayout(false);
				this.mPlayerFragment.disableMultiZoneMode();
				this.mPlayerFragment.stop();
				this.mPlayerFragment.updatePlayerTitle("N/A");
			}

			if (this.mVideoPlayerStatusListener != null) {
				this.mVideoPlayerStatusListener.updateMediaTitle("N/A");
				this.mVideoPlayerStatusListener.updateButtonStatus();
				this.mVideoPlayerStatusListener.updatePlayListStatus();
			}
		} else {
			// Quality and source are chosen before refreshVideoInfo, which reads the URL from the
			// possibly replaced mVideoInfo.
			if (this.mContentType == 0) {
				generateVideoQuality(this.mCurrentVideoFile);
			}

			refreshVideoInfo();

			if (this.mVideoPlayerStatusListener != null) {
				this.mVideoPlayerStatusListener.updateMediaTitle(this.mMediaTitle);
				this.mVideoPlayerStatusListener.updateButtonStatus();
				this.mVideoPlayerStatusListener.updatePlayListStatus();
			}
			// Playback itself starts in the task's onPostExecute, after subtitles are fetched,
			// using the URL and quality list set above.
			checkVideoSubtitleExist(0L);
		}
	}

	public void setHandlerCallback(Handler handler) {
		this.mHandlerCallback = handler;
	}

	public void setPlayerStatusListener(MediaPlayerStatusListener listener) {
		this.mVideoPlayerStatusListener = listener;
	}

	/**
	 * Acts only for streams that need a seek callback: it restarts from offset 0 through a fresh
	 * worker, stopping any earlier one. For other streams it does nothing.
	 */
	public void play() {
		DebugLog.log("SystemConfig -  VideoStreamingController play ");
		if (VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession)) {
			DebugLog.log("[VideoStreamingController]---VLCPlayerActivity play() real-time");
			if (this.mVideoPlayerStatusListener != null) {
				this.mVideoPlayerStatusListener.onProgressBarShow(true);
			}
			String playUrl = this.mVideoInfo.getMediaURL();
			if ((playUrl != null) && (!playUrl.isEmpty()) && (playUrl.startsWith("https"))) {
				DebugLog.log("[VideoStreamingController]---1. playUrl: " + playUrl);
				playUrl = CommonResource.getUrlFromTransferHttpServer(this.mActivity, playUrl, this.mServerId);
				DebugLog.log("[VideoStreamingController]---2. playUrl: " + playUrl);
			}
			// Recorded before the worker runs, so duplicate checks during the fetch already see
			// this URL.
			this.mMediaPreviousUrl = playUrl;
			if (this.mProcessSeekRunnable != null) {
				this.mProcessSeekRunnable.stopThread();
			}
			if (this.mGetSeekSecondThread != null) {
				this.mGetSeekSecondThread.interrupt();
				this.mGetSeekSecondThread = null;
			}
			// Offset 0 means the worker posts arg1 -1 to playLocationHandler.
			this.mProcessSeekRunnable = new ProcessSeekStep(0L, playUrl, playUrl, true);
			this.mGetSeekSecondThread = new Thread(this.mProcessSeekRunnable);
			this.mGetSeekSecondThread.start();
		}
	}

	public void pause() {
		if (this.mPlayerFragment != null)
			this.mPlayerFragment.pause();
	}

	public void next() {
		showNextVideo();
	}

	public void previous() {
		showPreviousVideo();
	}

	/**
	 * For seek-callback streams, restarts the stream at time milliseconds through a worker;
	 * otherwise it does nothing. Always returns 0.
	 */
	public long seek(long time) {
		if (VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession)) {
			if (this.mVideoInfo == null) {
				return 0L;
			}

			if (this.mVideoPlayerStatusListener != null) {
				this.mVideoPlayerStatusListener.onProgressBarShow(true);
			}

			// Truncates to whole seconds, so 125900 ms requests "&ss=125", while the worker still
			// receives the exact 125900.
			int seekSecond = (int) (time / 1000L);
			String url = "";

			DebugLog.log("[VideoStreamingController]---0. playUrl time: " + time);
			this.mOrgSeekPos = seekSecond;
			url = this.mVideoInfo.getMediaURL() + "&ss=" + seekSecond;
			String orgUrl = url;

			if ((orgUrl != null) && (!orgUrl.isEmpty()) && (orgUrl.startsWith("https"))) {
				url = CommonResource.getUrlFromTransferHttpServer(this.mActivity, orgUrl, this.mServerId);
			} else {
				url = orgUrl;
			}
			DebugLog.log("[VideoStreamingController]---seek seekUrl:" + url);

			if (this.mProcessSeekRunnable != null) {
				this.mProcessSeekRunnable.stopThread();
			}

			if (this.mGetSeekSecondThread != null) {
				this.mGetSeekSecondThread.interrupt();
				this.mGetSeekSecondThread = null;
			}

			// The worker gets orgUrl for the start-second query and the possibly transferred url
			// to play.
			this.mProcessSeekRunnable = new ProcessSeekStep(time, orgUrl, url, true);
			this.mGetSeekSecondThread = new Thread(this.mProcessSeekRunnable);
			this.mGetSeekSecondThread.start();
		}
		return 0L;
	}

	/**
	 * For streamed content, a background thread checks the chosen quality; if allowed, it posts to
	 * mQualityChangeHandler, which runs processQualityChange on the controller's looper. If
	 * refused, the fragment's choice is reset. Other content reloads mMediaUrl from 0 unless it is
	 * already loaded.
	 */
	public void onSelectQualityItem(final int select, final long currentSeekTime) {
		this.mQualityListIndex = select;
		if (this.mVideoPlayerStatusListener != null) {
			this.mVideoPlayerStatusListener.onProgressBarShow(true);
		}

		if (this.mContentType == 0) {
			new Thread(new Runnable() {
				public void run() {
					if (VideoStreamingController.this.checkVideoStationEnable(select)) {
						Message msg = Message.obtain();
						msg.arg1 = select;
						// Seek time travels boxed in obj and is unboxed in mQualityChangeHandler.
						msg.obj = Long.valueOf(currentSeekTime);
						VideoStreamingController.this.mQualityChangeHandler.sendMessage(msg);
					} else {
						VideoStreamingController.this.mPlayerFragment.resetQualityToLastSelectValue();

						if (VideoStreamingController.this.mVideoPlayerStatusListener != null)
							VideoStreamingController.this.mVideoPlayerStatusListener.onProgressBarShow(false);
					}
				}
			}).start();
		} else {
			DebugLog.log("[VideoStreamingController]---onSelectQualityItem() CONTENT_TYPE_LOCAL_FILE");

			if (this.mMediaPreviousUrl.equals(this.mMediaUrl)) {
				if (this.mVideoPlayerStatusListener != null) {
					this.mVideoPlayerStatusListener.onProgressBarShow(false);
				}

				return;
			}
			setSubtitleToVLC();
			this.mPlayerFragment.changeLocation(this.mMediaUrl, 0L, false);
			this.mMediaPreviousUrl = this.mMediaUrl;
		}
		// Uses mVideoInfo as it stands now; for streamed content processQualityChange replaces it
		// later on the handler.
		if (this.mPlayerFragment != null)
			this.mPlayerFragment.updateSeekControl(VideoPlayBackUtil.isLockSeekMode(this.mVideoInfo, mSession),
					VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession));
	}

	/**
	 * Switches mVideoInfo to the chosen source and reloads in one of four ways. A seek-callback
	 * stream restarts through a worker at the current second. A transcoded stream without seek
	 * restarts at 0. A plain source after a transcoded one goes through a worker that refetches
	 * subtitles and seeks. Any other plain source changes location directly. Returns true when
	 * nothing was reloaded; the handler ignores the value.
	 */
	private boolean processQualityChange(int select, long currentSeekTime) {
		String url = "";
		boolean isHttpsUrl = false;
		changeVideoSource(select);
		// No VideoInfo came from the chosen source, so only the progress bar is hidden.
		if (this.mVideoInfo == null) {
			if (this.mVideoPlayerStatusListener != null)
				this.mVideoPlayerStatusListener.onProgressBarShow(false);
			return true;
		}
		url = this.mVideoInfo.getMediaURL();
		String orgUrl = url;
		if ((url != null) && (!url.isEmpty()) && (url.startsWith("https"))) {
			DebugLog.log("[VideoStreamingController]---1. playUrl: " + url);
			url = CommonResource.getUrlFromTransferHttpServer(this.mActivity, url, this.mServerId);
			DebugLog.log("[VideoStreamingController]---2. playUrl: " + url);

			isHttpsUrl = true;
		}
		DebugLog.log("[VideoStreamingController]---onSelectQualityItem() mMediaPreviousUrl:" + this.mMediaPreviousUrl);
		DebugLog.log("[VideoStreamingController]---onSelectQualityItem() url:" + url);

		if (this.mVideoInfo.isRealTimeTranscode()) {
			DebugLog.log("[VideoStreamingController]---onSelectQualityItem() isRTT true");
			this.mLastTimeIsRTT = true;
			if (VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession)) {
				DebugLog.log("[VideoStreamingController]---onSelectQualityItem() isRTT true can seek");

				int seekSecond = (int) (currentSeekTime / 1000L);
				String seekTime = "&ss=" + seekSecond;
				String seekUrl = url;
				try {
					if (isHttpsUrl) {
						// On a transferred https URL the parameter is appended URL-encoded, so
						// 42000 ms adds "%26ss%3D42"; plain URLs get "&ss=42".
						seekUrl = url + URLEncoder.encode("&ss=", "UTF-8") + seekSecond;
					} else {
						seekUrl = url + seekTime;
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// url becomes the untransferred URL with a plain "&ss=", passed to the worker for
				// the start-second query, while seekUrl is what gets played.
				url = orgUrl + seekTime;
				DebugLog.log("[VideoStreamingController]---onSelectQualityItem() mMediaPreviousUrl:" + this.mMediaPreviousUrl);
				DebugLog.log("[VideoStreamingController]---onSelectQualityItem() seekUrl:" + seekUrl);

				if (this.mMediaPreviousUrl.equals(seekUrl)) {
					if (this.mVideoPlayerStatusListener != null) {
						this.mVideoPlayerStatusListener.onProgressBarShow(false);
					}

					return true;
				}

				this.mLastTimeIsRTT = true;
				if (this.mProcessSeekRunnable != null)
					this.mProcessSeekRunnable.stopThread();
				if (this.mGetSeekSecondThread != null) {
					this.mGetSeekSecondThread.interrupt();
					this.mGetSeekSecondThread = null;
				}
				this.mProcessSeekRunnable = new ProcessSeekStep(currentSeekTime, url, seekUrl, true);
				this.mGetSeekSecondThread = new Thread(this.mProcessSeekRunnable);
				this.mGetSeekSecondThread.start();
			} else {
				DebugLog.log("[VideoStreamingController]---onSelectQualityItem() isRTT true can't seek");

				setSubtitleToVLC();
				this.mMediaUrl = url;
				this.mPlayerFragment.changeLocation(url, 0L, false);
				this.mMediaPreviousUrl = url;
			}
		} else {
			DebugLog.log("[VideoStreamingController]---onSelectQualityItem() isRTT false");

			if (this.mMediaPreviousUrl.equals(url)) {
				if (this.mVideoPlayerStatusListener != null) {
					this.mVideoPlayerStatusListener.onProgressBarShow(false);
				}

				return true;
			}

			if (this.mLastTimeIsRTT) {
				if (this.mProcessSeekRunnable != null)
					this.mProcessSeekRunnable.stopThread();
				if (this.mGetSeekSecondThread != null) {
					this.mGetSeekSecondThread.interrupt();
					this.mGetSeekSecondThread = null;
				}
				// Subtitles are refetched at offset 0 and changeLocationHandler then seeks to
				// currentSeekTime milliseconds.
				this.mProcessSeekRunnable = new ProcessSeekStep(currentSeekTime, url, url, false);
				this.mGetSeekSecondThread = new Thread(this.mProcessSeekRunnable);
				this.mGetSeekSecondThread.start();
				this.mLastTimeIsRTT = false;
			} else {
				DebugLog.log("[VideoStreamingController]---onSelectQualityItem() isRTT false");
				this.mMediaUrl = url;
				setSubtitleToVLC();
				// Direct switch keeping position: changeLocation at currentSeekTime with the last
				// argument true, as in changeLocationHandler.
				this.mPlayerFragment.changeLocation(url, currentSeekTime, true);
				this.mMediaPreviousUrl = url;
			}
		}
		return false;
	}

	/**
	 * Clears the playlist, URL, VideoInfo, current file and subtitles, and nulls the static
	 * session for every instance; the fragment is not touched.
	 */
	public void reset() {
		if (this.mVideoList != null)
			this.mVideoList.clear();
		this.mSelectIndex = 0;
		this.mMediaUrl = "";
		this.mVideoInfo = null;
		mSession = null;
		this.mCurrentVideoFile = null;
		subtitleName = "";
		resetSubtitle();
	}

	public ArrayList<QCL_FileItem> getPlaylist() {
		return this.mVideoList;
	}

	public int getPlayBackStatus() {
		return this.mPlaybackState;
	}

	/**
	 * Only moves the index; call updateCurrentVideoEntry afterwards to load the matching file.
	 */
	public void updatePlayIndex(int selected) {
		this.mSelectIndex = selected;
	}

	public void updateCurrentVideoEntry() {
		if (this.mVideoList.size() > 0)
			this.mCurrentVideoFile = this.mVideoList.get(this.mSelectIndex);
	}

	/**
	 * Requires setPlayerFragment to have been called.
	 */
	public void stop() {
		this.mPlayerFragment.stop();
	}

	/**
	 * Fragment callback when playback starts: marks playing, clears the end flag, reports PREPARED
	 * and hides the progress bar.
	 */
	public void onPlayerPlay() {
		DebugLog.log("[VideoStreamingController]---onPlayerPlay");
		this.mPlaybackState = MediaPlayerDefineValue.PLAYER_STATUS_PLAYING;
		this.mPlayListEndReached = false;
		DebugLog.log(" onPlayerPlay PLAYER_STATUS_PREPARED !!!");
		updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARED);

		if (this.mVideoPlayerStatusListener != null) {
			this.mVideoPlayerStatusListener.updateMiniPlayerStatus(this.mPlaybackState);
			this.mVideoPlayerStatusListener.onProgressBarShow(false);
		}
	}

	public void onPlayerPause() {
		DebugLog.log("[VideoStreamingController]---onPlayerPause");
		this.mPlaybackState = MediaPlayerDefineValue.PLAYER_STATUS_PAUSED;

		if (this.mVideoPlayerStatusListener != null)
			this.mVideoPlayerStatusListener.updateMiniPlayerStatus(this.mPlaybackState);
	}

	public void onPlayerStop() {
		DebugLog.log("[VideoStreamingController]---onPlayerStop");
	}

	/**
	 * At the last index only the end flag is set; otherwise the next item starts. For an empty
	 * list, size - 1 is -1, so showNextVideo runs and returns at once.
	 */
	public void onPlayerEnd() {
		DebugLog.log("[VideoStreamingController]---onPlayerEnd");
		if (this.mSelectIndex == this.mVideoList.size() - 1)
			this.mPlayListEndReached = true;
		else {
			this.mOpenFullPlayerMode = false;
			showNextVideo();
		}
	}
	public void encounterError() {
		if (this.mVideoPlayerStatusListener != null) {
			this.mVideoPlayerStatusListener.onProgressBarShow(false);
		}
	}

	/**
	 * Defers by 2000 ms a message to mStreamingHandlerCallback.
	 */
	public void handlePlayError() {
		Message playFailureMsg = Message.obtain();
		playFailureMsg.what = 20;
		this.mStreamingHandlerCallback.sendMessageDelayed(playFailureMsg, 2000L);
	}

	public void onVideoOut() {
		DebugLog.log("[VideoStreamingController]---onVideoOut()");
	}

	/**
	 * Refuses a quality only when its process exists, its resolution is non-zero, it is real-time
	 * transcoded and checkVideoStationStatus fails; then a message dialog is shown. A missing
	 * process or resolution 0 is always allowed.
	 */
	private boolean checkVideoStationEnable(int index) {
		VideoPlaybackProcess videoProcess = VideoPlayBackUtil.getVideoPlaybackProcessMap().get(index);
		if (videoProcess != null) {
			int resolution = videoProcess.getVideoInfo().getResolution();
			boolean isRTT = videoProcess.getVideoInfo().isRealTimeTranscode();

			if (resolution != 0) {
				if ((isRTT) && (!CommonResource.checkVideoStationStatus(mSession))) {
					QBU_DialogManagerV2.showMessageDialog(this.mActivity, "", this.mActivity.getResources().getString(R.string.str_to_transcode_and_play_video_on_the_fly));

					return false;
				}
			}
		}
		return true;
	}

	private void showPreviousVideo() {
		DebugLog.log("[VideoStreamingController]---showPreviousVideo");
		this.mOpenFullPlayerMode = false;
		if (this.mVideoList.size() == 0) {
			DebugLog.log("[VideoStreamingController]---no playlist item");
			return;
		}

		// Stays on the first item instead of wrapping.
		if (this.mSelectIndex <= 0) {
			DebugLog.log("[VideoStreamingController]---playlist start");
			return;
		}
		this.mSelectIndex -= 1;
		DebugLog.log("[VideoStreamingController]---showPreviousVideo mSelectedIndex:" + this.mSelectIndex);

		this.mCurrentVideoFile = this.mVideoList.get(this.mSelectIndex);
		startPlayContent();
	}

	private void showNextVideo() {
		DebugLog.log("[VideoStreamingController]---showNextVideo");
		this.mOpenFullPlayerMode = false;
		if (this.mVideoList.size() == 0) {
			DebugLog.log("[VideoStreamingController]---no playlist item");
			return;
		}

		// At the last item it calls onPlayerEnd, which only sets the end flag, so the two methods
		// do not recurse.
		if ((this.mVideoList.size() > 0) && (this.mSelectIndex == this.mVideoList.size() - 1)) {
			DebugLog.log("[VideoStreamingController]---playlist end");
			onPlayerEnd();
		} else {
			this.mSelectIndex += 1;
			DebugLog.log("[VideoStreamingController]---showNextVideo mSelectIndex:" + this.mSelectIndex);
			this.mCurrentVideoFile = this.mVideoList.get(this.mSelectIndex);
			startPlayContent();
		}
	}

	/**
	 * Sets mMediaUrl and mMediaTitle for the current item. Content type 1 takes the URL from
	 * VideoInfo or the local file, and then collects matching .srt files from its folder. Other
	 * types change nothing when mVideoInfo is null.
	 */
	private void refreshVideoInfo() {
		DebugLog.log("[VideoStreamingController]---refreshVideoInfo");
		String folderPath = "";
		String localFilePathStr = "";
		if (this.mContentType == 1) {
			if (this.mVideoInfo != null)
				this.mMediaUrl = this.mVideoInfo.getMediaURL();
			else {
				this.mMediaUrl = CommonResource.getLocalFileUrl(this.mCurrentVideoFile, false);
			}

			// A content URI is resolved through the activity's content resolver, which needs
			// setActivity, and the URL is replaced by the file path.
			if (this.mMediaUrl.contains("content:")) {
				Uri uri = Uri.parse(this.mMediaUrl);
				localFilePathStr = CommonResource.getFilePathFromContentUri(uri, this.mActivity.getContentResolver());
				this.mMediaTitle = CommonResource.getFileNameByUri(uri, this.mActivity.getContentResolver());
				folderPath = CommonResource.getFolderPath(localFilePathStr);
				this.mMediaUrl = localFilePathStr;
			} else if (this.mMediaUrl.contains("file:/")) {
				if (this.mCurrentVideoFile != null) {
					this.mMediaTitle = this.mCurrentVideoFile.getName();
					folderPath = this.mCurrentVideoFile.getOriginalPath();
				}
			} else {
				// Title is the text after the last '/', so "/sdcard/Movies/a.mp4" gives "a.mp4"; a
				// '/' only at index 0 leaves the title unchanged.
				int i = this.mMediaUrl.lastIndexOf("/");
				if (i > 0) {
					this.mMediaTitle = this.mMediaUrl.substring(i + 1, this.mMediaUrl.length());
				}
				folderPath = CommonResource.getFolderPath(this.mMediaUrl);
			}

			if ((this.mCurrentVideoFile != null) && (!this.mCurrentVideoFile.getDuration().isEmpty())) {
				// The item's duration string is in seconds, so "90" becomes 90000 ms.
				this.mLocalMediaDuration = (Integer.valueOf(this.mCurrentVideoFile.getDuration()).intValue() * 1000);
			}

			checkDownloadFolderSubTitleFile(folderPath);
		} else {
			if (this.mVideoInfo != null) {
				this.mMediaTitle = this.mCurrentVideoFile.getName();
				if (this.mVideoInfo != null) {
					this.mMediaUrl = this.mVideoInfo.getMediaURL();
				} else if (this.mCurrentVideoFile != null) {
					this.mMediaUrl = this.mCurrentVideoFile.getHttpPath();
				}
				// Same https transfer as in play and seek, so mMediaUrl holds the playable URL.
				if ((this.mMediaUrl != null) && (!this.mMediaUrl.isEmpty()) && (this.mMediaUrl.startsWith("https"))) {
					this.mMediaUrl = CommonResource.getUrlFromTransferHttpServer(this.mActivity, this.mMediaUrl, this.mServerId);
				}

				// mLastTimeIsRTT is true only when the stream is transcoded and also needs a seek
				// callback.
				if ((this.mVideoInfo.isRealTimeTranscode()) && (VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession))) {
					this.mLastTimeIsRTT = true;
				} else {
					this.mLastTimeIsRTT = false;
				}
			}

		}

		DebugLog.log("[VideoStreamingController]---refreshVideoInfo mMediaUrl:" + this.mMediaUrl);
	}

	/**
	 * Clears subtitles, then looks in folderPath for .srt files whose stem matches the title
	 * without its last extension. Matches are collected and pushed to the fragment. A missing
	 * folder returns before the fragment is updated.
	 */
	private void checkDownloadFolderSubTitleFile(String folderPath) {
		resetSubtitle();

		if ((folderPath.isEmpty()) || (this.mMediaTitle.isEmpty())) {
			return;
		}
		String srtDestName = this.mMediaTitle;

		// "movie.mp4" gives the stem "movie"; ".hidden" has its only dot at 0, so the whole title
		// is kept.
		int lastIndex = this.mMediaTitle.lastIndexOf(".");

		if (lastIndex > 0) {
			srtDestName = this.mMediaTitle.substring(0, this.mMediaTitle.lastIndexOf("."));
		}

		File file = new File(folderPath);
		if (!file.exists()) {
			DebugLog.log("Can not find local file for subtitle.");
			return;
		}
		File[] fileArr = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Needs a dot after the first character and the exact lowercase extension, so
				// "a.SRT" and ".srt" are skipped.
				return (filename.lastIndexOf('.') > 0) && (filename.substring(filename.lastIndexOf('.')).equals(".srt"));
			}
		});
		for (int i = 0; (fileArr != null) && (i < fileArr.length); i++) {
			File item = fileArr[i];
			String strSubtitleFile = item.getName();
			// Cuts right after the title stem when the name starts with the stem and a '.',
			// otherwise at the first '.'. So "movie.en.srt" gives "movie" and matches "movie.mp4",
			// and "my.movie.en.srt" gives "my.movie" and matches "my.movie.mp4".
			int filterIndex = strSubtitleFile.startsWith(srtDestName + ".") ? srtDestName.length() : strSubtitleFile.indexOf('.');
			String filterName = strSubtitleFile.substring(0, filterIndex);
			DebugLog.log("[VideoStreamingController]---SubTitle filterName: " + filterName);
			if (filterName.equals(srtDestName)) {
				SubtitleInfoItem childInfo = new SubtitleInfoItem();
				childInfo.setSubtitleFilePath(item.getPath());

				if (this.mSubtitleInfoList != null)
					this.mSubtitleInfoList.add(childInfo);
			}
		}
		setSubtitleToVLC();
	}

	/**
	 * Each subtitle is passed with its path and display name, and only the first is flagged true;
	 * with none, empty strings with true are passed.
	 */
	private void setSubtitleToVLC() {
		// Read once, as a seek worker may set a new list meanwhile.
		ArrayList<SubtitleInfoItem> subtitleInfoList = this.mSubtitleInfoList;
		DebugLog.log("[VideoStreamingController]---setSubtitleToVLC mSubtitleInfoList size:" + subtitleInfoList.size());

		if (subtitleInfoList.size() > 0) {
			for (int i = 0; i < subtitleInfoList.size(); i++) {
				this.mPlayerFragment.setImportSubtitle(subtitleInfoList.get(i).getSubtitleFilePath(), subtitleInfoList.get(i).getSubtitleDisplayName(), i == 0);
			}

		} else
			this.mPlayerFragment.setImportSubtitle("", "", true);
	}

	/**
	 * A new task is created on every call; its doInBackground downloads at offset "0" whatever
	 * offset is given.
	 */
	private void checkVideoSubtitleExist(long offset) {
		DebugLog.log("[VideoStreamingController]---checkVideoSubtitleExist");
		this.mDownloadSubTitleAsyncTask = new DownloadSubTitleAsyncTask(offset);
		if (this.mDownloadSubTitleAsyncTask != null) {
			this.mDownloadSubTitleAsyncTask.execute(new Long[0]);
		}
	}

	/**
	 * Returns true when at least one subtitle file downloaded with non-zero length; entries whose
	 * file is missing or empty are dropped.
	 */
	private boolean downloadRealtimeSubtitle(String seekpos) {
		DebugLog.log("[VideoStreamingController]---downloadRealtimeSubtitle offset:" + seekpos);
		boolean isDownloaded = false;

		// One download at a time: the workers of quick seeks share the NAS list and the downloaded
		// file, so a later one waits until the earlier one is done.
		synchronized (VideoStreamingController.class) {
		resetSubtitle();
		// Filled apart and set whole at the end, so the main thread never reads a list that is still
		// being filled.
		ArrayList<SubtitleInfoItem> subtitleInfoList = new ArrayList();

		// resetSubtitle has just emptied this list, so it is fetched again from the server on each
		// call.
		if (this.mSubtitleFromNasList.size() == 0) {
			getSubtitleNameFromNAS();
		}
		for (int i = 0; i < this.mSubtitleFromNasList.size(); i++) {
			SubtitleInfoItem child = new SubtitleInfoItem();
			child.setSubtitleDisplayName(this.mSubtitleFromNasList.get(i).getSubtitleDisplayName());
			child.setSubtitlePathName(this.mSubtitleFromNasList.get(i).getSubtitlePathName());
			child.setModifyTime(this.mSubtitleFromNasList.get(i).getModifyTime());
			// The loading flag is raised only around each single download.
			ListController.isloading = true;

			downloadSubtitleFile = ListController.downloadRealtimeSubtitlefromServer(mSession, this.mCurrentFolderPath, child.getSubtitleDisplayName(), child.getSubtitleDisplayName(),
					seekpos, child.getModifyTime());
			ListController.isloading = false;
			if ((downloadSubtitleFile != null) && (downloadSubtitleFile.length() > 0L)) {
				isDownloaded = true;
				child.setSubtitleFilePath(downloadSubtitleFile.getPath());

				subtitleInfoList.add(child);
			}
		}
		this.mSubtitleInfoList = subtitleInfoList;
		}
		return isDownloaded;
	}

	/**
	 * URL-encodes folder and file name, asks the server for the video's subtitles, and replaces
	 * mSubtitleFromNasList with one entry per returned item. Each entry's name serves as both
	 * display and path name. Any exception is logged and the list is left as it was. Always
	 * returns "0".
	 */
	public String getSubtitleNameFromNAS() {
		String sid = "0";
		try {
			String source_path = URLEncoder.encode(this.mCurrentFolderPath, "UTF-8");
			source_path = replaceBlank(source_path);
			String source_file = URLEncoder.encode(this.mCurrentVideoFile.getName(), "UTF-8");
			source_file = replaceBlank(source_file);

			String responseXML = HttpRequestHelper.get(ListController.getSubtitleInfoFromNASUrl(mSession, source_path, source_file), mSession);

			if ((responseXML != null) && (!responseXML.isEmpty())) {
				ObjectMapper mapper = new ObjectMapper();
				// Extra fields are ignored and field names match regardless of case.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				mapper.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);

				get_subtitle result = mapper.readValue(responseXML, get_subtitle.class);
				if (result != null) {
					this.mSubtitleFromNasList.clear();
					for (get_subtitle.Datas datas : result.getDatas()) {
						SubtitleInfoItem item = new SubtitleInfoItem();
						item.setSubtitleDisplayName(datas.getName());
						item.setSubtitlePathName(datas.getName());
						item.setModifyTime(datas.getM_time());
						this.mSubtitleFromNasList.add(item);
					}
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return sid;
	}

	/**
	 * Also drops the server list, so the next download asks the server again.
	 */
	private void resetSubtitle() {
		downloadSubtitleFile = null;
		// A new list, so one that the main thread is reading is left whole.
		this.mSubtitleInfoList = new ArrayList();
		this.mSubtitleFromNasList.clear();
	}

	/**
	 * URLEncoder writes spaces as '+', so "my file" becomes "my+file" and then "my%20file"; a
	 * literal '+' was already encoded as "%2B" and is untouched.
	 */
	public static String replaceBlank(String str) {
		if (str.contains("+")) {
			str = str.replace("+", "%20");
		}
		return str;
	}

	/**
	 * Rewrites the viewer request into a start-second request, sends it with the static session,
	 * and returns the "start_second" value in milliseconds. Returns -1 when the response is empty
	 * or any step throws, for example a missing key, a null response or a value above
	 * Integer.MAX_VALUE ms.
	 */
	public static long getSeekPosFromNAS(String responseURL) {
		long newPos = -1L;
		try {
			String source_videoId = responseURL.replace("func=get_viewer", "func=get_start_second");

			DebugLog.log("[VideoStreamingController]--- 12345 destUrl: " + source_videoId);

			String responseXML = HttpRequestHelper.get(source_videoId, mSession);

			DebugLog.log("[VideoStreamingController]--- 12345 xmlString: " + responseXML);
			String startTime = "0";
			if (!responseXML.equals("")) {
				JSONObject job = new JSONObject(responseXML);
				String startSecond = job.getString("start_second");
				if ((startSecond != null) && (!startSecond.isEmpty())) {
					// A value with a leading '.' leaves startTime at "0", so the result is 0 and
					// not -1. A whole number is in seconds, so "12" becomes "12000".
					int first = startSecond.indexOf(".");
					if (first > 0) {
						String s = startSecond.substring(0, first);
						String t = startSecond.substring(first + 1);
						// Joins the whole-second digits with exactly three fractional digits. For
						// example, "12.3456" becomes "12345" and "12.345" becomes "12345". A
						// shorter fraction is padded, so "12.5" becomes "12500".
						startTime = s + (t + "000").substring(0, 3);
					} else if (first < 0) {
						startTime = startSecond + "000";
					}
					newPos = Integer.parseInt(startTime);
				}
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return newPos;
	}

	/**
	 * Shows the progress bar, downloads server subtitles at offset 0 in the background (not for
	 * content type 1, whose subtitles came from refreshVideoInfo), then on the main thread sets
	 * the seek controls. Finally it calls playLocation with the current URL, title and quality at
	 * offset 0, which starts playback after startPlayContent.
	 */
	private class DownloadSubTitleAsyncTask extends AsyncTask<Long, Void, Boolean> {
		private long offset = 0L;

		public DownloadSubTitleAsyncTask(long seekoffset) {
			this.offset = seekoffset;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			if (VideoStreamingController.this.mOpenFullPlayerMode) {
				if (VideoStreamingController.this.mVideoPlayerStatusListener != null)
					VideoStreamingController.this.mVideoPlayerStatusListener.onProgressBarShow(true);
			} else if (VideoStreamingController.this.mVideoPlayerStatusListener != null)
				VideoStreamingController.this.mVideoPlayerStatusListener.onProgressBarShow(true);
		}

		protected Boolean doInBackground(Long[] params) {
			if (VideoStreamingController.this.mContentType == 1) {
				return false;
			}
			VideoStreamingController.this.downloadRealtimeSubtitle("0");
			VideoStreamingController.this.setSubtitleToVLC();

			// The result is always false and onPostExecute does not read it.
			return false;
		}

		protected void onPostExecute(Boolean result) {
			DebugLog.log("[VideoStreamingController]---onPostExecute");

			if (VideoStreamingController.this.mPlayerFragment != null) {
				VideoStreamingController.this.mPlayerFragment.updateSeekControl(VideoPlayBackUtil.isLockSeekMode(VideoStreamingController.this.mVideoInfo, VideoStreamingController.mSession),
						VideoPlayBackUtil.needSeekCallback(VideoStreamingController.this.mVideoInfo, VideoStreamingController.mSession));

				VideoStreamingController.this.mPlayerFragment.showControlBarLayout(false);

				VideoStreamingController.this.mPlayerFragment.playLocation(VideoStreamingController.this.mMediaUrl, VideoStreamingController.this.mMediaTitle,
						VideoStreamingController.this.mQualityList, VideoStreamingController.this.mQualityListIndex, null, 0L);
			}
		}
	}

	/**
	 * Seek worker: downloads subtitles for the offset, then posts the URL to a main-thread
	 * handler. stopThread clears isRunning, which is checked before each step, so a replaced
	 * worker skips the steps not yet begun.
	 */
	private class ProcessSeekStep implements Runnable {
		private boolean isRunning = true;
		private long seekTime = 0L;
		private String seekUrl = "";
		private String seekTransferUrl = "";
		private boolean isRealTimeCase = true;

		public ProcessSeekStep(long seektime, String seekurl, String transferUrl, boolean isRTT) {
			this.seekTime = seektime;
			this.seekUrl = seekurl;
			this.seekTransferUrl = transferUrl;
			this.isRealTimeCase = isRTT;
		}

		public void run() {
			if (!this.isRunning) {
				return;
			}
			DebugLog.log("[VideoStreamingController]---ProcessSeekStep() seekTime:" + this.seekTime);
			DebugLog.log("[VideoStreamingController]---ProcessSeekStep() seekUrl:" + this.seekUrl);
			DebugLog.log("[VideoStreamingController]---ProcessSeekStep() seekTransferUrl:" + this.seekTransferUrl);

			long newPos = this.seekTime;

			if (!this.isRunning) {
				return;
			}
			DebugLog.log("[VideoStreamingController]---4. playUrl download subtitle, newPos = " + newPos);
			// The offset goes as the decimal string of seekTime in milliseconds, so 42000 ms sends
			// "42000"; the non-real-time case always sends "0".
			if (this.isRealTimeCase) {
				VideoStreamingController.this.downloadRealtimeSubtitle(String.valueOf(newPos));
			} else {
				VideoStreamingController.this.downloadRealtimeSubtitle("0");
			}

			if (!this.isRunning) {
				return;
			}

			DebugLog.log("[VideoStreamingController]---5. playUrl +++++");
			Message offsetMessage = Message.obtain();
			if (this.isRealTimeCase) {
				if (offsetMessage != null) {
					offsetMessage.obj = this.seekTransferUrl;
					DebugLog.log("[VideoStreamingController]---6. playUrl transferLoaction: " + offsetMessage.obj);

					if (newPos == 0L) {
						// A zero offset is sent as -1; any other is cast to int, so values above
						// Integer.MAX_VALUE ms wrap.
						offsetMessage.arg1 = -1;
					} else {
						offsetMessage.arg1 = ((int) newPos);
					}
					// Stored for the start-second query that playLocationHandler starts after
					// playLocation.
					VideoStreamingController.this.mSeekUrlGetPos = this.seekUrl;
					VideoStreamingController.this.mSeekOffsetGetPos = this.seekTime;
				}

				VideoStreamingController.this.playLocationHandler.sendMessage(offsetMessage);
			} else {
				if (offsetMessage != null) {
					offsetMessage.obj = this.seekTransferUrl;
					// Milliseconds for changeLocation, cast to int.
					offsetMessage.arg1 = ((int) this.seekTime);
				}

				VideoStreamingController.this.changeLocationHandler.sendMessage(offsetMessage);
			}
		}

		public void stopThread() {
			this.isRunning = false;
		}
	}
	/**
	 * Bound to the looper of the thread that constructs the controller, so that thread needs one;
	 * the background check in onSelectQualityItem posts here.
	 */
	private Handler mQualityChangeHandler = new Handler(Looper.myLooper()){
		@Override
		public void handleMessage(Message msg) {
			int select = msg.arg1;
			long currentSeekTime = (Long) msg.obj;
			processQualityChange(select, currentSeekTime);
		}
	};

	private Handler mStreamingHandlerCallback = new Handler() {
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
				default:
					break;
				}
			}
		}
	};

	/**
	 * Runs only on the main looper: pushes subtitles, plays the transferred URL at arg1 and
	 * records it as the previous URL. A background thread then asks the server for the real start
	 * second and posts it to updateSeekOffsetHandler. For a request of 42000 ms with a reply of
	 * "40.5", the offset becomes 40500.
	 */
	private Handler playLocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				VideoStreamingController.this.setSubtitleToVLC();
				VideoStreamingController.this.mMediaUrl = msg.obj.toString();
				DebugLog.log("[VideoStreamingController]---seek seekOffset msg.arg1:" + msg.arg1);
				VideoStreamingController.this.mPlayerFragment.playLocation(msg.obj.toString(), VideoStreamingController.this.mMediaTitle, VideoStreamingController.this.mQualityList,
						VideoStreamingController.this.mQualityListIndex, null, msg.arg1);
				VideoStreamingController.this.mMediaPreviousUrl = VideoStreamingController.this.mMediaUrl;

				new Thread(new Runnable() {
					public void run() {
						DebugLog.log("[VideoStreamingController]---7. playUrl seekUrl: " + VideoStreamingController.this.mSeekUrlGetPos);
						DebugLog.log("[VideoStreamingController]---8. playUrl mSeekOffsetGetPos: " + VideoStreamingController.this.mSeekOffsetGetPos);
						long newPos = VideoStreamingController.getSeekPosFromNAS(VideoStreamingController.this.mSeekUrlGetPos);

						// A failed query (-1) or 0 falls back to the requested offset; a fallback
						// of 0 is sent as -1.
						if (newPos <= 0L) {
							newPos = VideoStreamingController.this.mSeekOffsetGetPos;
						}

						DebugLog.log("[VideoStreamingController]---8. playUrl newPos: " + newPos);

						Message offsetMessage = Message.obtain();
						if (offsetMessage != null) {
							if (newPos == 0L)
								offsetMessage.arg1 = -1;
							else {
								offsetMessage.arg1 = ((int) newPos);
							}

						}

						DebugLog.log("0320 playLocationHandler offsetMessage.arg1: " + offsetMessage.arg1);
						VideoStreamingController.this.updateSeekOffsetHandler.sendMessage(offsetMessage);
					}
				}).start();
			}
		}
	};

	/**
	 * Main looper only: pushes subtitles, then changes location to the URL at arg1 milliseconds
	 * while keeping the playing state flag true.
	 */
	private Handler changeLocationHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				VideoStreamingController.this.setSubtitleToVLC();
				VideoStreamingController.this.mMediaUrl = msg.obj.toString();
				VideoStreamingController.this.mPlayerFragment.changeLocation(msg.obj.toString(), msg.arg1, true);
			}
		}
	};

	/**
	 * Main looper only: tells the fragment the offset the server actually started from.
	 */
	private Handler updateSeekOffsetHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				DebugLog.log("[VideoStreamingController]---updateSeekOffsetHandler() time:" + msg.arg1);
				VideoStreamingController.this.mPlayerFragment.updateSeekOffset(msg.arg1);
			}
		}
	};

	public QCL_Session getSession() {
		return mSession;
	}

	/**
	 * Sets the static session for all instances and adopts its server when present; mServerId is
	 * not recomputed here.
	 */
	public void setSession(QCL_Session session) {
		mSession = session;
		if ((mSession != null) && (mSession.getServer() != null)) {
			this.mServer = mSession.getServer();
		}
	}

	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	public VideoInfo getVideoInfo() {
		return this.mVideoInfo;
	}

	public void setVideoInfo(VideoInfo videoInfo) {
		this.mVideoInfo = videoInfo;
	}

	public int getContentType() {
		return this.mContentType;
	}

	public void setContentType(int mContentType) {
		this.mContentType = mContentType;
	}

	public String getIsAdmin() {
		return this.mIsAdmin;
	}

	public void setIsAdmin(String mIsAdmin) {
		this.mIsAdmin = mIsAdmin;
	}

	public String getCurrentFolderPath() {
		return this.mCurrentFolderPath;
	}

	public void setCurrentFolderPath(String mCurrentFolderPath) {
		this.mCurrentFolderPath = mCurrentFolderPath;
	}

	/**
	 * Null or empty ids are ignored, so a previous id stays.
	 */
	public void setServerId(String serverId) {
		if ((serverId != null) && (!serverId.isEmpty()))
			this.mServerId = serverId;
	}

	@Override
	public int getCurrentVolume() {
		return 0;
	}

	@Override
	public int getMaxVolume() {
		return 0;
	}

	@Override
	public void setVolume(int volume) {

	}

	@Override
	public int getRepeatMode() {
		return 0;
	}

	@Override
	public void setRepeatMode(int mode) {

	}

	@Override
	public int getSlideDirection() {
		return 0;
	}

	@Override
	public int getShuffleMode() {
		return 0;
	}

	@Override
	public void setShuffleMode(int mode) {

	}

	@Override
	public void connectDevice(String item, String uuid) {

	}

	@Override
	public void disconnectDevice(String uuid, String item) {

	}

	@Override
	public void release() {

	}

	@Override
	public void deinitStatus() {

	}

	@Override
	public void initStatus() {


	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public int getDuration() {
		if (this.mPlayerFragment != null) {
			// Fragment duration cast to int; 0 without a fragment.
			return (int) this.mPlayerFragment.getDuration();
		}
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (this.mPlayerFragment != null) {
			return (int) this.mPlayerFragment.getPlayTime();
		}
		return 0;
	}

	@Override
	public void play(QCL_FileItem playItem) {
		playback(playItem);

	}

	@Override
	public void play(QCL_FileItem playItem, int chromecastSeekBarPos) {
        playback(playItem, chromecastSeekBarPos);
	}

	@Override
	public void initController() {

	}

	@Override
	public boolean isPlayerStatusReady() {
		return false;
	}

	@Override
	public int getPlayerStatus() {
		return 0;
	}

	@Override
	public boolean isNowPlayinglistReady() {
		return false;
	}

	@Override
	public boolean canSeek() {
		return false;
	}

	@Override
	public String getCurrentPlaybackPath() {
		try {
			DebugLog.log("0512 getCurrentPlaybackPath : " + mMediaUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mMediaUrl;
	}

	@Override
	public String getCurrentPlaybackTitle() {
		try {
			DebugLog.log("0512 getCurrentPlaybackTitle : " + mMediaTitle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mMediaTitle;
	}

	/**
	 * Only a streamed, transcoded, seek-callback source reports an offset: the fragment position
	 * with the append offset, with -1 mapped to 0. Every other case returns -1.
	 */
	@Override
	public int getUrlCurrentOffset() {
		int mPlayTime = (int) getPositionWithAppendOffset();

		if (this.mContentType == 0 && this.mVideoInfo != null) {
			if ((this.mVideoInfo.isRealTimeTranscode()) && (VideoPlayBackUtil.needSeekCallback(this.mVideoInfo, mSession))) {
				if (mPlayTime == -1) {
					return 0;
				}
				return mPlayTime;
			}
		} else {
			return -1;
		}

		return -1;
	}

	@Override
	public QCL_FileItem getCurrentPlaybackFile() {
		// Picks the first item lazily, only when nothing is selected and the state is NONE or
		// STOP.
		if ((this.mCurrentVideoFile == null) && (this.mVideoList.size() > 0)) {
			if ((this.mPlaybackState == MediaPlayerDefineValue.PLAYER_STATUS_NONE) || (this.mPlaybackState == MediaPlayerDefineValue.PLAYER_STATUS_STOP)) {
				this.mCurrentVideoFile = this.mVideoList.get(0);
			}
		}

		return this.mCurrentVideoFile;

	}

	@Override
	public void changeAudioListData(int index, QCL_FileItem item) {
		// Replaces in place; index must be within the current list.
		if (mVideoList != null) {
			mVideoList.set(index, item);
		}
	}

	/**
	 * Locks on the controller. CURRENT_NEXT inserts after the current item, found by identity, so
	 * with [A,B,C] and B current the items go in at 2. If the current item is absent, currentIndex
	 * stays -1 and they go in at 0. FIRST inserts at 0 and any other action appends; listeners
	 * then get NOTIFY_QUEUE_CHANGED.
	 */
	@Override
	public void addPlaylistItems(ArrayList<QCL_FileItem> sList, int action) {
		synchronized(this) {
			if (action == MediaPlayerDefineValue.ENQUEUE_POSITION_CURRENT_NEXT) {
				int currentIndex = -1;

				if (mVideoList != null) {
					if (mCurrentVideoFile != null) {
						for (int i = 0; i < mVideoList.size(); i++) {
							if (mCurrentVideoFile == mVideoList.get(i)) {
								currentIndex = i;
								break;
							}
						}
					}

					if (currentIndex + 1 < mVideoList.size()) {
						addToPlayList(sList, currentIndex + 1);
					} else if (mVideoList.size() == 0) {
						addToPlayList(sList, 0);
					} else {
						// MAX_VALUE is clamped in addToPlayList to the list size, which appends.
						addToPlayList(sList, Integer.MAX_VALUE);
					}
				}
			} else if (action == MediaPlayerDefineValue.ENQUEUE_POSITION_FIRST) {
				addToPlayList(sList, 0);
			} else {
				addToPlayList(sList, Integer.MAX_VALUE);
			}

			notifyChange(MediaPlayerDefineValue.NOTIFY_QUEUE_CHANGED);
		}
	}

	private void notifyChange(int what) {
		if (this.mVideoPlayerStatusListener != null) {
			this.mVideoPlayerStatusListener.notifyChange(what);
		}
	}

	/**
	 * Inserts the items in their given order starting at index, clamped to 0 and to the current
	 * size. It also sets mFirstItem, so the next generateVideoQuality keeps the current source.
	 */
	private void addToPlayList(ArrayList<QCL_FileItem> sList, int index) {
		int addlen = sList.size();
		int playlistOriLen = 0;

		if (index < 0) {
			playlistOriLen = 0;
			index = 0;
		} else if (mVideoList != null) {
			playlistOriLen = mVideoList.size();
		}

		ensurePlayListCapacity(playlistOriLen + addlen);

		if (index > playlistOriLen) {
			index = playlistOriLen;
		}

		for (int i = 0; i < addlen; i++) {
			mVideoList.add(index + i,sList.get(i));
		}

		mFirstItem = true;
	}

	/**
	 * Creates the list when null, then reserves room so the inserts do not grow it step by step.
	 */
	private void ensurePlayListCapacity(int size) {
		if (mVideoList == null)
			mVideoList = new ArrayList<QCL_FileItem>();
		if (size > mVideoList.size()) {
			mVideoList.ensureCapacity(size);
		}
	}

	/**
	 * Removes every entry identical to a given item, scanning backward so removals do not shift
	 * entries still to be checked. The selection moves down when an earlier entry goes or it falls
	 * past the end, never below 0. With [A,B,C], deleting B at selection 1 leaves 1 on C, and
	 * deleting C at selection 2 gives 1. An emptied list is cleared.
	 */
	@Override
	public void deletePlaylistItems(ArrayList<QCL_FileItem> sList) {
		synchronized(this) {
			if ((sList != null) && (sList.size() > 0)) {
				for (QCL_FileItem item : sList) {
					for (int i = mVideoList.size() - 1; i >= 0; i--) {
						if (item == mVideoList.get(i)) {
							mVideoList.remove(i);
							if ((mSelectIndex > 0) && ((i < mSelectIndex) || (mSelectIndex >= mVideoList.size())))
								mSelectIndex--;
						}
					}
				}
			}

			if (mVideoList.size() == 0)
				clearPlaylist();
		}
	}

	@Override
	public void setErrorListener(AudioErrorListener listener) {

	}

	@Override
	public String generateDownloadUrlByPreference(QCL_Session session, QCL_FileItem mCurrentVideoFile) {
		return null;
	}

	@Override
	public String generateOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem mCurrentVideoFile) {
		return null;
	}

	@Override
	public String generatePhotoThumbnailDownloadUrl(QCL_Session mSession, QCL_FileItem mCurrentVideoFile, int width) {
		return null;
	}

	@Override
	public String generatePhotoOriginalSizeDownloadUrl(QCL_Session session, QCL_FileItem mCurrentVideoFile) {
		return null;
	}

	/**
	 * Resets state to IDLE and shows "N/A"; mSelectIndex is left as is.
	 */
	@Override
	public void clearPlaylist() {
		DebugLog.log("[VideoStreamingController]---==============clearPlaylist=================");
		this.mVideoList.clear();
		this.mPlaybackState = MediaPlayerDefineValue.PLAYER_STATUS_IDLE;
		this.mCurrentVideoFile = null;
		this.mMediaTitle = "N/A";
	}

	/**
	 * Only records the item and its index (indexOf, so -1 when absent) and reports PREPARING; the
	 * fragment is not started here.
	 */
	private void playback(QCL_FileItem playItem) {
		this.mCurrentVideoFile = playItem;
		if (mVideoList != null)
			mSelectIndex = mVideoList.indexOf(this.mCurrentVideoFile);
		updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
	}

	/**
	 * Stores the position in milliseconds that switchMultiZone later turns into "&ss=";
	 * mSelectIndex is not updated.
	 */
	private void playback(QCL_FileItem playItem, int chromecastSeekBarPos) {
		this.mCurrentVideoFile = playItem;
		VideoStreamingController.this.mChromecastSeekBarPos = chromecastSeekBarPos;
		this.mCurrentVideoFile.getExtention();
		updatePlayerStatus(MediaPlayerDefineValue.PLAYER_STATUS_PREPARING);
	}

	/**
	 * Stores the status and forwards it to the listener, if one is set.
	 */
	private void updatePlayerStatus(int status) {
		this.mVideoPlayerStatus = status;

		if (this.mVideoPlayerStatusListener != null) {
			this.mVideoPlayerStatusListener.onPlayerStatusChanged(this.mVideoPlayerStatus);
		}
	}

}
