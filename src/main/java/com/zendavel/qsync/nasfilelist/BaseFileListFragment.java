/*
 * Shared base for fragments that show a file list: it keeps the breadcrumb path of folders, sorts
 * the list from saved preferences, tracks which positions are selected or marked offline, and
 * links a QBU_FolderView to callbacks that subclasses install. onCreate registers a broadcast
 * receiver whose action carries the subclass's unique id and sets this fragment's callback on the
 * SyncFileManager singleton; onDestroy undoes both. Transfer progress and thumbnail changes arrive
 * through mIOnListItemListener, patch the matching item in CommonResource's list, and queue a
 * delayed redraw of that one row through mHandler. Worker threads refresh offline state, query the
 * offline database and acquire a session, then report back through callbacks, the progress dialog
 * or the shared tables.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.ComparisonChain;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IFragmentCallback;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.uicomponent.ViewHolderListFile;
import com.zendavel.qsync.common.uicomponent.ViewHolderListFolder;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.common.videoplaybackprocess.VideoInfo;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.multizone.MultiZoneManager;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.drawertoolbar.QBU_MainFrameWithSlideMenu;
import com.lanmetro.base.ui.activity.fragment.QBU_BaseFragment;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderView;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;

import org.talraren.filemanager.util.FileUtils;

/**
 * mActivity, mRootView, mFileList and session are never assigned in this class, yet the helpers
 * below read them, so they have to be filled in before those helpers run; subclasses also supply
 * getFragmentUniqueID and the two list-notify hooks.
 */
public abstract class BaseFileListFragment extends QBU_BaseFragment {
    /**
     * The Handler's message code for redrawing one folder-view row; the row index travels in arg1
     * and the item's hash code in obj, so a second request for the same item can be spotted while
     * one is queued.
     */
    private static final int MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED = 1001;

