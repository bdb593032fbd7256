package com.zendavel.qsync.nasfilelist;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import de.greenrobot.event.EventBus;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

	public static int cacheCount;
	public static int resumePosition = -1;
	public static int showCount = 500;
	public static int showStart;
	private boolean FilterList;
	InputMethodManager imm;
	private TextView mNumberofFiles = null;
	private ViewGroup listViewLayout = null;
	private RelativeLayout noticeTextViewLayout = null;
	private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();
	private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<>();
	private ChromeCastManager mCastManager = null;
	private String currentPath = "";
	private String filter_key = "";
	private TransferManager mTransferManager = null;
	private volatile boolean mConfirmAddServer = false;
	public BackgroundOperationTask mBackgroundTask = null;
	private boolean mNeedRefresh = false;
	private Intent mIntent = null;
	private boolean mDoRootList = true;
	private String mRootPath = null;
	private SwipeRefreshLayout mRefreshListLayout = null;
	private boolean mInit = false;
	private int mFileCount = 0;
	private ActionMode mActionMode = null;
	protected boolean mConnectCastManually;
	protected MediaCastListenerImpl mCastListenerImpl;
	private OperationTaskInitInfo mTaskInitInfo;
	private Handler mLoadingHandler;
	private String mChooseFolder;
	private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener;
	private View.OnCreateContextMenuListener onCreateContextMenuListener;
	private View.OnClickListener filterEvent;
	private View.OnClickListener searchCancelEvent;
	private View.OnClickListener moreEvent;
	private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener;
	AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent;
	AdapterView.OnItemClickListener singleEvent;
	public Handler noNetworkHandler;
	public Handler serverRequestFailedHandler;
	public Handler pathExistsHandler;
	public Handler mQuotaLimitExceededHandler;
	public Handler showDMClistHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mIntent = (bundle == null) ? null : (Intent) bundle.getParcelable("Intent");
		if (bundle != null) {
			mDoRootList = bundle.getBoolean("DoRootList");
		}
		mActivity = getActivity();
		if (mActivity instanceof IServer) {
			mServer = ((IServer) mActivity).getServer();
		}
		SharedPreferences preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		mListViewType  = preferences.getBoolean("is list view",true);
		mCastManager = QsyncApplication.getCastManager(mActivity);

		mAudioPlayerManager = MediaPlayerManager.initialize(mActivity,
				((IServer) mActivity).getServer(), null,
				"audio");
		mVideoPlayerManager = MediaPlayerManager.initialize(mActivity,
				((IServer) mActivity).getServer(), null,
				"video");

		mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity,
				((IServer) mActivity).getServer(), null,
				"photo");


		setHasOptionsMenu(true);  //for MenuItem

		checkInitialPage();

		if (EventBus.getDefault() == null) {
			EventBus.getDefault().register(this);
		}

		mTransferManager = TransferManager.initialize(mActivity, mServer);
		mTaskInitInfo = new OperationTaskInitInfo(mActivity,mServer);
		mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity,  mActivity.getResources().getString(R.string.loading), false,new LoadingHandlerKeyBackListener());
	}

	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			return false;
		}
	}

	@Override
	public String getActionBarTitleString(){
		return getString(R.string.qsync);
	}

	@Override
	protected boolean init(ViewGroup rootView) {
		mRootView = rootView;

		if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0)
			((NasFileListHD) mActivity).setItemFolderSelected(mLinkedCurrentFolderPath.get(0).getRealName().replace("/", ""), true);

		mRefreshListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_swipe_refresh_layout);
		mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
		return true;
	}

	@Override
	protected void deinit() {
		SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mInit) {
			init();
		}
	}

	private void init() {
		mInit = true;
		mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
		mListView.setVisibility(View.GONE);

		mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);
		initFolderView(mRootView);

		if (mFileListView != null) {
			setDetailInfoType(3);
			setOnItemClickCallbackListener(singleEvent);
			setOnItemLongClickCallbackListener(mOnItemLongClickListener);
			setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
			setOnDataEndReachedCallbackListener(moreEvent);
			mFileListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		}
		displayFilesByViewType();



		mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
		listViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
		noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

		((Button) mRootView.findViewById(R.id.filter_button)).setOnClickListener(filterEvent);
		((Button) mRootView.findViewById(R.id.button_SearchCancel)).setOnClickListener(searchCancelEvent);
		((EditText) mRootView.findViewById(R.id.filter_edit)).setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
						Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
						return false;
					}

					if (imm.isActive()) {
						imm.showSoftInput(((EditText) mRootView.findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
					}
					filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();
					if (CommonFunctions.validateFileName(filter_key) == false) {
						QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
						return false;
					}
					FilterList = true;
					getFileListThread(0);
					return true;
				}
				return false;
			}
		});

		showSingleSelectMode();

		if (mCommandResultController == null)
			mCommandResultController = new QBW_CommandResultController();

		getMimeTypes();

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		resumePosition = -1;

		Intent intent = mIntent;
		String action = (intent != null) ? intent.getAction() : null;
		int retType = 0;
		if (action != null && action.compareTo("com.zendavel.common.intent.action.BROWSE_FOLDER") == 0) {
			Bundle bun = intent.getExtras();
			if (bun != null) {

				String serverId = bun.getString("server_id");
				String serverName = bun.getString("server_name");
				String serverHost = bun.getString("server_host");
				String serverPort = bun.getString("server_port");
				String uname = bun.getString("username");
				String passwd = bun.getString("password");
				String ssl = bun.getString("use_ssl");
				String folderPath = bun.getString("nas_folder_path");
				QCL_Server server = new QCL_Server();
				server.setID(serverId);
				server.setUniqueID(serverId);
				server.setName(serverName);
				server.setHost(serverHost);
				server.setPort(serverPort);
				server.setUsername(uname);
				server.setPassword(passwd);
				server.setSSL(ssl);
				if (folderPath != null && folderPath.length() > 0) {
					((IDrawerSetInfo) mActivity).setServer(server);
					mQgetDownloadFolderPath.clear();

					String[] pathValue = folderPath.split("/");
					for (int index = 0; index < pathValue.length; index++) {
						if (pathValue[index].length() > 0) {
							mQgetDownloadFolderPath.add("/" + pathValue[index]);
						}
					}
					mConfirmAddServer = true;
				}
				mDoRootList = false;
				retType = 1;
			}
		}

		CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
		initViewComponents();
		final SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		if (!sharedPreferences.contains("startup_setting_folder_sync")) {
			QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notify_enable_folder_sync), getString(R.string.folder_sync_introduce), false, "", null, R.string.qbu_ok, R.string.qbu_no_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(false, mActivity, mServer, sharedPreferences, new ChooseFolderWithPermission.IChooseFolderCallback() {
						@Override
						public void onChooseFolderResult(String folderPath) {
							mChooseFolder = folderPath;
							sharedPreferences.edit().putBoolean("startup_setting_folder_sync", true).commit();
						}
					});
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sharedPreferences.edit().putBoolean("startup_setting_folder_sync", true).commit();
				}
			});
		}
		if (retType == 0) {
			if (mDoRootList) {
				getFileListThreadWithoutCache(1, false);
			} else {

				getFileListThread(0);
			}

		} else {
			mRootPath = null;
			mDoRootList = true;
			mLinkedCurrentFolderPath.clear();
			CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
			getFileListThreadWithoutCache(1, false);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		DebugLog.log("onPause");

		stopLoadingThumbnail();
		unregisterEjectBroadcastEvent();

		if (mCastManager != null) {
			mCastManager.removeCastListener(mCastListenerImpl);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		DebugLog.log("onResume");
		try {

			SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);
			if (mFileList != null && mFileList.size() > 0)
				CommonResource.setFileList(mFileList);
			if (mCastManager != null) {
				mCastManager.setCastListener(mCastListenerImpl);
				if (mCastManager.isApplicationConnected() == false) {
					mConnectCastManually = false;
				}
			}
			if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				return;
			}
			if (mNeedRefresh) {
				showStart = 0;
				showCount = 500;
				cacheCount = 0;
				resumePosition = -1;
				String folderPath = CommonResource.getCurrentFolderPath();
				int showType = 0;
				if (SyncUtils.isTeamFolderRoot(folderPath)) {
					showType = 3;
				} else if (SyncUtils.isTeamFolderSub(folderPath)) {
					showType = 4;
				}
				getFileListThreadWithoutCache(showType, true);
				mNeedRefresh = false;
			}

			UploadDocumentTypeFile.getInstance().handleUploadDocumentTypeFile(mActivity, ((IServer) mActivity).getServer());

        } catch (NullPointerException e) {
            DebugLog.log(e);
            CommonFunctions.backToLogin(mActivity, ((IServer) mActivity).getServer());
        } catch (Exception e) {
            DebugLog.log(e);
        }

		registerEjectBroadcastEvent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log("onDestroy");

		if (mBackgroundTask != null) {
			mBackgroundTask.cancel(true);
			mBackgroundTask = null;
		}

		cancelOfflineRefresh();
		if (serverRequestFailedHandler != null)
			serverRequestFailedHandler.removeCallbacksAndMessages(null);
		if (noNetworkHandler != null)
			noNetworkHandler.removeCallbacksAndMessages(null);


		if (pathExistsHandler != null)
			pathExistsHandler.removeCallbacksAndMessages(null);
		if (mQuotaLimitExceededHandler != null)
			mQuotaLimitExceededHandler.removeCallbacksAndMessages(null);

		if (showDMClistHandler != null)
			showDMClistHandler.removeCallbacksAndMessages(null);
		if (mActionMode != null)
			mActionMode.finish();
	}

	@Override
	public void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_nas_file_list_actions, menu);

		prepareSearchViewMenuItem(menu);
		super.doCreateOptionsMenu(menu,inflater);
	}

	@Override
	public void doPrepareOptionsMenu(Menu menu) {
		if (mActivity == null)
			return;
		if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
			((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
		} else {
			if (mActionMode == null) {
				if (currentPath != null && currentPath.length() > 0 && !currentPath.equals("/")) {
					int[] sortMenuItems = {R.id.action_search, R.id.action_view, R.id.action_edit, R.id.action_sorting, R.id.action_advance_search, R.id.action_resync};
					boolean showItems = (mFileList != null && mFileCount > 0) ? true : false;
					SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
					sharedPreferences.getBoolean("folder_sync_is_enabled", false);
					sharedPreferences.getBoolean("folder_sync_init_scan_ok", false);
					for (int i = 0; i < sortMenuItems.length; i++) {
						MenuItem item = menu.findItem(sortMenuItems[i]);
						if (item != null) {
							if (sortMenuItems[i] == R.id.action_sorting)
								item.setVisible(mFileCount > 1);
							else if (sortMenuItems[i] == R.id.action_advance_search) {
								if (session != null)
									if (!QCL_FirmwareParserUtil.validNASFWversion("4.0.0", session.getFirmwareVersion()) || session.isToGoBox())
										item.setVisible(false);
							} else if (sortMenuItems[i] == R.id.action_resync) {
								item.setVisible(false);
							} else {
								item.setVisible(showItems);
								if (sortMenuItems[i] == R.id.action_view)
									item.setIcon(mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
							}
						}
					}

					FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
					String folderType = (currentFolderInfo != null) ? currentFolderInfo.getFolderType() : null;
					if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType)) {
						menu.findItem(R.id.action_upload).setVisible(false);
						menu.findItem(R.id.action_sorting).setVisible(false);
						menu.findItem(R.id.action_add_folder).setVisible(false);
						menu.findItem(R.id.action_edit).setVisible(false);
						menu.findItem(R.id.action_search).setVisible(false);
						menu.findItem(R.id.action_advance_search).setVisible(false);
					} else {
						menu.findItem(R.id.action_upload).setVisible(true);
						menu.findItem(R.id.action_sorting).setVisible(true);
						menu.findItem(R.id.action_add_folder).setVisible(true);
						menu.findItem(R.id.action_edit).setVisible(true);
						menu.findItem(R.id.action_search).setVisible(true);
						menu.findItem(R.id.action_advance_search).setVisible(true);
					}
				} else {
					((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);

					int[] sortMenuItems = {R.id.action_view};
					boolean showItems = (mFileList != null && mFileCount > 0) ? true : false;
					for (int i = 0; i < sortMenuItems.length; i++) {
						MenuItem item = menu.findItem(sortMenuItems[i]);
						if (item != null) {
							item.setVisible(showItems);
							if (sortMenuItems[i] == R.id.action_view)
								item.setIcon(mListViewType ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
						}
					}
					menu.findItem(R.id.action_media_route).setVisible(true);
					menu.findItem(R.id.action_refresh).setVisible(true);
					if(mMultiZoneManager.isCanShowDeviceOutputMenu()){
						if(menu.findItem(R.id.action_select_output_device)!=null)
							menu.findItem(R.id.action_select_output_device).setVisible(false);
					}else{
						if(menu.findItem(R.id.action_select_output_device)!=null)
							menu.findItem(R.id.action_select_output_device).setVisible(false);
					}
				}
			}
		}
		// Hide AirPlay and DLNA buttons in toolbar
		int[] hideMenuItems = {R.id.action_airplay, R.id.action_dlna};
		for (int i = 0; i < hideMenuItems.length; i++) {
			MenuItem item = menu.findItem(hideMenuItems[i]);
			if (item != null)
				item.setVisible(false);
		}
		super.doPrepareOptionsMenu(menu);
	}

}
