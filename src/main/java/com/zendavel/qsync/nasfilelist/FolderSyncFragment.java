/*
 * Shows the local folder-sync directory as a list or grid. From it the user can open, rename, move
 * and delete entries, or send media to local players or a cast device. FolderScanner walks the
 * folders and reports through mIFolderScannerListener. Each scan result starts a QueryFileList
 * thread, which rebuilds mFileList and the adapter rows on the UI thread in matching order, so
 * view positions index straight into mFileList. Resume, swipe and list-change refreshes go through
 * enterRefreshEvent, which rescans and queues a JobTask that fetches the sync log and rescans
 * again. Deletes and moves run on MultiEventThread, and cast state arrives through
 * BaseChromecastListener. init() must run, from onStart, before menu preparation and back
 * handling, because both use mFolderScanner.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsync.globalsettings.ChooseSDCardSubFolderDialog;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_ExternalStoragePermissionInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.common.library.sdcard.QCL_SAFFunc;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_StorageInfo;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.threadpool.QCL_ThreadPool;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements both adapter click interfaces. Only onFileInfoClick does work, forwarding to the
 * drawer activity. Taps and long presses reach the scanner's listeners, which init() wires in
 * through the base class callbacks.
 */
public class FolderSyncFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    /**
     * Fetched from the application in onCreate. Most callers check it for null before registering
     * listeners or reading the connection state.
     */
    private ChromeCastManager mCastManager;
    private SwipeRefreshLayout mRefreshListLayout = null;
    /**
     * Created once in init() and released and nulled in onDestroy. It owns the scanning, the
     * multi-select state and the click listeners. onPrepareOptionsMenu, processBackPressed and
     * enterRefreshEvent use it directly, so they depend on init() having run first.
     */
    private FolderScanner mFolderScanner = null;
    /**
     * Keeps init() to a single run, so a later onStart after a stop does not rebuild the views or
     * create a second scanner.
     */
    private boolean mInit = false;
    private TextView mNumberofFiles = null;
    /**
     * Holds the last visibility passed to ShowHideUpperMenu.
     */
    private int showUpperMenu = View.GONE;
    /**
     * Breadcrumb segments, each stored with a leading slash. onRefreshBreadcrumbs rebuilds them:
     * "/Music/Live" becomes "/Music" then "/Live".
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();
    /**
     * The sort key and direction are loaded from preferences in init(), changed in
     * sortingTypeChanged, and passed to the scanner through setSortList.
     */
    private int mCompareType = 0;
    private int mCompareDirection = 0;

    /**
     * Registered with the cast manager in onResume and removed in onPause. It also holds the item
     * waiting to be cast once a manual connection completes.
     */
    protected BaseChromecastListener mCastListenerImpl = new BaseChromecastListener();

    /**
     * Set when the user presses any key on the cast waiting dialog. The next onRemoteMediaInvoke
     * then skips playback and clears the flag.
     */
    private boolean mCancelClickItemCastProcess = false;
    /**
     * True after onDeviceConnected. False after a disconnect, or when onResume finds no connected
     * cast application. openFile uses it to choose the deferred-cast branch.
     */
    private boolean mConnectCastManually = false;

    /**
     * Created by showWaitCastProcessDlg to show the waiting dialog. onRemoteMediaInvoke uses it to
     * dismiss that dialog.
     */
    private Handler mCastProgressHandler;
    /**
     * The most recent QueryFileList. Each new scan result interrupts it and replaces it, so only
     * the newest result fills the list.
     */
    private Thread mQueryFileList = null;

    /**
     * Runs JobTask log fetches. It is recreated by doCheckQsyncLog whenever it is null or has been
     * shut down.
     */
    private QCL_ThreadPool mRefreshQsyncLogThreadPool = null;

    /**
     * Extension-to-MIME table, loaded once by getMimeTypes() in init(). openFile(String) needs it
     * to type the view intent.
     */
    private MimeTypes mMimeTypes;

    /**
     * Sync root path, read from preferences when the scanner is first created. onResume checks
     * that it still exists on the device.
     */
    private String mSyncFolderPath = null;

    /**
     * The pending move list and destination are saved before any storage-permission request. This
     * lets onActivityResult start the move after the user grants access.
     */
    private ArrayList<String> mMoveFileList = null;
    private String mChooseFolder = "";

    /**
     * All four callbacks do nothing.
     */
    private IThreadCallback mThreadCallback = new IThreadCallback() {
        @Override
        public void onCancelled() {

        }

        @Override
        public void onThreadCompleted(Object result, int jobID, int otherInfo) {

        }

        @Override
        public void onThreadCompletedUI() {

        }

        @Override
        public void onThreadStart() {

        }
    };

    /**
     * Handed to FolderScanner as its message target. Messages only get the default Handler
     * handling.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    /**
     * Key for this page's item listener in SyncFileManager, and the source tag passed with
     * notifyFileInfoClick.
     */
    @Override
    protected String getFragmentUniqueID() {
        return "FolderSyncFragment";
    }

    /**
     * The hosting activity must implement IServer. Its server is given to the audio, video and
     * photo player managers created here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mCastManager = QsyncApplication.getCastManager(mActivity);
        mAudioPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer) mActivity).getServer(), null, "audio");
        mVideoPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer) mActivity).getServer(), null, "video");
        mPhotoPlayerManager = MediaPlayerManager.initialize(mActivity, ((IServer) mActivity).getServer(), null, "photo");
    }

    /**
     * Nulling the scanner after release makes the later callbacks that check it, such as the
     * sync-log completion, skip their rescan.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFolderScanner != null) {
            mFolderScanner.release();
            mFolderScanner = null;
        }
    }

    /**
     * The permission state is captured before the request. If storage access was missing, the
     * grant callback re-enters onResume and restarts the file observer. A denial only shows a
     * toast.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean hasPermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
        DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
            @Override
            public void onPermissionsGranted() {
                // Re-entering onResume runs the refresh and cast registration that the early
                // return below skipped while permission was missing.
                if (!hasPermission) {
                    FolderSyncFragment.this.onResume();
                    SyncFileManager.getInstance(mActivity).prepareFileObserverThread("retryItemProcess");
                }
            }

            @Override
            public void onPermissionsDenied(ArrayList<Integer> deniedPermissions) {
                Toast.makeText(mActivity, mActivity.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
            }
        });
        // Without storage permission nothing is scanned; the grant callback covers that later.
        if (!hasPermission) {
            return;
        }
        // If the sync folder has been removed from the device, folder sync is stopped, an error
        // dialog names the path, and the drawer switches to offline browsing. The method then
        // returns without a refresh or cast registration.
        if (mSyncFolderPath != null) {
            File path = new File(mSyncFolderPath);
            if (!path.exists()) {
                SyncFileManager.getInstance(mActivity).StopFolderSync(null, false);
                String message = getString(R.string.NotFoundFolderSyncFolderAtLocal, mSyncFolderPath);
                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.error), message, R.string.qbu_ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                ((IDrawerSetInfo) mActivity).setOfflineBrowsingSlideMenu();
                return;
            }
        }
        // Runs the same refresh as a swipe: rescan, manual change check, and sync-log fetch.
        enterRefreshEvent.onClick(null);

        if (null != mCastManager) {
            mCastManager.setCastListener(mCastListenerImpl);
            // Without a connected cast application the manual flag is cleared, so openFile falls
            // back to local playback or the connected-cast branch.
            if (!mCastManager.isApplicationConnected()) {
                mConnectCastManually = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // As on the file list, a page that is not showing leaves the cast callbacks to the others.
        if (mCastManager != null) {
            mCastManager.removeCastListener(mCastListenerImpl);
        }
    }

    /**
     * Registers this page's item listener under its unique ID; deinit clears the same slot. It
     * also hooks the swipe layout to mOnRefreshListListener.
     */
    @Override
    protected boolean init(ViewGroup paramViewGroup) {
        mRootView = paramViewGroup;
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), mIOnListItemListener);

        mRefreshListLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    @Override
    protected void deinit() {
        SyncFileManager.getInstance(mActivity).setOnNasFileListItemListener(getFragmentUniqueID(), null);
    }

    /**
     * init() builds views that need the activity and root view, so it runs here once rather than
     * in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mInit) {
            init();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_local_file_list_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Adds the cast route button first. While a drawer is open, every item is hidden. Outside
     * multi-select mode, visibility follows the list size.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (mCastManager != null) {
            mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        }

        if (null == mActivity) {
            return;
        }

        if (mActivity instanceof IDrawerSetInfo) {
            boolean isDrawersOpen = ((IDrawerSetInfo) mActivity).isDrawersOpen();
            if (isDrawersOpen) {
                ((IDrawerSetInfo) mActivity).hideAllMenuItems(menu);
            }
        }

        // Sorting shows only with two or more entries, and route is always shown. View and edit
        // need at least one entry: with one file, view and edit show but sorting hides. In
        // multi-select mode these items are left untouched.
        if (!mFolderScanner.isMultiSelectMode()) {
            int[] mFileFolderMenuItemIDArry = {R.id.action_media_route, R.id.action_view, R.id.action_edit, R.id.action_sorting};
            boolean mIsFileExist = (mFileList != null) && (mFileList.size() > 0);
            for (int i = 0; i < mFileFolderMenuItemIDArry.length; i++) {
                MenuItem item = menu.findItem(mFileFolderMenuItemIDArry[i]);
                if (item != null) {
                    if (mFileFolderMenuItemIDArry[i] == R.id.action_sorting) {
                        item.setVisible(mFileList.size() > 1);
                    } else if (mFileFolderMenuItemIDArry[i] == R.id.action_media_route) {
                        item.setVisible(true);
                    } else {
                        item.setVisible(mIsFileExist);
                        if (mFileFolderMenuItemIDArry[i] == R.id.action_view) {
                            // The icon shows the mode the tap switches to: list mode shows the
                            // module icon, grid mode shows the list icon.
                            item.setIcon((mListViewType) ? R.drawable.qbu_ic_actionbar_view_module : R.drawable.qbu_ic_actionbar_view_list);
                        }
                    }

                }
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh from the menu rescans and fetches the sync log. Unlike enterRefreshEvent, it does
     * not call checkFileChangeByManual.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem paramMenuItem) {
        switch (paramMenuItem.getItemId()) {
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
            case R.id.action_media_route:
                mCastManager.showDevices(mActivity);
                break;
            case R.id.action_refresh:
                mFolderScanner.refreshList();
                doCheckQsyncLog();
                break;
            case R.id.action_view:
                viewTypeChanged(!mListViewType);
                break;
            // Edit enters multi-select by calling the scanner's long-click listener with position
            // 0 and no view, as a long press would.
            case R.id.action_edit:
                if (!mFolderScanner.isMultiSelectMode()) {
                    View temp = new View(mActivity);
                    temp.setTag(R.id.action_edit);
                    mFolderScanner.mOnItemLongClickListener.onItemLongClick(0, null);
                }
                break;
        }
        return super.onOptionsItemSelected(paramMenuItem);
    }

    /**
     * Acts only when the choice differs from the current one. commit() writes synchronously, so
     * the next QueryFileList, which rereads the same keys, sees the new order. The scanner is then
     * resorted and rescanned.
     */
    @Override
    protected void sortingTypeChanged(int compareType, int compareDirection, int mSelectCompareType, int mSelectCompareDirection) {
        if (compareType != mSelectCompareType || compareDirection != mSelectCompareDirection) {
            if (null == mActivity) {
                return;
            }
            SharedPreferences.Editor editor = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
            editor.putInt("file_list_sorting_type", mSelectCompareType);
            editor.putInt("file_list_sorting_direction", mSelectCompareDirection);
            editor.commit();

            mCompareType = mSelectCompareType;
            mCompareDirection = mSelectCompareDirection;
            if (mFolderScanner != null) {
                mFolderScanner.setSortList(mCompareType, mCompareDirection);
                mFolderScanner.refreshList();
            }
        }
    }

    /**
     * Order matters here. Breadcrumbs and sort preferences come first, then the views. The scanner
     * is created only once, and its root is set only if folder sync is enabled. initFolderView
     * must precede the listener wiring, and the MIME table loads last.
     */
    private void init() {
        mInit = true;
        if (mFileList == null) {
            mFileList = new ArrayList<>();
        }
        // The first breadcrumb segment without slashes, for example "/Photos" becomes "Photos", is
        // marked selected in the drawer. This cast requires the activity to be NasFileListHD.
        if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0) {
            String folderPath = mLinkedCurrentFolderPath.get(0).getRealName().replace("/", "");
            ((NasFileListHD) mActivity).setItemFolderSelected(folderPath, true);
        }
        setCurrentFolderPath(mLinkedCurrentFolderPath);

        SharedPreferences sp = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);

        mCompareType = sp.getInt("file_list_sorting_type", 0);
        mCompareDirection = sp.getInt("file_list_sorting_direction", 0);

        mListView = (ListView) mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);
        mGridView = (GridView) mRootView.findViewById(R.id.MediaCenterGridView);

        boolean isSyncFolderEnable = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getBoolean("folder_sync_is_enabled", false);

        // The root folder is set only when folder sync is enabled in preferences. Otherwise the
        // scanner keeps whatever root it starts with.
        if (mFolderScanner == null) {
            mFolderScanner = new FolderScanner(mRootView, mActivity, mHandler, mIFolderScannerListener);
            mFolderScanner.setSortList(mCompareType, mCompareDirection);
            mSyncFolderPath = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_folder_path", "");
            if (isSyncFolderEnable) {
                mFolderScanner.setRootFolder(mSyncFolderPath);
            }
        }

        initFolderView(mRootView);

        // Relies on initFolderView having set mFileListView, since this line uses it before the
        // null check below.
        mFileListView.setOnImageLoadingListener(mFolderScanner.mOnImageLoadingListener);
        if (mFileListView != null) {
            setDetailInfoType(3);
            setOnItemClickCallbackListener(mFolderScanner.singleEvent);
            setOnItemLongClickCallbackListener(mFolderScanner.mOnItemLongClickListener);
            setOnItemClickInMultipleModeCallbackListener(mFolderScanner.onMultiSelectModeItemCheckedStatusEvent);
        }
        setFileDetailType(4);
        displayFilesByViewType();
        getMimeTypes();

        mNumberofFiles = (TextView) mRootView.findViewById(R.id.FileNumbers);
    }

    /**
     * Bridges scanner events to this fragment: scan results, choice-mode changes, selections,
     * multi-delete and multi-move, breadcrumbs, adapter refresh and the floating button.
     */
    private FolderScanner.IFolderScannerListener mIFolderScannerListener = new FolderScanner.IFolderScannerListener() {
        @Override
        public void onFolderScanResult(ArrayList<IconifiedText> a_mDirectoryEntries, String a_mResultOfFolderAndFile) {
            if (mQueryFileList != null) {
                if (mQueryFileList.isAlive()) {
                    mQueryFileList.interrupt();
                }
                mQueryFileList = null;
            }
            mQueryFileList = new QueryFileList(a_mDirectoryEntries, a_mResultOfFolderAndFile);
            mQueryFileList.start();
        }

        @Override
        public void onSetListChoiceMode(int a_mChoiceMode) {
            // CHOICE_MODE_NONE returns to single-select mode and CHOICE_MODE_MULTIPLE enters
            // multi-select. Other modes are ignored.
            switch (a_mChoiceMode) {
                case AbsListView.CHOICE_MODE_NONE:
//                        get back to normal mode
                    showSingleSelectMode();
                    break;
                case AbsListView.CHOICE_MODE_MULTIPLE:
//                        Go into multiple choice mode
                    showMultiSelectMode();
                    break;
            }
        }

        // Returns for an empty or single selection. For two or more, it joins the names with a
        // trailing comma each, for example "a.txt,b.jpg,".
        @Override
        public void onSelectFile(ArrayList<Integer> a_mSelectedItemList) {
            if (a_mSelectedItemList == null || a_mSelectedItemList.size() == 0) {
                return;
            }
            if (a_mSelectedItemList.size() == 1) {
                return;
            } else {
                String names = "";
                for (int index : a_mSelectedItemList) {
                    names += mFileList.get(index).getName() + ",";
                }
            }
        }

        @Override
        public void onMultiDeleteFile(ArrayList<Integer> a_mSelectedItemList) {
            if (a_mSelectedItemList == null || a_mSelectedItemList.size() == 0) {
                return;
            }
            showMultiDeleteFileDialog(a_mSelectedItemList);
        }

        @Override
        public void onMultiMoveFile(ArrayList<Integer> a_mSelectedItemList) {
            if (a_mSelectedItemList == null || a_mSelectedItemList.size() == 0) {
                return;
            }
            showMultiMoveFileDialog(a_mSelectedItemList);
        }

        // Opens a file only when exactly one position is selected; the position indexes mFileList
        // directly.
        @Override
        public void onClickFile(ArrayList<Integer> a_mSelectedItemList) {
            if (a_mSelectedItemList == null || a_mSelectedItemList.size() == 0) {
                return;
            }
            if (a_mSelectedItemList.size() == 1) {
                QCL_FileItem clickedFile = mFileList.get(a_mSelectedItemList.get(0));

                openFile(clickedFile);
            }
        }

        @Override
        public void onSelectAll(boolean isCheckAll) {
            if (mFileListView != null) {
                mFileListView.selectAll(isCheckAll);
            }
        }

        // Splitting drops the empty first element: "/Music/Live" splits into "", "Music" and
        // "Live", giving "/Music" and "/Live". An empty path becomes "/", the loop adds nothing,
        // and the breadcrumb list stays empty.
        @Override
        public void onRefreshBreadcrumbs(int a_mCurrentItem, String a_mFolderFullPath) {
            String temp = new String(a_mFolderFullPath);
            if (temp.length() <= 0) {
                temp = "/";//will add root
            }
            String currentFolderName[] = temp.split("/");
//                we ignore first item and its value is ""
            mLinkedCurrentFolderPath.clear();
            for (int i = 1; i < currentFolderName.length; i++) {
                mLinkedCurrentFolderPath.add(new FolderInfo("/" + currentFolderName[i]));
            }

            setCurrentFolderPath(mLinkedCurrentFolderPath);
        }

        // Posted to the UI thread so that the caller's thread does not matter.
        @Override
        public void notifyDataSetChanged() {
            if (mFileListView != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFileListView.notifyDataSetChanged();
                    }
                });
            }
        }

        // Passes floating-button visibility to the host through mFragmentCallback.
        @Override
        public void onShowFab(boolean isVisibility) {
            mFragmentCallback.onShowFab(isVisibility);
        }

    };

    /**
     * Folders do nothing here. With a manual cast connection, the item is stored in the listener.
     * If the cast application is not yet connected, a waiting dialog shows and onRemoteMediaInvoke
     * plays the item later; otherwise it plays now. A connected cast without the manual flag plays
     * directly. Otherwise video goes to the local player chooser, and other types go to another
     * app.
     */
    private void openFile(QCL_FileItem clickedFile) {
        QCL_FileItem tempFileItem = new QCL_FileItem(clickedFile);
        String selectItemType = tempFileItem.getType();
        if (selectItemType.equals(CommonResource.FOLDER_TYPE)) {
            return;
        } else {
            // In both cast branches, only audio, photo and video types start a player. Other file
            // types do nothing.
            if (mConnectCastManually && mCastManager != null) {
                mCastListenerImpl.setFileItem(tempFileItem, selectItemType);
                if (!mCastManager.isApplicationConnected()) {
                    showWaitCastProcessDlg(selectItemType);
                } else {
                    if (selectItemType.equals(CommonResource.AUDIO_TYPE)) {
                        gotoAudioPlayer(tempFileItem);
                    } else if (selectItemType.equals(CommonResource.PHOTO_TYPE)) {
                        gotoPhotoPlayer(tempFileItem);
                    } else if (selectItemType.equals(CommonResource.VIDEO_TYPE)) {
                        gotoVideoPlayer(tempFileItem);
                    }
                }
            } else if (mCastManager != null && mCastManager.isApplicationConnected()) {
                if (selectItemType.equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer(tempFileItem);
                } else if (selectItemType.equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer(tempFileItem);
                } else if (selectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    gotoVideoPlayer(tempFileItem);
                }
            } else { // local play/show
                if (selectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    VideoInfo videoInfo = null;

                    videoInfo = new VideoInfo(0, false);

                    // The media URL is the item path, the local file itself, for example
                    // "/sdcard/Sync/a.mp4".
                    videoInfo.setMediaURL(tempFileItem.getPath());
                    // The duration is read from the local file so the player chooser can show it.
                    tempFileItem.setDuration(String.valueOf(FileUtils.getLocalFileDuration(tempFileItem.getPath())));
                    CommonResource.showVideoPlayerSelectDlg(getActivity(), null, tempFileItem, videoInfo);
                } else {
                    //use other app to open file
                    openFile(tempFileItem.getPath());
                }
            }
        }
    }


    /**
     * The title shows the number of selected entries. On OK, multi-select mode ends and each
     * position is turned into a path; folder paths go through SyncUtils.formatDir. The deletes
     * then run on a background MultiEventThread, which rescans when done.
     */
    private final void showMultiDeleteFileDialog(final ArrayList<Integer> a_mPositionList) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.really_delete_multiselect, a_mPositionList.size()))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mFolderScanner.leaveMultiSelectMode();

                        QCL_FileItem selectedFile = null;
                        // This local list shadows the field, so the loop reads positions through
                        // FolderSyncFragment.this.mFileList.
                        ArrayList<String> mFileList = new ArrayList<>();
                        for (int index : a_mPositionList) {
                            selectedFile = FolderSyncFragment.this.mFileList.get(index);
                            String path = null;

                            if (CommonResource.isFolderType(selectedFile.getType())) {
                                path = SyncUtils.formatDir(selectedFile.getPath());
                            } else {
                                path = selectedFile.getPath();
                            }
                            mFileList.add(path);
                        }
                        // Positions are turned into paths before any thread starts. A rescan could
                        // reorder mFileList, and the caller's position list is emptied once used.
                        a_mPositionList.clear();

                        new MultiEventThread(MultiEventThread.ACTION_DELETE, mFileList).start();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel */
                    }
                });
        if (builder != null) {
            builder.create().show();
        }
    }

    /**
     * The folder chooser opens at "/". The chosen path gets a trailing slash, so "/sdcard/Dest"
     * becomes "/sdcard/Dest/". Selected positions become paths as in the delete dialog.
     */
    private final void showMultiMoveFileDialog(final ArrayList<Integer> a_mPositionList) {
        String rootPath = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_folder_path", "/");
        if (rootPath != null && rootPath.equals("")) {

        }

        ChooseSDCardSubFolderDialog.show(mActivity, "/", "", (new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(final String chooseFolderAbsolutePath) {
                String selectedFolderPath = chooseFolderAbsolutePath;
                if (chooseFolderAbsolutePath.charAt(chooseFolderAbsolutePath.length() - 1) != '/') {
                    selectedFolderPath += "/";
                }
                mFolderScanner.leaveMultiSelectMode();

                // Built on the chosen folder only to ask whether writing there needs a
                // storage-access grant and whether one is already stored.
                QCL_File destFile = new QCL_File(mActivity, selectedFolderPath);

                QCL_FileItem selectedFile = null;
                ArrayList<String> mFileList = new ArrayList<>();
                for (int index : a_mPositionList) {
                    selectedFile = FolderSyncFragment.this.mFileList.get(index);

                    String path = null;

                    if (CommonResource.isFolderType(selectedFile.getType())) {
                        path = SyncUtils.formatDir(selectedFile.getPath());
                    } else {
                        path = selectedFile.getPath();
                    }
                    mFileList.add(path);
                }
                a_mPositionList.clear();

                // Saved before the permission branch so onActivityResult can start this move after
                // the user picks a folder.
                mMoveFileList = mFileList;
                mChooseFolder = selectedFolderPath;
                boolean shouldGetPermission = destFile.shouldGetPermission();
                QCL_ExternalStoragePermissionInfo info = destFile.getPermissionInfo();
                // A permission prompt appears only when access is needed and no grant is stored.
                // In every other case the move starts at once.
                if( shouldGetPermission && (info == null )){
                    // show dialog to choose folder
                    showChooseDocumentFolderForPermission(mActivity, selectedFolderPath);
                }else {
                    new MultiEventThread(MultiEventThread.ACTION_MOVE, mFileList, selectedFolderPath).start();
                }
            }
        }),2);
    }

    /**
     * Finds the storage volume that contains the path and builds a message from the path, that
     * volume's UUID and the app name. If no volume matches, the message is the bare path. OK opens
     * the system folder picker with the shared request code; Cancel shows an incomplete-setting
     * toast. With no volumes at all, only a toast appears.
     */
    private static void showChooseDocumentFolderForPermission(final Activity activity, String path) {
        List<QCL_StorageInfo> listStorageInfo = QCL_SAFFunc.getStorageInfo(activity);
        if (listStorageInfo != null && listStorageInfo.size() > 0) {
            String displayMessage = path;
            for(QCL_StorageInfo info : listStorageInfo) {
                if( QCL_StorageHelper.isHasSubPath(path,info.mAbsolutePath) ){
                    displayMessage = String.format(activity.getResources().getString(R.string.choose_sdcard_permission_message), displayMessage, info.mUUID, activity.getResources().getString(R.string.appName) );
                    break;
                }
            }
            QBU_DialogManagerV2.showMessageImageDialog(activity, activity.getResources().getString(R.string.appName), displayMessage, activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    QCL_SAFFunc.chooseDocumentFolderForPermission(activity, ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER );
                }
            }, activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(activity, R.string.setting_incomplete, Toast.LENGTH_LONG).show();
                }
            });
        }else{
            Toast.makeText(activity, R.string.other_path_note, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The first block stores the grant for the picked tree before the second block starts the
     * move, so the move can write there. For this request code, a cancel shows a toast and any
     * other result code does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER) {
            DebugLog.log("selectedDir, requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
            Uri selectedUri = data.getData();
            String selectedDir = QCL_SAFFunc.getAbsolutePath(mActivity, selectedUri, true);
            DebugLog.log("selectedDir:" + selectedDir);
            QCL_SAFFunc.setDocumentFolderPermission(mActivity, selectedUri);
        }
        if(requestCode == ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER){
            DebugLog.log("selectedDir, requestCode:" + requestCode + ", resultCode:" + resultCode + ", data:" + data);
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(mActivity, R.string.setting_incomplete, Toast.LENGTH_LONG).show();
            } else if (resultCode == Activity.RESULT_OK) {
                // Resumes the move saved by showMultiMoveFileDialog, using the same list object
                // and the same destination.
                new MultiEventThread(MultiEventThread.ACTION_MOVE, mMoveFileList, mChooseFolder).start();
            }

      }

    }

    /**
     * Clears any earlier cancel, then shows a waiting dialog. The key listener on that dialog can
     * cancel the deferred cast play.
     */
    private void showWaitCastProcessDlg(String mediaType) {
        mCancelClickItemCastProcess = false;
        String message = mActivity.getResources().getString(R.string.connecting);

        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), message, false, new FolderSyncFragment.ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
    }

    /**
     * Any key, including back, marks the pending cast play as cancelled. It returns false so the
     * dialog still handles the key itself.
     */
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener{
        @Override
        public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            mCancelClickItemCastProcess = true;
            return false;
        }
    }

    /**
     * Tracks cast connection state for this page and plays the item stored by setFileItem once the
     * remote media side is ready.
     */
    public class BaseChromecastListener extends MediaCastListenerImpl{
        private QCL_FileItem mFileItem = null;
        private String mSelectItemType = "";
        public void setFileItem(QCL_FileItem fileItem, String selectItemType){
            this.mFileItem = fileItem;
            this.mSelectItemType = selectItemType;
        }
        @Override
        public void onRemoteMediaInvoke() {
            DebugLog.log("--> BaseChromecastListener  onRemoteMediaInvoke");
            if(mConnectCastManually && !mCancelClickItemCastProcess){
                if(mCastProgressHandler != null){
                    mCastProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                }

                if(mSelectItemType.equals(CommonResource.PHOTO_TYPE)){
                    gotoPhotoPlayer(mFileItem);
                }else if(mSelectItemType.equals(CommonResource.VIDEO_TYPE)){
                    gotoVideoPlayer(mFileItem);
                } else if(mSelectItemType.equals(CommonResource.AUDIO_TYPE)){
                    gotoAudioPlayer(mFileItem);
                }
            }else{
                mCancelClickItemCastProcess = false;
            }
        }

        @Override
        public void onDeviceConnected(CastDevice castDevice) {
            DebugLog.log("--> BaseChromecastListener  onDeviceConnected");
            mConnectCastManually = true;
            if(mMultiZoneManager != null){
                mMultiZoneManager.setCanShowDeviceOutputMenu(false);
            }
            updateActionbarIcon();
            if (mAudioPlayerManager != null) {
                if (mAudioPlayerManager.getCurrentPlaybackFileType() == 3) {
                    mAudioPlayerManager.reset();
                    mAudioPlayerManager.clearNowPlayingList();
                    mAudioPlayerManager.hideNotificationBar();
                }
            }

            if(mPhotoPlayerManager != null){
                mPhotoPlayerManager.setOutputMode(4);
            }

            if(mVideoPlayerManager != null){
                mVideoPlayerManager.setOutputMode(4);
            }

            if(mAudioPlayerManager != null){
                mAudioPlayerManager.setOutputMode(4);
            }
        }

        @Override
        public void onDeviceDisconnected() {
            DebugLog.log("--> BaseChromecastListener  onDeviceDisconnected");
            mConnectCastManually = false;
            if(mMultiZoneManager != null){
                mMultiZoneManager.setCanShowDeviceOutputMenu(true);
            }
            updateActionbarIcon();

            if(mPhotoPlayerManager != null){
                mPhotoPlayerManager.setOutputMode(0);
            }

            if(mVideoPlayerManager != null){
                mVideoPlayerManager.setOutputMode(0);
            }

            if(mAudioPlayerManager != null){
                mAudioPlayerManager.setOutputMode(0);
            }
        }

    }

    /**
     * Checks that the file exists, then sends an ACTION_VIEW intent with a URI from QCL_Uri and a
     * MIME type looked up by file name. No matching app gives a toast; other exceptions are only
     * logged.
     */
    private void openFile(String path) {
        File file = new File(path);
        // Check if file exists
        if (!file.exists()) {
            Toast.makeText(mActivity, R.string.error_file_does_not_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent openIntent = new Intent(Intent.ACTION_VIEW);

        openIntent.setDataAndType(QCL_Uri.fromFile(file, getContext(), openIntent), mMimeTypes.getMimeType(file.getName()));

        try {
            startActivity(openIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Parses the MIME table from res/xml. Any parse or read failure becomes a RuntimeException.
     * The parser is closed in finally on both paths.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        } finally {
            in.close();
        }
    }

    /**
     * Puts the adapter into action mode and hides the filter bar while items are being checked.
     */
    private void showMultiSelectMode() {
        if (mFileListView != null) {
            mFileListView.setActionMode(true);
        }
        setFilterLayoutEnable(false);
        ((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
        ShowHideUpperMenu(View.GONE);
    }

    /**
     * Clears the remembered selected positions before leaving action mode. Otherwise QueryFileList
     * would restore old checks on the next rebuild.
     */
    private void showSingleSelectMode() {
        cleanSelectItemPosition();
        if (mFileListView != null) {
            mFileListView.setActionMode(false);
        }
        try {
            ShowHideUpperMenu(View.GONE);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    public void ShowHideUpperMenu(int _visibility) {
        showUpperMenu = _visibility;
    }

    private void setFilterLayoutEnable(boolean a_mEnable) {
        if (!a_mEnable) {
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
        } else {
            ((RelativeLayout) mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The job ID is the current time in milliseconds. Each call queues one more log fetch on the
     * single pool.
     */
    private void doCheckQsyncLog() {
        if ((mRefreshQsyncLogThreadPool == null) || (mRefreshQsyncLogThreadPool.isShutdown())) {
            mRefreshQsyncLogThreadPool = new QCL_ThreadPool("FolderSyncRefresh", true);
        }
        mRefreshQsyncLogThreadPool.SubmitJob(System.currentTimeMillis(), 0, new JobTask());
    }

    public void onViewPageSwitch(){

    }

    /**
     * Back handling is left to the scanner, and its result is returned unchanged.
     */
    @Override
    public boolean processBackPressed() {
        return mFolderScanner.onBackKeyPressed();
    }

    /**
     * Without a network it shows a toast and skips the refresh completely.
     */
    @Override
    protected void onListNotifyChanged(boolean isNotifyUI) {
        if (!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }

        enterRefreshEvent.onClick(null);
    }

    @Override
    protected void onListNotifyDataSetChanged() {
        if (mListView != null) {
            mFileListView.notifyDataSetChanged();
        }
    }

    /**
     * Forwards the tapped item, its background and the server and session to the drawer activity,
     * tagged with this page's unique ID.
     */
    @Override
    public void onFileInfoClick(boolean isChecked, int position, QCL_FileItem fileItem, Drawable bgDrawable, QCL_Server mServer, QCL_Session mSession) {
        if (mActivity instanceof IDrawerSetInfo) {
            ((IDrawerSetInfo) mActivity).notifyFileInfoClick(getFragmentUniqueID(), isChecked, position, fileItem, bgDrawable, mServer, mSession, 2);
        }
    }

    /**
     * The base class runs first. In advanced search mode nothing more happens. OPEN opens the item
     * at once, while the listed commands first require a network. Of those, only share file,
     * rename, move, delete and share now act here; the rest end after the checks.
     */
    @Override
    protected void doFileDetailCommand(boolean isDirectory, int position, int itemResID) {
        super.doFileDetailCommand(isDirectory, position, itemResID);
        if (CommonResource.isInAdvancedSearchMode()) {
            return;
        }

        switch (itemResID) {
            case FILE_DETAIL_CMD_OPEN:
                openFile(mFileList.get(position));
                break;
            case FILE_DETAIL_CMD_SHARE_LINK:
            case FILE_DETAIL_CMD_SHARE_FILE:
            case FILE_DETAIL_CMD_DOWNLOAD:
            case FILE_DETAIL_CMD_OPEN_IN:
            case FILE_DETAIL_CMD_RENAME:
            case FILE_DETAIL_CMD_COPY:
            case FILE_DETAIL_CMD_MOVE:
            case FILE_DETAIL_CMD_DELETE:
            case FILE_DETAIL_CMD_STREAM_IN:
            case FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE:
            case FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE:
            case FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY:
            case FILE_DETAIL_CMD_FROM_NAS_TO_DLNA:
            case FILE_DETAIL_CMD_ZIP:
            case FILE_DETAIL_CMD_UNZIP:
            case FILE_DETAIL_CMD_STREAMING_TO:
            case FILE_DETAIL_CMD_SHARE_NOW:
            case FILE_DETAIL_CMD_OFFLINE_BROWSING:
            case FILE_DETAIL_CMD_SHARE_TEAM_FOLDER:
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }

                QCL_FileItem fileItem = null;

                // The position is checked against the list size; an out-of-range position returns
                // quietly.
                if(mFileList != null && position<mFileList.size() ) {
                    fileItem = mFileList.get(position);
                }
                if(fileItem == null) return;
                String currentFolder = "";
                // A non-empty search path on the item takes priority; otherwise the current
                // breadcrumb folder is used.
                if(fileItem.getSearchPath()!=null && !fileItem.getSearchPath().equals("")) {
                    currentFolder = fileItem.getSearchPath();
                } else {
                    currentFolder = getCurrentFolderPath();
                }

                QCL_Server mServer = ((IServer)mActivity).getServer();
                QCL_File currentFile = new QCL_File(mActivity, fileItem.getPath());
                switch (itemResID) {
                    case FILE_DETAIL_CMD_SHARE_FILE:
                        FileOperateManager.getInstance(mActivity).LocalShareFile(mActivity, currentFile);
                        break;
                    case FILE_DETAIL_CMD_RENAME:
                        showRenameFileDialog(currentFile);
                        break;
                    case FILE_DETAIL_CMD_MOVE:
                        // Single-item move and delete wrap the position in a list so they can
                        // reuse the multi-select dialogs and background thread.
                        ArrayList<Integer> list = new ArrayList<>();
                        list.add(position);
                        showMultiMoveFileDialog(list);
                        break;
                    case FILE_DETAIL_CMD_DELETE:
                        ArrayList<Integer> list2 = new ArrayList<>();
                        list2.add(position);
                        showMultiDeleteFileDialog(list2);
                        break;
                    case FILE_DETAIL_CMD_SHARE_NOW:
                        FileOperateManager.getInstance(mActivity).LocalShareNow(mActivity,currentFile);
                        break;
                }
                break;
        }
    }

    /**
     * Folders are removed with deleteDirectory and files with forceDelete. The list is rescanned
     * only on success; an IOException is only printed.
     */
    @Deprecated
    private void showDeleteFileDialog(final QCL_File file){
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(getString(R.string.really_delete, file.getName()))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        boolean isDirectory = file.isDirectory();
                        try {
                            if (isDirectory) {
                                QCL_FileUtils.deleteDirectory(file);
                            } else
                                QCL_FileUtils.forceDelete(file);

                            mFolderScanner.refreshList();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                         /* User clicked Cancel */
                    }
                });
        if (builder != null) {
            builder.create().show();
        }
    }

    /**
     * Reuses the new-folder layout. For files the label changes to "file name", and the field
     * starts with the current name. After OK, the entry is renamed and the list rescanned.
     */
    private void showRenameFileDialog(final QCL_File file) {
        View mDialogView = LayoutInflater.from(mActivity).inflate(R.layout.dialog_new_folder, null);
        TextView textView = (TextView) mDialogView.findViewById(R.id.foldernametext);
        if(textView != null && !file.isDirectory()) {
            textView.setText(R.string.file_name);
        }
        final EditText nameEditText = (EditText) mDialogView.findViewById(R.id.foldername);
        nameEditText.setText(file.getName());

        new AlertDialog.Builder(mActivity).setTitle(R.string.menu_rename).setView(mDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String name = nameEditText.getText().toString();
                        renameFileOrFolder(file, name);
                        mFolderScanner.refreshList();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Do nothing
                    }
                }
        ).create().show();
    }

    /**
     * A new name with no dot gets FileUtils.getExtension of the old name appended. A name that has
     * a dot anywhere, even "v1.2", is used as typed. The target keeps the source's parent:
     * "/sdcard/Sync/a.txt" gives the parent "/sdcard/Sync".
     */
    private void renameFileOrFolder(QCL_File sourceFile, String newName) {
        String segments = newName;
        // keep the original extension when the new name has none
        if(newName!=null && newName.length()>0 && newName.lastIndexOf('.')<0) {

            String extension = FileUtils.getExtension(sourceFile.getName());
            segments += extension;
        }
        String name = sourceFile.getAbsolutePath();
        int slash = name.lastIndexOf('/');
        name = name.substring(0, slash);
        QCL_File target  = new QCL_File(mActivity,name,segments);
        boolean directory = sourceFile.isDirectory();
        try {
            // Folders use moveDirectory and files use moveFile. Any IOException, including an
            // existing target, shows an error toast and leaves the source in place.
            if (directory) {
                QCL_FileUtils.moveDirectory(sourceFile,target);
            } else {
                QCL_FileUtils.moveFile(sourceFile, target);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mActivity, getString(R.string.error), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }
    @Override
    public void onFileItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    /**
     * Turns one scan result into list items. run() reads preferences on this thread, then posts
     * the rebuild to the UI thread. There, mFileList and the adapter rows are added in the same
     * order so row index equals list index. interrupt() sets a flag that stops a stale rebuild.
     */
    public class QueryFileList extends Thread {
        private ArrayList<IconifiedText> mDirectoryEntries = null;
        private String mResultOfFolderAndFile = null;
        private volatile boolean mIsInterrupted = false;
        private QBW_CommandResultController mResult = new QBW_CommandResultController();

        public QueryFileList(ArrayList<IconifiedText> a_mDirectoryEntries, String a_mResultOfFolderAndFile) {
            this.setName("QueryFileList");
            mDirectoryEntries = a_mDirectoryEntries;
            mResultOfFolderAndFile = a_mResultOfFolderAndFile;
        }

        @Override
        public void run() {
            super.run();
            // Preferences are read once per query. They stamp every item with the sync server ID
            // and map paths against the sync folder.
            String mServerUniqueID = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_server_uniqueid", "");
            String mFolderSyncNASFolderDir = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getString("folder_sync_folder_path", "");
            int mCompareType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
            int mCompareDirection = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
            final SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // a query that a newer scan replaced leaves the list to that one
                    if (mIsInterrupted) {
                        return;
                    }
                    QCL_FileItem fileItem;
                    boolean isSelected = false;
                    boolean isLogin = syncFileManager.isLoginServer();
                    // When the result holds entries, the adapter and mFileList are both emptied
                    // and refilled together. A null result leaves the old list and only updates
                    // the display mode and count text below.
                    if (mDirectoryEntries != null) {
                        mFileListView.dropItemList();
                        mFileList.clear();
                        int index = 0;
                        for (IconifiedText text : mDirectoryEntries) {
                            if (mIsInterrupted) {
                                break;
                            }
                            boolean isDirectory = text.isDirectory();
                            // Folders get the folder type. Files are typed from their extension
                            // through ListController.filterType, so "clip.MP4" is typed from
                            // "MP4".
                            String type = isDirectory ? CommonResource.FOLDER_TYPE : ListController.filterType(FilenameUtils.getExtension(text.getText()));
                            DebugLog.log("FolderSync: getText:" + text.getText()+", isDirectory:"+isDirectory);
                            fileItem = new QCL_FileItem(text.getText(), "", text.getPath(), text.getTime(), isDirectory, text.getInfo());
                            fileItem.setType(type);
                            // The download destination is the parent folder without a trailing
                            // separator: "/sdcard/Sync/a/b.jpg" gives "/sdcard/Sync/a".
                            fileItem.setDownloadDestPath(FilenameUtils.getFullPathNoEndSeparator(text.getPath()));
                            fileItem.setServerUniqueId(mServerUniqueID);
                            // The target path comes from the parent with its trailing separator,
                            // here "/sdcard/Sync/a/", mapped by SyncUtils against the sync folder
                            // path.
                            fileItem.setTargetPath(SyncUtils.getFolderSyncNasFolderDir(FilenameUtils.getFullPath(text.getPath()), mFolderSyncNASFolderDir));
                            String devicePath = fileItem.getTargetPath();
                            mFileList.add(fileItem);
                            String fileName = text.getText();
                            // Restores checks that survived a rescan: the saved selection is
                            // looked up by the same index this item is getting.
                            isSelected = (getSelectItemPosition(index) == null) ? false : true;
                            if (isDirectory) {
                                // Folders are added with kind 0 and files with kind 1.
                                mFileListView.addItem(0, fileName, true, isLogin, fileItem,isSelected);
                            } else {
                                mFileListView.addItem(1, fileName, true, isLogin, fileItem,isSelected);
                            }
                            index++;
                        }
                        // The finished list is also published through CommonResource.
                        CommonResource.setFileList(mFileList);
                    }

                    mFileListView.notifyDataSetChanged();
                    mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
                    mNumberofFiles.setText(mResultOfFolderAndFile);
                    mNumberofFiles.setPadding(0, 10, 0, 0);
                }
            });

        }

        /**
         * Besides the thread interrupt, the volatile flag reaches the UI runnable, and the command
         * result controller is cancelled.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mIsInterrupted = true;
            mResult.cancel();
        }
    }

    /**
     * The spinner stops at once rather than waiting for the scan, and then the shared refresh
     * runs.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };

    /**
     * Rescans, asks SyncFileManager to check for changes, and queues a sync-log fetch whose
     * completion rescans again.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mFolderScanner.refreshList();
            SyncFileManager.getInstance(mActivity).checkFileChangeByManual();
            doCheckQsyncLog();
        }
    };


    /**
     * Runs on the refresh pool. It asks FolderSyncManager for the sync log; when the log
     * completes, the list is rescanned on the UI thread if the scanner still exists.
     */
    private class JobTask extends QCL_ThreadPool.QCL_Job {

        private FolderSyncManager.IFolderSyncListener mIFolderSyncListener = new FolderSyncManager.IFolderSyncListener() {
            @Override
            public void onCompleteSyncLog(long completeID) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mFolderScanner != null) {
                            mFolderScanner.refreshList();
                        }
                    }
                });
            }

        };

        @Override
        public Long call() throws Exception {
            FolderSyncManager.getInstance(mActivity).getQsyncLogByCgi(null, mIFolderSyncListener);
            return null;
        }

        @Override
        public void onThreadStart(long jobID, int jobPriority, int OtherInfo) {

        }
    }

    /**
     * Runs delete or move on a background thread with a progress dialog. Afterwards it empties and
     * drops its path list, then rescans on the UI thread. The list it receives is shared with its
     * creator.
     */
    private class MultiEventThread extends Thread {
        public static final short ACTION_NONE = 0;
        public static final short ACTION_DELETE = 1;
        public static final short ACTION_MOVE = 2;

        private short mThreadAction = ACTION_NONE;
        private ArrayList<String> mSelectedFileList = null;

        private String mMoveDestinationPath = null;

        public MultiEventThread(short paramAction, ArrayList<String> paramSelectedFileList) {
            mThreadAction = paramAction;
            mSelectedFileList = paramSelectedFileList;
        }

        public MultiEventThread(short paramAction, ArrayList<String> paramSelectedFileList, String moveDestinationPath) {
            this(paramAction, paramSelectedFileList);
            mMoveDestinationPath = moveDestinationPath;
        }

        @Override
        public void run() {
            super.run();
            switch (mThreadAction) {
                // Each path is deleted with forceDelete, so folders and files take the same path.
                // Any failure sets one flag that produces a single error toast once the loop ends.
                case ACTION_DELETE:
                    if (mSelectedFileList != null) {
                        try {
                            showProgressDialog(true, false, true, null);
                            QCL_File tempFile = null;
                            boolean deleteFailed = false;
                            for (String selectedFilePath : mSelectedFileList) {
                                tempFile = new QCL_File(mActivity, selectedFilePath);
                                // Each path is deleted on its own, so a failure does not stop the
                                // remaining paths. The progress dialog is still closed in finally.
                                try {
                                    QCL_FileUtils.forceDelete(tempFile);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    deleteFailed = true;
                                }
                            }
                            if (deleteFailed) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(mActivity, getString(R.string.error), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            showProgressDialog(false, true, false, null);
                        }
                    }
                    break;
                // A move without a destination returns at once, before the cleanup and rescan at
                // the end of run().
                case ACTION_MOVE:
                    if (!SyncUtils.isStringNotEmpty(mMoveDestinationPath)) {
                        return;
                    }
                    if (mSelectedFileList != null) {
                        try {
                            showProgressDialog(true, false, true, null);

                            // The destination loses its trailing separator, so "/sdcard/Dest/"
                            // becomes "/sdcard/Dest".
                            mMoveDestinationPath = SyncUtils.formatDirNoEndSeparator(mMoveDestinationPath);
                            QCL_File tempSourceFile = null;
                            QCL_File tempDestinationFile = null;
                            // Unlike delete, one try covers the whole loop, so the first failed
                            // entry stops the remaining moves. The passed true lets the
                            // destination folder be created if needed.
                            for (String selectedFilePath : mSelectedFileList) {
                                tempSourceFile = new QCL_File(mActivity, selectedFilePath);
                                tempDestinationFile = new QCL_File(mActivity, mMoveDestinationPath);
                                if(SyncUtils.isDirectoryByPath(selectedFilePath)) {
                                    QCL_FileUtils.moveDirectoryToDirectory(tempSourceFile, tempDestinationFile, true);
                                } else {
                                    QCL_FileUtils.moveFileToDirectory(tempSourceFile, tempDestinationFile, true);
                                }
                            }
                        } catch (FileExistsException e) {
                            mActivity.runOnUiThread(new Runnable(){
                                @Override
                                public void run(){
                                    String message = getString(R.string.str_file_exists);
                                    Toast.makeText(mActivity,message,Toast.LENGTH_LONG).show();
                                }
                            });
                        }catch (IOException e) {
                            e.printStackTrace();
                        }finally {
                            showProgressDialog(false, true, false, null);
                        }
                    }
                    break;
            }
            // For a move resumed from onActivityResult, or started straight from the chooser, this
            // is the same list object as mMoveFileList, so that field is emptied too.
            if (mSelectedFileList != null) {
                mSelectedFileList.clear();
                mSelectedFileList = null;
            }
            // Rescans on the UI thread so both completed and partial operations show up in the
            // list.
            if (mFolderScanner != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mFolderScanner.refreshList();
                    }
                });
            }
        }
    }
}