    public BaseFileListFragment() {
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes the caller makes to
     * that list also change this fragment's path.
     */
    public void setCurrentFolderPath(LinkedList<FolderInfo> linkedCurrentFolderPath) {
        mLinkedCurrentFolderPath = linkedCurrentFolderPath;
    }

    public LinkedList<FolderInfo> getCurrentFolderPathLinkedList() {
        return mLinkedCurrentFolderPath;
    }

    /**
     * Joins each folder's real name in order with nothing in between, so any separator must
     * already be part of each stored name. The result is then normalised by SyncUtils.formatDir
     * and CommonResource.getValidCurrentPath. An empty breadcrumb list gives whatever those two
     * return for an empty string.
     */
    public String getCurrentFolderPath() {
        String currentPath = "";
        for (FolderInfo folder : mLinkedCurrentFolderPath) {
            currentPath += folder.getRealName();
        }
        return CommonResource.getValidCurrentPath(SyncUtils.formatDir(currentPath));
    }

    /**
     * Built the same way as getCurrentFolderPath but from display names, and only passed through
     * formatDir, so it is for showing to the user and not for addressing files.
     */
    public String getCurrentFolderDisplayPath() {
        String currentDisplayPath = "";
        for (FolderInfo folder : mLinkedCurrentFolderPath) {
            currentDisplayPath += folder.getDisplayName();
        }
        return SyncUtils.formatDir(currentDisplayPath);
    }

    /**
     * Used to build the broadcast action in onCreate and the receiver, and passed along with
     * file-info clicks. Two live fragments with the same id would each receive the other's detail
     * commands.
     */
    protected abstract String getFragmentUniqueID();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        mFileDetailCommandReceiver = new FileDetailCommandReceiver();
        // The action carries this fragment's unique id, so each fragment only receives detail
        // commands aimed at it. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the
        // flags argument exists from Android 8.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            activity.registerReceiver(mFileDetailCommandReceiver, new IntentFilter(getFileDetailCommandIntentFilter(activity, getFragmentUniqueID())), Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(mFileDetailCommandReceiver, new IntentFilter(getFileDetailCommandIntentFilter(activity, getFragmentUniqueID())));
        // Starts each newly created fragment with an empty render-device list.
        mRenderDeviceList.clear();
        // The grid column count and the MultiZoneManager both come from the hosting activity. For
        // a host that matches none of these types, the count stays 0 and the manager stays null.
        if (activity instanceof NasFileListHD) {
            mGridViewNumColumns = ((NasFileListHD) activity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(activity, null, ((IServer) activity).getServer());
        } else if (activity instanceof DownloadFolderActivity) {
            mGridViewNumColumns = ((DownloadFolderActivity) activity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(activity, null, ((IServer) activity).getServer());
        } else if (activity instanceof OfflineFolderActivity) {
            mGridViewNumColumns = ((OfflineFolderActivity) activity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(activity, null, ((IServer) activity).getServer());
        } else if (activity instanceof IDrawerSetInfo) {
            mGridViewNumColumns = ((AdvancedSearchActivity) activity).getGridViewNumColumns();
            mMultiZoneManager = MultiZoneManager.getInstance(activity, null, ((IServer) activity).getServer());
        }
        // This replaces any callback another fragment set earlier on the shared singleton. The
        // last fragment created is the one that hears drawer-connection changes.
        SyncFileManager.getInstance(activity).setNotifyToFragCallback(mNotifyToFragCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Selection and offline tables are emptied so no stale positions outlive the fragment.
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        // Clears the singleton's callback only if it still points at this fragment's instance.
        // Otherwise destroying an older fragment would cut off the newer fragment that replaced
        // it.
        if (SyncFileManager.getInstance(getActivity()).getNotifyToFragCallback() == mNotifyToFragCallback) {
            SyncFileManager.getInstance(getActivity()).setNotifyToFragCallback(null);
        }
        // Pairs with the registerReceiver call in onCreate. Both go through the activity, so this
        // must run while getActivity still returns it.
        if (mFileDetailCommandReceiver != null) {
            getActivity().unregisterReceiver(mFileDetailCommandReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected abstract void onListNotifyChanged(boolean status);

    protected abstract void onListNotifyDataSetChanged();

    @Override
    protected int getIdFragmentContentLayout() {
        return 0;
    }

    @Override
    protected boolean init(ViewGroup rootView) {
        return true;
    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Request codes for activity results; gotoPhotoPlayer starts the photo player with
     * REQ_REFRESH_UI.
     */
    protected final int REQ_TAKE_PICTURE = 1;
    protected final int REQ_TAKE_VIDEO = 2;
    protected final int REQ_REFRESH_UI = 3;
    protected final int REQ_REFRESH_LIST = 4;

    protected Activity mActivity = null;
    protected boolean mListViewType = true; // the type of showing file list, false is grid view, true is list view
    protected ListView mListView = null;
    protected GridView mGridView = null;
    protected View mRootView = null;
    /**
     * Copied from the host activity in onCreate; stays 0 when the host is of none of the handled
     * types.
     */
    protected int mGridViewNumColumns = 0;
    protected MultiSelectAdapter mFileListAdapter = null;
    protected MultiSelectAdapter mFileGridAdapter = null;
    /**
     * The list this fragment sorts and trims in place. Positions in the selection and offline
     * tables are indexes into it.
     */
    protected ArrayList<QCL_FileItem> mFileList = null;
    protected MultiZoneManager mMultiZoneManager = null;
    protected FileDetailCommandReceiver mFileDetailCommandReceiver = null;
    protected MediaPlayerManager mAudioPlayerManager = null;
    protected MediaPlayerManager mVideoPlayerManager = null;
    protected MediaPlayerManager mPhotoPlayerManager = null;
    protected ArrayList<QCL_RenderDeviceInfo> mRenderDeviceList = new ArrayList<QCL_RenderDeviceInfo>();
    protected QCL_Server mServer = null;
    protected QCL_Session session = null;
    protected QBW_CommandResultController mCommandResultController = null;
    private AdapterView.OnItemClickListener mOnItemClickInMultipleModeCallbackListener = null;
    private AdapterView.OnItemClickListener mOnItemClickCallbackListener = null;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickCallbackListener = null;
    private View.OnClickListener mOnDataEndReachedCallbackListener = null;
    /**
     * Passed unchanged to notifyFileInfoClick. setDetailInfoType and setFileDetailType both write
     * it.
     */
    private int mDetailInfoType = 3;
    protected boolean mIsSelectAll = false;
    protected int mListItemSelectPos = 0;
    /**
     * The progress dialog, if any, currently tracked by showProgressDialog; it is read and written
     * only inside runOnUiThread.
     */
    private Dialog mDialog = null;
    protected FloatingActionButton mFab = null;
    protected QBU_FolderView mFileListView = null;
    private Hashtable<Integer, Boolean> mSelectItemPosition = new Hashtable<Integer, Boolean>();  //Indicate the position of selected items
    private Hashtable<Integer, Byte> mIsItemAsOfflinePosition = new Hashtable<Integer, Byte>(); //Indicate the position of setting offline items, 0:not offline 1:offline 2:folder
    private boolean mIsContainsFolderType = false;
    /**
     * Number of non-folder entries whose offline value is 0. isContainsItemNotSelected reports
     * whether it is above 0. setItemAsOfflinePosition never lets it drop below 0, and
     * QueryOfflineItemThread recounts it from scratch.
     */
    private int mContainsItemNotSelectedCount = 0;
    /**
     * Holds the latest offline refresh thread. offlineRefresh and cancelOfflineRefresh both
     * replace or clear it while holding the fragment's lock.
     */
    private OfflineRefreshManager mOfflineRefreshManager = null;
    /**
     * Thumbnails are cached in memory and on disk and decoded as RGB_565, 2 bytes per pixel
     * against 4 for ARGB_8888. That halves memory but drops the alpha channel.
     */
    protected DisplayImageOptions.Builder mDisplayImageOptionsBuilder = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565);
    protected LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>(); // ex : [0]video,[1][video]/subfolder

    /**
     * Command codes carried in the FILE_DETAIL_COMMAND extra and handed to doFileDetailCommand by
     * the receiver.
     */
    public final static int FILE_DETAIL_CMD_OPEN = 0;
    public final static int FILE_DETAIL_CMD_SHARE_LINK = 1;
    public final static int FILE_DETAIL_CMD_SHARE_FILE = 2;
    public final static int FILE_DETAIL_CMD_DOWNLOAD = 3;
    public final static int FILE_DETAIL_CMD_OPEN_IN = 4;
    public final static int FILE_DETAIL_CMD_RENAME = 5;
    public final static int FILE_DETAIL_CMD_COPY = 6;
    public final static int FILE_DETAIL_CMD_MOVE = 7;
    public final static int FILE_DETAIL_CMD_DELETE = 8;
    public final static int FILE_DETAIL_CMD_STREAM_IN = 9;
    public final static int FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE = 10;
    public final static int FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE = 11;
    public final static int FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY = 12;
    public final static int FILE_DETAIL_CMD_FROM_NAS_TO_DLNA = 13;
    public final static int FILE_DETAIL_CMD_ZIP = 14;
    public final static int FILE_DETAIL_CMD_UNZIP = 15;
    public final static int FILE_DETAIL_CMD_STREAMING_TO = 16;
    public final static int FILE_DETAIL_CMD_SHARE_NOW = 17;
    public final static int FILE_DETAIL_CMD_OFFLINE_BROWSING = 18;
    public final static int FILE_DETAIL_CMD_SHARE_TEAM_FOLDER = 19;

    public final static int FOLDER_DETAIL_CMD_OFFLINE_BROWSING = 20;

    /**
     * Action stem and extra keys for the detail-command broadcast; the full action string is built
     * by getFileDetailCommandIntentFilter.
     */
    public final static String FILE_DETAIL_COMMAND_BROADCAST_ACTION = "FileDetailCommandBroadcastAction";
    public final static String FILE_DETAIL_FOLDER_TYPE = "FileDetailFolderType";
    public final static String FILE_DETAIL_INDEX = "FileDetailIndex";
    public final static String FILE_DETAIL_COMMAND = "FileDetailCommand";

    /**
     * For example, app name "A" and id "list1" give "AFileDetailCommandBroadcastAction.list1". The
     * sender and the receiving fragment must build the action from the same id for the broadcast
     * to arrive.
     */
    public static String getFileDetailCommandIntentFilter(Context context, String uniqueId) {
        return context.getString(R.string.appName) + FILE_DETAIL_COMMAND_BROADCAST_ACTION + "." + uniqueId;
    }

    /**
     * The base step only closes the drawer, and the cast means the host activity must implement
     * IDrawerSetInfo. Subclasses override this to carry out the command itself.
     */
    protected void doFileDetailCommand(boolean folderType, int index, int command) {
        ((IDrawerSetInfo) mActivity).closeDrawers();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. onReceive runs on the main thread, so
     * doFileDetailCommand may touch views directly.
     */
    protected class FileDetailCommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The IntentFilter already matches the action exactly. The action is checked again,
            // ignoring case, before any extra is read.
            if (getFileDetailCommandIntentFilter(context, getFragmentUniqueID()).equalsIgnoreCase(intent.getAction()) == false) {
                return;
            }
            // Missing extras fall back to false and 0, so a broadcast without a command runs
            // FILE_DETAIL_CMD_OPEN on index 0 as a file.
            boolean folderType = intent.getBooleanExtra(BaseFileListFragment.FILE_DETAIL_FOLDER_TYPE, false);
            int index = intent.getIntExtra(BaseFileListFragment.FILE_DETAIL_INDEX, 0);
            int command = intent.getIntExtra(BaseFileListFragment.FILE_DETAIL_COMMAND, 0);
            doFileDetailCommand(folderType, index, command);
        }
    }

    /**
     * Orders folders before files, then compares names case-insensitively. Direction 0 is
     * ascending and any other value is descending. Only the name order flips; folders stay on top
     * either way. For example, a folder "Z" with files "b.txt" and "A.txt" sorts ascending as Z,
     * A.txt, b.txt. Names must not be null, since toLowerCase is called on them.
     */
    static class INameComparator implements Comparator<Object> {
        private int mCompareDirection = 0;

        public INameComparator(int compareDirection) {
            mCompareDirection = compareDirection;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            QCL_FileItem lhsItem = (QCL_FileItem) lhs;
            QCL_FileItem rhsItem = (QCL_FileItem) rhs;
            String lhsName = lhsItem.getName();
            String rhsName = rhsItem.getName();

            if (mCompareDirection == 0) {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(lhsName.toLowerCase(), rhsName.toLowerCase())
                        .result();
            } else {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(rhsName.toLowerCase(), lhsName.toLowerCase())
                        .result();
            }
        }
    }

    /**
     * Same folders-first rule, but times are compared as lowercased text. The result is
     * chronological only when the time strings' format sorts correctly as text. Direction works as
     * in INameComparator.
     */
    class ITimeComparator implements Comparator<Object> {
        private int mCompareDirection = 0;

        public ITimeComparator(int compareDirection) {
            mCompareDirection = compareDirection;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            QCL_FileItem lhsItem = (QCL_FileItem) lhs;
            QCL_FileItem rhsItem = (QCL_FileItem) rhs;
            String lhsTime = lhsItem.getTime();
            String rhsTime = rhsItem.getTime();

            if (mCompareDirection == 0) {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(lhsTime.toLowerCase(), rhsTime.toLowerCase())
                        .result();
            } else {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(rhsTime.toLowerCase(), lhsTime.toLowerCase())
                        .result();
            }
        }
    }

    /**
     * Folders come first. Sizes are parsed as numbers, so "900" sorts before "1000" in ascending
     * order, even though it would sort after it as text. A size that is not a valid long makes
     * Long.parseLong throw NumberFormatException and aborts the whole sort.
     */
    class ISizeComparator implements Comparator<Object> {
        private int mCompareDirection = 0;

        public ISizeComparator(int compareDirection) {
            mCompareDirection = compareDirection;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            QCL_FileItem lhsItem = (QCL_FileItem) lhs;
            QCL_FileItem rhsItem = (QCL_FileItem) rhs;
            long lhsSize, rhsSize;
            String lhsItemSize = lhsItem.getSize();
            String rhsItemSize = rhsItem.getSize();
            boolean lhsHasSize = SyncUtils.isStringNotEmpty(lhsItemSize);
            boolean rhsHasSize = SyncUtils.isStringNotEmpty(rhsItemSize);

            // Folders still come first. Among items of the same kind, an item whose size is null
            // or empty comes before items with a size, and two such items compare as equal.
            if (lhsItem.isFolderType() != rhsItem.isFolderType() || lhsHasSize == false || rhsHasSize == false) {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compareFalseFirst(lhsHasSize, rhsHasSize)
                        .result();
            }

            lhsSize = Long.parseLong(lhsItemSize);
            rhsSize = Long.parseLong(rhsItemSize);

            // Only reached when both items are of the same kind and both have sizes; 0 sorts
            // smallest first and any other value largest first.
            if (mCompareDirection == 0) {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(lhsSize, rhsSize)
                        .result();
            } else {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(rhsSize, lhsSize)
                        .result();
            }
        }
    }

    /**
     * Folders first, then extensions compared case-insensitively in the chosen direction. Items
     * with equal extensions keep their earlier relative order because Collections.sort is stable.
     */
    class ITypeComparator implements Comparator<Object> {
        private int mCompareDirection = 0;

        public ITypeComparator(int compareDirection) {
            mCompareDirection = compareDirection;
        }

        @Override
        public int compare(Object lhs, Object rhs) {
            QCL_FileItem lhsItem = (QCL_FileItem) lhs;
            QCL_FileItem rhsItem = (QCL_FileItem) rhs;
            String lhsExt = lhsItem.getExtention();
            String rhsExt = rhsItem.getExtention();

            if (mCompareDirection == 0) {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(lhsExt.toLowerCase(), rhsExt.toLowerCase())
                        .result();
            } else {
                return ComparisonChain.start()
                        .compareTrueFirst(lhsItem.isFolderType(), rhsItem.isFolderType())
                        .compare(rhsExt.toLowerCase(), lhsExt.toLowerCase())
                        .result();
            }
        }
    }

    /**
     * Render output modes 2 and 3 hide the icon, and every other mode shows it. This reads
     * mMultiZoneManager, which onCreate sets only for the handled host types.
     */
    protected boolean isCanShowChromecastIcon() {
        int deviceType = mMultiZoneManager.getRenderDeviceOutputMode();
        if (deviceType == 2
                || deviceType == 3) {
            return false;
        }
        return true;
    }

    /**
     * commit writes the preference synchronously before the redraw, so a restart right after still
     * sees the new view type.
     */
    protected void viewTypeChanged(boolean listViewType) {
        mListViewType = listViewType;
        SharedPreferences.Editor editor = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is list view", mListViewType);
        editor.commit();
        displayFilesByViewType();
    }

    /**
     * Only the folder view switches mode. If it is missing or not visible, the older list and grid
     * views are both hidden instead of switched.
     */
    protected void displayFilesByViewType() {
        if(mFileListView != null && mFileListView.getVisibility() == View.VISIBLE){
            // 1: list mode, 0: grid mode
            mFileListView.setDisPlayMode(mListViewType ? 1 : 0);
        }else {
            if (mListView != null) {
                mListView.setVisibility(View.GONE);
            }
            if (mGridView != null) {
                mGridView.setVisibility(View.GONE);
            }
        }
        // Rebuilds the options menu so items that depend on the view type are refreshed.
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Builds a single-choice list of sort types plus ascending and descending buttons. Pressing a
     * button closes the dialog and hands the old and new settings to sortingTypeChanged. If a
     * resource or view cannot be found, the dialog is not shown.
     */
    protected void showSortingOptionMenu() {
        String[] nameList = null;
        int[] valueList = null;
        nameList = getResources().getStringArray(R.array.sorting_type_name_lists);
        valueList = getResources().getIntArray(R.array.sorting_type_value_lists);
        if (nameList == null || valueList == null) {
            return;
        }

        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_single_choice, nameList);
        LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater == null) {
            return;
        }
        View layout = layoutInflater.inflate(R.layout.hd_sorting_selection, null);
        if (layout == null) {
            return;
        }

        final ListView listView = (ListView) layout.findViewById(R.id.list);
        if (listView == null) {
            return;
        }

        // sorting direction: 0 ascending, 1 descending
        final int compareType = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).
                getInt("file_list_sorting_type", 0);
        final int compareDirection = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).
                getInt("file_list_sorting_direction", 0);
        final int[] fSortingTypeValueList = valueList;

        listView.setAdapter(listAdapter);
        // The stored sort type is used directly as the row to check. The buttons map the checked
        // row back through the value array, so the two only agree when each value equals its row
        // index.
        listView.setItemChecked(compareType, true);

        // Only the button for the current direction is highlighted in colour and icon; the other
        // keeps its layout defaults.
        int resourceIdList[] = {R.id.descending_content, R.id.ascending_content};
        for (int i = 0; i < resourceIdList.length; i++) {
            int textColorResourceId = 0;
            int leftIconResourceId = 0;
            TextView txt = (TextView) layout.findViewById(resourceIdList[i]);
            if (txt == null) {
                continue;
            }

            if (resourceIdList[i] == R.id.ascending_content) {
                if (compareDirection == 0) {
                    textColorResourceId = R.color.text_color_dialog_button_highlight;
                    leftIconResourceId = R.drawable.dlg_btn_ascending_c;
                }
            } else if (resourceIdList[i] == R.id.descending_content) {
                if (compareDirection == 1) {
                    textColorResourceId = R.color.text_color_dialog_button_highlight;
                    leftIconResourceId = R.drawable.dlg_btn_descending_c;
                }
            }
            if (textColorResourceId != 0) {
                txt.setTextColor(getResources().getColor(textColorResourceId));
            }
            if (leftIconResourceId != 0) {
                txt.setCompoundDrawablesWithIntrinsicBounds(leftIconResourceId, 0, 0, 0);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.sorting)
                .setCancelable(true)
                .setView(layout);

        final AlertDialog sortingTypeDialog = builder.create();
        sortingTypeDialog.setCanceledOnTouchOutside(true);
        sortingTypeDialog.show();

        layout.findViewById(R.id.descending).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sortingTypeDialog.dismiss();
                // The descending button always passes direction 1 and the ascending button passes
                // 0, together with the sort value for the row that is checked now.
                sortingTypeChanged(compareType, compareDirection, fSortingTypeValueList[listView.getCheckedItemPosition()], 1);
            }
        });

        layout.findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sortingTypeDialog.dismiss();
                sortingTypeChanged(compareType, compareDirection, fSortingTypeValueList[listView.getCheckedItemPosition()], 0);
            }
        });
    }

    /**
     * Does nothing when neither the type nor the direction changed. Otherwise it saves both
     * values, re-sorts mFileList in place and calls onListNotifyChanged(true). If mFileList is
     * null, only the preference is saved.
     */
    protected void sortingTypeChanged(int previousType, int previousDirection, int currentType, int currentDirection) {
        if ((previousType == currentType) && (previousDirection == currentDirection)) {
            return;
        }
        if (mActivity == null) {
            return;
        }

        SharedPreferences.Editor editor = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
        editor.putInt("file_list_sorting_type", currentType);
        editor.putInt("file_list_sorting_direction", currentDirection);
        editor.commit();

        if (mFileList != null) {
            sortingFile(mFileList);
            onListNotifyChanged(true);
        }
    }

    /**
     * Reads the saved type and direction at each call, so callers never pass them. An unknown type
     * leaves the list in its current order.
     */
    protected void sortingFile(ArrayList<QCL_FileItem> fileList) {
        int sortingType = 0;
        int direction = 0;

        SharedPreferences dataPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        sortingType = dataPreferences.getInt("file_list_sorting_type", 0);
        direction = dataPreferences.getInt("file_list_sorting_direction", 0);
        switch (sortingType) {
            case 0: // name
                Collections.sort(fileList, new INameComparator(direction));
                break;
            case 1: // last modified time
                Collections.sort(fileList, new ITimeComparator(direction));
                break;
            case 2: // size
                Collections.sort(fileList, new ISizeComparator(direction));
                break;
            case 3: // type
                Collections.sort(fileList, new ITypeComparator(direction));
                break;
            default:
                break;
        }
    }

    /**
     * Safe to call before an activity is set; it just does nothing then.
     */
    public void updateActionbarIcon() {
        if (mActivity != null) {
            mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * When the drawer's connection display changes, a session is acquired for the host's server.
     * The drawer account is updated only if that session has a non-empty sid. Hosts that are not
     * IDrawerSetInfo are ignored.
     */
    private INotifyToFragCallback mNotifyToFragCallback = new INotifyToFragCallback() {
        @Override
        public void onDrawerDisplayConnectChanged() {
            Activity activity = getActivity();
            if(activity != null && activity instanceof IDrawerSetInfo ){
                QCL_Server server = ((IServer) activity).getServer();;
                if(server==null)
                    return;
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, mCommandResultController);
                if(session != null && session.getSid().isEmpty() == false){
                    ((IDrawerSetInfo) activity).setServerAccount(session);
                }
            }
        }
    };

    /**
     * The button is looked up in mRootView on the first call only and then reused. Clicking it
     * asks for a list refresh with isRemoved set to false.
     */
    @UiThread
    protected void setFab(boolean status) {
        if (mFab == null) {
            mFab = (FloatingActionButton) mRootView.findViewById(R.id.fab);

            if (mFab != null) {
                mFab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mIOnListItemListener.onListRefresh(false);
                    }
                });
            }
        }

        //Set invisible while do cancel offline files.
        boolean isCancelingOffline = SyncFileManager.getInstance(mActivity).isDoingCancelOfflineFiles();
        if (isCancelingOffline) {
            mFab.setVisibility(View.GONE);
        } else {
            // Hidden while offline files are being cancelled, whatever status asks for; otherwise
            // status alone decides.
            mFab.setVisibility(status ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the fragment. Each message redraws the single row at arg1 rather than the whole
     * list.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED:
                    int position = msg.arg1;
                    if(mFileListView != null){
                        mFileListView.notifyItemChanged(position);
                    }
                    break;
            }
        }
    };


    /**
     * Callers may be on any thread; setFab is always moved onto the UI thread.
     */
    protected IFragmentCallback mFragmentCallback = new IFragmentCallback() {
        @Override
        public void onShowFab(final boolean status) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFab(status);
                    }
                });
            }
        }
    };

    /**
     * Callbacks used by transfer and refresh code running on other threads. Row updates are queued
     * through mHandler, and list-wide changes are posted with runOnUiThread. Most return early
     * once mActivity is null.
     */
    protected IOnListItemListener mIOnListItemListener = new IOnListItemListener() {

        @Override
        public void onListSubThumbnailChanged(QCL_FileItem item) {
            if (mActivity == null || item == null) {
                return;
            }

            ArrayList<QCL_FileItem> list = CommonResource.getFileList();

            if (list == null) {
                return;
            }

            int index = SystemConfig.findFileItemInList(list, item);
            if (index < 0) {
                return;
            }

            QCL_FileItem fileItem = list.get(index);
            fileItem.setTransferStatus(item.getTransferStatus());
            if(SyncUtils.isStringNotEmpty(item.getSize()))
            {
                fileItem.setSize(item.getSize());
            }
            if(SyncUtils.isStringNotEmpty(item.getTime())){
                fileItem.setTime(item.getTime());
            }

            int hashCode = SystemConfig.getNasFileHashCode(item);

            if (mFileListView != null) {
                // Redraws are merged per item: if a message for this hash is already queued, no
                // second one is posted. The queued message fires after 300 ms and redraws whatever
                // the item holds by then.
                if (!mHandler.hasMessages(MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED, hashCode)) {
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED;
                    // The index comes from CommonResource.getFileList() but is used as a row in
                    // the folder view, so both lists must keep the same order.
                    msg.arg1 = index;
                    msg.obj = hashCode;
                    mHandler.sendMessageDelayed(msg, 300);
                } else {
                    DebugLog.log("onListSubThumbnailChanged handler skip, path:" + item.getTargetPath() + item.getName());
                }
            }
        }

        @Override
        public void onItemProgress(QCL_FileItem item, int progress) {
            if (mActivity == null || item == null) {
                return;
            }

            ArrayList<QCL_FileItem> list = CommonResource.getFileList();

            if (list == null) {
                return;
            }

            int index = SystemConfig.findFileItemInList(list, item);
            if (index < 0) {
                return;
            }

            QCL_FileItem getItem = list.get(index);
            getItem.setProgress(progress);

            int hashCode = SystemConfig.getNasFileHashCode(item);

            if (mFileListView != null) {
                if (!mHandler.hasMessages(MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED, hashCode)) {
                    Message msg = Message.obtain();
                    msg.what = MESSAGE_FOLDERVIEW_NOTIFYDATASETCHANGED;
                    msg.arg1 = index;
                    msg.obj = hashCode;
                    mHandler.sendMessageDelayed(msg, 300);
                } else {
                    DebugLog.log("onItemProgress handler skip, path:" + item.getTargetPath() + item.getName());
                }
            }
        }

        @Override
        public void onListRefresh(final boolean isRemoved) {
            if (mActivity == null || !isAdded()) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onListNotifyChanged(isRemoved);
                }
            });
        }

        @Override
        public void onListRefreshListDataSet() {
            if (mActivity == null || !isAdded()) {
                return;
            }
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onListNotifyDataSetChanged();
                }
            });
        }

        @Override
        public void onItemRemove(final QCL_FileItem item) {
            if (mActivity == null || item == null || mFileList == null) {
                return;
            }
            ArrayList<QCL_FileItem> list = CommonResource.getFileList();
            if (list == null) {
                return;
            }

            int position = SystemConfig.findFileItemInList(list, item);
            if (position < 0) {
                return;
            }

            if (position < mFileList.size()) {
                mFileList.remove(position);
            }

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFileListView != null) {
                        mFileListView.dropItem(position);
                        mFileListView.notifyDataSetChanged(false);
                    }
                }
            });
        }

        @Override
        public void onRefreshFab(final boolean status) {
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setFab(status);
                    }
                });
            }
        }

    };


    /**
     * Looks up the recycler-based folder view in rootView and, if present, sets its column count,
     * row layouts, text scrolling mode and every item listener. The footer view is enabled.
     */
    protected void initFolderView(View rootView) {
        mFileListView = (QBU_FolderView) rootView.findViewById(R.id.qbu_flgv_recyclerview);
        if (mFileListView != null) {
            // The landscape check lets getFolderViewColumns take off the columns that a fixed
            // slide menu uses.
            int folderViewColumns = getFolderViewColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
            mFileListView.setColumnCount(folderViewColumns);
            mFileListView.setVisibility(View.VISIBLE);
            mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_file_item, ViewHolderListFile.class);
            mFileListView.registerCustomViewType(1, 0, R.layout.qbu_custom_grid_file_item, ViewHolderListFile.class);
            mFileListView.registerCustomViewType(0, 1, R.layout.qbu_custom_list_folder_item, ViewHolderListFolder.class);
            SharedPreferences sharedPreferences =null;
            if (mActivity != null) {
                sharedPreferences = mActivity.getSharedPreferences("qsync_preferences",
                        Context.MODE_PRIVATE);
            }

            // 1: marquee, otherwise ellipsize
            int textMarqueeType = (sharedPreferences != null) ? sharedPreferences.getInt("filelist_text_marquee", 1) : -1;

            if(textMarqueeType==1){
                mFileListView.setTitleTextEllipsizeMarqueeEnable(true);
                // The choice is also written to a static field in SystemConfig, so it applies
                // beyond this fragment.
                SystemConfig.titleTextEllipsizeMarqueeEnable = 1;
            }else {
                mFileListView.setTitleTextEllipsizeMarqueeEnable(false);
                SystemConfig.titleTextEllipsizeMarqueeEnable = 0;
            }
            mFileListView.setOnImageLoadingListener(mOnImageLoadingListener);
            mFileListView.setOnItemSelectListener(mOnItemSelectListener);
            mFileListView.setOnItemInfoClickListener(mOnItemInfoClickListener);
            mFileListView.setOnItemClickListener(mOnItemClickListener);
            mFileListView.setOnItemLongClickListener(mOnItemLongClickListener);
            mFileListView.setOnDataEndReachedListener(mOnDataEndReachedListener);
            mFileListView.setHasFooterView(true, null);
        }
    }

    /**
     * Interrupt only sets the thread's interrupt flag; the refresh thread stops early only where
     * it checks that flag.
     */
    protected final synchronized void cancelOfflineRefresh() {
        if (mOfflineRefreshManager != null) {
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }
    }

    /**
     * Shows a toast and returns without network. Otherwise it replaces any running refresh with a
     * new OfflineRefreshManager thread that reports back through mIOnListItemListener, the given
     * callback and mFragmentCallback.
     */
    protected final synchronized void offlineRefresh(boolean iManualRefresh, boolean isAutoRefresh, String newSyncStatus, ArrayList<QCL_FileItem> deltaList, boolean isRemovedFile, @NonNull QCL_Server server, @Nullable QCL_Session session, boolean isPublished, boolean showManual, boolean smartDelete, IThreadCallback callback) {
        if (QCL_NetworkCheck.networkIsAvailable(mActivity) == false) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }

        // data is not compared for published lists or smart delete
        boolean compareData = true;
        // compareData is false for published lists or smart delete, and true otherwise.
        if (smartDelete || isPublished) {
            DebugLog.log("offlineRefresh, FileListFromCache, do not compare data");
            compareData = false;
        }

        // The older thread is interrupted and dropped first, so only the newest request is kept in
        // the field.
        if (mOfflineRefreshManager != null) {
            mOfflineRefreshManager.interrupt();
            mOfflineRefreshManager = null;
        }

        mOfflineRefreshManager = new OfflineRefreshManager(mActivity, iManualRefresh, isAutoRefresh, newSyncStatus, deltaList, isRemovedFile, server, false, showManual, compareData, mIOnListItemListener, callback, mFragmentCallback);
        mOfflineRefreshManager.setName("OfflineRefreshManager");
        mOfflineRefreshManager.start();
    }

    /**
     * May be called from any thread; the dialog work is posted to the UI thread. It does nothing
     * when the fragment has no activity.
     */
    protected void showProgressDialog(final boolean bShow, final boolean touchCancelable, final boolean keybackCancelable, final DialogInterface.OnKeyListener onKeyListener) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (bShow) {
                    // A tracked dialog is dismissed and replaced even if it is no longer showing.
                    // mDialog is only touched on the UI thread.
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    if (mDialog == null) {
                        mDialog = QBU_DialogManagerV2.showTransparentDialog(activity, touchCancelable, keybackCancelable, "", onKeyListener);
                    }
                } else {
                    if (mDialog != null) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                }
            }
        });
    }

    /**
     * For example, with a span count of 4 and a subtraction of 1, a full-width landscape view
     * inside a slide-menu frame whose menu stays open gets 3 columns. Every other case gets 4.
     */
    protected final int getFolderViewColumns(boolean isFullView) {
        final int column = getResources().getInteger(R.integer.qbu_folder_view_grid_span_count);
        if (getActivity() instanceof QBU_MainFrameWithSlideMenu && isFullView) {
            if (((QBU_MainFrameWithSlideMenu) getActivity()).willFixSlideMenuDisplayOnLandscapeMode()) {
                return column - getResources().getInteger(R.integer.qbu_fix_slide_menu_existing_substraction_span_count);
            }
            return column;
        }
        return column;
    }

    /**
     * Folder types get fixed icons and skip the image loader. A plain folder named "qsync" in any
     * letter case gets the special folder icon. Other items load a thumbnail with the current
     * session and the shared display options.
     */
    private QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener() {
        @Override
        public void onImageLoadingRequest(int position, @NonNull ImageView imageView, Object itemMetaData) {
            QCL_FileItem curItem = null;

            if (itemMetaData != null) {
                curItem = (QCL_FileItem) itemMetaData;
            }

            if (curItem != null) {
                String targetPath = curItem.getType();
                if ((targetPath.equals(CommonResource.FOLDER_TYPE))) {
                    if (curItem.getName().toLowerCase().equals("qsync")) {
                        imageView.setImageResource(MultiIconUtil.ICON_FOLDER_QSYNC);
                    } else {
                        imageView.setImageResource(MultiIconUtil.ICON_FOLDER);
                    }
                    return;
                } else if ((targetPath.equals(CommonResource.FOLDER_TYPE_QSYNC))) {
                    imageView.setImageResource(MultiIconUtil.ICON_FOLDER_QSYNC);
                    return;
                } else if ((targetPath.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM))) {
                    imageView.setImageResource(MultiIconUtil.ICON_FOLDER_QSYNC_TEAM_FOLDER);
                    return;
                }
                CommonResource.showThumbnailByImageLoader(mActivity, session, curItem, imageView, mDisplayImageOptionsBuilder);
            }
        }
    };

    /**
     * Forwarded as an AdapterView click with null parent and view. The selection state is passed
     * in the id argument, 1 for selected and 0 for cleared.
     */
    private QBU_FolderViewListener.OnItemSelectListener mOnItemSelectListener = new QBU_FolderViewListener.OnItemSelectListener() {

        @Override
        public void onItemSelect(int position, boolean selected, Object itemMetaData) {
            if (mOnItemClickInMultipleModeCallbackListener != null) {
                mOnItemClickInMultipleModeCallbackListener.onItemClick(null, null, position, selected ? 1 : 0);
            }
        }
    };

    /**
     * The drawable on the row's graph image is passed along so the detail panel can show the same
     * icon. The host must implement IDrawerSetInfo.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mOnItemInfoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener() {
        @Override
        public void OnItemInfoClick(int position, View view, Object data) {
            QCL_FileItem item = (QCL_FileItem)data;
            ImageView sign = (ImageView) view.findViewById(R.id.qbu_base_item_graph);
            if(item!=null){
                ((IDrawerSetInfo)mActivity).notifyFileInfoClick(getFragmentUniqueID(),
                        CommonResource.isFolderType(item.getType()), position,item, sign.getDrawable(), ((IDrawerSetInfo)mActivity).getServer(),
                        session,mDetailInfoType);
            }
        }
    };

    /**
     * Only forwards clicks on rows that have item data, with null parent and view and id 0; the
     * return value is always 0.
     */
    private QBU_FolderViewListener.OnItemClickListener mOnItemClickListener = new QBU_FolderViewListener.OnItemClickListener() {
        @Override
        public int onItemClick(int position, Object itemMetaData) {
            if(itemMetaData!=null){
                if (mOnItemClickCallbackListener != null) {
                    mOnItemClickCallbackListener.onItemClick(null, null, position, 0);
                }
            }
            return 0;
        }
    };

    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position, Object itemMetaData) {
            mOnItemLongClickCallbackListener.onItemLongClick(position, itemMetaData);
        }
    };

    /**
     * Turns reaching the end of the list into an onClick(null) on the installed listener, for
     * example to load the next page.
     */
    private QBU_FolderViewListener.OnDataEndReachedListener mOnDataEndReachedListener = new QBU_FolderViewListener.OnDataEndReachedListener() {
        @Override
        public void OnDataEndReached(int current_position) {
            if (mOnDataEndReachedCallbackListener != null) {
                mOnDataEndReachedCallbackListener.onClick(null);
            }
        }
    };

    /**
     * Writes the same field as setFileDetailType.
     */
    protected final void setDetailInfoType(int mDetailInfoType) {
        this.mDetailInfoType = mDetailInfoType;
    }

    protected final void setOnItemClickCallbackListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickCallbackListener = onItemClickListener;
    }

    protected final void setOnItemLongClickCallbackListener(QBU_FolderViewListener.OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickCallbackListener = onItemLongClickListener;
    }

    protected final void setOnItemClickInMultipleModeCallbackListener(AdapterView.OnItemClickListener onItemClickInMultipleModeListener) {
        mOnItemClickInMultipleModeCallbackListener = onItemClickInMultipleModeListener;
    }

    protected final void setOnDataEndReachedCallbackListener(View.OnClickListener onDataEndReachedClickListener) {
        mOnDataEndReachedCallbackListener = onDataEndReachedClickListener;
    }

    protected final void setFileDetailType(int fileDetailType) {
        mDetailInfoType = fileDetailType;
    }

    /**
     * Number of selected positions; only selected ones are stored, so the table's size is the
     * count.
     */
    protected final int getSelectItemCount() {
        return mSelectItemPosition.size();
    }

    /**
     * A key's presence means selected: getSelectItemPosition returns true for those and null, not
     * false, for any other position.
     */
    protected final void setSelectItemPosition(int position) {
        mSelectItemPosition.put(position, true);
    }

    protected final Boolean getSelectItemPosition(int position) {
        return mSelectItemPosition.get(position);
    }

    protected final void removeSelectItemPosition(int position) {
        mSelectItemPosition.remove(position);
    }

    /**
     * Also resets the not-selected count and the folder flag, which describe the same selection.
     */
    protected final void cleanSelectItemPosition() {
        mSelectItemPosition.clear();
        mContainsItemNotSelectedCount = 0;
        mIsContainsFolderType = false;
    }

    protected final void cleanItemAsOfflinePosition() {
        mIsItemAsOfflinePosition.clear();
    }

    /**
     * Returns null for a position with no stored value; otherwise 0 for not offline, 1 for offline
     * and 2 for a folder.
     */
    public final Byte getItemAsOfflinePosition(int position) {
        return mIsItemAsOfflinePosition.get(position);   //0:not offline 1:offline 2:folder
    }

    /**
     * Status 1 stores 2 for a folder, and for a file stores 1 if checked or 0 if not, counting the
     * unchecked file. Status 0 stores 0 and, for an unchecked file, lowers the count without going
     * below 0. For example, two unchecked files set with status 1 give a count of 2, and a later
     * status-0 call for one of them gives 1. Other status values and positions outside mFileList
     * are ignored.
     */
    public void setItemAsOfflinePosition(int position, byte setAsOfflineStatus, boolean checked) {
        if (mFileList == null || position >= mFileList.size()) {
            return;
        }

        if (setAsOfflineStatus == 1) {
            boolean isFolderItem = CommonResource.isFolderType(mFileList.get(position).getType());
            if (isFolderItem) {
                mIsItemAsOfflinePosition.put(position, (byte) 2);
            } else {
                mIsItemAsOfflinePosition.put(position, (byte) (checked ? 1 : 0));
                if (!checked) {
                    mContainsItemNotSelectedCount++;
                }
            }
        } else if (setAsOfflineStatus == 0) {
            boolean isFolderItem = CommonResource.isFolderType(mFileList.get(position).getType());
            if (isFolderItem) {
                mIsItemAsOfflinePosition.put(position, (byte) 0);
            } else {
                mIsItemAsOfflinePosition.put(position, (byte) 0);
                if (!checked) {
                    mContainsItemNotSelectedCount = (mContainsItemNotSelectedCount - 1) >= 0 ? (mContainsItemNotSelectedCount - 1) : 0;
                }
            }
        }
    }

    protected final void removeItemAsOfflinePosition(int position) {
        mIsItemAsOfflinePosition.remove(position);
    }

    /**
     * Returns the live table rather than a copy, so callers' changes affect this fragment's state.
     */
    protected final Hashtable<Integer, Boolean> getSelectItemPosition() {
        return mSelectItemPosition;
    }

    protected final Hashtable<Integer, Byte> getItemAsOfflinePosition() {
        return mIsItemAsOfflinePosition;
    }

    protected final boolean isContainsFolderType() {
        return mIsContainsFolderType;
    }

    protected final boolean isContainsItemNotSelected() {
        return mContainsItemNotSelectedCount > 0;
    }

    /**
     * The photo list is filtered from mFileList, and the player is started for a result with
     * REQ_REFRESH_UI.
     */
    protected void gotoPhotoPlayer(QCL_FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        ArrayList<QCL_FileItem> photoList = ListController.getPhotoList(mFileList);
        PhotoPlayerActivity.setPhotoList(photoList, fileItem);

        if (mPhotoPlayerManager != null) {
            mPhotoPlayerManager.playbackSongList(photoList, fileItem, true, "", 1);
        }

        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivityForResult(intent, REQ_REFRESH_UI);
    }

    protected void gotoAudioPlayer(QCL_FileItem fileItem) {
        if (fileItem == null) {
            return;
        }
        // If the player manager already holds this audio, the running player is just brought
        // forward without resetting its list. Otherwise a new audio list is built from mFileList
        // and playback starts from fileItem.
        if ((mAudioPlayerManager != null) && mAudioPlayerManager.iSamesAudio(fileItem)) {
            Intent intent = new Intent(mActivity, AudioPlayerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } else {
            ArrayList<QCL_FileItem> audioList = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audioList, fileItem);
            if (mAudioPlayerManager != null) {
                mAudioPlayerManager.playbackSongList(audioList, fileItem, true, "", 3);
            }

            Intent intent = new Intent();
            intent.setClass(mActivity, AudioPlayerActivity.class);
            startActivity(intent);
        }
    }

    protected void gotoVideoPlayer(QCL_FileItem fileItem) {
        VideoInfo videoInfo = new VideoInfo(0, false);
        // The media URL and duration are both taken from the path, the local file itself.
        videoInfo.setMediaURL(fileItem.getPath());
        // The duration is read from the local file and stored on the item as a string before the
        // player choice dialog opens.
        fileItem.setDuration(String.valueOf(FileUtils.getLocalFileDuration(fileItem.getPath())));
        CommonResource.showVideoPlayerSelectDlg(getActivity(), null, fileItem, videoInfo);
    }

    /**
     * Refuses with a toast while offline files are being cancelled or added; cancelling is checked
     * first and wins if both are running. Only then is the request handed to SyncFileManager. The
     * three methods below follow the same gate.
     */
    protected void doOfflineBrowsing(boolean isMultiSelect, String webDavUrl, QCL_Server server, String toPath, QCL_FileItem item) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        boolean isCancelingOffline = syncFileManager.isDoingCancelOfflineFiles();
        if (isCancelingOffline) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            if (syncFileManager.isDoingSetOfflineFiles()) {
                Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
            } else {
                syncFileManager.doOfflineBrowsing(isMultiSelect, webDavUrl, server, toPath, item, true);
            }
        }
    }

    protected void doOfflineBrowsingMulti(boolean isAddOffline, QCL_Server server, ArrayList<QCL_FileItem> list, IThreadComplete callback) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.isDoingCancelOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            if (syncFileManager.isDoingSetOfflineFiles()) {
                Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
            } else {
                syncFileManager.doOfflineBrowsingMulti(isAddOffline, server, list, callback);
            }
        }
    }

    protected void doOfflineBrowsingByFolder(String sourcePath, boolean iAddOffline, QCL_Server server, IThreadComplete callback) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if (syncFileManager.isDoingCancelOfflineFiles()) {
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        } else {
            if (syncFileManager.isDoingSetOfflineFiles()) {
                Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
            } else {
                SyncFileManager.getInstance(mActivity).doOfflineBrowsingByFolder(sourcePath, iAddOffline, server, callback);
            }
        }
    }

    protected void doOfflineBrowsingByFolderFileMix(ArrayList<String> folderFileList, boolean iAddOffline, QCL_Server server, IThreadComplete callback) {
        SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
        if(syncFileManager.isDoingCancelOfflineFiles() == true){
            Toast.makeText(mActivity, getString(R.string.pause_cancel_multiple_offline), Toast.LENGTH_LONG).show();
        }else{
            if(syncFileManager.isDoingSetOfflineFiles() == true){
                Toast.makeText(mActivity, getString(R.string.pause_add_multiple_offline), Toast.LENGTH_LONG).show();
            }else{
                SyncFileManager.getInstance(mActivity).doOfflineBrowsingByFolderFileMix(folderFileList, iAddOffline, server, callback);
            }
        }
    }

    /**
     * A null server passes null for all three ids. Each entry in the list must be built like the
     * database key below, server id + nas uid + user uid + folder path + file name, for a match to
     * be found.
     */
    protected void querySelectedOfflineItem(ArrayList<String> compareSourceStringCombineList, QCL_Server server, String fromPath) {
        String serverUniqueId = server != null ? server.getUniqueID() : null;
        String nasUid = server != null ? server.getNASUid() : null;
        String nasUserId = server != null ? server.getNasUserId() : null;
        new QueryOfflineItemThread(compareSourceStringCombineList, serverUniqueId, nasUid, nasUserId, fromPath).start();
    }

    /**
     * Loads the offline flags for one folder from the database, then rewrites the offline table
     * and the not-selected count. Positions in the compare list are taken to be the same as
     * positions in mFileList.
     */
    private class QueryOfflineItemThread extends Thread {
        private String result = "";
        private ArrayList<String> compareSourceStringCombineList = null;
        private String serverUniqueId = null;
        private String nasUid = null;
        private String nasUserId = null;
        private String fromPath = "";
        private boolean cancel = false;

        public QueryOfflineItemThread(ArrayList<String> list, String sid, String uid, String id, String path) {
            this.compareSourceStringCombineList = list;
            this.serverUniqueId = sid;
            this.nasUid = uid;
            this.nasUserId = id;
            this.fromPath = SyncUtils.formatDir(path);
        }

        @Override
        public void run() {
            super.run();
            cancel = false;

            HashSet<String> hasOffline = new HashSet<String>();

            // The dialog is shown before the query, and the outer finally hides it again even if
            // the query throws.
            showProgressDialog(true, false, false, null);
            long nStartTime = System.currentTimeMillis();

            try {
                QCL_OfflineFileInfoDatabaseManager dm = new QCL_OfflineFileInfoDatabaseManager(getContext());
                Cursor cursor = null;

                try {
                    cursor = dm.queryByFolder(serverUniqueId, nasUid, nasUserId, fromPath);
                    // Only rows with setOffline non-zero are kept, each under the same five-part
                    // key that the compare list uses.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            int setOffline = cursor.getInt(cursor.getColumnIndex("setOffline"));
                            if (setOffline != 0) {
                                result = "";
                                result += cursor.getString(cursor.getColumnIndex("server_unique_id"));
                                result += cursor.getString(cursor.getColumnIndex("nas_uid"));
                                result += cursor.getString(cursor.getColumnIndex("NasUserUid"));
                                result += cursor.getString(cursor.getColumnIndex("from_path"));
                                result += cursor.getString(cursor.getColumnIndex("file_name"));
                                hasOffline.add(result);
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    dm.close();
                }

                long nEndTime = System.currentTimeMillis();
                long nDiff = nEndTime - nStartTime;
                DebugLog.log(String.format("170612 - QueryOfflineItemThread diffTime1: %s", nDiff));

                // The count is reset here and rebuilt in the second loop. Each index in the
                // compare list is marked 1 or 0 by whether its key was found.
                mContainsItemNotSelectedCount = 0;
                if (null != compareSourceStringCombineList) {
                    int length = compareSourceStringCombineList.size();
                    for (int i = 0; i < length; i++) {
                        if (hasOffline.contains(compareSourceStringCombineList.get(i)) == true) {
                            mIsItemAsOfflinePosition.put(i, (byte) 1);  //1:offline
                        } else {
                            mIsItemAsOfflinePosition.put(i, (byte) 0);  //0:not offline
                        }
                    }
                }
                hasOffline.clear();

                nEndTime = System.currentTimeMillis();
                nDiff = nEndTime - nStartTime;
                DebugLog.log(String.format("170612 - QueryOfflineItemThread diffTime2: %s", nDiff));

                // Iterates over a copy of the keys because the loop writes back into the table.
                // Folders are overwritten with 2, and each file still at 0 adds one to the
                // not-selected count. Keys left from earlier calls are included, and each must be
                // a valid index into mFileList.
                for (Integer key : new ArrayList<Integer>(mIsItemAsOfflinePosition.keySet())) {
                    boolean isFolderItem = CommonResource.isFolderType(mFileList.get(key).getType());
                    if (isFolderItem) {
                        mIsItemAsOfflinePosition.put(key, (byte) 2);  //2:folder item
                    } else {
                        Byte offlineStatus = getItemAsOfflinePosition(key);
                        if (offlineStatus != null && offlineStatus == 0) {
                            mContainsItemNotSelectedCount++;
                        }
                    }
                }

                nEndTime = System.currentTimeMillis();
                nDiff = nEndTime - nStartTime;
                DebugLog.log(String.format("170612 - QueryOfflineItemThread diffTime3: %s", nDiff));

            } finally {
                showProgressDialog(false, false, false, null);
            }
        }

        @Override
        public void interrupt() {
            super.interrupt();
        }
    }

    /**
     * Acquires a session for the host's server on this worker thread and passes it to the
     * callback, or passes null when there is no server. The callback runs on this worker thread,
     * not the UI thread.
     */
    private class GetSessionThread extends Thread {
        private IThreadComplete mThreadComplete = null;

        public GetSessionThread(IThreadComplete callback) {
            mThreadComplete = callback;
        }

        @Override
        public void run() {
            super.run();
            QBW_CommandResultController commandResultController = new QBW_CommandResultController();
            QCL_Server server = ((IServer) mActivity).getServer();
            if (server == null) {
                if (mThreadComplete != null) {
                    mThreadComplete.onCompleted(null);
                }
                return;
            }
            QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, commandResultController);
            if (mThreadComplete != null) {
                mThreadComplete.onCompleted(session);
            }
        }
    }
}
