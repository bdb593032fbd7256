/*
 * Shows the contents of a folder on a remote NAS server in a list or grid and drives the actions
 * on it: moving between folders, opening or streaming files, multi-select operations, offline
 * marking, uploads and team-folder sharing. Moving between folders edits a stack of FolderInfo
 * levels, publishes it to CommonResource as the current path, and calls getFileListThread. That
 * starts a BackgroundOperationTask whose named operation lists the folder from cache or from the
 * server; its onPostExecute hands the result to setFileList, which updates the item-count header
 * and rebuilds the folder view. Paging state is held in static fields that each new folder resets,
 * and BackgroundGetMoreFileTask appends later pages. Multi-select runs through a support
 * ActionMode whose items are routed by MULTI_* view tags into MultiEventThread. onCreate sets up
 * the players and managers, onStart runs init once, and onResume and onPause attach and detach the
 * cast listener and the eject receiver.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.QsyncApplication;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.SettingActivity;
import com.zendavel.qsync.TOGODrive.firmware.FirmwareUpdate;
import com.zendavel.qsync.TOGODrive.initializepage.InitializePageActivity;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackgroundTask;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackupSetting;
import com.zendavel.qsync.TOGODrive.utils.DevTaskTp;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.uicomponent.ViewHolder;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.controller.FileUploadController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.filedetail.FileDetailDownloadFile;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsync.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsync.multizone.MultiZoneUtil;
import com.zendavel.qsync.multizone.OutputDeviceInfo;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.zendavel.qsync.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsync.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsync.teamfolder.ShareToUserSettingActivity;
import com.zendavel.qsync.teamfolder.TeamFolderDefineValue;
import com.zendavel.qsync.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskResult;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferExTask;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferStatusSummaryActivity;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.zendavel.qsync.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsync.uploadfile.component.CameraConfigurationManager;
import com.zendavel.qsync.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qsync.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_MessageEvent;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

import de.greenrobot.event.EventBus;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    private static String Tag = "[NasFileListFragment] --->";
    private MimeTypes mMimeTypes;
    private static final int ROOT_TAG = 0;
    private static final int CHILD_TAG = 1;

    /**
     * Plain option-menu ids rather than resource ids. Of the three, only MENU_BACK_TO_SETTING has
     * a case in onOptionsItemSelected, where it opens GlobalSettingsActivity with the current
     * server.
     */
    private static final int MENU_BACK_TO_SERVER=0;
    private static final int MENU_BACK_TO_LOCALFOLDER=1;
    private static final int MENU_BACK_TO_SETTING=2;

    /**
     * Codes for the multi-select actions. setMultiButton stores them as the tags of the in-layout
     * action buttons, multiEvent reads a tag back, and MultiEventThread switches on it. Each value
     * must therefore stay unique and match its case in mUiRunnable; MULTI_MORE never reaches the
     * thread, because multiEvent handles it first.
     */
    private static final int MULTI_DEL=0;
    private static final int MULTI_MOVE=1;
    private static final int MULTI_COPY=2;
    private static final int MULTI_DOWNLOAD=3;
    private static final int MULTI_MORE=4;
    private static final int MULTI_COMPRESS=5;
    private static final int MULTI_OFFLINE=6;
    private static final int MULTI_CANCEL_OFFLINE=7;
    private static final int MULTI_SHARE_LINK=8;
    private static final int MULTI_STREAMING_TO=9;

    /**
     * Context-menu item ids that onContextItemSelected maps to FILE_DETAIL_CMD_* commands of the
     * base class. MODE_MULTICOPY_FILE, MODE_MULTIMOVE_FILE and MODE_TOGOBOX_SETTINGS have no case
     * there, so they reach the default branch and the method returns false.
     */
    private static final int MODE_DELETE_FILE=0;
    private  static final int MODE_COPY_FILE=1;
    private  static final int MODE_MOVE_FILE=2;
    private  static final int MODE_RENAME_FILE=3;
    private  static final int MODE_MULTICOPY_FILE=4;
    private  static final int MODE_MULTIMOVE_FILE=5;
    private  static final int MODE_DOWNLOAD_FILE=6;
    private  static final int MODE_ZIP_FILE=7;
    private  static final int MODE_UNZIP_FILE=8;
    private  static final int MODE_SHARE_LINK_ITEM=9;
    private  static final int MODE_TOGOBOX_SETTINGS=10;

    /**
     * Page size of one folder listing. The code that resets paging writes the literal 500 into
     * showCount rather than reading these constants, so changing the page size means changing
     * those assignments as well.
     */
    private static final int DEFAULT_SHOW_ITEM_COUNT=500;
    private static final int DEFAULT_SHOW_MORE_ITEM_COUNT=500;
    /**
     * The paging state is static, so every instance of the fragment shares it. showStart is the
     * offset of the next page, showCount the number of items asked for per request, totalItem the
     * total reported through setTotal, cacheCount the value set through setCacheCount, and
     * resumePosition the row to scroll back to, with -1 meaning the top. Each entry into a new
     * folder resets these fields.
     */
    public static int showCount=DEFAULT_SHOW_ITEM_COUNT;
    public static int showStart = 0;
    public static int totalItem = 0;
    public static int resumePosition=-1;
    public static int cacheCount = 0;

    public static final String INTENT_KEY_CURRENT_FOLDER_PATH = "current_folder_path";
    private TextView mNumberofFiles=null;
    private ViewGroup listViewLayout=null;
    private RelativeLayout noticeTextViewLayout=null;

    /**
     * Stack of folder levels from the share root down to the shown folder; an empty stack means
     * the share root list. After each change the code calls CommonResource.setCurrentFolderPath,
     * and the listing tasks read the current path back from CommonResource, so the two must be
     * updated together.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    /**
     * Folder levels taken from a BROWSE_FOLDER intent in init. When the first listing finishes,
     * onPostExecute moves them into mLinkedCurrentFolderPath, lists that folder and clears this
     * list, so the jump happens only once.
     */
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<>();
    /**
     * Files handed to the media renderer picker. It holds either the single tapped file or the
     * multi-selection narrowed to one media type.
     */
    private ArrayList<QCL_FileItem> selectMediaItem = new ArrayList<>();
    /**
     * Task that loads the next page. moreEvent starts a new one only when this one is absent or
     * not RUNNING, so repeated end-of-list events don't fetch the same page twice.
     */
    private AsyncTask<String, Integer, ArrayList<QCL_FileItem>> mLoadMoreTask;

    /**
     * When true, the next listing operation runs a search for filter_key instead of listing the
     * folder. That operation then resets both fields, so each search runs once.
     */
    private boolean FilterList = false;
    /**
     * Source folder of the first queued download. MultiDownloadTaskThread writes it when the
     * download list holds exactly one entry after an item is added: the item's search path when it
     * has one, else the current folder path.
     */
    private static String downloadServiceFolderModePath = "";
    private ChromeCastManager mCastManager = null;
    private Handler mCastProgressHandler = null;
    private Handler mGetDMCListProgressHandler = null;
    /**
     * Set for user-requested listings and refreshes. If doListItemsInCurrentPath finds a cache for
     * the folder while this is set, it shows the cached list and asks onPostExecute to list again
     * from the server in the background.
     */
    private boolean refreshFlag = false;
    /**
     * True while the list shows search results. While it is set, moreEvent does not page, and
     * onBackKeyPressed keeps the folder stack instead of dropping its last level. The listing
     * operations set or clear it according to which branch they run.
     */
    private boolean mAtSearchResult = false;
    private static boolean mRememberSelect = false;

    /**
     * Stored visibility of the upper menu. The initial 8 is the value of View.GONE;
     * ShowHideUpperMene stores a value here and updateUpperMenuStatus flips it between VISIBLE and
     * GONE.
     */
    private int showUpperMenu=8;

    /**
     * Path of the folder being shown: "/" when the stack is empty, otherwise the CommonResource
     * current path. initViewComponents sets it after each listing. The long-click handler and
     * doPrepareOptionsMenu use it to tell the share root apart from a folder.
     */
    private String currentPath ="";
    private String filter_key="";
    private TransferManager mTransferManager = null;
    /**
     * Set by init when a BROWSE_FOLDER intent carries a folder path. The listing task then looks
     * for the server in the saved server list, and onPostExecute offers to add it when no entry
     * matches, clearing the flag. It is volatile because doInBackground reads it on a worker
     * thread.
     */
    private volatile boolean mConfirmAddServer = false;
    private AudioPlayerService mAudioPlayerService = null;

    /**
     * The file the user last acted on. The open thread, the download-completion handler, the cast
     * callbacks and the renderer picker all use it. The cancel paths of the waiting dialogs set it
     * to null, which makes gotoPhotoPlayer and gotoAudioPlayer return without doing anything.
     */
    private QCL_FileItem currentFile;

    /**
     * Static so that onActivityResult can find the file the camera app wrote after a capture
     * started in showUploadOptionMenu.
     */
    public static Uri outputFileUri;
    int temp;

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    //for multiple selection
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    /**
     * Set when the selection action mode is created and cleared when it is destroyed.
     */
    private boolean mFirstClickInActionMode = false;
    private boolean mMultiSelectFromMenu=false;
    /**
     * Window size relative to an 800 by 480 reference. For example, a window 1600 pixels high
     * gives mScaleH = 2.0.
     */
    public double mScaleH= SystemConfig.WINDOW_HEIGHT/800.0;
    public double mScaleW=SystemConfig.WINDOW_WIDTH/480.0;
    public boolean mHasCamera=false;

    /**
     * Thread that fetches currentFile so it can be opened. singleEvent builds a new one on each
     * tap, because a Thread can be started only once; startOpenThread starts it, and the cancel
     * button and the completion handler interrupt it.
     */
    private Thread openThread;
    private TextView fileName ;
    private ImageView fileIcon;
    /**
     * Views of the open-progress dialog. singleEvent inflates them on every tap, and
     * startOpenThread fills them in and shows the dialog.
     */
    private Dialog dialog;
    private Button cancelBtn;
    private ProgressBar progress;

    /**
     * The listing task in flight. getFileListThread cancels it before starting another, so the
     * result for a folder the user has left cannot overwrite the list, and onDestroy cancels it as
     * well.
     */
    public BackgroundOperationTask mBackgroundTask =null;
    /**
     * Asks onResume to list the current folder again without cache. It is set after operations
     * that change the folder and when child screens return RESULT_OK for REQ_REFRESH_UI or any
     * result for REQ_REFRESH_LIST.
     */
    private boolean mNeedRefresh = false;
    private Intent mIntent=null;
    /**
     * Taken from the "DoRootList" argument. When init starts with no BROWSE_FOLDER intent, true
     * lists the root without cache and false lists the current folder through the cache.
     */
    private boolean mDoRootList = true;
    private String mRootPath = null;
    private SwipeRefreshLayout mRefreshListLayout=null;
    /**
     * Ensures onStart runs init only once per instance, so the views are wired and the first
     * listing starts only once.
     */
    private boolean mInit = false;
    /**
     * Item count of the last listing, updated only while no action mode is active.
     * doPrepareOptionsMenu shows list actions when it is above 0 and sorting when it is above 1,
     * and selectCountChanged compares the selection count against it to set mIsSelectAll.
     */
    private int mFileCount=0;

    private ActionMode mActionMode=null;
    private int mSelectCount=0;
    /**
     * Names of the setup steps for InitializePageActivity; checkInitialPage writes the same
     * strings as literals.
     */
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    /**
     * Receiver for the "eject_storage" broadcast, registered only for admin sessions on ToGoBox
     * servers. It refreshes the static device fields, runs the eject command for the storage named
     * in the extras through DevTaskTp, and shows a modal notice whose OK button returns the list
     * to the share root.
     */
    private class EjectBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {
            String storage = arg1.getExtras().getString("storage");
            // A broadcast without a "storage" extra is ignored. An intent with no extras bundle at
            // all would throw on getExtras().getString.
            if(storage == null) {
                return;
            }

            setQgenieInfo();

            new DevTaskTp<>().execute("eject", storage);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(false);
            // "sd" in any letter case selects the SD-card message; any other storage name gets the
            // USB message.
            if(storage.equalsIgnoreCase("sd")){
                builder.setMessage(R.string.eject_message_sd);
            }else{
                builder.setMessage(R.string.eject_message_usb);
            }
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clicking the root breadcrumb runs pathEvent, which clears the folder stack
                    // and lists the share root.
                    mRootView.findViewById(R.id.RootPath).performClick();
                }
            });

            builder.show();
        }
    }
    /**
     * Set by stopLoadingThumbnail, only for ToGoBox sessions.
     */
    private boolean stopLoadingThumb;

    /**
     * True while a Cast device is connected: onDeviceConnected sets it, and onDeviceDisconnected
     * clears it, as does onResume when the cast application isn't connected. While it is set and
     * the application is not yet connected, a tap on media waits in a dialog until
     * onRemoteMediaInvoke continues it.
     */
    protected boolean mConnectCastManually;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    /**
     * Set when the user presses a key on the cast waiting dialog. onRemoteMediaInvoke then skips
     * the pending playback and clears the flag.
     */
    private boolean mCancelClickItemCastProcess;
    /**
     * Media type of the tap that is waiting for the cast connection. onRemoteMediaInvoke uses it
     * to choose the photo player, video streaming or the audio player.
     */
    private String mSelectItemType = "";
    /**
     * Set when the user presses a key on the renderer-lookup dialog. The lookup thread checks it
     * after the request returns and drops the result.
     */
    private boolean mCancelClickItemGetDMCListProcess;
    private EjectBroadcast ejectBroadcast = new EjectBroadcast();
    /**
     * Set after the eject receiver is registered and cleared just before it is unregistered, so
     * each registration is undone only once. Both steps run on separate short-lived threads, hence
     * volatile.
     */
    private volatile boolean mEjectRegistered = false;
    //Team Folder Task
    private OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * The single slot for team-folder tasks. doIsShareFolderCanBeShared,
     * doGetShareFolderInfoOperation and doUnshareAndDeleteFolder each return at once while the
     * task in it is RUNNING.
     */
    private TeamFolderOperationAsyncTask mOperationTask;
    /**
     * Handler that shows or dismisses the shared waiting dialog when it receives
     * MSG_SHOW_WAITING_DIALOG or MSG_DISMISS_WAITING_DIALOG. The team-folder callbacks post to it
     * from onPreparing, onCompleted and onCancelled.
     */
    private Handler mLoadingHandler;
    /**
     * The thread that queues multi-selection downloads. The finish handler sets it back to null,
     * and MULTI_DOWNLOAD doesn't start another while it is alive.
     */
    private Thread multiDownloadInitialThread;
    InputMethodManager imm;
    private boolean isInTeamFolder;
    /**
     * Folder picked in the startup folder-sync prompt. It is passed on to
     * doRequestCodeChooseDocumentFolder when the document-folder chooser returns.
     */
    private String mChooseFolder = "";
    /**
     * Callback of the selection action mode started by showMultiSelectMode. Its items call
     * multi_allEvent or multiEvent with the matching in-layout button, so the toolbar and the
     * layout buttons share one code path keyed by the button tags.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            mode.getMenuInflater().inflate(R.menu.cab_nas_file_list_actions, menu);
            mFirstClickInActionMode = true;
            return true;

        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            MenuItem item = null;

            // Must list the item ids in the same order as the cab_nas_file_list_actions menu,
            // because the loop pairs MenuOrders[i] with menu.getItem(i) by position.
            int[] MenuOrders = new int[]{
                    R.id.action_select_all,
                    R.id.action_delete,
                    R.id.action_copy,
                    R.id.action_move,
                    R.id.action_compress,
                    R.id.action_offline,
                    R.id.action_cancel_offline,
                    R.id.action_sharelink,
                    R.id.action_streamingto,
            };
            getItemAsOfflinePosition();
            isContainsItemNotSelected();
            for (int i = 0; i < MenuOrders.length; i++) {
                item = menu.getItem(i);

                // Every item except select-all is visible only while something is selected, and
                // reaching zero selected also clears the offline marks. Streaming-to is hidden in
                // every case.
                if (MenuOrders[i] != R.id.action_select_all) {
                    item.setVisible(mSelectCount > 0);
                    if (mSelectCount == 0)
                        cleanItemAsOfflinePosition();
                }
                if (MenuOrders[i] == R.id.action_streamingto) {
                    item.setVisible(false);
                }
            }

            // Inside the /home/.Qsync/Mobile/ tree both offline actions are hidden;
            // doMultipleDeletion also treats that tree separately.
            if (CommonResource.getCurrentFolderPath().startsWith("/home/.Qsync/Mobile/")) {
                menu.findItem(R.id.action_offline).setVisible(false);
                menu.findItem(R.id.action_cancel_offline).setVisible(false);
            }

            return true;

        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each item calls multiEvent with the in-layout button whose tag holds the matching
            // MULTI_* code set in setMultiButton. If findViewById returns null, multiEvent's own
            // try block catches the exception from getTag and logs it.
            switch (item.getItemId()) {
                case R.id.action_select_all:
                    try {
                        multi_allEvent.onClick(null);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_cancel_offline:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_Cancel_Offline));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_compress:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_Compress));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_copy:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.multiCopy));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_delete:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_move:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.multiMove));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_sharelink:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_ShareLink));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_offline:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_Offline));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                case R.id.action_streamingto:
                    try {
                        multiEvent.onClick(mRootView.findViewById(R.id.imageView_StreamingTo));
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                    return true;

                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ignores callbacks for a mode other than the current one. If the mode ends while
            // still in multi-pick, pickModeFromMultiSelectEvent switches back to single pick;
            // mActionMode is cleared only afterwards, so showSingleSelectMode still sees the mode
            // and resets its title and mIsSelectAll.
            if (mActionMode != mode) return;
            mFirstClickInActionMode = false;
            mMultiSelectFromMenu = false;
            mFileListView.setActionMode(false);
            if (currentPickMode == PickMode.MODE_MULTI_PICK)
                pickModeFromMultiSelectEvent.onClick(null);
            mActionMode = null;
        }
    };
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // Stops the swipe spinner at once; the listing task then shows its own progress dialog
            // unless it runs in silent mode.
            mRefreshListLayout.setRefreshing(false);

            enterRefreshEvent.onClick(null);
        }
    };
    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener = new ListController.OnFileListInFolderErrorListener() {

        @Override
        public void onFileListInFolderError(final Exception e, String page, QBW_CommandResultController commandResultController) {
        }
    };
    /**
     * Registered with BackgroundTaskManager by doMultipleDeletion. It only logs the pid, file
     * name, status and percent of delete tasks and ignores any other kind of task.
     */
    private StatusUpdateListener mDeleteStatusListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask backgroundTask) {

            if (backgroundTask == null || !(backgroundTask instanceof BackgroundDeleteTask))
                return;

            BackgroundDeleteTask deleteTask = (BackgroundDeleteTask) backgroundTask;
            int pid = deleteTask.getPid();
            NasDaemonTaskState daemonTaskState = deleteTask.getState();
            deleteTask.getSession();
            DebugLog.log("DeleteStatusListener, " + String.format("pid:%s, fileName:%s, status:%s, percent:%s", pid, daemonTaskState.getFilename(), daemonTaskState.getStatus(), daemonTaskState.getPercent()));
        }
    };
    /**
     * Callback handed to offlineRefresh; its methods do nothing.
     */
    private IThreadCallback mThreadCallback = new IThreadCallback() {
        @Override
        public void onThreadStart() {

        }

        @Override
        public void onCancelled() {

        }

        @Override
        public void onThreadCompleted(Object value, int resCode, int pageIndex) {
        }

        @Override
        public void onThreadCompletedUI() {

        }
    };
    /**
     * Gives focus to the selected row and takes it from the previously focused child, so key
     * navigation follows the selection.
     */
    AdapterView.OnItemSelectedListener itemListOnItemSelected = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            if (parent.getFocusedChild() != null)
                parent.getFocusedChild().setFocusable(false);

            if (view != null) {
                view.setFocusable(true);
                view.requestFocus();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    };
    /**
     * Finishes the hosting activity when the dialog's positive button is pressed.
     */
    private DialogInterface.OnClickListener mPositiveBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            mActivity.finish();
        }
    };
    private DialogInterface.OnClickListener mNgativeBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
        }
    };
    /**
     * Full refresh. Paging restarts at the first 500 items. A team-folder root is listed with
     * operation 3; with no current folder info the root is listed without cache; any other folder
     * goes through the cached listing, which still queries the server because refreshFlag is now
     * set.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                refreshFlag = false;
            } else {
                refreshFlag = true;
                resumePosition = -1;
                showStart = 0;
                showCount = 500;
                cacheCount = 0;

                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
                String folderType = null;
                if (currentFolderInfo != null)
                    folderType = currentFolderInfo.getFolderType();
                if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType))
                    getFileListThread(3);
                else {
                    if (currentFolderInfo == null) {
                        getFileListThreadWithoutCache(1, false);
                    } else
                        getFileListThread(0);
                }
            }
        }
    };
    /**
     * Runs a search for the text in the filter field within the current folder; the next listing
     * operation sees FilterList and performs the search.
     */
    private View.OnClickListener filterEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                FilterList = true;

                filter_key = ((EditText) mRootView.findViewById(R.id.filter_edit)).getText().toString();

                getFileListThread(0);

            }
        }

    };
    /**
     * Only clears the filter field; the list itself is left as it is.
     */
    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            EditText editText = (EditText) mRootView.findViewById(R.id.filter_edit);
            editText.setText("");
        }
    };
    /**
     * Opens AdvancedSearchFragment in the hosting activity's main container; the activity must be
     * a QBU_Toolbar for the cast to succeed.
     */
    private View.OnClickListener advancedSearchCancelEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            AdvancedSearchFragment mFragment = new AdvancedSearchFragment();

            QBU_Toolbar qbu_Toolbar = (QBU_Toolbar) mActivity;
            qbu_Toolbar.addFragmentToMainContainer(mFragment, true);

        }
    };
    private View.OnClickListener moreEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Loads the next page starting after the rows already shown; for example, after a
            // first page of 500 rows showStart becomes 500. Search results are never paged, and
            // thumbnail loading is stopped before the request.
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                if (mAtSearchResult)
                    return;

                refreshFlag = true;
                showStart = mFileList.size();

                stopLoadingThumbnail();

                if (mLoadMoreTask == null
                        || mLoadMoreTask.getStatus() != AsyncTask.Status.RUNNING) {
                    mLoadMoreTask = new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart);
                    mLoadMoreTask.execute();
                }
            }
        }
    };
    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener() {
        EditText et;

        @Override
        public void onClick(View view) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                boolean flag = true;
                // A view tag of 0 means new folders are not allowed here and shows the cant_change
                // warning. A null view, as sent from the options menu, always allows it; a view
                // without a tag would throw when parsed.
                if (view != null) {
                    flag = (Integer.parseInt(view.getTag().toString()) == 0) ? false : true;
                }

                if (flag) {
                    et = new EditText(mActivity);
                    et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    et.setText(R.string.new_folder);
                    et.setSelectAllOnFocus(true);
                    et.setSingleLine(true);
                    alert.setTitle(R.string.new_a_folder).setMessage(R.string.folder_name).setView(et).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            try {
                                // Checked in order: the leading-character rule first, then
                                // validateFileName. The name sent to the server is the refined
                                // version returned by getRefinedFileName.
                                if (!CommonFunctions.validateFileNameStartWith(et.getText().toString())) {
                                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char);
                                } else if (CommonFunctions.validateFileName(et.getText().toString())) {
                                    refreshFlag = true;

                                    Bundle bundle = new Bundle();
                                    bundle.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
                                    BackgroundOperationTask addFolderbackgroundOperationTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
                                    // doAddFolderInCurrentPath creates the folder and then lists
                                    // the current path again inside the same task.
                                    addFolderbackgroundOperationTask.execute(new String[]{"doAddFolderInCurrentPath"});
                                } else {
                                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                                }
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
                    // The keyboard is requested 200 ms after the dialog is shown, once the field
                    // in the new dialog window can take focus.
                    et.requestFocus();
                    et.postDelayed(
                            new Runnable() {
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(et, 0);
                                }
                            }, 200);
                } else {
                    alert.setTitle(R.string.warning).setMessage(R.string.cant_change).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
                }
                ShowHideUpperMene(View.GONE);
            }
        }
    };
    private View.OnClickListener enterUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                boolean flag = true;
                if (v != null) {
                    // A tag of 0 blocks uploading with the cant_upload warning. A null view, as
                    // sent from the menu, allows it.
                    flag = (Integer.parseInt(v.getTag().toString()) == 0) ? false : true;
                }

                if (flag) {
                    showUploadOptionMenu();
                    // Remembers the current folder under PreferencesPhotoUploadForderPath as the
                    // upload destination for the upload screens.
                    SharedPreferences.Editor sharedPrefEditor = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).edit();
                    sharedPrefEditor.putString("PreferencesPhotoUploadForderPath", CommonResource.getCurrentFolderPath());
                    sharedPrefEditor.commit();
                } else {
                    new AlertDialog.Builder(mActivity).setTitle(R.string.warning).setMessage(R.string.cant_upload).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }).show();
                }
                ShowHideUpperMene(View.GONE);
            }
        }
    };
    public View.OnClickListener enterTransferStatusEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent();
                intent.setClass(mActivity, TransferStatusSummaryActivity.class);
                startActivity(intent);
                ShowHideUpperMene(View.GONE);
            }
        }
    };
    private View.OnClickListener enterShareLinkListEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            }
        }
    };
    public View.OnClickListener enterToGoBoxSettingsEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                // Only for ToGoBox sessions over plain http; sessions using SSL get the
                // togobox_not_support_ssl message instead. The device MAC is derived from the
                // server's stored BSSID before SettingActivity is opened.
                if (session != null && session.isToGoBox()) {
                    if (session.getSSL().equals("http://")) {
                        ShowHideUpperMene(View.GONE);
                        String bssid = session.getServer().getMAC0();
                        String mac = Utilities.getMacFromBssid(bssid);

                        Intent intent = SettingActivity.newIntent(mActivity, session.getServer().getName(), session.getServerHost(), session.getPortInt(), session.getQWebPort(), mac);
                        intent.putExtra("server", session.getServer());
                        startActivity(intent);
                    } else {
                        QBU_MessageDialog.show(mActivity, R.string.appName, R.string.togobox_not_support_ssl);
                    }
                }
            }
        }
    };
    public View.OnClickListener enterContactsBackupEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                // Opens the contacts backup settings only for ToGoBox sessions; other sessions do
                // nothing.
                if (session != null && session.isToGoBox()) {
                    ShowHideUpperMene(View.GONE);

                    Intent intent = new Intent(mActivity, ContactsBackupSetting.class);
                    intent.putExtra("server", session.getServer());
                    startActivity(intent);
                }
            }
        }
    };
    private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            updateUpperMenuStatus();
        }
    };
    private View.OnClickListener enterAirPlayEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAirplayOptionMenu();
            ShowHideUpperMene(View.GONE);
        }
    };
    private View.OnClickListener enterDLNAEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The renderer screen is opened in "DLNA" mode with an empty file list.
            ArrayList<QCL_FileItem> photofilelist = new ArrayList<QCL_FileItem>();
            QCL_Server server = ((IServer) mActivity).getServer();
            ShowHideUpperMene(View.GONE);

            Intent intent;

            intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("MultiMediaDeviceType", "DLNA");
            MultiMediaDeviceActivity.setFileList(photofilelist);
            intent.putExtras(bundle);
            intent.putExtra("server", server);
            startActivity(intent);

        }
    };
    private View.OnClickListener enterDownloadFolderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    public View.OnClickListener enterSettingEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            QCL_Server server = ((IServer) mActivity).getServer();

            Intent intent = new Intent();
            // FLAG_ACTIVITY_CLEAR_TOP reuses an existing settings screen in the task instead of
            // stacking another on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setClass(mActivity, GlobalSettingsActivity.class);
            intent.putExtra("server", server);
            startActivity(intent);
            ShowHideUpperMene(View.GONE);
        }
    };
    private View.OnClickListener multi_allEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles select-all. When selecting, every row index is marked and folders get
            // offline mark 2. A key per item is built from the item's server unique id, the
            // server's NAS uid and NAS user id, the target path and the name, and
            // querySelectedOfflineItem uses these keys to look up which items are already offline.
            // Deselecting clears all marks.
            mIsSelectAll = !mIsSelectAll;

            if (mIsSelectAll) {
                int count = mFileList.size();
                ArrayList<String> cursorOuter = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    setSelectItemPosition(i);

                    QCL_FileItem mSelectItem = mFileList.get(i);
                    if (CommonResource.isFolderType(mSelectItem.getType())) {
                        setItemAsOfflinePosition(i, (byte) 2, false);
                    }
                    cursorOuter.add(mSelectItem.getServerUniqueId() + mServer.getNASUid() + mServer.getNasUserId() + mSelectItem.getTargetPath() + mSelectItem.getName());
                }
                querySelectedOfflineItem(cursorOuter, mServer, currentPath);
            } else
                cleanSelectItemPosition();

            if (mFileListView != null)
                mFileListView.selectAll(mIsSelectAll);

            // The action-mode title and the visibility of its items follow the new count.
            int selectItemCount = getSelectItemCount();
            selectCountChanged(selectItemCount);

        }
    };
    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggles pick mode. Both flags are false, so the action mode starts with a count of
            // 0.
            pickModeClickProcess(true, false);
        }
    };
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(int position, Object item) {
            // Long-click selection is not offered at the share root, where currentPath is "/" or
            // empty, or inside a team-folder root.
            if (null == currentPath || currentPath.length() <= 1) {
                return;
            }

            FolderInfo currentFolder = CommonResource.getCurrentFolderInfo();
            if (currentFolder != null && CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(currentFolder.getFolderType()))
                return;

            // A null item (the Edit menu) or a team-folder entry starts multi-pick with a count of
            // 0. Any other item passes true, which showMultiSelectMode turns into an initial count
            // of 1.
            if (item == null)
                pickModeClickProcess(false, false);
            else if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(((QCL_FileItem) item).getType()))
                pickModeClickProcess(false, false);
            else
                pickModeClickProcess(false, true);

        }
    };
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Hides the keyboard, then forwards a BACK key to the activity. A
                // NullPointerException, for example when imm is not set yet, finishes the activity
                // instead.
                if (imm.isActive())
                    imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);

                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                mActivity.finish();
            }

        }
    };
    private View.OnClickListener homeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (imm.isActive())
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);

            // Finishes the activity; thumbnail loading is stopped after finish is requested.
            mActivity.finish();
            stopLoadingThumbnail();
        }
    };
    private View.OnClickListener searchEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                RelativeLayout relativeLayout = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
                int visibilityValue = relativeLayout.getVisibility();
                // Toggles the in-layout filter bar. A missing view causes a NullPointerException,
                // which finishes the activity.
                if (visibilityValue == View.VISIBLE) {
                    setFilterLayoutEnable(false);
                } else {
                    setFilterLayoutEnable(true);
                }
            } catch (NullPointerException e) {
                mActivity.finish();
            }
        }
    };
    private View.OnClickListener multiEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                } else {
                    // Reads the MULTI_* code from the button tag. MULTI_MORE only toggles the
                    // upper menu. Other codes run MultiEventThread through run(), not start(), so
                    // the selection is collected on the calling thread and the action is then
                    // queued with runOnUiThread.
                    int Index = (Integer) v.getTag();																			 //取得執行命令編號
                    if (Index == MULTI_MORE) {
                        updateUpperMenuStatus();
                        return;
                    }

                    Index = (Integer) v.getTag();

                    new MultiEventThread(Index).run();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };
    /**
     * Runs on the main thread once MultiDownloadTaskThread has queued all downloads. It drops the
     * thread reference so the next download creates a new thread, then leaves multi-pick.
     */
    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                multiDownloadInitialThread = null;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            resetToSinglePickMode();
        }
    };
    /**
     * Row tap while in multi-pick. The id argument carries the new checked state, with a value
     * above 0 meaning checked. The offline database is asked whether the item is kept offline, and
     * the offline mark becomes 1 or 0 together with that answer. The index is then added to or
     * removed from the selection and the count is updated.
     */
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.cBox.toggle();// return the previous check status
            }

            QCL_OfflineFileInfoDatabaseManager qNapFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(getContext());
            QCL_FileItem item = mFileList.get(position);
            boolean queryStatus;
            if (mServer != null)
                queryStatus = qNapFileInfoDatabaseManager.queryFileExist(mServer.getUniqueID(), mServer.getNASUid(), mServer.getNasUserId(), item.getTargetPath(), item.getName());
            else
                queryStatus = qNapFileInfoDatabaseManager.queryFileExist(null, null, null, item.getTargetPath(), item.getName());
            setItemAsOfflinePosition(position, (id > 0) ? (byte) 1 : (byte) 0, queryStatus);
            if (id > 0)
                setSelectItemPosition(position);
            else
                removeSelectItemPosition(position);

            int selectItemCount = getSelectItemCount();
            selectCountChanged(selectItemCount);
        }
    };
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

            // Stops any offline refresh still running for the list before acting on the tap.
            cancelOfflineRefresh();

            ShowHideUpperMene(View.GONE);

            // The progress dialog is inflated on every tap, folders included, because
            // startOpenThread and the completion handler rely on these fields having been set.
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.hd_reading_progressbar, null);
            dialog = new Dialog(mActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);

            fileIcon = (ImageView) dialog.findViewById(R.id.read_file_icon);
            fileName = (TextView) dialog.findViewById(R.id.read_file_name);
            progress = (ProgressBar) dialog.findViewById(R.id.read_file_progress);
            cancelBtn = (Button) dialog.findViewById(R.id.read_btn_cancel);
            progress.setMax(100);

            // Cancel clears downloadFlag, which stops the progress polling and makes the worker
            // skip the download, interrupts the open thread and deletes the temp file named after
            // currentFile.
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    downloadFlag = false;
                    ListController.isloading = false;
                    File tempFile = FileController.getTempDirectoryFile(currentFile.getName());

                    if (openThread != null)
                        openThread.interrupt();
                    openThread = null;

                    tempFile.delete();
                    dialog.dismiss();
                }
            });

            int pos = position;

            // An index outside the list, such as a late callback after the list shrank, is
            // ignored.
            if (mFileList == null || pos >= mFileList.size())
                return;

            QCL_FileItem item = mFileList.get(pos);
            String type = item.getType();

            if (item != null) {
                // The Qsync root entry, the team-folder root entry and share folders each have
                // their own entering helper, which pushes a typed FolderInfo and starts the
                // listing.
                if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                    enteringQsyncFolder(item);
                    return;
                } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                    enteringTeamFolder(item);
                    return;
                } else if (type.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                    enteringRootFolder(item);
                    return;
                }

                // Files need storage permission. If it is missing, checkPermission asks for it and
                // the tap stops here; when it is granted, the callback replays the same tap and
                // starts the file observer. If it was already granted, the callback's body does
                // nothing and the tap continues below.
                if (!item.isFolderType()) {
                    boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                    DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
                        @Override
                        public void onPermissionsGranted() {
                            if (!hasStoragePermission) {
                                singleEvent.onItemClick(null, null, position, 0);
                                SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@4");
                            }
                        }

                        @Override
                        public void onPermissionsDenied(ArrayList<Integer> failCodes) {
                            Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                        }
                    });
                    if (!hasStoragePermission) return;
                }

                currentFile = item;

                openThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // On the worker: with downloadFlag set, progress polling starts, then the
                        // offline database is asked whether the file is kept offline. If it is,
                        // its local copy at the offline download destination is used; otherwise
                        // ListController downloads it. A file sends what=1 (offline copy) or 0
                        // (download) to dismissDialog; no file only dismisses the dialog.
                        QCL_Server server = session.getServer();
                        if (downloadFlag) {
                            updateProgress();
                            QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mActivity);
                            int flag = offlineFileInfoDatabaseManager.queryFileExist(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), currentFile.getTargetPath(), currentFile.getName()) ? 1 : 0;

                            if (flag == 1) {
                                QCL_FileItem downloadItem = SyncProcessHelper.getInstance(mActivity).getOfflineFileInfo(currentFile.getTargetPath(), currentFile.getName(), server);
                                downloadFile = new File(downloadItem.getDownloadDestPath(), downloadItem.getName());
                            } else
                                downloadFile = ListController.downloadFilefromServer(mActivity, session, currentFile);
                            if (downloadFile != null) {
                                dismissDialog.sendEmptyMessage(flag);
                            } else {
                                ListController.isloading = false;
                                if (openThread != null)
                                    openThread.interrupt();
                                dialog.dismiss();
                            }
                        } else {
                            ListController.isloading = false;
                            if (openThread != null)
                                openThread.interrupt();
                            dialog.dismiss();
                        }
                    }
                });

                //get file from outside
                if (SystemConfig.ACTION_GET_CONTENT == 1 && (type.equals(CommonResource.AUDIO_TYPE) || type.equals(CommonResource.PHOTO_TYPE) || type.equals(CommonResource.VIDEO_TYPE) || type.equals(CommonResource.DOCUMENT_TYPE))) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!CommonResource.hasAvailableSize(mActivity, currentFile.getName(), currentFile.getSize()))
                        return;
                    else if (CommonResource.isFileSizeOverLimitation(mActivity, currentFile))
                        return;
                    startOpenThread();
                    return;
                }

                if (CommonResource.isFolderType(type)) {
                    // A folder found by search carries its parent path, and the stack is rebuilt
                    // from it; for example, "/Public/docs" gives the levels "/Public" and "/docs"
                    // before the tapped folder is pushed.
                    if (item.getSearchPath() != null && item.getSearchPath().length() > 0) {
                        mLinkedCurrentFolderPath.clear();
                        String[] searchPaths = item.getSearchPath().split("/");

                        for (int i = 0; i < searchPaths.length; i++) {
                            if (searchPaths[i].length() > 0)
                                mLinkedCurrentFolderPath.add(new FolderInfo("/" + searchPaths[i]));
                        }
                    }
                    // Inside the team-folder tree, a team sub-folder is pushed with a real name
                    // derived from its formatted target path and with its title as the display
                    // name, so the breadcrumbs show the title; other folders push "/" plus their
                    // name.
                    if (item.getTargetPath().contains("/.Qtf_TeamFolder")) {
                        String formattedPath = SyncUtils.formatDir(item.getTargetPath());
                        String parentFolderPath = CommonResource.getValidCurrentPath(formattedPath);
                        String parentFolderName = FilenameUtils.getFullPathNoEndSeparator(parentFolderPath);

                        if (item.getType().equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB))
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + parentFolderName, "/" + item.getTitle(), CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB));
                        else
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + item.getName()));
                    } else {
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + item.getName()));
                    }
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    showStart = 0;
                    showCount = 500;
                    resumePosition = -1;

                    // Folder types listed normally use operation 0; team sub-folders use operation
                    // 4, which matters only to the no-cache listing, where it removes the
                    // team-folder segment from the request path.
                    if (CommonResource.isFolderTypeOnList(type))
                        getFileListThread(0);
                    else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB))
                        getFileListThread(4);

                } else if (type.equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Formats CommonResource can stream open in the in-app player. If a Cast
                    // device is connected but its application isn't yet, the tap waits in a dialog
                    // for onRemoteMediaInvoke. Other formats are handed to another app through
                    // ACTION_VIEW.
                    if (CommonResource.checkFileSupportStreaming(item)) {
                        if (mConnectCastManually && !mCastManager.isApplicationConnected()) {
                            currentFile = item;
                            showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
                            return;
                        } else {
                            gotoAudioPlayer();
                        }
                    } else {
                        streamingAudioWithOtherApps();
                    }
                } else if (type.equals(CommonResource.PHOTO_TYPE)) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The photo player receives every photo in the current listing, starting at
                    // the tapped one. The owning server id comes from the activity's server, or
                    // else from the session's server.
                    ArrayList<QCL_FileItem> mPhotoFileList = ListController.getPhotoList(mFileList);

                    PhotoPlayerActivity.setPhotoList(mPhotoFileList, item);

                    QCL_Server server = ((IServer) mActivity).getServer();
                    String ownerServer = "";
                    if (server != null)
                        ownerServer = server.getUniqueID();
                    else if (session != null && session.getServer() != null)
                        ownerServer = session.getServer().getUniqueID();

                    if (mPhotoPlayerManager != null) {
                        mPhotoPlayerManager.playbackSongList(mPhotoFileList, currentFile, mCastManager.isApplicationConnected(), ownerServer, 1);
                    }

                    if (mConnectCastManually && !mCastManager.isApplicationConnected()) {
                        showWaitCastProcessDlg(CommonResource.PHOTO_TYPE);
                        return;
                    } else {
                        gotoPhotoPlayer();
                    }
                } else if (type.equals(CommonResource.VIDEO_TYPE)) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!QCL_FirmwareParserUtil.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
                        showConfirmDownloadAndOpenDialog();
                        return;
                    }

                    // Streaming uses the viewer form of the link: "func=download" in the path is
                    // replaced by "func=get_viewer".
                    item.setHttpPath(item.getPath().replace("func=download", "func=get_viewer"));
                    VideoPlayerActivity.setVideoFile(item, session);

                    if (CommonResource.checkFileSupportStreaming(item)) {
                        try {
                            // currentFile is the same item here, assigned above. Its link is
                            // replaced by the transcoding path chosen under VIDEO_QUALITY_RULE
                            // before streaming starts or waits for the cast connection.
                            String videoStreamingUriString = CommonResource.getTranscodingFilePath(item, SystemConfig.VIDEO_QUALITY_RULE);
                            Uri.parse(videoStreamingUriString);
                            currentFile.setHttpPath(videoStreamingUriString);

                            if (mConnectCastManually && !mCastManager.isApplicationConnected()) {
                                currentFile = item;
                                showWaitCastProcessDlg(CommonResource.VIDEO_TYPE);
                                return;
                            } else {
                                CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
                            }
                        } catch (Exception e) {
                            DebugLog.log(e);
                            // A missing video player shows a hint toast; every other error is only
                            // logged.
                            if (e.getMessage().contains("No Activity found to handle Intent")) {
                                Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                            }
                            DebugLog.logE("error: " + e.getMessage());
                        }

                    } else {
                        // the app can't stream this video, so download it and open it with another player
                        startOpenThread();
                    }
                } else if (item.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    startOpenThread();
                } else if (item.getExtention().equalsIgnoreCase("vcf") && session.isToGoBox()) {
                    // On ToGoBox sessions a .vcf file starts a contacts import; the download
                    // result arrives in callback.
                    ContactsBackgroundTask contactsTask = new ContactsBackgroundTask(getActivity(), session.getServer(), callback);
                    contactsTask.startDownloadContacts(item);
                } else {
                    // Any other file type is fetched and opened with an external app after the
                    // network, free-space and size-limit checks.
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    } else if (!CommonResource.hasAvailableSize(mActivity, currentFile.getName(), currentFile.getSize()))
                        return;
                    else if (CommonResource.isFileSizeOverLimitation(mActivity, currentFile))
                        return;

                    startOpenThread();
                }
            }
        }
    };
    private final int ACTIVITY_RESULT_VCARD = 200;
    private QCL_File contactsImportFile;
    /**
     * Result of the contacts download. A file of length 0 means there is nothing to import: it is
     * deleted and a notice is shown. Otherwise the vCard is opened with ACTION_VIEW and the
     * text/x-vcard type, and onActivityResult deletes it when that screen returns. On failure, the
     * code and message from the bundle are shown. Returning false leaves the message to the
     * Handler's default handling.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg != null) {
                Bundle bundle = msg.getData();
                boolean bResult = bundle.getBoolean("result");
                if (bResult) {
                    String path = bundle.getString("filePath");
                    if (contactsImportFile != null) contactsImportFile = null;
                    contactsImportFile = new QCL_File(mActivity, path);
                    if (contactsImportFile.length() == 0) {
                        contactsImportFile.delete();
                        AlertDialog.Builder contactBuilder = new AlertDialog.Builder(getActivity());
                        contactBuilder.setMessage(R.string.no_need_to_import_contact);
                        contactBuilder.setPositiveButton(R.string.ok, null);
                        contactBuilder.setCancelable(false);
                        contactBuilder.show();
                    } else {
                        Intent importIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        importIntent.setDataAndType(QCL_Uri.parse("file://" + path, getContext(), importIntent), "text/x-vcard");
                        startActivityForResult(importIntent, ACTIVITY_RESULT_VCARD);
                    }
                } else {
                    String message = bundle.getString("message");
                    int errorCode = bundle.getInt("code");

                    AlertDialog.Builder contactBuilder = new AlertDialog.Builder(getActivity());
                    contactBuilder.setMessage("Error code " + errorCode + "\n" + message);
                    contactBuilder.setPositiveButton(R.string.ok, null);
                    contactBuilder.setCancelable(false);
                    contactBuilder.show();

                }
            }
            return false;
        }
    };
    /**
     * True while an open-for-view fetch is running. The worker fetches only when it is set, and
     * updateProgress keeps reposting itself only while it is set.
     */
    boolean downloadFlag = false;
    File downloadFile;
    /**
     * Runs on the main thread after the worker found or fetched the file. In content-picker mode,
     * the file URI is returned with RESULT_OK and the activity finishes. Otherwise the file is
     * opened with ACTION_VIEW and a MIME type taken from its name. A freshly fetched document
     * (what 0) is also passed to UploadDocumentTypeFile.openWithOtherAPP after the viewer starts.
     */
    private Handler dismissDialog = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent intent = new Intent();
                intent.putExtras(new Bundle());
                if (downloadFile != null)
                    intent.setData(QCL_Uri.fromFile(downloadFile, getContext(), intent));
                mActivity.setResult(Activity.RESULT_OK, intent);
                if (openThread != null)
                    openThread.interrupt();

                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();
            } else {
                Intent startOpenIntent = new Intent(android.content.Intent.ACTION_VIEW);
                Uri uri = QCL_Uri.fromFile(downloadFile, getContext(), startOpenIntent);

                String mime = mMimeTypes.getMimeType(downloadFile.getName());

                startOpenIntent.setDataAndType(uri, mime);

                try {
                    startActivity(startOpenIntent);

                    if (msg.what == 0
                            && currentFile.getType().equals(CommonResource.DOCUMENT_TYPE)) {
                        UploadDocumentTypeFile.getInstance().openWithOtherAPP(mActivity, downloadFile,
                                mime);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
                if (openThread != null)
                    openThread.interrupt();

                progress.setProgress(100);
                dialog.dismiss();
            }
        }
    };
    /**
     * Lets worker threads show a no-network toast on the main thread; the listing operations post
     * to it.
     */
    public Handler noNetworkHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Shows the exception message, plus the "response" string from the message data when there is
     * one, through ConfigDebugToast. Messages whose obj is null or has no message text are
     * ignored.
     */
    public Handler serverRequestFailedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mActivity == null) {
                return;
            }
            Exception e = (Exception) msg.obj;
            if (e != null && e.getMessage() != null) {
                try {
                    String errorMessage = mActivity.getString(R.string.error_generic) + e.getMessage();

                    Bundle data = msg.getData();
                    if (data != null) {
                        String msgresponse = data.getString("response");
                        if (msgresponse != null)
                            errorMessage += " response: " + msgresponse;

                    }

                    ConfigDebugToast.show(mActivity, errorMessage, Toast.LENGTH_LONG);
                    DebugLog.log(errorMessage);
                } catch (Exception e2) {
                    DebugLog.log("Exception: " + e2.toString());
                }
            }
        }
    };
    /**
     * The next three handlers turn status codes from doAddFolderInCurrentPath into toasts on the
     * main thread.
     */
    public Handler pathExistsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, mActivity.getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };
    public Handler mQuotaLimitExceededHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.quota_limit_exceeded), Toast.LENGTH_LONG).show();
        }
    };
    public Handler mReadDeleableHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.you_do_not_have_the_correct_permission_storage_full), Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Poll loop for the open-progress bar: update_progress calls updateProgress, which reposts
     * update_progress every 300 ms while downloadFlag stays true.
     */
    private Handler progressHandler = new Handler();
    private Runnable update_progress = new Runnable() {

        @Override
        public void run() {
            updateProgress();
        }
    };
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Breadcrumb click. The root button is treated as the first crumb with an empty
            // display path after clearing the stack; any other crumb splits the current display
            // path, so "/a/b" gives ["", "a", "b"].
            int id = v.getId();
            String displayPath;
            if (id != R.id.RootPath) {
                displayPath = CommonResource.getCurrentFolderDisplayPath();
            } else {
                id = R.id.CurrentPath;
                displayPath = "";
                mLinkedCurrentFolderPath.clear();
            }
            String replacedPath = SyncUtils.ReplaceQsync(displayPath);
            // An empty display path is split as "/", which gives an empty array, so a click on the
            // root removes nothing more from the already cleared stack.
            String[] pathItems = (replacedPath == null || replacedPath.length() <= 0 ? "/" : replacedPath).split("/");
            if (currentPickMode != null)
                resetToSinglePickMode();
            resumePosition = -1;

            int[] pathViewIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int index;
            // Finds which of the four crumbs was clicked; any other view id ends the method.
            for (index = 0; index < pathViewIds.length && id != pathViewIds[index]; index++) {
            }
            if (index >= pathViewIds.length)
                return;

            // drop the folders below the clicked path level
            try {
                // When every level fits in the crumbs: with "/a/b" (3 parts), clicking the second
                // crumb ("a", index 1) moves index to 2 and removes one level, leaving [a];
                // clicking the last crumb gives index 3, equal to the part count, and nothing
                // happens. When there are more levels than crumbs, the crumbs show the last four,
                // and the loop removes levels until as many remain as the clicked crumb's position
                // plus one.
                if (pathViewIds.length >= pathItems.length) {
                    index++;
                    if (index == pathItems.length)
                        return;
                    while (index < pathItems.length) {
                        mLinkedCurrentFolderPath.removeLast();
                        index++;
                    }
                } else {
                    int length = pathViewIds.length;
                    while (length > index + 1) {
                        mLinkedCurrentFolderPath.removeLast();
                        length--;
                    }
                }
            } catch (NoSuchElementException e) {
                // the path list is already empty
            }

            // Publishes the shortened stack and resets paging before listing; a team-folder root
            // is listed with operation 3 and everything else with 0.
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            showStart = 0;
            showCount = 500;
            cacheCount = 0;
            resumePosition = -1;
            if (mLinkedCurrentFolderPath.size() > 0) {
                FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
                String folderType = currentFolderInfo != null ? currentFolderInfo.getFolderType() : null;
                if (CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(folderType))
                    getFileListThread(3);
                else
                    getFileListThread(0);
            } else {
                getFileListThread(0);
            }
        }
    };
    /**
     * Updated by scrollEvent's onScroll and read when scrolling stops, to tell whether the last
     * row is visible.
     */
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // load the next page when the list is scrolled to its end
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount
                    && totalItem > 0 && totalItem > currentTotalItemCount) {
                // totalItem comes from the server or cache. If it is 0 or not above the rows
                // loaded (for example 500 of 500), no request is made.
                moreEvent.onClick(null);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // resumePosition stores the first visible row plus one, or -1 at the top of the list.
            if (firstVisibleItem > 0)
                resumePosition = firstVisibleItem + 1;
            else
                resumePosition = -1;
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
            currentTotalItemCount = totalItemCount;
        }
    };
    /**
     * Same position tracking as scrollEvent, without loading pages.
     */
    private AbsListView.OnScrollListener scrollEventGetPos = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (firstVisibleItem > 0)
                resumePosition = firstVisibleItem + 1;
            else
                resumePosition = -1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };
    public Handler showDMClistHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Receives the renderer list from showDMCListDlg. arg1 1 means a multi-selection is
            // being streamed and 0 the single currentFile; obj is the media type string "photo",
            // "video" or "audio". With no renderer found, currentFile is cleared and a notice is
            // shown; otherwise the device names are listed for the user to choose from.
            try {
                final int newPickmode = msg.arg1;
                final String mediaType = msg.obj.toString();
                final String title = getActivity().getResources().getString(R.string.streaming_to);
                if (mRenderDeviceList.size() == 0) {
                    currentFile = null;
                    String description = mActivity.getResources().getString(R.string.no_support_device);
                    QBU_DialogManagerV2.showMessageDialog(getActivity(), title, description);
                } else {
                    ArrayList<HashMap<String, Object>> mainItem = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < mRenderDeviceList.size(); i++) {
                        String itemDesc = mRenderDeviceList.get(i).getDeviceName();
                        HashMap<String, Object> itemMap = new HashMap<String, Object>();
                        itemMap.put("item_master_info", itemDesc);
                        mainItem.add(itemMap);
                    }
                    QBU_DialogManagerV2.showMultiItemDialog(getActivity(), title, mainItem, false, false, null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QBU_DialogMgr.getInstance().closeDialog();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                            // A row with no view-holder tag falls back to the first device.
                            int selectedIndex = holder != null ? holder.position : 0;
                            QBU_DialogMgr.getInstance().closeDialog();

                            final QCL_RenderDeviceInfo renderDeviceInfo = mRenderDeviceList.get(selectedIndex);
                            final OutputDeviceInfo info = new OutputDeviceInfo();
                            info.setRenderDeviceID(renderDeviceInfo.getDeviceID());
                            info.setRenderDeviceName(renderDeviceInfo.getDeviceName());
                            String deviceType = renderDeviceInfo.getBaseDeviceType();
                            info.setRenderDeviceType(deviceType);

                            // Maps the renderer's base type string to the play-mode number that
                            // switchOutputMode receives; any other type uses 0.
                            int playMode;
                            if (deviceType.equalsIgnoreCase("Nas dlna device")) {
                                playMode = 2;
                            } else if (deviceType.equalsIgnoreCase("Nas Airplay device")) {
                                playMode = 3;
                            } else if (deviceType.equalsIgnoreCase("Nas chromecast device")) {
                                playMode = 6;
                            } else {
                                playMode = 0;
                            }
                            // A multi-selection stream leaves multi-pick and plays selectMediaItem
                            // as it is. A single stream first replaces selectMediaItem with
                            // currentFile.
                            if (newPickmode == 1) {
                                resetToSinglePickMode();
                            }
                            final ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
                            if (newPickmode == 0) {
                                selectMediaItem.clear();
                                selectMediaItem.add(currentFile);
                            }
                            list.addAll(selectMediaItem);

                            MediaPlayerManager playerManager = null;
                            if (mediaType.equals("photo")) {
                                playerManager = mPhotoPlayerManager;
                            } else if (mediaType.equals("video")) {
                                playerManager = mVideoPlayerManager;
                            } else if (mediaType.equals("audio")) {
                                playerManager = mAudioPlayerManager;
                            }
                            // The player for the media type is stopped and its now-playing list is
                            // replaced with the chosen files before the output is switched to the
                            // device; then the first file is played from position 0.
                            if (playerManager != null) {
                                playerManager.stop();
                                playerManager.setCurrentPlaybackFileType(0);
                                playerManager.clearNowPlayingList();
                                mMultiZoneManager.setOutputDeviceInfo(info);
                                playerManager.switchOutputMode(playMode, info, -1);
                                playerManager.addToNowPlayingList(null, list, null, false);
                                playerManager.play(list.get(0), 0);
                            }


                            // Opens the matching player screen with dmcviewmode set and
                            // FLAG_ACTIVITY_SINGLE_TOP, so an existing top instance is reused.
                            QCL_Server server = ((IServer) mActivity).getServer();
                            if (mediaType.equals("photo")) {
                                Intent intent = new Intent();
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("dmcviewmode", true);
                                intent.setClass(mActivity, PhotoPlayerActivity.class);
                                startActivity(intent);
                            } else if (mediaType.equals("video")) {
                                Intent intent = new Intent();
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("dmcviewmode", true);
                                intent.setClass(mActivity, VideoPlayerActivity.class);
                                startActivity(intent);
                            } else if (mediaType.equals("audio")) {
                                Intent intent = new Intent();
                                intent.setClass(mActivity, AudioPlayerActivity.class);
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("issameaudio", false);
                                intent.putExtra("dmcviewmode", true);
                                startActivity(intent);
                            }
                        }
                    });
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Request codes for external playback and transcode settings; only
     * REQUEST_VIDEO_TRANSCODE_SETTINGS is used in this file, by doAddToTranscodeQueue.
     */
    private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS;
    private TeamFolderOperationTaskCallback mOperationTaskIsShareFolderCanBeSharedCallback;
    private TeamFolderOperationTaskCallback mOperationTaskCallback;

    /**
     * Sets the remaining request codes and builds the two team-folder callbacks. The first one
     * reports whether a folder can be shared; on success with response status 0 or -6 it chains a
     * GET_SHARE_FOLDER_INFO task that uses the second callback. The second one opens the member
     * editor for a folder that already has a share id, or the share-to-user screen when it has
     * none.
     */
    public NasFileListFragment() {
        REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
        REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
        REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;

        mOperationTaskIsShareFolderCanBeSharedCallback = new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                String folderPath = result.getTeamFolderInfo().getFolderPath();
                int responseStatus = result.getTeamFolderInfo().getResponseStatus();
                if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS) {
                    // Status -14, -13 and -12 each toast their own string with the folder path;
                    // any other status besides 0 and -6 toasts the generic update failure. Only 0
                    // and -6 continue to the share-info request.
                    if (responseStatus != -6 && responseStatus != 0) {
                        String message;
                        switch (responseStatus) {
                            case -14:
                                message = mActivity.getString(R.string.share_team_folder_whose_sub_folder_shared, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, message, 0);
                                break;
                            case -13:
                                message = mActivity.getString(R.string.share_team_folder_whose_parent_folder_shared, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, message, 0);
                                break;
                            case -12:
                                message = mActivity.getString(R.string.share_team_folder_not_an_accept_team_folder, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, message, 0);
                                break;
                            default:
                                message = mActivity.getString(R.string.updating_team_folder_failed, folderPath);
                                QCL_HelperUtil.toastMessage(mActivity, message, 0);
                                break;
                        }
                    } else {
                        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
                                .setFolderPath(folderPath).build();
                        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
                        mOperationTask.execute(new TeamFolderOperationTaskDefineValue.ActionCode[]{TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_FOLDER_INFO});
                    }
                } else if (result.getActionResult() == TeamFolderOperationAsyncTask.FOLDER_UNAVAILABLE) {
                    String message = mActivity.getString(R.string.share_folder_not_existed, folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, 0);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
            }
        };

        mOperationTaskCallback = new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                String folderPath = result.getTeamFolderInfo().getFolderPath();
                if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS) {
                    String shareId = result.getTeamFolderInfo().getShareFolderInfo().getShare_id();
                    DebugToast.show(mActivity, "(debug) shareId:" + shareId, Toast.LENGTH_LONG);
                    // A share id other than null, empty or "---" opens
                    // ModifyShareMemberSettingActivity, but only when qbox_type is 4; with any
                    // other type nothing opens. A missing id opens ShareToUserSettingActivity.
                    if (shareId != null && !shareId.equals("") && !shareId.equals("---")) {
                        if (result.getTeamFolderInfo().getShareFolderInfo().getQbox_type() == 4) {
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putString("share_folder_path", folderPath);
                            bundle.putString("share_id", shareId);
                            intent.putExtras(bundle);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setClass(mActivity, ModifyShareMemberSettingActivity.class);
                            intent.putExtra("server", mServer);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("share_folder_path", folderPath);
                        intent.putExtras(bundle);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setClass(mActivity, ShareToUserSettingActivity.class);
                        intent.putExtra("server", mServer);
                        startActivity(intent);
                    }
                } else if (result.getActionResult() == TeamFolderOperationAsyncTask.FOLDER_UNAVAILABLE) {
                    String message = mActivity.getString(R.string.share_folder_not_existed, folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, 0);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
            }
        };
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the arguments, takes the server from the IServer activity and the list-or-grid
		// preference, and creates one MediaPlayerManager each for audio, video and photo.
		// checkInitialPage may start the device setup screen from a background thread. The
		// EventBus registration delivers onEvent and is undone in onDestroy. mLoadingHandler must
		// exist before any team-folder task runs, because their callbacks post to it.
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

		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		mTransferManager = TransferManager.initialize(mActivity, mServer);
		mTaskInitInfo = new OperationTaskInitInfo(mActivity,mServer);
		mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity,  mActivity.getResources().getString(R.string.loading), false,new LoadingHandlerKeyBackListener());
	}

	private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Returns false, so the waiting dialog handles keys with its default behaviour.
			return false;
		}
	}

	@Override
	public String getActionBarTitleString(){
		return getString(R.string.qsync);
	}

	@Override
	protected boolean init(ViewGroup rootView) {
		// Called by the base class with the root view. When a folder stack already exists, the
		// host activity marks its first level as selected in its folder list; pull-to-refresh is
		// hooked here as well.
		mRootView = rootView;

		if (mLinkedCurrentFolderPath != null && mLinkedCurrentFolderPath.size() > 0)
			((NasFileListHD) mActivity).setItemFolderSelected(mLinkedCurrentFolderPath.get(0).getRealName().replace("/", ""), true);

		mRefreshListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_swipe_refresh_layout);
		mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
		return true;
	}

	@Override
	protected void deinit() {
		// Detaches this fragment's listener from SyncFileManager; onResume attaches it again.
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
		// Builds the views and starts the first listing. The plain ListView is hidden, and
		// initFolderView provides mFileListView, whose callbacks send taps to singleEvent, long
		// taps to the pick-mode toggle, taps in multi mode to onUpdateItemCheckedStatusEvent and
		// end-of-data to moreEvent.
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
				// Enter in the filter field runs a search. Without a network, or with a name
				// rejected by validateFileName, it returns false and the key is not consumed.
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

		// Must run before any file is opened, since dismissDialog and the external-player helpers
		// read mMimeTypes.
		getMimeTypes();

		imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		resumePosition = -1;

		Intent intent = mIntent;
		String action = (intent != null) ? intent.getAction() : null;
		int retType = 0;
		// A BROWSE_FOLDER intent supplies a complete server from its extras. With a folder path,
		// the server is set on the activity and the path split into levels, so "/a/b" queues "/a"
		// and "/b", and adding the server is offered later. In every BROWSE_FOLDER case the root
		// is listed first (retType 1), and onPostExecute then moves to the queued folder.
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
					mServer = server;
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
		// The folder-sync prompt is shown until a choice is saved. "No thanks" saves
		// startup_setting_folder_sync at once; OK saves it only after a folder has been chosen in
		// the picker.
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
		// With no intent, mDoRootList decides between a root listing without cache and a cached
		// listing of the current folder.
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

		// Stops thumbnail loading and removes the eject receiver and the cast listener while the
		// fragment is not visible.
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

			// Attaches the item listener again and publishes the current list to CommonResource.
			// The cast listener is restored, and mConnectCastManually is cleared when the cast
			// application is not connected.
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
			// A pending refresh lists the current folder again, silently and without cache, with
			// operation 3 for a team-folder root, 4 for a team sub-folder and 0 otherwise.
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
            // A NullPointerException during resume sends the user back to the login screen for the
            // activity's server; other exceptions are only logged.
            CommonFunctions.backToLogin(mActivity, ((IServer) mActivity).getServer());
        } catch (Exception e) {
            DebugLog.log(e);
        }

		// Reached only when the network check passed: the early return inside the try skips it
		// when offline.
		registerEjectBroadcastEvent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DebugLog.log("onDestroy");

		// Cancels the listing task, stops offline refresh, drops pending handler messages so none
		// reach a destroyed fragment, ends any action mode and unregisters from EventBus.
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
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_nas_file_list_actions, menu);

		// Adds the cast route button and wires the search view before the base class adds its own
		// items.
		prepareSearchViewMenuItem(menu);
		super.doCreateOptionsMenu(menu,inflater);
	}

	@Override
	public void doPrepareOptionsMenu(Menu menu) {
		// While a drawer is open every item is hidden. Inside a folder, view, search and edit show
		// only when the list has items, sorting only with more than one item, advanced search is
		// hidden for firmware below 4.0.0 or ToGoBox sessions, and resync is always hidden.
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

					// This second pass overrides the first: in a team-folder root, upload,
					// sorting, add-folder, edit, search and advanced search are hidden, and in any
					// other folder all six are made visible.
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

    @Override
    protected void onListNotifyChanged(boolean refreshFromServer) {
        // Relists the current folder with operation 0 through the cached listing;
        // refreshFromServer is passed on as the task's refresh-only flag.
        if(!QCL_NetworkCheck.networkIsAvailable(mActivity)) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }
        getFileListThread(CommonResource.getCurrentFolderPath(), 0, false, false, refreshFromServer);
    }

    @Override
    protected void onListNotifyDataSetChanged() {
        if(mListView != null) {
            mFileListView.notifyDataSetChanged();
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        DebugLog.log("onLowMemory");
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        DebugLog.log("onSaveInstanceState");
    }

    public void onFolderClicked(final ItemFolderListAdapter.ItemFolderData folderPathData) {
        // Folder picked in the host's drawer. null goes to the share root, the Qsync entry to the
        // single level "/home/.Qsync", and a team folder to the levels of its original path; any
        // other type returns without listing.
        if(folderPathData == null) {
            mLinkedCurrentFolderPath.clear();
        }
        else {
            switch(folderPathData.mType) {
                case ItemFolderListAdapter.TYPE_QSYNC_FOLDER:
                    mLinkedCurrentFolderPath.clear();
                    mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync"));
                    break;
                case ItemFolderListAdapter.TYPE_TEAM_FOLDER:
                    mLinkedCurrentFolderPath.clear();
                    String originalPath = folderPathData.mFileItem.getOriginalPath();
                    String[] strNames = originalPath.split("/");
                    // Original paths that start with TAS_DEFAULT_PRE_LOCAL_PATH are cut at the
                    // first "/" found from index 7 on, and only the rest is split into levels.
                    if (folderPathData.mFileItem!=null && folderPathData.mFileItem.getOriginalPath() != null && !folderPathData.mFileItem.getOriginalPath().isEmpty() && folderPathData.mFileItem.getOriginalPath().startsWith(QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH)) {
                        String originalPathDebug = folderPathData.mFileItem.getOriginalPath();
                        int firstSlash = folderPathData.mFileItem.getOriginalPath().indexOf("/", 7);
                        originalPath = folderPathData.mFileItem.getOriginalPath().substring(firstSlash);
                        strNames = originalPath.split("/");
                    }
                    for (int index = 0; index < strNames.length; index++) {
                        if (strNames[index].length() > 0) {
                            mLinkedCurrentFolderPath.add(new FolderInfo("/" + strNames[index]));
                        }
                    }
                    break;
                default:
                    return;
            }
        }
        // Leaves multi-pick before switching folders, then resets paging and lists with operation
        // 0.
        if(currentPickMode != PickMode.MODE_SINGLE_PICK) {
            resetToSinglePickMode();
        }
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);
    }

    private void initViewComponents() {
        // currentPath becomes "/" when every level's real name is empty, which includes an empty
        // stack; otherwise it is the CommonResource current path. The host is told about the
        // folder, the action buttons get their tags, and the breadcrumbs are redrawn.
        String path = "";
        Iterator<FolderInfo> iter = mLinkedCurrentFolderPath.iterator();
        while (iter.hasNext()) {
            FolderInfo tmpInfo = iter.next();
            path = path + tmpInfo.getRealName();
        }
        if (path.equals("")) {
            currentPath = "/";
        } else {
            currentPath = CommonResource.getCurrentFolderPath();
        }

        initListView();

        if (mActivity != null) {
            ((NasFileListHD) mActivity).nasFolderChanged(currentPath);
        }
        setMultiButton();
        setEnable();
        setPath();
    }

    /**
     * Lists through the cache, with refreshFlag set for action 0; getFileListThreadWithoutCache
     * goes straight to the server and can suppress the progress dialog.
     */
    private void getFileListThread(int action) {
        getFileListThread(CommonResource.getCurrentFolderPath(), action, true, false, false);
    }

    private void getFileListThreadWithoutCache(int action, boolean silentMode) {
        getFileListThread(CommonResource.getCurrentFolderPath(), action, false, silentMode, false);
    }

    private void getFileListThread(String folderPath, int action, boolean downThread, boolean silentMode, boolean refreshFromServer) {
        // Only one listing runs at a time: the previous task and its offline refresh are cancelled
        // first. The folder path captured here is compared with the current path in onPostExecute,
        // so the result for a folder the user has since left is not shown.
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
            cancelOfflineRefresh();
        }

        mBackgroundTask = new BackgroundOperationTask(folderPath, null, action, refreshFromServer);
        mBackgroundTask.mSilentMode = silentMode;

        // Action 3 always lists the team-folder root, whether or not a cache is wanted.
        if (action == 3) {
            mBackgroundTask.execute(new String[]{"doListItemsInTeamFolderRoot"});
        } else {
            if(action == 0) {
                refreshFlag = true;
            }

            if (downThread == true) {
                mBackgroundTask.execute(new String[]{"doListItemsInCurrentPath"});
            } else {
                mBackgroundTask.execute(new String[]{"doListItemsInCurrentPathNoCache"});
            }
        }
    }

    private void showConfirmAddServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.appName);
        builder.setMessage(R.string.str_confirm_add_nas);
        builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // Saves the server from the activity into the saved server list with its
                    // modified time updated; failures are only logged.
                    QBW_ServerController sController = new QBW_ServerController(mActivity);
                    QCL_Server server = ((IServer) mActivity).getServer();
                    server.updateModifiedTime();
                    sController.newServer(server);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.show();
    }


    private void showConfirmDownloadAndOpenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.appName);
        builder.setMessage(R.string.str_confirm_video_download);
        builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
                    // Used for videos on firmware that cannot stream them: confirming fetches the
                    // file and opens it with an external player.
                    startOpenThread();
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel ,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        builder.show();
    }

    private void setEnable() {
        try {

            // At the share root, the filter bar is hidden.
            if (mLinkedCurrentFolderPath.size() > 0) {
                getResources();
            } else {
                getResources();
                setFilterLayoutEnable(false);
            }

            EditText filterEditTxt = (EditText)mRootView.findViewById(R.id.filter_edit);
            filterEditTxt.setCursorVisible(true);

            // For ToGoBox sessions, the battery is queried when the server isn't charging.
            checkFunctionEnable();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void setMultiButton() {
        ImageView delButton = (ImageView) mRootView.findViewById(R.id.multiDel);
        ImageView copyButton = (ImageView) mRootView.findViewById(R.id.multiCopy);
        ImageView moveButton = (ImageView) mRootView.findViewById(R.id.multiMove);
        ImageView downloadBtn = (ImageView) mRootView.findViewById(R.id.multiDownload);
        ImageView editMoreBtn = (ImageView) mRootView.findViewById(R.id.imageView_EditMoreButton);
        ImageView compressBtn = (ImageView) mRootView.findViewById(R.id.imageView_Compress);
        ImageView offlineBtn = (ImageView) mRootView.findViewById(R.id.imageView_Offline);
        ImageView removeOfflineBtn = (ImageView) mRootView.findViewById(R.id.imageView_Cancel_Offline);
        ImageView shareLinkBtn = (ImageView) mRootView.findViewById(R.id.imageView_ShareLink);
        ImageView streamingToBtn = (ImageView) mRootView.findViewById(R.id.imageView_StreamingTo);
        // Tags identify the multi-select action of each button
        delButton.setTag(MULTI_DEL);
        copyButton.setTag(MULTI_COPY);
        moveButton.setTag(MULTI_MOVE);
        downloadBtn.setTag(MULTI_DOWNLOAD);
        editMoreBtn.setTag(MULTI_MORE);
        compressBtn.setTag(MULTI_COMPRESS);
        offlineBtn.setTag(MULTI_OFFLINE);
        removeOfflineBtn.setTag(MULTI_CANCEL_OFFLINE);
        shareLinkBtn.setTag(MULTI_SHARE_LINK);
        streamingToBtn.setTag(MULTI_STREAMING_TO);

    }

    private void initListView() {
        // Shows the list layout and hides the notice layout; the three notice methods below do the
        // reverse.
        if (listViewLayout != null) {
            listViewLayout.setVisibility(ViewGroup.VISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(RelativeLayout.GONE);
        }

    }

    private void initNoFileNoticeView(){
        // Finds the layouts again before using them, so this notice works even if init hasn't
        // stored them yet.
        listViewLayout = (ViewGroup) mRootView.findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);

        int mediaFileNumber = 0;
        if (mFileList != null) {
            mediaFileNumber = mFileList.size();
        }
        TextView txtView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        txtView.setText(R.string.no_files_or_folders);
        if (listViewLayout != null) {
            listViewLayout.setVisibility(ViewGroup.GONE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    private void initNetworkErrorNoticeView(){
        int mediaFileNumber = 0;
        if (mFileList != null) {
            mediaFileNumber = mFileList.size();
        }
        TextView txtView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        txtView.setText(R.string.str_there_was_an_error_loading_the_current_folder);
        if (listViewLayout != null) {
            // On a network error the list is made INVISIBLE rather than GONE, so it keeps its
            // space in the layout.
            listViewLayout.setVisibility(ViewGroup.INVISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(RelativeLayout.VISIBLE);
        }
    }
    private void initCancelledNoticeView(){
        int mediaFileNumber = 0;
        if (mFileList != null) {
            mediaFileNumber = mFileList.size();
        }
        TextView txtView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        txtView.setText(R.string.cancel);
        // Unlike the other two notices, this one uses the layout fields without a null check.
        listViewLayout.setVisibility(ViewGroup.INVISIBLE);
        noticeTextViewLayout.setVisibility(RelativeLayout.VISIBLE);
    }
    private int getItemPositionInFileList(ArrayList<QCL_FileItem> mediaFileList, String type, String name) {
        // Returns the index of the entry named name, but only while every entry before it has the
        // given type; the first entry of another type ends the search with -1. For example, with
        // FOLDER_TYPE and [folderA, folderB, file], "folderB" gives 1 and any name after the file
        // gives -1.
        int itemPosition = 0;
        boolean searchResult = false;

        for (QCL_FileItem mediaFileData : mediaFileList) {
            if ((type == null && mediaFileData == null) || !mediaFileData.getType().equals(type)) {
                itemPosition = -1;
                break;
            }
            if (mediaFileData.getName() != null && mediaFileData.getName().equals(name)) {
                searchResult = true;
                break;
            }
            itemPosition++;
        }
        if (!searchResult) {
            itemPosition = -1;
            DebugLog.log(" - getItemPositionInFileList : " + name + " not found);");
        }
        return itemPosition;
    }

    private void setFileList(ArrayList<QCL_FileItem> mediaFileList, int action, boolean refreshItem, boolean silentMode, boolean refreshFromServer) {
        // Takes the given list as mFileList itself, without copying it, and counts folders and
        // files for the header. Only when action is above 0 does it rebuild the view and start the
        // offline-state refresh; callers pass the number of new items, so a page that added
        // nothing only updates the header, and an empty list changes nothing.
        mFileList = mediaFileList;
        try {
            if (mFileList != null && mFileList.size() > 0) {
                int folderNumber = 0;
                int fileNumber = 0;

                Iterator<QCL_FileItem> iter = mFileList.iterator();
                while (iter.hasNext()) {
                    QCL_FileItem item = iter.next();
                    if (CommonResource.isFolderType(item.getType())) {
                        folderNumber++;
                    } else {
                        fileNumber++;
                    }
                }

                updateFileListLayout(folderNumber, fileNumber);

                if (action > 0){
                    updateFolderView();
                    OfflineItemRefresh(refreshItem, silentMode, refreshFromServer);
                }
            }
        } catch (Exception e) {
            DebugLog.log("Exception: " + e.toString());
        }
    }

    /**
     * Builds the header on the UI thread, for example "3 folders, 1 file", using the singular
     * string for a count of 1.
     */
    private void updateFileListLayout(final int folderNumber, final int fileNumber) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String information = "";
                if (folderNumber > 0) {
                    information = folderNumber
                            + (folderNumber > 1 ? " " + mActivity.getResources().getString(R.string.folders) : " " + mActivity.getResources().getString(R.string.folder));
                    if (fileNumber > 0) {
                        information += ", " + fileNumber
                                + (fileNumber > 1 ? " " + mActivity.getResources().getString(R.string.files) : " " + mActivity.getResources().getString(R.string.file));
                    }
                } else if (fileNumber > 0) {
                    information = fileNumber
                            + (fileNumber > 1 ? " " + mActivity.getResources().getString(R.string.files) : " " + mActivity.getResources().getString(R.string.file));
                }
                    // If the server reports more items than are loaded, the header shows
                    // "loaded/total" plus the menu_more string, for example "500/1200", and
                    // tapping it loads the next page; otherwise tapping is disabled.
                    if (totalItem <= mFileList.size()){
                        mNumberofFiles.setText(information);
                        mNumberofFiles.setOnClickListener(null);
                        mNumberofFiles.setFocusable(false);
                    }else{
                        mNumberofFiles.setText(String.valueOf(folderNumber+fileNumber)+"/"+String.valueOf(totalItem)+", "+getString(R.string.menu_more));
                        mNumberofFiles.setOnClickListener(moreEvent);
                        mNumberofFiles.setFocusable(true);
                    }
                mNumberofFiles.setPadding(0,10,0,0);
            }
        });
    }

    private void updateFolderView() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilds every row from mFileList on the UI thread and keeps selection marks
                    // by row index. Share folders show their folder path, the Qsync entry the
                    // fixed label "Qsync", the team-folder root the accepted_team_folder string,
                    // and team sub-folders their title.
                    int currentpathSize = CommonResource.getCurrentFolderPathLinkedList().size();
                    boolean showRoot = currentpathSize > 0;
                    if(mFileList !=null) {
                        mFileListView.dropItemList();
                        int position = 0;
                        for (QCL_FileItem tmpItem : mFileList) {
                            String type = tmpItem.getType();
                            boolean itemSelected = getSelectItemPosition(position) != null;
                            if (CommonResource.isFolderTypeOnList(type)) {
                                mFileListView.addItem(0, tmpItem.getName(), true, showRoot, tmpItem, itemSelected);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB)) {
                                mFileListView.addItem(0, tmpItem.getTitle(), false, false, tmpItem, itemSelected);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC)) {
                                mFileListView.addItem(0, "Qsync", true, false, false, tmpItem, itemSelected);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM)) {
                                mFileListView.addItem(0, getString(R.string.accepted_team_folder), false, false, false, tmpItem, itemSelected);
                            } else if (type.equals(CommonResource.FOLDER_TYPE_SHARE_FOLDER)) {
                                mFileListView.addItem(0, tmpItem.getFolderPath(), true, showRoot, tmpItem, itemSelected);
                            } else {
                                mFileListView.addItem(1, tmpItem.getName(), true, true, tmpItem, itemSelected);
                            }
                            position++;
                        }
                        // The argument is true only for lists of at most 500 items.
                        mFileListView.notifyDataSetChanged(mFileList.size() <= 500);
                    }
                    mFileListView.setDisPlayMode(mListViewType ? 1 : 0);

                }
            });
    }

    private void OfflineItemRefresh(boolean refreshItem, boolean silentMode, boolean refreshFromServer) {
        // Refreshes the offline state of the shown list for the activity's server in the
        // background, reporting to the no-op mThreadCallback.
        offlineRefresh(true, mAtSearchResult, currentPath, mFileList, true, ((IServer) mActivity).getServer(), session, refreshFromServer, refreshItem, silentMode, mThreadCallback);
    }

    /**
     * A result of the advanced search page, tapped: the results are shown as the list's own search
     * shows them, and the tapped one is opened (a file) or entered (a folder) as a tap on its row.
     */
    public void openSearchResult(ArrayList<QCL_FileItem> results, int position) {
        // Passing results.size() as the action makes setFileList rebuild the view for any
        // non-empty result; position then indexes into results, which is now mFileList.
        mAtSearchResult = true;
        setFileList(results, results.size(), false, false, false);
        singleEvent.onItemClick(null, null, position, 0);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Needs AdapterContextMenuInfo to find the row; the FILE_DETAIL_CMD_* constants are
        // defined in the base class, and doFileDetailCommand runs the command for that row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        boolean isFolder = CommonResource.isFolderType(mFileList.get(position).getType());
        int action = 0;
        // Map the context menu item id to the file detail command
        switch (item.getItemId()) {
            case MODE_DELETE_FILE:
                action = FILE_DETAIL_CMD_DELETE;
                break;
            case MODE_COPY_FILE:
                action = FILE_DETAIL_CMD_COPY;
                break;
            case MODE_MOVE_FILE:
                action = FILE_DETAIL_CMD_MOVE;
                break;
            case MODE_RENAME_FILE:
                action = FILE_DETAIL_CMD_RENAME;
                break;
            case MODE_DOWNLOAD_FILE:
                action = FILE_DETAIL_CMD_DOWNLOAD;
                break;
            case MODE_ZIP_FILE:
                action = FILE_DETAIL_CMD_ZIP;
                break;
            case MODE_UNZIP_FILE:
                action = FILE_DETAIL_CMD_UNZIP;
                break;
            case MODE_SHARE_LINK_ITEM:
                action = FILE_DETAIL_CMD_SHARE_LINK;
                break;
            default:
                return false;
        }

        doFileDetailCommand(isFolder, position, action);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        QCL_Server server = ((IServer) mActivity).getServer();
        // handle item selection
        switch (item.getItemId()) {
            case R.id.action_view:
                viewTypeChanged(!mListViewType);
                break;
            case R.id.action_upload:
                enterUploadEvent.onClick(null);
                break;
            case  R.id.action_dlna:
                enterDLNAEvent.onClick(null);
                break;
            case R.id.action_advance_search:
                advancedSearchCancelEvent.onClick(null);
                break;
            case R.id.action_airplay:
                enterAirPlayEvent.onClick(null);
                break;
            case R.id.action_edit:
                // Edit enters multi-pick through the long-click path with no item, so the mode
                // starts with a count of 0. It does nothing while a mode is already active.
                if(mActionMode!=null){ break;}
                mMultiSelectFromMenu = true;
                View tmpView = new View(mActivity);
                tmpView.setTag(R.id.action_edit);
                mOnItemLongClickListener.onItemLongClick(0, null);
                break;
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
            case R.id.action_resync:
                SyncFileManager.getInstance(mActivity).ReScanFolderSync();
                break;
            case R.id.action_sorting:
                showSortingOptionMenu();
                break;
            case R.id.action_add_folder:
                enterAddFolderEvent.onClick(null);
                break;
            case R.id.action_media_route:
                mCastManager.showDevices(mActivity);
                break;
            // MENU_BACK_TO_SETTING is a plain id, not a resource id. It opens GlobalSettingsActivity
            // with the server under the "server" extra.
            case MENU_BACK_TO_SETTING:
                Intent intent = new Intent();
                intent.setClass(mActivity, GlobalSettingsActivity.class);
                intent.putExtra("server", server);
                startActivity(intent);

                break;
            default:
                break;
        }

        // The base class sees every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

	public boolean onBackKeyPressed(int keyCode)
	{
		// The search flag is copied to a local and cleared at once, so any back press leaves the
		// search state.
		boolean mAtSearchResult = this.mAtSearchResult;
		this.mAtSearchResult = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//check if current operator is multi select mode or not
			if(currentPickMode == PickMode.MODE_MULTI_PICK)
			{
				resetToSinglePickMode();
				startLoadingThumbnail();
				return true;
			}
			// Otherwise paging resets. With levels on the stack: the Qsync root clears the stack
			// and lists with operation 1; a team sub-folder drops its level and lists with 3; any
			// other folder drops its level and lists with 0. After a search the level is kept, so
			// back returns to the folder that was searched.
			showStart = 0;
			cacheCount =0;
			showCount =500;
			resumePosition = -1;
			if(!currentPath.equals("/") && !currentPath.equals(""))
			{
				resetToSinglePickMode();
			}
			//check folder stack size if it is 0, it means that it doesn't need to back to previous folder.
			if(mLinkedCurrentFolderPath.size() > 0)
			{
				FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
				if(currentFolderInfo != null)
				{
					String folderType = currentFolderInfo.getFolderType();
					refreshFlag = true;
					if(CommonResource.FOLDER_TYPE_QSYNC.equals(folderType))
					{
						mLinkedCurrentFolderPath.clear();
						getFileListThread(1);
					}
					else if(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB.equals(folderType)) {
						if(!mAtSearchResult){
							mLinkedCurrentFolderPath.removeLast();
						}
						getFileListThread(3);
					}else{
						if(!mAtSearchResult){
							mLinkedCurrentFolderPath.removeLast();
						}
						getFileListThread(0);
					}

					CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
				}
                return true;
			}
			else
			{
				// At the share root, the offline refresh is stopped and false lets the activity
				// handle back.
				cancelOfflineRefresh();
			}
		}
		return false;
	}
	@Override
	protected void sortingTypeChanged(int lastSortingType, int lastSortingDirection,
			int newSortingType, int newSortingDirection) {
		// Choosing the current sort again does nothing; a new sort is saved to the preferences
		// that the listing operations read and the list is refreshed.
		if(lastSortingType == newSortingType && lastSortingDirection == newSortingDirection){
			return;
		}

		SharedPreferences preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("file_list_sorting_type", newSortingType);
		editor.putInt("file_list_sorting_direction", newSortingDirection);
		editor.commit();
		this.enterRefreshEvent.onClick(null);
	}


	private void showUploadOptionMenu(){
		// Option indexes: 0 is the photo gallery, 1 a camera photo, 2 a video capture and 3 files
		// from device storage. Storage-based options need storage permission; when it was missing,
		// the tap ends after the request and the granted callback carries on, also starting the
		// file observer.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
		adapter.add(getResources().getString(R.string.select_dialog_upload_photo));
		adapter.add(getResources().getString(R.string.select_dialog_upload_camera));
		adapter.add(getResources().getString(R.string.select_dialog_upload_video_camera));
		adapter.add(getResources().getString(R.string.str_from_the_sd_card));
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QCL_Server SelServer = ((IServer)mActivity).getServer();
				ArrayList<Integer> mPermissionRequestList = new ArrayList<Integer>(){
					{
						add(200);
						add(130);
					}
				};
				switch(which){
					case 3:{
						boolean needCancelFileObserver = !DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
						DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								Intent intent = new Intent();
								intent.setClass(mActivity, UploadFilesActivity.class);
								intent.putExtra("MODE", 1);
								intent.putExtra("server",SelServer);
								startActivityForResult(intent, REQ_REFRESH_UI);	
								if(needCancelFileObserver){
									SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@3");
								}
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> permissions) {
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
							}
						});
						if(needCancelFileObserver){
							return;
						}
					}break;

					case 1:{
						boolean needCancelFileObserver = !DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
						// The camera options pass the list 200, 130 to checkPermission. A failed
						// camera check shows a toast and leaves mHasCamera at its previous value.
						DynamicPermissionManager.getInstance().checkPermission(mActivity, mPermissionRequestList, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								try{
									mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist() ? true : false;
								}catch (Exception e){
									DebugLog.log(e);
									Toast.makeText(mActivity,R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
								}
								if (mHasCamera) {
									Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
									// The capture target file comes from FileUploadController, and
									// its URI is kept in the static outputFileUri so
									// onActivityResult can upload the file after the capture.
									File file = FileUploadController.getCameraUploadFile(session, mActivity);
									outputFileUri = QCL_Uri.fromFile(file,mActivity,intent);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
									startActivityForResult(intent, REQ_TAKE_PICTURE);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).setMessage(R.string.no_camera_device).
											setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}
								if(needCancelFileObserver){
									SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@1");
								}
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> permissions) {
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
							}
						});
						if(needCancelFileObserver){
							return;
						}
					}break;

					case 2:{
						boolean needCancelFileObserver = !DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
						DynamicPermissionManager.getInstance().checkPermission(mActivity, mPermissionRequestList, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								try{
									mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist() ? true : false;
								}catch (Exception e){
									DebugLog.log(e);
									Toast.makeText(mActivity,R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
								}
								if (mHasCamera) {
									Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
									File file = FileUploadController.getVideoCameraUploadFile(session, mActivity);
									outputFileUri = QCL_Uri.fromFile(file,mActivity,intent);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
									startActivityForResult(intent, REQ_TAKE_VIDEO);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).setMessage(R.string.no_camera_device).
											setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}
								if(needCancelFileObserver){
									SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@2");
								}
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> permissions) {
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
							}
						});
						if(needCancelFileObserver){
							return;
						}
					}break;
					case 0:{
						// The gallery needs mounted external storage; otherwise a warning is
						// shown.
						if(CommonResource.isExternalStorageExist()){
							Intent intent = new Intent();
							intent.setClass(mActivity,UploadPhotoGalleryActivity.class);
							intent.putExtra("server",SelServer);
							startActivityForResult(intent, REQ_REFRESH_UI);
						}
						else
						{
							new AlertDialog.Builder(mActivity)
							.setCancelable(false).setTitle(R.string.warning)
							.setMessage(R.string.noExternalStorageMounted)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}})
							.create().show();
						}
						break;
					}
				}
				dialog.dismiss();
			}
		});
		AlertDialog mDialog = builder.create();
		mDialog.show();
	}

	private void showAirplayOptionMenu(){
		// Option indexes: 0 photos, 1 audio, 2 video, 3 control with an empty file list, 4 the web
		// page. The media options pass only the files of that type from the current listing and
		// warn when there are none.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
		adapter.add(getResources().getString(R.string.str_dialog_photo_file));
		adapter.add(getResources().getString(R.string.str_dialog_audio_file));
		adapter.add(getResources().getString(R.string.str_dialog_video_file));
		adapter.add(getResources().getString(R.string.str_dialog_airplay_control));
		adapter.add(getResources().getString(R.string.str_dialog_airplay_web));
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.str_dialog_title_airplay));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<QCL_FileItem> PlayFileList = new ArrayList<>();
				QCL_Server Server = ((IServer)mActivity).getServer();
				Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MultiMediaDeviceType", "Airplay");
				intent.putExtras(bundle);
				intent.putExtra("server",Server);

				switch (which) {
					case 3:
						MultiMediaDeviceActivity.setFileList(PlayFileList);
						startActivity(intent);
						break;
					case 0:
						PlayFileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
						if (PlayFileList.size() > 0) {
							MultiMediaDeviceActivity.setFileList(PlayFileList);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).
									setMessage(R.string.str_no_file_to_play).
									setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						}
						break;
					case 2:
						PlayFileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
						if (PlayFileList.size() > 0) {
							MultiMediaDeviceActivity.setFileList(PlayFileList);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).
									setMessage(R.string.str_no_file_to_play).
									setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						}
						break;
					case 1:
						PlayFileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
						if (PlayFileList.size() > 0) {
							MultiMediaDeviceActivity.setFileList(PlayFileList);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).
									setMessage(R.string.str_no_file_to_play).
									setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						}
						break;
					case 4:
						// getSSL() carries the separator; the AirPlay pages are on the web port, as
						// AirplayController's calls are.
						Uri uri = Uri.parse(session.getSSL()+session.getServerHost() + ":" + (session.getSSL().equals("https://") ? session.getQWebSSLPort() : session.getQWebPort()) + "/airplay/web/pc/login.pc.php");
						Intent goToAirplayWeb = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(goToAirplayWeb);
						break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog mDialog = builder.create();
		mDialog.show();
	}

    private void showDLNAOptionMenu() {
        // Same as the other renderer menu with type "DLNA" and four options; option 3 opens the
        // control screen with an empty file list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.str_dialog_title_dlna));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                ArrayList<QCL_FileItem> fileList = new ArrayList<>();
                QCL_Server server = ((IServer) mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "DLNA");
                intent.putExtras(bundle);
                intent.putExtra("server", server);

                switch (position) {
                    case 0:
                        fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                        if (fileList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(fileList);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.create().show();
                        }
                        break;

                    case 1:
                        fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                        if (fileList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(fileList);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.create().show();
                        }
                        break;

                    case 2:
                        fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                        if (fileList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(fileList);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.create().show();
                        }
                        break;

                    case 3:
                        MultiMediaDeviceActivity.setFileList(fileList);
                        startActivity(intent);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void checkInitialPage() {
        // Runs only for non-guest logins on servers that report isQGenie. On a worker it makes
        // sure a session exists, copies device info into static fields, and reads the "don't show
        // again" flags.
        if (mActivity == null)
            mActivity = getActivity();

        if (mActivity == null)
            return;

        final QCL_Server SelServer = ((IServer) mActivity).getServer();

        if (SelServer == null || !SelServer.isQGenie() || SelServer.isGuestLogin())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device's address is set from the signed-in session before the steps
                    // below ask the device; the file list may not have acquired it yet.
                    if (session == null) {
                        session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, new QBW_CommandResultController());
                    }
                    setQgenieInfo();

                    SharedPreferences sharedPreferences = ((NasFileListHD) mActivity).getSharedPreferences(
                            "qgenie_initial_setting", Context.MODE_PRIVATE);

                    boolean dontShowAgainWifiCheck = sharedPreferences.getInt("qgenie_dont_show_again_wifi", 0) != 0;
                    boolean dontShowAgainAdminCheck = sharedPreferences.getInt("qgenie_dont_show_again_admin", 0) != 0;

                    HashMap wlanInfo = Device.getWLANInfo();
                    String security = "";

                    if (wlanInfo != null && wlanInfo.get("wl_security_mode") != null) {
                        security = wlanInfo.get("wl_security_mode").toString();
                    }

                    ArrayList<String> array = new ArrayList<>();

                    // Open Wi-Fi security (mode "disabled") and a password equal to the literal
                    // compared below each add a setup step unless suppressed. Any step opens
                    // InitializePageActivity; with none, a battery level from 31 to 100, read with
                    // a 3 s timeout, allows the firmware check.
                    if (security.equalsIgnoreCase("disabled") && !dontShowAgainWifiCheck) {
                        array.add("setupWiFiSecurity");
                    }

                    if (SelServer.getPassword().equalsIgnoreCase("admin") && !dontShowAgainAdminCheck) {
                        array.add("setupAdminPw");
                    }

                    if (array.size() != 0) {
                        Intent intent = new Intent(mActivity, InitializePageActivity.class);
                        intent.putExtra("server", SelServer);
                        intent.putStringArrayListExtra("array", array);
                        startActivity(intent);
                    } else {
                        int baterryStatus = Device.getBaterryStatusWithTimeout(3000);
                        if (baterryStatus > 30 && baterryStatus <= 100) {
                            firmwareCheck();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log("Exception: " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Copies the session's host, ports and MAC into static fields on Device and Utilities, in the
     * calling thread. This is done only for admin sessions.
     */
    private void setQgenieInfo() {
        new Runnable() {

            @Override
            public void run() {
                if (session == null || (!session.isAdmin()))
                    return;

                Utilities.HostName = session.getServer().getName();
                Device.DriveIP = session.getServerHost();
                Utilities.HostPort = session.getPort();
                Device.DriveWebPort = session.getQWebPort();
                Device.DriveWebURL = "http://" + session.getServerHost();
                Device.DriveMacAddr = Utilities.getMacFromBssid(session.getServer().getMAC0());
            }
        }.run();
    }

    private void firmwareCheck() {
        // Offers an update only when both versions are non-empty and compareFirmwareVersion
        // reports the new one as higher. The "yes" label is on the negative button, which starts
        // the download; the positive button, labelled "no", just closes the dialog.
        final String currentFirmware = Device.getFirmwareVersion();

        new FirmwareUpdate(mActivity, true, new FinishFirmwareCheckListener() {
            @Override
            public void didFinishFirmwareCheck(final HashMap<String, String> firmwareInfo) {
                if (firmwareInfo == null)
                    return;

                String newFirmware = firmwareInfo.get("version");

                if (currentFirmware == null || currentFirmware.length() == 0)
                    return;

                if (newFirmware == null || newFirmware.length() == 0)
                    return;

                if (Utilities.compareFirmwareVersion(newFirmware, currentFirmware) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setCancelable(false);
                    builder.setMessage(String.format(getResources().getString(R.string.download_new_fw), currentFirmware, newFirmware));
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownloadFw(firmwareInfo);
                        }
                    });
                    builder.setPositiveButton(R.string.no, null);
                    builder.show();
                }
            }
        }).startAutoFirmwareCheck();
    }

    private void startDownloadFw(HashMap<String, String> firmwareInfo) {
        new FirmwareUpdate(mActivity).startDownloadFw(firmwareInfo);
    }

    public void ShowHideUpperMene(int visibility) {
        // Only stores the value; no view is changed here.
        showUpperMenu = visibility;
    }

    private void showMultiSelectMode(boolean isFilterMode) {
        if (mFileListView != null) {
            // The isFilterMode parameter receives pickModeClickProcess's isFromSearch argument;
            // true gives an initial count of 1, false a count of 0. The filter bar is hidden and
            // the support action mode started.
            mFileListView.setActionMode(true);
        }

        listViewForMultiParameterSetting();
        setFilterLayoutEnable(false);
        RelativeLayout filter_lyt = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
        filter_lyt.setVisibility(View.GONE);
        ShowHideUpperMene(View.GONE);
        mActionMode = ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
        selectCountChanged(isFilterMode ? 1 : 0);
    }

    private void showSingleSelectMode() {
        // Clears the selection and the offline marks. If a mode is active, its title and
        // select-all flag are reset before it is finished.
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        if (mActionMode != null) {
            mIsSelectAll = false;
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }
        try {
            ShowHideUpperMene(View.GONE);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void pickModeClickProcess(boolean isFilterMode, boolean isFromSearch) {
        // Does nothing on an empty list. Otherwise it flips between single and multi pick,
        // stopping thumbnails when entering multi pick, and hides the keyboard.
        if (mFileList == null || mFileList != null && mFileList.size() < 1) {
            return;
        }
        switch (currentPickMode) {
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(isFromSearch);
                stopLoadingThumbnail();
                break;
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                startLoadingThumbnail();
                break;
        }
        if (imm.isActive())
            imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
    }

    private void resetToSinglePickMode() {
        // On an empty list the pick mode is left unchanged.
        if (mFileList == null || mFileList != null && mFileList.size() < 1) {
            return;
        }
        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }

    private void setFilterLayoutEnable(boolean isEnable) {
        // Shows or hides the filter bar and asks the keyboard to follow, but only when the input
        // method is active.
        if (!isEnable) {
            RelativeLayout filter_lyt = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filter_lyt.setVisibility(View.GONE);
            if (imm.isActive())
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
        } else {
            RelativeLayout filter_lyt = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filter_lyt.setVisibility(View.VISIBLE);
            if (imm.isActive())
                imm.showSoftInput(((EditText) mRootView.findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void ShowSimpleDialog(Context context, String title, String msg) {
        QBU_DialogManagerV2.showMessageDialog(context, title, msg, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    private void updateUpperMenuStatus() {
        if (showUpperMenu == View.VISIBLE) {
            showUpperMenu = View.GONE;
        } else {
            showUpperMenu = View.VISIBLE;
        }
        ShowHideUpperMene(showUpperMenu);
    }

    private void startOpenThread() {
        // Expects singleEvent to have just built the dialog and openThread for currentFile.
        // downloadFlag is set before the thread starts so the worker fetches the file.
        fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
        fileName.setText(currentFile.getName());
        progress.setProgress(0);
        dialog.show();
        downloadFlag = true;
        ListController.isloading = true;
        if (openThread != null) {
            openThread.start();
        }
    }

    private void updateProgress() {
        // The bar's maximum is 100, set in singleEvent; each poll copies
        // ListController.getProgress into it.
        temp = ListController.getProgress();
        progress.setProgress(temp);
        if (downloadFlag) {
            progressHandler.postDelayed(update_progress, 300);
        }
    }

    private void getMimeTypes() {
        // Loads MIME types from res/xml/mimetypes. Parse and I/O errors are rethrown as
        // RuntimeException, and the parser is closed in either case.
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
     * Static setters and getter for the shared paging counters; the listing operations call
     * setTotal.
     */
    public static void setTotal(int total) {
        totalItem = total;
    }

    public static void setCacheCount(int icount) {
        cacheCount = icount;
    }

    public static int getCacheCount() {
        return cacheCount;
    }

    private void setPath() {
        // Fills up to four breadcrumb views from the display path, with the team-folder segment
        // replaced by its label. For "/a/b" (parts "", "a", "b") view 0 becomes the root button
        // and views 1 and 2 show "a" and "b", with the last not focusable; view 3 is invisible.
        // For "/a/b/c/d/e" the last four names show and the root button is hidden.
        int[] clickedTextView = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String folderPath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());

        String folderTitle;

        if (folderPath.contains("/.Qtf_TeamFolder")) {
            folderTitle = folderPath.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
            folderPath = folderTitle;
        }

        // The root path "/" splits to an empty array, which still makes view 0 the root button.
        if (folderPath == null || folderPath.length() <= 0) {
            folderPath = "/";
        }
        String[] titles = folderPath.split("/");

        for (int i = 0; i < clickedTextView.length; i++) {
            TextView pathTextView = (TextView) mRootView.findViewById(clickedTextView[i]);
            if (i == 0 || (titles.length > 0 && i < titles.length)) {
                pathTextView.setVisibility(View.VISIBLE);
                if (i < titles.length - 1) {
                    pathTextView.setFocusable(true);
                } else {
                    pathTextView.setFocusable(false);
                }
                if (clickedTextView.length < titles.length) {
                    pathTextView.setText(titles[i + (titles.length - clickedTextView.length)]);
                    if (i == 0) {
                        pathTextView.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);
                    }
                    if (i < clickedTextView.length - 1) {
                        pathTextView.setFocusable(true);
                    } else {
                        pathTextView.setFocusable(false);
                    }
                } else {//enough path field
                    if (i == 0) {
                        pathTextView.setText("/");
                        pathTextView.setVisibility(View.GONE);
                        pathTextView.setFocusable(false);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(true);
                        mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                    } else {
                        pathTextView.setText(titles[i]);
                    }
                }
                pathTextView.setOnClickListener(pathEvent);
            } else {
                pathTextView.setVisibility(View.INVISIBLE);
                pathTextView.setFocusable(false);
            }
        }
    }

    public interface FinishFirmwareCheckListener {
        void didFinishFirmwareCheck(HashMap<String, String> firmwareInfo);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class and the document-folder permission helper see every result first.
        super.onActivityResult(requestCode, resultCode, data);

        ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
        // Request 100 is the document-folder chooser; every other code is handled here.
        if (requestCode != ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER) {
            switch (requestCode) {
                case ACTIVITY_RESULT_VCARD:
                    // The imported vCard file is deleted once the contacts screen returns.
                    if (contactsImportFile !=null && contactsImportFile.exists()) {
                        contactsImportFile.delete();
                    }
                    break;
                case REQ_REFRESH_UI:
                    if (resultCode == Activity.RESULT_OK) {
                        mNeedRefresh = true;
                    }
                    break;
                case REQ_TAKE_PICTURE:
                case REQ_TAKE_VIDEO:
                    // A completed capture is uploaded into the current folder through
                    // SyncFileManager, a refresh is queued, and the transfer center opens: page
                    // type 3 when the upload went to a sync folder, 1 otherwise. A cancelled
                    // capture is silent; any other failure shows uploading_fail.
                    if (resultCode == Activity.RESULT_OK) {
                        QCL_File nFile = new QCL_File(mActivity, QCL_Uri.getPath(NasFileListFragment.outputFileUri));
                        if (nFile.exists()) {
                            if (mTransferManager != null) {
                                QCL_Server uploadServer = ((IServer) mActivity).getServer();
                                String path = CommonResource.getCurrentFolderDisplayPath();
                                QCL_FileItem fileItem = SyncUtils.genBasicFileItem(mActivity, null, false, CommonResource.getCurrentFolderPath(), QCL_Uri.getPath(NasFileListFragment.outputFileUri), path);
                                TransferStatusDefineValue.TypeCode code = SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("REQ_TAKE_VIDEO", mTransferManager, uploadServer, fileItem.getPath(), fileItem, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
                                mNeedRefresh = true;
                                int centerType = 1;
                                if (code == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) {
                                    centerType = 1;
                                } else if (code == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                                    centerType = 3;
                                }
                                Intent intent = new Intent();
                                intent.setClass(mActivity, TransferStatusCenterActivity.class);
                                intent.putExtra("intent_center_type", centerType);
                                intent.putExtra("server", uploadServer);
                                startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                        }
                    } else if (resultCode != Activity.RESULT_CANCELED) {
                        Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                    }
                    break;
                case REQ_REFRESH_LIST:
                    mNeedRefresh = true;
                    break;
                default:
                    break;
            }
        } else {
            ChooseFolderWithPermission.doRequestCodeChooseDocumentFolder(mActivity, mChooseFolder, mServer, requestCode, resultCode, data);
        }
    }

    // Code for support audio media with other apps
    private void streamingAudioWithOtherApps() {

        // Sends the viewer link of currentFile to another app with the MIME type from its name;
        // this uses currentFile, not the item argument of the caller.
        if(currentFile != null) {
            Intent streamIntent = new Intent(Intent.ACTION_VIEW);

            String temp =  currentFile.getPath().replace("func=download", "func=get_viewer");
            currentFile.setHttpPath(temp);

            Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), streamIntent);
            ConfigDebugToast.show(mActivity, "http Link: "+currentFile.getHttpPath(), Toast.LENGTH_LONG);

            streamIntent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
            startActivity(streamIntent);
        }
    }

    private void checkFunctionEnable() {
        if(session != null && session.isToGoBox()) {
            QCL_Server server = session.getServer();
            if (server != null && !server.isCharging()) {
                server.getBattery();
            }
        }
    }

    private void prepareSearchViewMenuItem(Menu menu) {
        // Adds the cast route button. The search view collapses and clears when it loses focus; on
        // submit, a valid name runs a search of the current folder through the next listing.
        if(mCastManager != null) {
            mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        }
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);


		if (searchMenuItem == null) return;

		final SearchView searchView = (SearchView) searchMenuItem.getActionView();

		if (searchView == null) return;

		// Initialize SearchView
		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setFocusable(true);
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					MenuItemCompat.collapseActionView(searchMenuItem);
					searchView.setQuery("", false);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItemCompat.collapseActionView(searchMenuItem);
				searchView.clearFocus();

				if (!QCL_NetworkCheck.networkIsAvailable( getActivity())) {

					Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				} else {

					if(CommonFunctions.validateFileName(query)){

						FilterList = true;
						filter_key = query;
						getFileListThread(0);
					}else{
						QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
					}


				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
    }

    private void selectCountChanged(int count) {
        // Does nothing without an action mode. The title shows the count, or nothing at zero, and
        // the menu is re-prepared. mIsSelectAll follows the count: with 12 items and 12 selected
        // it becomes true, with 11 false.
        if (mActionMode == null) return;
        mSelectCount = count;
        mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
        mActionMode.invalidate();
        if (mSelectCount == mFileCount) {
            mIsSelectAll = true;
        } else {
            mIsSelectAll = false;
        }
    }

    @Override
    protected void doFileDetailCommand(boolean isFolder, final int index, int command) {

        // The base class handles the command first; in advanced search mode nothing more is done
        // here.
        super.doFileDetailCommand(isFolder, index, command);

        if(CommonResource.isInAdvancedSearchMode()) return;

        switch(command) {
            case FILE_DETAIL_CMD_OPEN:
                singleEvent.onItemClick(null, null, index,0);
                break;
            // Commands that operate on the selected item and need the network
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
            case FOLDER_DETAIL_CMD_OFFLINE_BROWSING:
                if(!QCL_NetworkCheck.networkIsAvailable( getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                }else {
                    // Commands for one row resolve the row by index; an index outside the list
                    // ends the method. The path used is the item's search path when it has one,
                    // otherwise its target path.
                    final QCL_FileItem finalServerFile = (mFileList != null && index < mFileList.size())? mFileList.get(index) : null;
                    if(null == finalServerFile)
                        return;
                    final String finalPath = (finalServerFile.getSearchPath() != null && !finalServerFile.getSearchPath().equals("")) ? finalServerFile.getSearchPath() : finalServerFile.getTargetPath();
                    refreshFlag = true;
                    final QCL_Server finalSelServer = ((IServer) mActivity).getServer();

                    switch (command) {

                        case FILE_DETAIL_CMD_SHARE_LINK:
                                doShareLink(finalSelServer, finalPath, finalServerFile, index);
                            break;

                        case FILE_DETAIL_CMD_SHARE_FILE:
                            FileOperateManager.getInstance(mActivity).RemoteShareFile(mActivity, finalServerFile,session);

                            break;
                        case FILE_DETAIL_CMD_DOWNLOAD:
                                doDownloadFile(finalSelServer, finalPath, finalServerFile);

                            break;
                        case FILE_DETAIL_CMD_OPEN_IN:
                                doOpenInFile(finalSelServer, finalServerFile);

                            break;
                        case FILE_DETAIL_CMD_RENAME:
                                doRenameFile(finalPath, finalServerFile);

                            break;
                        case FILE_DETAIL_CMD_COPY:

                                doCopyFile(finalSelServer, finalPath, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_MOVE:

                                doMoveFile(finalSelServer, finalPath, finalServerFile);

                            break;
                        case FILE_DETAIL_CMD_DELETE:
                                doDeleteFile(finalPath, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_STREAM_IN:
                                doStreamIn(finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE:
                                doAddToTranscodeQueue(finalSelServer, finalPath, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE:
                                doRemoveFromTranscodeQueue(finalPath, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY:
                                doFromNASToAirPlay(finalSelServer, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_FROM_NAS_TO_DLNA:
                                doFromNASToDLNA(finalSelServer, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_ZIP:
                                doZipFile(finalSelServer, finalPath, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_UNZIP:
                            String filePath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
                            if (filePath.contains("/.Qtf_TeamFolder")) {
                                filePath = filePath.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
                            }
                                doUnZipFile(finalSelServer, finalPath, filePath, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_STREAMING_TO:
                                doStreamingTo(finalSelServer, finalServerFile);
                            break;
                        case FILE_DETAIL_CMD_SHARE_NOW:
                            FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity,finalPath,finalServerFile,session);
                            break;

                        case FILE_DETAIL_CMD_OFFLINE_BROWSING:
                            // Offline browsing asks for storage permission as singleEvent does; on
                            // grant the same command is replayed. An item already queued offline
                            // asks whether to cancel; otherwise checkFileForOffline returning true
                            // stops before it is marked.
                            final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                            DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {

                                @Override
                                public void onPermissionsGranted() {
                                    if (!hasStoragePermission) {
                                        doFileDetailCommand(isFolder, index, command);
                                        SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@5");
                                    }
                                }

                                @Override
                                public void onPermissionsDenied(ArrayList<Integer> list) {
                                    Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                                }
                            });
                            if (!hasStoragePermission) {
                                return;
                            }
                           final boolean isOfflineFileExist = mTransferManager.isFileInfoExist(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,finalSelServer,finalServerFile);
                            if (isOfflineFileExist) {
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        doOfflineBrowsing(isOfflineFileExist, "NasFileListFragment1", finalSelServer, finalPath, finalServerFile);
                                    }
                                }, null);
                            }else {
                                if (CommonResource.checkFileForOffline(mActivity, finalServerFile)) {
                                    return;
                                }
                                doOfflineBrowsing(isOfflineFileExist, "NasFileListFragment2", finalSelServer, finalPath, finalServerFile);
                            }
                            break;
                        case FILE_DETAIL_CMD_SHARE_TEAM_FOLDER:
                            doShareTeamFolder(finalSelServer, finalPath, finalServerFile);

                            break;
                        case FOLDER_DETAIL_CMD_OFFLINE_BROWSING:
                            // Folder offline works on a copy whose target path is the folder as a
                            // directory path and whose name is empty, which is how it is looked up
                            // among sync downloads.
                            final String destPath = SyncUtils.formatDir(SyncUtils.formatPath(finalPath, finalServerFile.getName()));
                            final QCL_FileItem finalFolderItem = new QCL_FileItem(finalServerFile);
                            finalFolderItem.setTargetPath(destPath);
                            finalFolderItem.setName("");
                            final boolean isOfflineExist= mTransferManager.isFileInfoExist(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,finalSelServer,finalFolderItem);
                            if (isOfflineExist) {
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        doOfflineBrowsingByFolder(destPath,isOfflineExist, finalSelServer, new IThreadComplete() {
                                            @Override
                                            public void onCompleted(Object object) {
                                                mIOnListItemListener.onListRefresh(true);
                                                if (mActivity != null) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mActivity != null) {
                                                                Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            }});
                                    }
                                }, null);
                            }else {
                                doOfflineBrowsingByFolder(destPath,isOfflineExist, finalSelServer, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object object) {
                                        // The completion value counts something the operation
                                        // reports; any value above 0 shows the folder-is-empty
                                        // notice.
                                        int count = (int) object;
                                        if (count > 0 && mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mActivity != null) {
                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    private void doDeleteFile(final String Desfolder, final QCL_FileItem serverFile){
        // Team-shared folders are unshared first, and doUnshareAndDeleteFolder then deletes them.
        // Anything else goes through doMultipleDeletion with one-entry lists, then a refresh is
        // queued for onResume.
        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete, serverFile.getName()), false, "", null, R.string.str_yes, R.string.str_no,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					try {
                        if (serverFile.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED)) {
                            doUnshareAndDeleteFolder(Desfolder, serverFile);
                        } else {
                            refreshFlag = true;
                            mNeedRefresh = true;
                            ArrayList<String> multiDeleteNames = new ArrayList<>();
                            multiDeleteNames.add(serverFile.getName());
                            ArrayList<String> multiDeletePaths = new ArrayList<>();
                            multiDeletePaths.add(Desfolder);
                            ArrayList<String> itemTypes = new ArrayList<>();
                            itemTypes.add(serverFile.getType());
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("multiDeletePaths", multiDeletePaths);
                            bundle.putStringArrayList("multiDeleteNames", multiDeleteNames);
                            bundle.putStringArrayList("itemTypes", itemTypes);
                            bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute("doMultipleDeletion");
                        }
					}
					catch (Exception e) {
						DebugLog.log(e);
					}
                }
        	},
            null
        );
    }//doDeleteFile

    private void doCopyFile(final QCL_Server server, final String Desfolder, final QCL_FileItem serverFile) {
        // Copy uses startActivity, while move uses startActivityForResult with REQ_REFRESH_LIST,
        // so only a move queues a refresh when the picker returns.
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", UploadFolderSelectorActivity.MODE_COPY_FILE).putExtra("filename", serverFile.getName()).putExtra("filepath", Desfolder).putExtra("fileType", serverFile.getType());
        startActivity(intent);
    }

    private void doMoveFile(final QCL_Server server, final String Desfolder, final QCL_FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", UploadFolderSelectorActivity.MODE_MOVE_FILE).putExtra("filename", serverFile.getName()).putExtra("filepath", Desfolder).putExtra("fileType", serverFile.getType());
        startActivityForResult(intent, REQ_REFRESH_LIST);
    }

    private void doRenameFile(String renamePath, QCL_FileItem serverFile){
        // Rejected names show a warning and end the click. Before renaming, the cached listing of
        // the folder is deleted; its file name is the URL-encoded path, so "/a b" becomes
        // "%2Fa+b".
        AlertDialog.Builder alert = new AlertDialog.Builder( mActivity );

        final EditText et = new EditText( mActivity );
        et.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        et.setSingleLine();
        final String old_item_name = serverFile.getName();
        et.setText(old_item_name);
        alert.setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int whichButton) {
                        String new_item_name = "";
                        new_item_name = et.getText().toString();
                        try {
                            if( !CommonFunctions.validateFileNameStartWith( new_item_name ) )
                            {
                                QBU_MessageDialog.show( mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char );
                                return;
                            }else if ( !CommonFunctions.validateFileName( new_item_name ) ){
                                QBU_MessageDialog.show( mActivity, R.string.warning, R.string.str_folder_name_is_empty );
                                return;
                            }

                            String cachePath =  mActivity.getCacheDir()+"/"+URLEncoder.encode(renamePath, "UTF-8");
                            CacheParse.deleteCache(cachePath);
                        }catch (UnsupportedEncodingException e){
                            DebugLog.log(e);
                        }
                        refreshFlag = true;
                        mNeedRefresh = true;

                        Bundle old_bundle = new Bundle();
                        old_bundle.putString("renamePath", renamePath); //renamePath
                        old_bundle.putString("renameOldFile", old_item_name); //rename old file
                        old_bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(new_item_name)); //rename new file
                        old_bundle.putString("itemTypes", serverFile.getType()); //item type
                        old_bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath()); //display_path
                        BackgroundOperationTask task = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), old_bundle);
                        task.execute("doRenamePath");
                        di.dismiss();
                    }
                })

                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });

        final AlertDialog renameDialog = alert.create();
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // The keyboard is forced visible once the field gains focus in the shown
                    // dialog.
                    renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        renameDialog.show();
    }

    private void doDownloadFile(QCL_Server server, String targetPath, QCL_FileItem item){
        // A file rejected by checkFile is not queued. An empty target path falls back to the
        // current folder, or the item's search path when it has one, and the download is queued
        // with the destination folder for that path.
        if(CommonResource.checkFile(mActivity,item)){
            return;
        }
        String targetDisplayPath = CommonResource.getCurrentFolderDisplayPath();
        if ((targetPath == null) || targetPath.equals("")) {
            targetPath = new String(CommonResource.getCurrentFolderPath());
            if(item.getSearchPath()!=null && item.getSearchPath().length()>0){
                targetPath = item.getSearchPath();
            }
        }

        item.setTargetPathAndDisplayPath( targetPath, targetDisplayPath );
        item.setDownloadDestPath(CommonResource.getDownloadDestFolderPath(mActivity, targetPath, session.getServer(),false));
        if(mTransferManager!=null){
            mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, new TransferTaskParam("doDownloadFile", TransferStatusDefineValue.ActionTodo.DOWNLOAD, server, item, item.getTargetPath(), TransferTaskParam.SyncType.NOT_SYNC));
        }
    }

    private void doShareLink(QCL_Server server, String targetPath, QCL_FileItem item, int position){
        // Sharing is refused for non-admin sessions on firmware below 4.1.0. The row's thumbnail
        // bitmap is passed along when the row is on screen; its child index is the position minus
        // the first visible position.
        if(!session.isAdmin() && !QCL_FirmwareParserUtil.validNASFWversion("4.1.0", session.getFirmwareVersion())){
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
            return;
        }
        Intent it = ShareLinkSettingExActivity.createIntent(mActivity, server, targetPath, item);
        int mIndex = position - mFileListView.getFirstVisibleItemPosition();
        View v = mFileListView.getChildAt(mIndex);
        ImageView image_view = (ImageView) v.findViewById(R.id.qbu_base_item_graph);
        if(image_view!=null){
            Bitmap bitmap = ((BitmapDrawable) image_view.getDrawable()).getBitmap();
            if(bitmap!=null){
                ShareLinkSettingExActivity.setFileImageBitmap(bitmap);
            }
        }
        startActivity(it);
    }

    private void doZipFile(QCL_Server server, String targetPath, QCL_FileItem item){
        // The archive name is the file name without its last extension, so "report.final.pdf"
        // becomes "report.final".
        if(item!=null){
            String zip_filename = item.getName();
            if(zip_filename!=null){
                ArrayList<String> zip_file_dir_list = new ArrayList<String>();
                zip_file_dir_list.add(item.getName());
                if(zip_filename.contains(".")){
                    int offset = zip_filename.lastIndexOf(".");
                    zip_filename = zip_filename.substring(0, offset);
                }
                Intent it = new Intent();
                it.setClass(mActivity, ZipSettingsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("zip_file_path", targetPath);
                bundle.putString("zip_file_name", zip_filename);
                bundle.putStringArrayList("zip_content_item_list", zip_file_dir_list);
                it.putExtras(bundle);
                it.putExtra("server", server);
                startActivityForResult(it, REQ_REFRESH_LIST);
            }
        }
    }

    private void doUnZipFile(QCL_Server server, String targetPath, String targetDisplayPath, QCL_FileItem item){
        if(item!=null){
            ArrayList<String> sourceFileList = new ArrayList<String>();
            sourceFileList.add(item.getName());
            Intent it = new Intent();
            it.setClass(mActivity, UnzipSettingsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("unzip_file_dest_path", targetPath);
            bundle.putString("unzip_file_dest_path_for_display", targetDisplayPath);
            bundle.putString("unzip_file_full_path_name", targetPath+"/"+item.getName());
            // For an item found by search, both destination keys are written again with the search
            // path, replacing the values put just before.
            if(item.getSearchPath()!=null && item.getSearchPath().length()>0){
                targetPath = item.getSearchPath();
            }
            bundle.putString("unzip_file_dest_path", targetPath);
            bundle.putString("unzip_file_full_path_name", targetPath+"/"+item.getName());
            bundle.putStringArrayList("unzip_content_item_list", sourceFileList);
            it.putExtras(bundle);
            it.putExtra("server", server);
            startActivityForResult(it, REQ_REFRESH_LIST);
        }
    }

    private void doOpenInFile(QCL_Server server, QCL_FileItem item){
        FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
        // Fetches the item with FileDetailDownloadFile using open mode 4.
        fileDetailDownloadFile.startDownloadFile(session, item, 4);
    }

    private void doStreamIn(QCL_FileItem item) {
        String itemtype = item.getType();
        if (itemtype.equals(CommonResource.AUDIO_TYPE)){
            if (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://")) {
                streamAudioWithOtherApps();
            }
        }else if (itemtype.equals(CommonResource.VIDEO_TYPE)){
            if (item.getPath().contains("http://")) {
                try {
                    CommonResource.startOnlineVideoStreamingProcess(mActivity, session, item);
                }catch (Exception e ){
                    DebugLog.log(e);
                    if(e.getMessage().contains("No Activity found to handle Intent")){
                        Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                    }
                    DebugLog.logE("error: "+ e.getMessage());
                }
            }
        }
    }

    private void doAddToTranscodeQueue(QCL_Server server, String targetPath, QCL_FileItem item) {
        //video transcode
        if( session != null && QCL_FirmwareParserUtil.validNASFWversion( "4.0.2", session.getFirmwareVersion() ) ){
            startActivityForResult(  VideoTranscodeSettingsActivity.createIntent( mActivity, server, session, targetPath, item ),
                    REQUEST_VIDEO_TRANSCODE_SETTINGS);
        }else{
            BackgroundVideoTranscodeTask bvtt = new BackgroundVideoTranscodeTask( mActivity, session, 3, targetPath, item.getName() );
            bvtt.execute();
        }
    }

    private void doRemoveFromTranscodeQueue(String targetPath, QCL_FileItem item) {
        //video transcode, remove
        BackgroundVideoTranscodeTask bvtt = new BackgroundVideoTranscodeTask( mActivity, session, 5, targetPath, item.getName() );
        bvtt.execute();
    }


    private void doFromNASToAirPlay(QCL_Server server, QCL_FileItem item) {
        // Opens the renderer screen for this one file; the list is handed over through a static
        // setter, not the intent.
        ArrayList<QCL_FileItem> mmFileList = new ArrayList<QCL_FileItem>();
        mmFileList.add(item);
        Intent it = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MultiMediaDeviceType", "Airplay");
        it.putExtras(bundle);
        it.putExtra("server", server);
        MultiMediaDeviceActivity.setFileList(mmFileList);
        startActivity(it);
    }

    private void doFromNASToDLNA(QCL_Server server, QCL_FileItem item) {
        ArrayList<QCL_FileItem> mmFileList = new ArrayList<QCL_FileItem>();
        mmFileList.add(item);
        Intent it = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MultiMediaDeviceType", "DLNA");
        it.putExtras(bundle);
        it.putExtra("server", server);
        MultiMediaDeviceActivity.setFileList(mmFileList);
        startActivity(it);
    }

    private void doStreamingTo(QCL_Server server, QCL_FileItem item) {
        // Any type other than audio or photo is treated as "video" for the renderer picker.
        String itemtype = item.getType();
        String isStreamType = "";
        if (itemtype.equals(CommonResource.AUDIO_TYPE)) {
            isStreamType = "audio";
        } else if (itemtype.equals(CommonResource.PHOTO_TYPE)) {
            isStreamType = "photo";
        } else {
            isStreamType = "video";
        }
        selectMediaItem.clear();
        selectMediaItem.add(item);

        MultiZoneUtil.showDMCListDlg(mActivity,session,((IServer)mActivity).getServer(), isStreamType, false,selectMediaItem, 0);
    }

    /**
     * Called by EventBus for QCL_MessageEvent; a message with what 6 leaves multi-pick and
     * anything else is ignored.
     */
    public void onEvent(QCL_MessageEvent event){
        if( event.message != null )
        {
            switch( event.message.what )
            {
                case 6:
                    resetToSinglePickMode();
            }
        }
    }
    private void showDMCListDlg(final String itemTypes, final boolean isMulitDevice){
        // Fetches the renderer list on a worker behind a waiting dialog. A key press on the dialog
        // sets the cancel flag; the result is then dropped and currentFile cleared. Otherwise the
        // dialog closes and showDMClistHandler gets the media type and the single-or-multi flag.
        mCancelClickItemGetDMCListProcess = false;
        String msg = mActivity.getResources().getString(R.string.connecting);

        mGetDMCListProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), msg, false, new GetDMCListProgressDlgOnKeyListener());
        mGetDMCListProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(session==null) {
                    currentFile = null;
                    return;
                }
                mRenderDeviceList.clear();
                ArrayList<QCL_RenderDeviceInfo> list = ListController.getDmcRenderlist(session,itemTypes);
                if (mCancelClickItemGetDMCListProcess) {
                    mCancelClickItemGetDMCListProcess = false;
                    currentFile = null;
                    return;
                }
                if (mGetDMCListProgressHandler != null) { mGetDMCListProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);}
                if (list.size() > 0) {
                    mRenderDeviceList.addAll(list);
                }
                Message msg = Message.obtain();
                if (msg == null) {
                    return;
                }
                msg.arg1 = isMulitDevice ? 1:0;
                msg.obj =itemTypes;
                showDMClistHandler.sendMessage(msg);
            }
        }).start();
    }

    public class GetDMCListProgressDlgOnKeyListener implements DialogInterface.OnKeyListener
    {
        /**
         * Any key sets the cancel flag; returning false still lets the dialog handle the key.
         */
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            mCancelClickItemGetDMCListProcess = true;
            return false;
        }

    }

    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener
    {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
            // Any key cancels the pending cast playback and clears currentFile.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }

    }
    private void showWaitCastProcessDlg(String imageType)
    {
        // Records the media type and shows the connecting dialog;
        // BaseChromecastListener.onRemoteMediaInvoke dismisses it and continues.
        mSelectItemType = imageType;
        mCancelClickItemCastProcess = false;
        String msg = mActivity.getResources().getString(R.string.connecting);
        mCastProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(getActivity(), msg, false, new ProgressDlgOnKeyListener());
        mCastProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
    }

    private void doShareTeamFolder(QCL_Server server, String targetPath, QCL_FileItem item) {
        // With the cluster-capable sync version, the folder is first checked for sharability;
        // otherwise its share info is requested directly.
        if(SyncUtils.isUseQsyncClustor(server.getQsyncVersion())){
            doIsShareFolderCanBeShared(item);
        }else{
            doGetShareFolderInfoOperation(item);
        }
    }

    private void streamAudioWithOtherApps()
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Same as streamingAudioWithOtherApps, but started for a result with
        // REQUEST_STREAMING_EXTERNAL_PLAYER.
        String remoteURI = currentFile.getPath().replace("func=download", "func=get_viewer");
        currentFile.setHttpPath(remoteURI);
        Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), intent);
        ConfigDebugToast.show( mActivity, "http Link: " + currentFile.getHttpPath(), Toast.LENGTH_LONG );
        intent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
        startActivityForResult(intent,REQUEST_STREAMING_EXTERNAL_PLAYER);
    }

    @Override
    public void onFileInfoClick(boolean isDir, final int position, final QCL_FileItem item, Drawable drawable, QCL_Server cur_server, QCL_Session cur_session) {
        ((NasFileListHD) mActivity).notifyFileInfoClick( getFragmentUniqueID(),  isDir, position, item, drawable, cur_server, cur_session,3);
    }

    private void stopLoadingThumbnail(){
        if(session!= null && session.isToGoBox()){
            stopLoadingThumb = true;
        }
    }
    private void registerEjectBroadcastEvent()
    {
        // Registers on a worker, only for admin ToGoBox sessions, and from Android O on with the
        // RECEIVER_NOT_EXPORTED overload.
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                if(session!=null && session.isToGoBox() && session.isAdmin())
                {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction("eject_storage");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        getActivity().registerReceiver(ejectBroadcast, filter, Context.RECEIVER_NOT_EXPORTED);
                    else
                        getActivity().registerReceiver(ejectBroadcast, filter);
                    mEjectRegistered = true;
                }
            }
        });
        thread.start();
    }
    private void unregisterEjectBroadcastEvent()
    {
        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Only a receiver that was actually registered is unregistered; unregistering a
                // receiver that was never registered throws IllegalArgumentException.
                if(mEjectRegistered)
                {
                    mEjectRegistered = false;
                    getActivity().unregisterReceiver(ejectBroadcast);
                }
            }
        });
        thread.start();
    }

    private void gotoPhotoPlayer() {
        // Needs currentFile; the photo list was set beforehand by singleEvent.
        if(currentFile==null){
            return;
        }
        Intent photoPlayerIntent = new Intent();
        photoPlayerIntent.putExtra("server",  ((IServer) mActivity).getServer() );
        photoPlayerIntent.putExtra("session",  session);
        photoPlayerIntent.setClass(mActivity, PhotoPlayerActivity.class);
        startActivity(photoPlayerIntent);
    }

    private void gotoAudioPlayer() {
        if(currentFile==null){
            return;
        }
        // If the same audio is already loaded, the player screen is brought to the front.
        // Otherwise every audio file in the listing becomes the playlist, starting at currentFile,
        // and playback starts before the screen opens.
        String configName = "";
        QCL_Server server = ((IServer) mActivity).getServer();
        if(server!=null){
            configName = server.getUniqueID();
        }else if(session!=null && session.getServer()!=null){
            configName = session.getServer().getUniqueID();
        }
        if(mAudioPlayerManager != null && mAudioPlayerManager.iSamesAudio(currentFile)){
            Intent audioPlayerIntent = new Intent( mActivity, AudioPlayerActivity.class );
            audioPlayerIntent.putExtra("server",  server );
            audioPlayerIntent.putExtra("session",  session);
            audioPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            audioPlayerIntent.putExtra("issameaudio", true);
            startActivity( audioPlayerIntent );
        }else{
            ArrayList<QCL_FileItem> audio_array_list = ListController.getAudioList(mFileList);
            AudioPlayerActivity.setAudioList(audio_array_list,currentFile);
            if(mAudioPlayerManager != null){
                mAudioPlayerManager.playbackSongList(audio_array_list, currentFile, mCastManager.isApplicationConnected(), configName, 3);
            }
            Intent audioPlayerIntent = new Intent();
            audioPlayerIntent.setClass( mActivity, AudioPlayerActivity.class );
            audioPlayerIntent.putExtra("server",  server);
            audioPlayerIntent.putExtra("session",  session);
            audioPlayerIntent.putExtra("issameaudio", false);
            startActivity( audioPlayerIntent );
        }

    }

    private void doIsShareFolderCanBeShared(QCL_FileItem item) {

        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING){
            return;
        }


        String tempSearchPath = new String(CommonResource.getCurrentFolderPath());

        if(item!=null && item.getSearchPath()!=null && item.getSearchPath().length() > 0){
            tempSearchPath = item.getSearchPath();
        }
        tempSearchPath += item.getName();


        String sharedFolder = tempSearchPath;

        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder().
                setFolderPath(sharedFolder).build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskIsShareFolderCanBeSharedCallback);

        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.IS_SHARE_FOLDER_CAN_SHARE);

    }

    private void doGetShareFolderInfoOperation(QCL_FileItem item) {

        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING){
            return;
        }

        String tempSearchPath = new String(CommonResource.getCurrentFolderPath());

        if(item!=null && item.getSearchPath()!=null && item.getSearchPath().length() > 0){
            tempSearchPath = item.getSearchPath();
        }
        tempSearchPath += item.getName();


        String sharedFolder = tempSearchPath;

        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder().
                setFolderPath(sharedFolder).build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);

        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_SHARE_FOLDER_INFO);

    }

    private void doUnshareAndDeleteFolder(final String delDir, final QCL_FileItem fileItem) {

        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING){
            return;
        }

        String sharedFolder = fileItem.getTargetPath() + fileItem.getName();

        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder().
                setFolderPath(sharedFolder).build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, new TeamFolderOperationTaskCallback() {

            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {

                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                String folderPath = result.getTeamFolderInfo().getFolderPath();

                if(result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS){
                    try
                    {
                        Bundle extras = new Bundle();
                        refreshFlag = true;
                        mNeedRefresh = true;
                        ArrayList<String> multiDeleteNames = new ArrayList<String>();
                        multiDeleteNames.add(fileItem.getName());
                        ArrayList<String> multiDeletePaths = new ArrayList<String>();
                        multiDeletePaths.add(delDir);
                        ArrayList<String> multiDeleteType = new ArrayList<String>();
                        multiDeleteType.add(fileItem.getType());
                        extras.putStringArrayList("multiDeletePaths", multiDeletePaths);
                        extras.putStringArrayList("multiDeleteNames", multiDeleteNames);
                        extras.putStringArrayList("itemTypes", multiDeleteType);
                        extras.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                        BackgroundOperationTask bgrTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), extras);
                        bgrTask.execute("doMultipleDeletion");

                    }catch(Exception e)
                    {
                        DebugLog.log(e);
                    }
                }else if(result.getActionResult() == TeamFolderOperationAsyncTask.FOLDER_UNAVAILABLE){
                    String message = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
            }
        });

        mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER_BY_DIR);

    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_nas_file_list;
    }

    @Override
    protected String getFragmentUniqueID() {
        return "NasFileListFragment";
    }

    /**
     * Rebuilds the stack from an absolute path: "home" is skipped and ".Qsync" becomes a Qsync
     * level. For example, "/home/.Qsync/photos" gives "/home/.Qsync", shown as "/Qsync", then
     * "/photos". A null path or one of length 1 clears to the root. Listing starts only when an
     * activity is attached.
     */
    void showPath(String path) {
        mRootPath = path;

        if (mRootPath != null) {
            if (mRootPath.length() > 1) {
                String[] strArray = mRootPath.split("/");
                mLinkedCurrentFolderPath.clear();
                for (int i = 1; i < strArray.length; i++) {

                    if (strArray[i].equals(".Qsync")) {
                        mLinkedCurrentFolderPath.add(new FolderInfo("/home/" + strArray[i],
                                "/Qsync", CommonResource.FOLDER_TYPE_QSYNC));
                    } else if (strArray[i].equals("home")) {
                        continue;
                    } else {
                        mLinkedCurrentFolderPath.add(new FolderInfo("/" + strArray[i]));
                    }
                }
            } else {
                mLinkedCurrentFolderPath.clear();
            }
        } else {
            mLinkedCurrentFolderPath.clear();
        }

        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        if (mActivity == null)
            return;

        getFileListThread(0);
    }

    private void enteringTeamFolder(QCL_FileItem item) {
        // Pushes the team-folder root with its label as display name and lists it with operation
        // 3.
        FolderInfo tempFolderInfo = new FolderInfo("/" + item.getName(), "/" + getString(R.string.accepted_team_folder),
                CommonResource.FOLDER_TYPE_QSYNC_TEAM);
        mLinkedCurrentFolderPath.add(tempFolderInfo);
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(3);
    }

    private void enteringQsyncFolder(QCL_FileItem item) {
        FolderInfo tempFolderInfo = new FolderInfo("/home/.Qsync", "/Qsync", CommonResource.FOLDER_TYPE_QSYNC);
        mLinkedCurrentFolderPath.add(tempFolderInfo);
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);
    }

    private void enteringRootFolder(QCL_FileItem item) {

        // A share folder is pushed by its folder path and listed with operation 1.
        String selectionName = item.getFolderPath();

        FolderInfo tempInfo = new FolderInfo("/" + selectionName);
        mLinkedCurrentFolderPath.add(tempInfo);
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(1);
    }

    private void startLoadingThumbnail() {
    }

    @Override
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Single-delete-request task kept for reference. It registers a background delete task both
     * when the request fails (with status forced to FAILED) and when it succeeds; on success it
     * also clears the folder cache and the offline and synced records of each name. It ends by
     * opening the task list.
     */
    @Deprecated
    public class AsyncMultiDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
        private NasDaemonTaskState result = new NasDaemonTaskState();
        private ArrayList<String> mPaths;
        private ArrayList<String> mNames;

        public AsyncMultiDeleteTask(ArrayList<String> names, ArrayList<String> paths) {
            mNames = names;
            mPaths = paths;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                showProgressDialog(true, false, true, null);
            } catch (Exception ex) {
                DebugLog.log(ex);
                cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... args) {

            try {
                result = ListController.multiDelete(session, mPaths.get(0), mNames, mNames.size(), null);

                if (result.getStatus() != NasDaemonTaskState.STATUS_SUCCESS && result.getStatus() != NasDaemonTaskState.STATUS_PROCESSING){
                    result.setStatus(NasDaemonTaskState.STATUS_FAILED);
                    BackgroundDeleteTask taskmgr = new BackgroundDeleteTask.Builder()
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(result.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(result)
                            .build();
                    BackgroundTaskManager.getInstance().add(taskmgr);
                } else {
                    BackgroundDeleteTask taskmgr = new BackgroundDeleteTask.Builder()
                            .setSession(session)
                            .setStartTime(QCL_HelperUtil.getDateTimeNow())
                            .setPid(result.getPid())
                            .setSource(mPaths.get(0))
                            .setFileList(mNames)
                            .setState(result)
                            .build();
                    BackgroundTaskManager.getInstance().add(taskmgr);

                    CacheParse.deleteCache(mActivity.getCacheDir() + "/"
                            + URLEncoder.encode(mPaths.get(0), "UTF-8"));
                    QCL_Server srv = session.getServer();
                    for (String name : mNames) {
                        SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, mPaths.get(0), name, srv, true);
                        SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(mPaths.get(0), name, srv);
                    }
                }

            } catch (Exception ex) {
                DebugLog.log(ex);
            }

            return result;
        }

        @Override
        protected void onCancelled() {
            showProgressDialog(false, true, false, null);

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(NasDaemonTaskState result) {
            super.onPostExecute(result);
            showProgressDialog(false, true, false, null);

            Intent it = new Intent(mActivity,BackgroundTaskListActivity.class);
            startActivity(it);
        }

    }

    public class BaseChromecastListener extends MediaCastListenerImpl {

        @Override
        public void onRemoteMediaInvoke() {
            // Resumes a tap that waited for the cast connection unless it was cancelled or
            // currentFile is gone; otherwise it clears the cancel flag so the next tap starts
            // clean.
            if(mConnectCastManually && !mCancelClickItemCastProcess && currentFile != null){
                if (mCastProgressHandler!=null)
                {
                    mCastProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                }

                if (mSelectItemType.equals(CommonResource.PHOTO_TYPE)) {
                    gotoPhotoPlayer();
                } else if (mSelectItemType.equals(CommonResource.VIDEO_TYPE)) {
                    CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);
                } else if (mSelectItemType.equals(CommonResource.AUDIO_TYPE)) {
                    gotoAudioPlayer();
                }
            } else {
                mCancelClickItemCastProcess = false;
            }
        }

        @Override
        public void onDeviceConnected(CastDevice castDevice) {
            // Manual connection hides the output-device menu and switches the photo player to cast
            // output; disconnection reverses both. updateActionbarIcon refreshes the toolbar
            // either way.
            mConnectCastManually = true;
            if (mMultiZoneManager!=null) {
                mMultiZoneManager.setCanShowDeviceOutputMenu(false);
            }
            // As on the folder sync screen, the players cast while the device is connected.
            if (mPhotoPlayerManager != null) {
                mPhotoPlayerManager.setOutputMode(AudioPlayerService.OUTPUTMODE_CHROMECAST);
            }
            updateActionbarIcon();
        }

        @Override
        public void onDeviceDisconnected(){
            mConnectCastManually = false;
            if (mMultiZoneManager!=null) {
                mMultiZoneManager.setCanShowDeviceOutputMenu(true);
            }
            if (mPhotoPlayerManager != null) {
                mPhotoPlayerManager.setOutputMode(AudioPlayerService.OUTPUTMODE_STREAMING);
            }
            updateActionbarIcon();
        }
    }

    /**
     * Collects the checked rows, then runs the chosen MULTI_* action on the UI thread. For each
     * checked row it records name, type, item and folder: the search path when there is one,
     * otherwise the current folder.
     */
    private class MultiEventThread extends Thread implements IThreadCallback {

        private ArrayList<QCL_FileItem> items = new ArrayList<QCL_FileItem>();
        private String originaCompressFilename;
        private int mAction = 0;
        /**
         * Captured when the thread object is built, so later selection changes don't affect this
         * run.
         */
        private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
        private ArrayList<String> name = new ArrayList<String>();
        private ArrayList<String> paths = new ArrayList<String>();
        private ArrayList<String> typeList = new ArrayList<String>();

        public void backgroundTaskCmdResult(int paramInt1, int paramInt2, NasDaemonTaskState state, Bundle data) {
        }

        private Runnable mUiRunnable = new Runnable() {
            @Override
            public void run() {
                onThreadCompletedUI();
                QCL_Server SelServer = ((IServer) NasFileListFragment.this.mActivity).getServer();

                // If nothing was selected, no action runs.
                if (name.size() <= 0)
                    return;
                DebugLog.log(String.format("[SYNC] - On NasFileList Menu Operation, action:%s", mAction));
                switch (mAction) {
                case MULTI_DEL: // delete
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Deletion is confirmed with the number of selected items. Multi-pick is left
                    // in the finally block whether or not the task starts.
                    QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete_multiselect, paths.size()), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                refreshFlag = true;
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("multiDeletePaths", paths);
                                bundle.putStringArrayList("multiDeleteNames", name);
                                bundle.putStringArrayList("itemTypes", typeList);
                                bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());

                                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute(new String[] {
                                        "doMultipleDeletion"
                                });
                            } catch (Exception e) {
                                DebugLog.log(e);
                            } finally {
                                resetToSinglePickMode();
                            }
                        }
                    }, null);
                    break;

                case MULTI_MOVE: {
                    // pick the destination folder (function 5)
                    Intent intent = new Intent();
                    intent.setClass(NasFileListFragment.this.mActivity, UploadFolderSelectorActivity.class);
                    intent.putExtra("server", SelServer);
                    // The destination picker gets the name, path and type lists as extras.
                    intent.putExtra("function", UploadFolderSelectorActivity.MODE_MULTIMOVE_FILE).putExtra("filename", name).putExtra("filepath", paths).putExtra("fileType", typeList);
                    startActivity(intent);
                    break;
                }

                case MULTI_COPY: {
                    // pick the destination folder (function 4)
                    Intent intent = new Intent();
                    intent.setClass(NasFileListFragment.this.mActivity, UploadFolderSelectorActivity.class);
                    intent.putExtra("server", SelServer);
                    intent.putExtra("function", UploadFolderSelectorActivity.MODE_MULTICOPY_FILE).putExtra("filename", name).putExtra("filepath", paths).putExtra("fileType", typeList);
                    startActivity(intent);
                    break;
                }

                case MULTI_DOWNLOAD: // download
                    // If the download folder isn't available, nothing is queued and multi-pick
                    // stays on.
                    if (!CommonResource.checkDownloadFolderAvailable(mActivity)) {
                        break;
                    }
                    // The thread is kept in the field and replaced once it has ended. While it is still alive,
                    // further download requests are ignored rather than starting a second one.
                    if (multiDownloadInitialThread == null || multiDownloadInitialThread.getState() == Thread.State.TERMINATED) {
                        multiDownloadInitialThread = new MultiDownloadTaskThread(SelServer);
                    }
                    if (!multiDownloadInitialThread.isAlive()) {
                        CommonResource.showLoadingProgressDialog(mActivity, false, false);
                        multiDownloadInitialThread.start();
                    }
                    break;

                case MULTI_STREAMING_TO:

                    // streaming to a media renderer
                    selectMediaItem.clear();
                    // Each media type sets one bit: audio 1, photo 2, video 4; other types are
                    // dropped from the selection. A single type opens the renderer picker
                    // directly; a mix, for example audio plus video giving 5, first asks which
                    // type to stream.
                    int localDeviceZone = 0;
                    int audioFilecount = 0;
                    int photoFileCount = 0;
                    int videoFileCount = 0;
                    for (int i = 0; i < items.size(); i++) {
                        String type = items.get(i).getType();
                        if (type.equals(CommonResource.AUDIO_TYPE)) {
                            audioFilecount += 1;
                            localDeviceZone = localDeviceZone | 1;
                            selectMediaItem.add(items.get(i));
                        } else if (type.equals(CommonResource.PHOTO_TYPE)) {
                            photoFileCount += 1;
                            localDeviceZone = localDeviceZone | 2;
                            selectMediaItem.add(items.get(i));
                        } else if (type.equals(CommonResource.VIDEO_TYPE)) {
                            videoFileCount += 1;
                            localDeviceZone = localDeviceZone | 4;
                            selectMediaItem.add(items.get(i));
                        }
                    }
                    String localStreamingTitle = getActivity().getResources().getString(R.string.streaming_to);
                    switch (localDeviceZone) {
                        case 0:
                            QBU_DialogManagerV2.showMessageDialog(getActivity(), localStreamingTitle, mActivity.getResources().getString(R.string.only_support_media_type));
                            break;
                        case 1:
                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(),
                                    "audio", true, selectMediaItem, 0);
                            break;
                        case 2:
                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(),
                                    "photo", true, selectMediaItem, 0);
                            break;
                        case 4:
                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(),
                                    "video", true, selectMediaItem, 0);
                            break;
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<>();
                            String strAudio = mActivity.getResources().getString(R.string.str_dialog_audio_file);
                            String strVideo = mActivity.getResources().getString(R.string.str_dialog_video_file);
                            String strPhoto = mActivity.getResources().getString(R.string.str_dialog_photo_file);
                            if (audioFilecount > 0) {
                                HashMap<String, String> storageNameHM = new HashMap<>();
                                storageNameHM.put("item_master_info", strAudio);
                                arrayChoiceList.add(storageNameHM);
                            }
                            if (videoFileCount > 0) {
                                HashMap<String, String> storageNameHM = new HashMap<>();
                                storageNameHM.put("item_master_info", strVideo);
                                arrayChoiceList.add(storageNameHM);
                            }
                            if (photoFileCount > 0) {
                                HashMap<String, String> storageNameHM = new HashMap<>();
                                storageNameHM.put("item_master_info", strPhoto);
                                arrayChoiceList.add(storageNameHM);
                            }
                            QBU_DialogManagerV2.showMultiItemDialog(NasFileListFragment.this.getActivity(), mActivity.getResources().getString(R.string.only_support_one_type_type),
                                    arrayChoiceList, false, false, null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            QBU_DialogMgr.getInstance().closeDialog();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            int position = 0;
                                            QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                                            if (holder != null) {
                                                position = holder.position;
                                            }
                                            QBU_DialogMgr.getInstance().closeDialog();

                                            String selectedType;
                                            if (arrayChoiceList.get(position).containsValue(strAudio)) {
                                                selectedType = "audio";
                                            } else if (arrayChoiceList.get(position).containsValue(strVideo)) {
                                                selectedType = "video";
                                            } else {
                                                selectedType = "photo";
                                            }

                                            // Only the photo choice is mapped to
                                            // CommonResource.PHOTO_TYPE; the "audio" and "video"
                                            // strings are compared with the item types as they
                                            // are.
                                            if (selectedType.equals("photo")) {
                                                selectedType = CommonResource.PHOTO_TYPE;
                                            }

                                            ArrayList<QCL_FileItem> tempArray = new ArrayList<>();
                                            tempArray.addAll(selectMediaItem);
                                            selectMediaItem.clear();
                                            for (int i = 0; i < tempArray.size(); i++) {
                                                if (tempArray.get(i).getType().equals(selectedType)) {
                                                    selectMediaItem.add(tempArray.get(i));
                                                }
                                            }
                                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity)
                                                    .getServer(),
                                                    selectedType, true, selectMediaItem, 0);
                                        }
                                    });
                            break;
                    }
                    break;
                case MULTI_COMPRESS: // compress
                    if (name != null && name.size() > 0) {
                        // The archive name is the first collected name, in checkList key order,
                        // without its last extension.
                        String zipFileName = originaCompressFilename.contains(".") ? originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf(".")) : originaCompressFilename;
                        Intent intent = new Intent();
                        intent.setClass(NasFileListFragment.this.mActivity, ZipSettingsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("zip_file_path", CommonResource.getCurrentFolderPath());
                        bundle.putString("zip_file_name", zipFileName);
                        bundle.putStringArrayList("zip_content_item_list", name);
                        intent.putExtras(bundle);
                        intent.putExtra("server", SelServer);
                        startActivity(intent);
                    }
                    break;
                case MULTI_OFFLINE: // set offline

                    // Hashtable contains all items set as offline flag
                    Hashtable<Integer, Byte> offlineTable = getItemAsOfflinePosition();
                    boolean bEnableSetOffline = offlineTable.contains((byte) 2);
                    boolean hasEnable = isContainsItemNotSelected();
                    resetToSinglePickMode();

                    if (bEnableSetOffline) {
                        final ArrayList<String> FolderFileMixIsOfflineList = new ArrayList<>();

                        for (QCL_FileItem myitem : items) {
                            // Folders are given as directory paths via formatDir, and files as
                            // target path plus name.
                            final String strSelectedItemPath = CommonResource.isFolderType(myitem.getType()) ? SyncUtils.formatDir((myitem.getTargetPath() + myitem.getName())) : myitem.getTargetPath() + myitem.getName();
                            if (!FileDetailsController.isOfflineBrowsingFile(mActivity, myitem, mServer)) {
                                // need to add to worklist
                                FolderFileMixIsOfflineList.add(strSelectedItemPath);
                            }
                        }
                        if (FolderFileMixIsOfflineList.size() == 0) {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                            return;
                        } else {
                            doOfflineBrowsingByFolderFileMix(FolderFileMixIsOfflineList, false, SelServer, new IThreadComplete() {
                                @Override
                                public void onCompleted(Object obj) {
                                    if (((Integer) obj).intValue() > 0 && NasFileListFragment.this.mActivity != null) {
                                        NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (NasFileListFragment.this.mActivity != null) {
                                                    Toast.makeText(NasFileListFragment.this.mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        if (hasEnable) {
                            doOfflineBrowsingMulti(false, SelServer, items, new IThreadComplete() {
                                @Override
                                public void onCompleted(Object obj) {
                                    mIOnListItemListener.onListRefresh(true);
                                    if (((Integer) obj).intValue() > 0 && NasFileListFragment.this.mActivity != null) {
                                        NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (NasFileListFragment.this.mActivity != null) {
                                                    Toast.makeText(NasFileListFragment.this.mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                            return;
                        }
                    }
                    break;

                case MULTI_CANCEL_OFFLINE: { // cancel offline

                    // Hashtable contains all items set as offline flag
                    Hashtable<Integer, Byte> offlineTable_cancel = getItemAsOfflinePosition();
                    // Cancelling counts the local files in each selected folder's download
                    // destination as well, so folders with files on disk still qualify. If nothing
                    // is offline and no such files exist, a notice is shown instead of the
                    // confirmation.
                    boolean cancelApplyFolder = offlineTable_cancel.contains((byte) 2);
                    boolean hasCancelEnable = offlineTable_cancel.contains((byte) 1);
                    resetToSinglePickMode();

                    if (cancelApplyFolder) {
                        final ArrayList<String> FolderFileMixIsOfflineList = new ArrayList<>();

                        long downloadFolderFileNum = 0;

                        for (QCL_FileItem myitem : items) {
                            String strSelectedItemPath = "";
                            if (CommonResource.isFolderType(myitem.getType())) {
                                strSelectedItemPath = SyncUtils.formatDir((myitem.getTargetPath() + myitem.getName()));
                                String plike_dpath = CommonResource.getDownloadDestFolderPath(mActivity, strSelectedItemPath, mServer, true);
                                downloadFolderFileNum += QCL_StorageHelper.getFolderItems(mActivity, plike_dpath);
                            } else {
                                strSelectedItemPath = myitem.getTargetPath() + myitem.getName();
                            }
                            if (FileDetailsController.isOfflineBrowsingFile(mActivity, myitem, mServer))
                                FolderFileMixIsOfflineList.add(strSelectedItemPath);
                        }
                        if (FolderFileMixIsOfflineList.size() == 0 && downloadFolderFileNum == 0) {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                            return;
                        }
                        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doOfflineBrowsingByFolderFileMix(FolderFileMixIsOfflineList, true, SelServer, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object obj) {
                                        mIOnListItemListener.onListRefresh(true);
                                        if (NasFileListFragment.this.mActivity != null) {
                                            NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (NasFileListFragment.this.mActivity != null) {
                                                        Toast.makeText(NasFileListFragment.this.mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }, null);

                    } else {
                        if (hasCancelEnable) {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object obj) {
                                            mIOnListItemListener.onListRefresh(true);
                                            if (NasFileListFragment.this.mActivity != null) {
                                                NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (NasFileListFragment.this.mActivity != null) {
                                                            Toast.makeText(NasFileListFragment.this.mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, null);
                        } else {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                            return;
                        }
                    }
                }
                    break;

                case MULTI_SHARE_LINK: { // share link

                    Intent createShareLinkIntent = ShareLinkSettingExActivity.createIntent(mActivity, SelServer, CommonResource.getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(), items);
                    startActivity(createShareLinkIntent);
                    break;
                }
                default:
                    break;
                }
                // These actions leave multi-pick right after dispatch. Delete leaves in its
                // dialog, download in the finish handler, and streaming keeps the selection.
                if ((mAction == MULTI_MOVE) || (mAction == MULTI_COPY) || (mAction == MULTI_COMPRESS)
                        || (mAction == MULTI_OFFLINE) || (mAction == MULTI_CANCEL_OFFLINE || mAction == MULTI_SHARE_LINK)) {

                    resetToSinglePickMode();
                }

            }
        };

        public MultiEventThread(int action) {
            mAction = action;
        }

        @Override
        public void run() {
            // Runs on the calling thread, since multiEvent calls run() directly. The loading
            // dialog is shown through runOnUiThread.
            super.run();

            onThreadStart();

            long totalSize = 0;
            String originalFilename = "";
            for (Integer key : checkList.keySet()) {

                try {
                    if (checkList.get(key)) {
                        name.add(mFileList.get(key).getName());
                        typeList.add(mFileList.get(key).getType());
                        items.add(mFileList.get(key));
                        if (originalFilename.equals("")) {
                            originalFilename = mFileList.get(key).getName();
                        }
                        if (!(mFileList.get(key).getSearchPath() == null || mFileList.get(key).getSearchPath().equals(""))) {
                            paths.add(mFileList.get(key).getSearchPath());
                        } else {
                            paths.add(CommonResource.getCurrentFolderPath());
                        }
                        // Sizes are summed as they are read, so downloads check the running total:
                        // three 100 MB files are checked at 100, 200 and 300 MB, and the first
                        // failure ends without any action.
                        totalSize = totalSize + Long.valueOf(mFileList.get(key).getSize());

                        if (mAction == MULTI_DOWNLOAD) {
                            if (!CommonResource.hasAvailableSize(mActivity, "", String.valueOf(totalSize)) || CommonResource.isFileSizeOverLimitation(mActivity, mFileList.get(key))) {
                                onThreadCompletedUI();
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

            // Kept for the compress action's archive name.
            originaCompressFilename = originalFilename;

            onThreadCompleted(null, mAction, 0);
        }

        @Override
        public void onThreadStart() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonResource.showLoadingProgressDialog(mActivity, false, false);
                }
            });
        }

        @Override
        public void onThreadCompletedUI() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonResource.dismissLoadingProgressDialog();
                }
            });
        }

        @Override
        public void onThreadCompleted(Object object, int dataCount, int totalPage) {
            mActivity.runOnUiThread(mUiRunnable);
        }

        @Override
        public void onCancelled() {

        }
    }

    private class MultiDownloadTaskThread extends Thread {

        private QCL_Server SelServer = null;

        public MultiDownloadTaskThread(QCL_Server server) {
            SelServer = server;
        }

        @Override
        public void run() {
            // For each checked row it queues a copy of the item for download into the destination
            // folder for its path, then deletes cache files whose names contain the item name with
            // "/" replaced by "-". Finally it notifies the finish handler.
            super.run();
            try {
                File cacheDir = mActivity.getCacheDir();
                ArrayList<QCL_FileItem> fileArray = mFileList;
                Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
                TransferTaskParam taskparam;
                String currentPath = CommonResource.getCurrentFolderDisplayPath();

                Iterator<Integer> currentIter = checkList.keySet().iterator();
                while (currentIter.hasNext()) {
                    Integer i = currentIter.next();
                    if (checkList.get(i)) {

                        String tempCurrentFolderPath = CommonResource.getCurrentFolderPath();

                        QCL_FileItem item = new QCL_FileItem(fileArray.get(i));

                        // The search path is used only when the current folder path is empty.
                        if (tempCurrentFolderPath == null || tempCurrentFolderPath.equals("")) {
                            tempCurrentFolderPath = new String(CommonResource.getCurrentFolderPath());
                            if (item != null && item.getSearchPath() != null && item.getSearchPath().length() > 0) {
                                tempCurrentFolderPath = item.getSearchPath();
                            }
                        }
                        item.setTargetPathAndDisplayPath(tempCurrentFolderPath, currentPath);
                        String localdestPath = CommonResource.getDownloadDestFolderPath(
                                mActivity, tempCurrentFolderPath, session.getServer(), false);

                        item.setDownloadDestPath(localdestPath);

                        taskparam = new TransferTaskParam("NasFileListFragment@multiSelect",
                                TransferStatusDefineValue.ActionTodo.DOWNLOAD, SelServer, item, item.getTargetPath(),
                                TransferTaskParam.SyncType.NOT_SYNC);

                        mTransferManager.addTransferItem(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD, taskparam);

                        if (mTransferManager.getTransferList(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD).size() == 1) {

                            if (fileArray.get(i).getSearchPath() == null || fileArray.get(i).getSearchPath().equals("")) {
                                downloadServiceFolderModePath = CommonResource.getCurrentFolderPath();
                            } else {
                                downloadServiceFolderModePath = fileArray.get(i).getSearchPath();
                            }
                        }

                        // remove cached files that belong to the item being downloaded
                        for (File f : cacheDir.listFiles()) {
                            if (f.getName().contains(fileArray.get(i).getName().toString().replace("/", "-"))) {
                                f.delete();
                            }
                        }
                    }
                }

                mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);

            } catch (Exception ex) {
                DebugLog.log(ex);
            }
        }
    }

    public void requestDefaultFocus() {
    }

    private void listViewForMultiParameterSetting() {
    }

    private void listViewForSingleParameterSetting() {
    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Runs one named operation from mOperationMap on a worker after acquiring the session. The
     * operation fills mTaskFileList and the status fields; onPostExecute shows the result if it
     * still belongs to the current folder, reports errors, chains a background relist or a pending
     * BROWSE_FOLDER jump, and opens the task list after deletions.
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<QCL_FileItem>> {
        public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
        public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
        public static final String PARAM_RENAME_PATH = "renamePath";
        public static final String PARAM_DELETE_PATH = "deletePath";
        public static final String PARAM_DISPLAY_PATH = "display_path";
        public static final String PARAM_DELETE_FILE = "deleteFile";
        public static final String PARAM_ADD_FOLDER = "addFolder";
        public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
        public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames";
        public static final String PARAM_ITEM_TYPES = "itemTypes";

        /**
         * Operation types; they match the action numbers passed to getFileListThread: 0 list, 1
         * root, 3 team-folder root, 4 team sub-folder.
         */
        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        public static final int OP_TEAM_FOLDER_ROOT_LIST = 3;
        public static final int OP_TEAM_FOLDER_SUB_LIST = 4;

        /**
         * Values of mErrorCode; the operations assign the literal 1 for PERMISSION_DENIED.
         */
        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        private String mCurrentPath = "";
        private String mInvokeOperation = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();

        /**
         * Set when a cached list was shown during a user refresh; onPostExecute then cancels the
         * current task and lists again silently without cache.
         */
        private boolean mDoListInBackground = false;

        private ArrayList<QCL_FileItem> mTaskFileList = null;

        private int mErrorCode = SUCCESS;
        private boolean mFoundNas = false;

        private String mCreateNewFolderNameTemp = "";

        /**
         * Passed to setFileList and offlineRefresh: whether the data came from cache, whether
         * transfer icons need refreshing, and whether to refresh the list only.
         */
        private boolean mListDataFromCache = false;
        private boolean mNeedRefreshTransIcon = false;
        private boolean mRefreshListOnly = false;

        private int mOPType = OP_STANDARD;

        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

        public BackgroundOperationTask(String currentPath, Bundle bundle, int opType, boolean refreshListOnly) {
            this(currentPath, bundle);
            mOPType = opType;
            mRefreshListOnly = refreshListOnly;
        }

        /**
         * Every operation is registered in each task, and thumbnail loading is stopped at
         * construction.
         */
        public BackgroundOperationTask(String currentPath, Bundle bundle) {
            mCommandResult.reset();
            this.mCurrentPath = currentPath;
            this.mBundle = bundle;
            mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
            mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
            mOperationMap.put("doListItemsInTeamFolderRoot", new doListItemsInTeamFolderRoot());
            mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
            mOperationMap.put("doDeletePath", new doDeletePath());
            mOperationMap.put("doRenamePath", new doRenamePath());
            mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
            stopLoadingThumbnail();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A detached fragment does nothing. The progress dialog is skipped in silent mode, and
            // a failure to show it cancels the task.
            if (mActivity == null || !isAdded()) {
                return;
            }
            try {
                if (!mSilentMode) {
                    showProgressDialog(true, false, true, null);
                }
            } catch (Exception e) {
                DebugLog.log(e);
                cancel(true);
            }
        }

        @Override
        protected ArrayList<QCL_FileItem> doInBackground(String... param) {
            if (mActivity == null || !isAdded()) {
                return mTaskFileList;
            }
            // The session is acquired again on every run and stored in the fragment's session
            // field. An unknown operation name throws, and the exception is caught and logged
            // below.
            mInvokeOperation = param[0];
            try {
                if (param[0] != null) {
                    if (mCommandResultController == null) {
                        mCommandResultController = new QBW_CommandResultController();
                    } else {
                        mCommandResultController.reset();
                    }

                    session = QBW_SessionManager.getSingletonObject().acquireSession(((IServer) mActivity).getServer(), mCommandResultController);

                    doBackgroundOperation operation = mOperationMap.get(param[0]);
                    operation.invoke();

                    // A saved server matches only with the same host (any letter case), the same
                    // username, port and SSL string.
                    if (mConfirmAddServer) {
                        // Check whether the current server is already in the saved server list
                        ArrayList<QCL_Server> list = new QBW_ServerController(mActivity).getServerList();
                        QCL_Server server = ((IServer) mActivity).getServer();
                        for (QCL_Server server2 : list) {
                            if (server2.getHost().compareToIgnoreCase(server.getHost()) == 0
                                    && server2.getUsername().compareTo(server.getUsername()) == 0
                                    && server2.getPort().compareTo(server.getPort()) == 0 &&
                                    server2.getSSL().compareTo(server.getSSL()) == 0) {
                                mFoundNas = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }

            return mTaskFileList;
        }

        private void doCancel() {
            DebugLog.log("onCancelled, @onCancelled");
            mCommandResult.cancel();
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mSilentMode) {
                    if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
                        if (mTaskFileList != null && mTaskFileList.size() > 0) {
                            mTaskFileList.clear();
                        }

                        if (mFileList != null) {
                            mFileList.clear();
                        }

                        initCancelledNoticeView();
                    }

                    showProgressDialog(false, true, true, null);
                }
            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
            refreshFlag = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> result) {
            // At the share root the result also feeds the drawer and the host's root list; one
            // level deep, that level's drawer entry is selected.
            super.onPostExecute(result);
            if (mActivity == null || !isAdded()) {
                return;
            }
            if (CommonResource.getCurrentFolderPathLinkedList().size() == 0) {
                if (result != null) {
                    ((IDrawerSetInfo) mActivity).setDrawerSyncFolder(result, true);
                    ((NasFileListHD) mActivity).setRootfileList(result);
                }
            } else if (CommonResource.getCurrentFolderPathLinkedList().size() == 1) {
                String name = CommonResource.getCurrentFolderPathLinkedList().get(0).getDisplayName();
                if (name != null) {
                    ((IDrawerSetInfo) mActivity).selectMenuItem(name);
                }
            }
            String currentFolderPath = CommonResource.getCurrentFolderPath();
            Boolean isUseQsyncClustor = SyncUtils.isUseQsyncClustor(mServer.getQsyncVersion());
            // Show the team folder entry at the top of the Qsync root when the cluster is in use
            if (result != null && isUseQsyncClustor && currentFolderPath.equals(SyncUtils.formatDir("/home/.Qsync")) && FilterList == false) {
                QCL_FileItem item = new QCL_FileItem(".Qtf_TeamFolder", "", "", "/home/.Qsync", "", true, CommonResource.FOLDER_TYPE_QSYNC_TEAM);
                result.add(0, item);
            }
            try {
                // A cancelled root or first-folder listing finishes the activity.
                if (isCancelled()) {
                    if (mOPType == OP_ROOT_LIST || mOPType == OP_FIRST_FOLDER) {
                        mActivity.finish();
                    }
                    return;
                }

                CommonResource.setFileList(result);

                // Results for a folder the user has left are not shown. A null result shows the
                // cancelled or the network-error notice, and an empty one the no-files notice.
                if (mCurrentPath.equals(CommonResource.getCurrentFolderPath()) || isInTeamFolder) {
                    initViewComponents();
                    switch (currentPickMode) {
                        case MODE_MULTI_PICK: {
                            listViewForMultiParameterSetting();
                        }
                        break;

                        case MODE_SINGLE_PICK: {
                            listViewForSingleParameterSetting();
                        }
                        break;
                    }
                    if (result == null) {
                        if (mCommandResult.isCancelled()) {
                            initCancelledNoticeView();
                        } else {
                            initNetworkErrorNoticeView();
                        }
                    } else if (result.size() > 0) {
                        ((IDrawerSetInfo) mActivity).setServerAccount(session);

                        if (mOPType == OP_ROOT_LIST) {
                            ((IDrawerSetInfo) mActivity).setServerName(session == null ? null : session.getServerName());
                        }

                        if (mOPType == OP_ROOT_LIST || mCurrentPath.equals("/") || mCurrentPath.equals("")) {
                            ((NasFileListHD) mActivity).addItemFolders(result);
                        }

                        // mTaskFileList's size is passed as setFileList's action, so the view is
                        // rebuilt whenever the task produced items.
                        int divider = mTaskFileList != null ? mTaskFileList.size() : 0;
                        setFileList(result, divider, mNeedRefreshTransIcon, mListDataFromCache, mRefreshListOnly);

                        getItemPositionInFileList(result, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);

                    } else {
                        initNoFileNoticeView();

                        offlineRefresh(true, mAtSearchResult, currentPath, result, true, ((IServer) mActivity).getServer(), session, mRefreshListOnly, mNeedRefreshTransIcon, mListDataFromCache, mThreadCallback);
                    }
                    refreshFlag = false;

                    // mFileCount changes only outside action mode, so selectCountChanged keeps
                    // comparing against the count from when the mode began.
                    if (mActionMode == null) {
                        mFileCount = result == null ? 0 : result.size();
                        mActivity.invalidateOptionsMenu();
                    }
                }

                // The cached list has been shown; a silent, no-cache listing of the same type now
                // replaces the task.
                if (mDoListInBackground) {
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    getFileListThreadWithoutCache(mOPType, true);
                }

                if (!mSilentMode) {
                    showProgressDialog(false, true, true, null);
                    if (mConfirmAddServer) {
                        mConfirmAddServer = false;
                        if (!mFoundNas) {
                            showConfirmAddServerDialog();
                        }
                    }
                }

                // A failed root listing shows the error or permission message, and OK finishes the
                // activity; other listings only report a denied permission.
                if (mOPType == OP_ROOT_LIST) {
                    if (mErrorCode == PERMISSION_DENIED || result == null) {
                        QBU_MessageDialog.show(mActivity, R.string.warning, (mErrorCode != PERMISSION_DENIED ? R.string.str_there_was_an_error_loading_the_current_folder : R.string.str_permission_denied), R.string.ok, new QBU_MessageDialog.onClickPositiveButtonListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                mActivity.finish();
                            }
                        });

                    }
                } else {
                    if (mErrorCode == PERMISSION_DENIED) {
                        QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_permission_denied);
                    }
                }

                // Moves to the folder queued by a BROWSE_FOLDER intent once the first listing has
                // finished, listing it with operation 0.
                if (mQgetDownloadFolderPath != null && mQgetDownloadFolderPath.size() > 0) {
                    mDoRootList = false;
                    mLinkedCurrentFolderPath.clear();
                    for (int i = 0; i < mQgetDownloadFolderPath.size(); i++) {
                        mLinkedCurrentFolderPath.add(new FolderInfo(mQgetDownloadFolderPath.get(i)));
                    }
                    mQgetDownloadFolderPath.clear();
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    getFileListThread(0);
                }

                // After a deletion, the background task list opens unless permission was denied.
                if (mInvokeOperation.equals("doMultipleDeletion")) {
                    if (mErrorCode == PERMISSION_DENIED) {
                        Toast.makeText(mActivity, R.string.qcl_folder_permission_denied, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent(mActivity, BackgroundTaskListActivity.class);
                        startActivity(intent);
                    }
                }

            } catch (Exception e) {
                DebugLog.log("Exception: " + e.toString());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

		/**
		 * Registers only the operations that change files, plus the team-folder root listing.
		 */
		public BackgroundOperationTask(){
			mOperationMap.put("doDeletePath", new doDeletePath());
			mOperationMap.put("doRenamePath", new doRenamePath());
			mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
			mOperationMap.put("doListItemsInTeamFolderRoot", new doListItemsInTeamFolderRoot());
			mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
		}
		private class doMultipleDeletion implements doBackgroundOperation {
			@Override
			public void invoke() {

				// Deletes every name relative to the first path in the list. A denied status sets
				// mErrorCode to 1.
				try {
					if (mBundle != null) {
						ArrayList<String> multiTargetPathList = mBundle.getStringArrayList("multiDeletePaths");
						ArrayList<String> multiTargetItemNameList = mBundle.getStringArrayList("multiDeleteNames");
						ArrayList<String> itemTypes = mBundle.getStringArrayList("itemTypes");
						String displayPath = mBundle.getString("display_path");
						int status = -1;
						String source = multiTargetPathList.get(0);
						NasDaemonTaskState state = new NasDaemonTaskState();
						state = ListController.multiDelete(session, multiTargetPathList.get(0), multiTargetItemNameList, multiTargetItemNameList.size(),serverRequestFailedHandler);
						status = state.getStatus();
						if (status == NasDaemonTaskState.STATUS_PERMISSION_DENIED) {
							mErrorCode = 1;
						} else if (status == NasDaemonTaskState.STATUS_SUCCESS || status == NasDaemonTaskState.STATUS_PROCESSING) {
							CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(source, "UTF-8"));
							BackgroundDeleteTask deleteTask = new BackgroundDeleteTask.Builder()
								.setSession(session)
								.setStartTime(QCL_HelperUtil.getDateTimeNow())
								.setPid(state.getPid())
								.setSource(source)
								.setFileList(multiTargetItemNameList)
								.build();
							BackgroundTaskManager.getInstance().add(deleteTask);
							BackgroundTaskManager.getInstance().setStatusUpdateListener(mDeleteStatusListener, true);
							BackgroundTaskManager.getInstance().startUpdateStatus();
							QCL_Server server = session.getServer();
							SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
							TransferManager mgr = TransferManager.getInstance();
							int size = multiTargetItemNameList.size();
							// Under /home/.Qsync/Mobile/, each name's offline and synced records
							// are removed and a DELETE_AT_LOCAL sync item is queued; a folder is
							// given as its directory path with an empty name. Elsewhere, the
							// offline copies are cancelled in one call.
							if (source.startsWith("/home/.Qsync/Mobile/")) {
								for (int i=0;i<size;i++) {
									String name = multiTargetItemNameList.get(i);
									SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, source, name, server, false);
									SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(source, name, server);
									String path = null;
									QCL_FileItem file = new QCL_FileItem();
									String itemType = itemTypes.get(i);
									if (CommonResource.isFolderType(itemType)) {
										path = SyncUtils.formatPath(source, name);
										path = SyncUtils.formatDir(path);
										file.setTargetPathAndDisplayPath(path, displayPath);
										file.setName("");
									}else {
										path = SyncUtils.formatPath(source, name);
										file.setTargetPathAndDisplayPath(source, displayPath);
										file.setName(name);
									}
									file.setType(itemType);
									file.setSize("0");
									file.setTime(String.valueOf(System.currentTimeMillis()));
									DebugLog.log("[SYNC] - doMultipleDeletion, path:" + path + name);
									syncFileManager.uploadFileToRemoteFolderSyncDirectory("doMultipleDeletion", mgr, server, path, file, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL);
								}
							}
							else {
								//multiple offline folder deletion
								SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(multiTargetPathList, multiTargetItemNameList, itemTypes, server, size);
							}
						}
						// Lists the current path again in the same task, so onPostExecute shows
						// the folder after the deletion.
						mOperationMap.get("doListItemsInCurrentPath").invoke();
					}
				} catch (Exception e) {
					DebugLog.log(e);

				}
			}
			
		}
		private class doRenamePath implements doBackgroundOperation {
			@Override
			public void invoke() {
				// Folder paths get a trailing separator via formatDir, file paths don't. Missing
				// bundle values end the operation without listing.
				try {
					if (mBundle != null) {
						String renamePath = mBundle
								.getString("renamePath");
						String originalName = mBundle.getString("renameOldFile");
						String renameName = mBundle.getString("renameNewFile");
						String type = mBundle
								.getString("itemTypes");
						boolean isFolderType = CommonResource
								.isFolderType(type);
						final QCL_Server server = session.getServer();
						if (renamePath == null || originalName == null || renameName == null) {
							return;
						}
						String originalPath = null, changedPath = null;
						if (isFolderType) {							
							originalPath = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, originalName));
							changedPath = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, renameName));
						}else {
							originalPath = SyncUtils.formatPath(renamePath, originalName);
							changedPath = SyncUtils.formatPath(renamePath, renameName);
						}
						boolean isRemoteFolderSyncDir = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, renamePath);
						final int status = ListController.rename(session, renamePath,
								originalName, renameName,
								serverRequestFailedHandler);
						if (status == ListController.ResponseStatusSuccess) {
							// Inside a folder-sync directory the rename is written to the event
							// log with type 11; otherwise the offline copy is renamed and a rename
							// entry is logged to the update center with the new size.
							if (isRemoteFolderSyncDir) {
								qbox_get_sync_log.Data item = new qbox_get_sync_log.Data(isFolderType, 11, originalPath, changedPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
								item.setRemoteLogId();
								FolderSyncManager.getInstance(mActivity).insertEventLogToDb("NasFileList.doRenamePath",item,server.getUniqueID());
							}else {
								String result;
								if (isFolderType) {
									result = SyncFileManager.getInstance(mActivity).renameOfflineFolder(renamePath, originalName, renameName, server);
								} else {
									 result = SyncFileManager.getInstance(mActivity).renameOfflineFile(renamePath, originalName, renameName, server);
								}
								QCL_FileItem fileItem = QCL_FileItem.newFileItem(isFolderType, result, SyncUtils.formatPath(isFolderType, renamePath, renameName));
								fileItem.setServerUniqueId(session.getServer().getUniqueID());
								QCL_File file = new QCL_File(mActivity, result);
								if (file.exists()) {
									long size = file.length();
									fileItem.setSize(isFolderType ? "0" : String.valueOf(size));
								}
								FileUpdateCenterFragment.LogDisplayAction action = FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED;
								if (fileItem.isFolderType()) {
									action = FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED;
								}
								TransferExTask.insertLogToFileUpdateCenter(mActivity, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, server, 
				        				2, TransferStatusDefineValue.ActionTodo.RENAME, action.ordinal(), TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal());
							}
						}
						// Waits 3 s before listing the folder again; permission and failure toasts
						// are then shown on the UI thread.
						Thread.sleep(3000);
						mOperationMap.get("doListItemsInCurrentPath").invoke();
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if( status == ListController.ResponseStatusPermissionDenied )
								{
									Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
								}
								else if (status != ListController.ResponseStatusSuccess) {
									Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}

		}

		private class doAddFolderInCurrentPath implements doBackgroundOperation{

			@Override
			public void invoke() {
				if(mBundle != null){
					int status=0;
					String addFolderName = mBundle.getString("addFolder");
					String displayPath = mBundle.getString("display_path");
					mCreateNewFolderNameTemp = addFolderName;
					// A null or empty name ends the operation without listing.
					if(addFolderName == null || addFolderName.equals("")){
						return;
					}
					String source = CommonResource.getCurrentFolderPath();
					status = ListController.addFolder(session,
							source,
							addFolderName, serverRequestFailedHandler);

					// Exists, permission, quota and read-delete statuses each post their own
					// handler or set mErrorCode. On success, a folder inside a folder-sync
					// directory is also queued as MKDIR_AT_LOCAL; the folder is listed again in
					// every case.
					if (status == ListController.ResponseStatusFileExists || status == ListController.ResponseStatusFolderExists) {
						pathExistsHandler.sendEmptyMessage(0);
					}
					else if (status == ListController.ResponseStatusPermissionDenied)
						mErrorCode = 1;
					else if (status == ListController.ResponseStatusQuotaLimitExceeded)
						mQuotaLimitExceededHandler.sendEmptyMessage(0);
					else if (status == ListController.ResponseReadDeletable)
						mReadDeleableHandler.sendEmptyMessage(0);
					else if (status == ListController.ResponseStatusSuccess || status == ListController.ResponseStatusFileExists) {
						SyncFileManager manager = SyncFileManager.getInstance(mActivity);
						QCL_Server server = session != null ? session.getServer() : null;
						TransferManager mgr = TransferManager.getInstance();
						QCL_FileItem fileItem = new QCL_FileItem();
						fileItem.setType(CommonResource.FOLDER_TYPE);
						fileItem.setTargetPathAndDisplayPath(SyncUtils.formatDir(SyncUtils.formatPath(source, addFolderName)), displayPath);
						fileItem.setSize("0");
						fileItem.setName("");
						fileItem.setTime(String.valueOf(System.currentTimeMillis()));
						if (manager.shouldHandleLocalEventToRemoteFolderSyncDirectory(server, fileItem.getTargetPath())) {
							SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("addFolder", mgr, server, source, fileItem, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
						}
					}

					mOperationMap.get("doListItemsInCurrentPath").invoke();
				}	
			}
		}

		private class doListItemsInTeamFolderRoot implements doBackgroundOperation {
			@Override
			public void invoke() {
					if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
						mTaskFileList = null;
						noNetworkHandler.sendEmptyMessage(0);
					} else if (refreshFlag || "".toString().equals("")) {
									
							// Requests the first 500 team folders, stores the reported total, and
							// converts them to list items.
							int[] listitembound = TeamFolderDefineValue.getListItemBound(1, 500);
							QCL_FileItem item;
							qbox_team_folder teamFolderData = ListController.getTeamFolderList(session, mActivity, QtsFileStationDefineValue.EventType.SHARED, 32, listitembound[0], listitembound[1],mCommandResult);
							setTotal(Integer.valueOf(teamFolderData.getTotal()));
							mTaskFileList = qbox_team_folder
									.transferTeamFolderListToQCL_FileItemList(
											teamFolderData.getTeam_folder(),
											CommonResource.getCurrentFolderPath());
								
							// The id-to-title map in preferences is cleared and rewritten, so
							// folders that are no longer shared drop out; each key is the item
							// path followed by "/".
							if (mTaskFileList != null && mTaskFileList.size()>0) {
								SharedPreferences.Editor editPathMap = mActivity.getSharedPreferences(
										"qsync_teamfolderid_map_name", Context.MODE_PRIVATE).edit();
								editPathMap.clear();
								Iterator<QCL_FileItem> iter = mTaskFileList
										.iterator();
								while (iter.hasNext()) {
									item = iter.next();
									editPathMap.putString(item.getPath() + "/",
											item.getTitle());
								}
								editPathMap.commit();
							}
					}
		
			}
		}
		@Deprecated
		private class doDeletePath implements doBackgroundOperation {
			
			@Override
			public void invoke() {
				try {
					if (mBundle != null) {
						String deletePath = mBundle.getString("deletePath");
						String deleteFileName = mBundle.getString("deleteFile");
						
						if (deletePath == null || deleteFileName == null) {
							return;
						}
						NasDaemonTaskState state = new NasDaemonTaskState();
						state = ListController.deletePath(session, deletePath, deleteFileName, serverRequestFailedHandler);
						if (state.getStatus() == NasDaemonTaskState.STATUS_SUCCESS || state.getStatus() == NasDaemonTaskState.STATUS_PROCESSING) {
							ArrayList<String> deleteFileList = new ArrayList<String>();
							deleteFileList.add(deleteFileName);
							BackgroundDeleteTask deleteTask = new BackgroundDeleteTask.Builder()
								.setSession(session)
								.setStartTime(QCL_HelperUtil.getDateTimeNow())
								.setPid(state.getPid())
								.setSource(deletePath)
								.setFileList(deleteFileList)
								.setState(state)
								.build();
							BackgroundTaskManager.getInstance().add(deleteTask);
							CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
							QCL_Server server = session.getServer();
							SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, deletePath, deleteFileName, server, true);
							SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(deletePath, deleteFileName, server);
							mOperationMap.get("doListItemsInCurrentPath").invoke();
						}
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}

		}

        private class doListItemsInCurrentPath implements doBackgroundOperation {
            @Override
            public void invoke() {
                // Cached listing. The root's cache key is "root"; any other folder uses its path.
                // A search runs first when FilterList is set. With no cache, the folder or the
                // share root comes from the server.
                mCommandResult.reset();
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    mTaskFileList = null;
                    noNetworkHandler.sendEmptyMessage(0);
                    return;
                }

                QCL_Server server = ((IServer) mActivity).getServer();
                String cacheStr = null;
                if (mCurrentPath.equals("/") || mCurrentPath.equals("")) {
                    // Read cache
                    cacheStr = FileController.read(server, "root", mActivity);
                } else {
                    cacheStr = FileController.read(server, mCurrentPath, mActivity);
                }

                String loadingPath = mCurrentPath;
                SharedPreferences settings = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int sort_type = settings.getInt("file_list_sorting_type", 0);
                int sort_direction = settings.getInt("file_list_sorting_direction", 0);
                if (FilterList) { //search file
                    mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(),CommonResource.getCurrentFolderDisplayPath(), filter_key, sort_type, sort_direction, mCommandResult);
                    FilterList = false;
                    filter_key = "";
                    mAtSearchResult = true;
                    mDoListInBackground = false;
                } else {   // list or refresh or cache file
                    mAtSearchResult = false;
                    if (cacheStr.toString().equals("")) {/*No cache*/
                        if(mLinkedCurrentFolderPath.size() > 0) {
                            mTaskFileList = ListController.getFileListInFolder(mActivity, session, loadingPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,mCommandResult);
                        }else{
                            mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                        }
                        refreshFlag = false;
                        mDoListInBackground = false;
                    } else {
                        // With a cache, the root is parsed from JSON and merged with paired sync
                        // folders, and other folders are parsed with the hidden-files setting. The
                        // total becomes the cached count, and at the root of a ToGoBox session the
                        // sync sid is verified.
                        int showHiddenFile = settings.getInt("show_hidden_files", 0);
                        if (mLinkedCurrentFolderPath.size() == 0) {
                            ArrayList<QCL_FileItem> shareFileList = ListController.JSONParser.parseFileListRoot(cacheStr);
                            mTaskFileList = ListController.getPairedSyncingFolderList(mActivity, session.getServer(), shareFileList, true);
                        } else {
                            mTaskFileList = CacheParse.parse(cacheStr, showHiddenFile, loadingPath, CommonResource.getCurrentFolderDisplayPath(), session);
                        }
                        setTotal(mTaskFileList!=null ? mTaskFileList.size():0);
                        mListDataFromCache = true;

                        //refresh qsync sid
                        if ((loadingPath.equals("/") ||  loadingPath.equals("")) && (session.isToGoBox() && session.getQsyncSid()!=null && session.getQsyncSid().length() > 0)) {
                            new AuthController(mActivity).verifyQsyncSid(session,new QBW_CommandResultController());
                        }

                        //refresh again if cache is empty
                        if (mTaskFileList!= null && mTaskFileList.size() == 0) {
                            if(mLinkedCurrentFolderPath.size() > 0) {
                                mTaskFileList = ListController.getFileListInFolder(mActivity, session, mCurrentPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,mCommandResult);
                            }else{
                                mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                            }
                            mListDataFromCache = false;
                            mDoListInBackground = false;
                            refreshFlag = false;
                        } else if (refreshFlag) {  // user refresh list
                            mDoListInBackground = true;
                        }
                    }
                }
                // Transfer icons are refreshed now unless a background relist will follow.
                mNeedRefreshTransIcon = mDoListInBackground ? false : true;
            }
        }

        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation {
            @Override
            public void invoke() {
                mCommandResult.reset();
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.sendEmptyMessage(0);
                    return;
                }

                // Operation 4 removes the team-folder segment from the request path, so
                // "/x/.Qtf_TeamFolder/y" is requested as "/x/y".
                String requestCurrentPath = mOPType == 4 ? mCurrentPath.replace("/.Qtf_TeamFolder","") : mCurrentPath;
                if (FilterList) {
                    int sort_type = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                    int sort_direction = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                    mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(),CommonResource.getCurrentFolderDisplayPath(), filter_key, sort_type, sort_direction, mCommandResult);
                    FilterList = false;
                    filter_key = "";
                    mAtSearchResult = true;
                    mDoListInBackground = false;
                } else {
                    mAtSearchResult = false;
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        int sort_type = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                        int sort_direction = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                        mTaskFileList = ListController.getFileListInFolder(mActivity, session, requestCurrentPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,mCommandResult);
                    } else {
                        // A share-root listing is also stored as the search-path list.
                        mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                        CommonResource.setSearchPathList(mTaskFileList);
                    }
                }
                mNeedRefreshTransIcon = true;
            }
        }
    }

    /**
     * A single listing or change step run by BackgroundOperationTask.doInBackground.
     */
    public interface doBackgroundOperation {
        public void invoke();
    }

    /**
     * Loads one page of 500 starting at mStart and drops entries whose names are already listed.
     * It does nothing at the share root.
     */
    private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, ArrayList<QCL_FileItem>> {
        private ArrayList<QCL_FileItem> mTaskFileList = null;
        private String mCurrentPath = "";
        private int mStart = 0;
        private int mCount = 500;

        public BackgroundGetMoreFileTask(String path, int start) {
            super();
            this.mCurrentPath = path;
            this.mStart = start;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // While the page loads, the header shows "loading" and cannot be tapped.
            mNumberofFiles.setText(getString(R.string.loading));
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }

        @Override
        protected ArrayList<QCL_FileItem> doInBackground(String... params) {
             if (mLinkedCurrentFolderPath.size() > 0) {
                int sort_type = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
                int sort_direction = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
                mTaskFileList = ListController.getFileListInFolder(mActivity, session, mCurrentPath, CommonResource.getCurrentFolderDisplayPath(), mStart, mCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,null);
                 int taskFileSize = mTaskFileList != null ? mTaskFileList.size() : 0;
                 int rtFileSize = mFileList.size();
                 ArrayList<QCL_FileItem> removeItemList = new ArrayList<QCL_FileItem>();
                 if(taskFileSize > 0){
                     for(int i = 0 ; i < taskFileSize ; i++){
                         for(int j = 0 ; j < rtFileSize ; j++){
                             // Compares every new name with every listed name, so a page of 500
                             // against 1000 rows makes up to 500000 comparisons.
                             if(mTaskFileList.get(i).getName().equals(mFileList.get(j).getName())){
                                 removeItemList.add(mTaskFileList.get(i));
                                 break;
                             }
                         }
                     }
                     if(removeItemList.size() > 0){
                         mTaskFileList.removeAll(removeItemList);
                     }
                 }
            }
            return mTaskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> result) {
            super.onPostExecute(result);
            // A page for a folder the user has left is discarded.
            if (!mCurrentPath.equals(CommonResource.getCurrentFolderPath())) { // avoid async operation error
                return;
            }
            if (mTaskFileList != null) {
                int newCount = mTaskFileList.size();
                if (mFileList != null) {
                    if (newCount > 0) {
                        // New rows are appended to mFileList, and setFileList rebuilds the view
                        // only when the page added something.
                        mFileList.addAll(mTaskFileList);
                    }
                    setFileList(mFileList, newCount, true, false, false);
                }
            }
            if (result != null && result.size() > 0) {
                CommonResource.setFileList(mFileList);
            }else if(mFileList != null && mFileList.size() > 0) { // nothing new was loaded, so count the items already listed
                int folderCount = 0;
                int fileCount = 0;
                for (QCL_FileItem file : mFileList) {
                    if (CommonResource.isFolderType(file.getType())) {
                        folderCount++;
                    } else {
                        fileCount++;
                    }
                }
                updateFileListLayout(folderCount, fileCount);

            }
            if (mActivity != null) {
                mFileCount = mFileList != null ? mFileList.size() : 0;
                mActivity.invalidateOptionsMenu();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled page restores the tappable "More" header, counting showStart plus
            // showCount as loaded.
            mNumberofFiles.setText(String.valueOf(showStart + showCount) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }
    }
}
