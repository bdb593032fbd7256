package com.zendavel.qsync.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.utils.DevTaskTp;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.zendavel.qsync.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.sdcard.QCL_File;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import org.talraren.filemanager.util.MimeTypes;

/**
 * Fragment that lists files on the NAS and handles both a tap on an item and a tap on its info
 * control, through the two MultiSelectAdapter listeners.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    private static String Tag = "[NasFileListFragment] --->";
    private MimeTypes mMimeTypes;
    private static final int ROOT_TAG = 0;
    private static final int CHILD_TAG = 1;

    private static final int MENU_BACK_TO_SERVER=0;
    private static final int MENU_BACK_TO_LOCALFOLDER=1;
    private static final int MENU_BACK_TO_SETTING=2;

    /**
     * Multi-select action ids. Values must stay distinct, because code compares them to pick the
     * action.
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
     * File operation mode ids. These also must stay distinct, since one int decides which
     * operation runs.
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
     * Initial page size and the step added on each "load more". Both are 500, so the second load
     * asks for items 500 to 999.
     */
    private static final int DEFAULT_SHOW_ITEM_COUNT=500;
    private static final int DEFAULT_SHOW_MORE_ITEM_COUNT=500;
    /**
     * Paging state is static, so it is shared by every instance and outlives a single fragment.
     * Reset it when a new listing starts, or the old offsets carry over.
     */
    public static int showCount=DEFAULT_SHOW_ITEM_COUNT;
    public static int showStart=0;
    public static int totalItem=0;
    public static int resumePosition=-1;
    public static int cacheCount=0;

    public static final String INTENT_KEY_CURRENT_FOLDER_PATH = "current_folder_path";
    private TextView mNumberofFiles=null;
    private ViewGroup listViewLayout=null;
    private RelativeLayout noticeTextViewLayout=null;

    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<>();
    private ArrayList<QCL_FileItem> selectMediaItem = new ArrayList<>();
    /**
     * Takes String parameters, reports Integer progress and delivers the loaded page as a list of
     * file items.
     */
    private AsyncTask<String, Integer, ArrayList<QCL_FileItem>> mLoadMoreTask;

    private boolean FilterList = false;
    private static String downloadServiceFolderModePath="";
    private ChromeCastManager mCastManager = null;
    private Handler mCastProgressHandler = null;
    private Handler mGetDMCListProgressHandler = null;
    private boolean refreshFlag = false;
    private boolean mAtSearchResult = false;
    /**
     * Static like the paging fields, so the remembered-selection flag carries across fragment
     * instances.
     */
    private static boolean mRememberSelect = false;

    private int showUpperMenu=8;

    private String currentPath ="";
    private String filter_key="";
    private TransferManager mTransferManager = null;
    /**
     * Volatile because it is read and written from more than one thread. A write is then visible
     * to the other threads without extra locking.
     */
    private volatile boolean mConfirmAddServer = false;
    private AudioPlayerService mAudioPlayerService = null;

    private QCL_FileItem currentFile;

    public static Uri outputFileUri;
    int temp;

    /**
     * Single pick is the default. Multi pick is switched on from multi-select.
     */
    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private boolean mFirstClickInActionMode = false;
    private boolean mMultiSelectFromMenu=false;
    /**
     * Scale factors against an 800x480 baseline. The .0 divisor forces floating division, so a
     * 1600-pixel-high window gives mScaleH = 2.0 rather than a truncated int. Both values are
     * taken once, when the fragment is constructed.
     */
    public double mScaleH= SystemConfig.WINDOW_HEIGHT/800.0;
    public double mScaleW=SystemConfig.WINDOW_WIDTH/480.0;
    public boolean mHasCamera=false;

    private Thread openThread;
    private TextView fileName ;
    private ImageView fileIcon;
    private Dialog dialog;
    private Button cancelBtn;
    private ProgressBar progress;

    public BackgroundOperationTask mBackgroundTask =null;
    private boolean mNeedRefresh = false;
    private Intent mIntent=null;
    private boolean mDoRootList = true;
    private String mRootPath = null;
    private SwipeRefreshLayout mRefreshListLayout=null;
    private boolean mInit = false;
    private int mFileCount=0;

    private ActionMode mActionMode=null;
    private int mSelectCount=0;
    /**
     * These blank finals have no initializer, so the language requires every constructor to assign
     * each of them exactly once.
     */
    private final String SETTING_TYPE_WIFI;
    private final String SETTING_TYPE_ADMIN_PW;
    /**
     * Handles a storage eject notice. It starts the eject, then tells the user which kind of
     * storage was removed.
     */
    private class EjectBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent arg1) {
            // The intent must carry a "storage" extra. Without it the receiver does nothing.
            String storage = arg1.getExtras().getString("storage");
            if(storage == null) {
                return;
            }

            setQgenieInfo();

            // The eject runs asynchronously, so the dialog below is shown without waiting for it
            // to finish.
            new DevTaskTp<>().execute("eject", storage);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so the user has to press OK, and that always sends the list back to
            // the root.
            builder.setCancelable(false);
            // "sd" is matched ignoring case. Any other storage value gets the USB message.
            if(storage.equalsIgnoreCase("sd")){
                builder.setMessage(R.string.eject_message_sd);
            }else{
                builder.setMessage(R.string.eject_message_usb);
            }
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Simulates a tap on the root path view to reuse its navigation. This needs
                    // mRootView to be inflated when OK is pressed.
                    mRootView.findViewById(R.id.RootPath).performClick();
                }
            });

            builder.show();
        }
    }
    private boolean stopLoadingThumb;

    protected boolean mConnectCastManually;
    protected MediaCastListenerImpl mCastListenerImpl;
    private boolean mCancelClickItemCastProcess;
    private String mSelectItemType;
    private boolean mCancelClickItemGetDMCListProcess;
    private EjectBroadcast ejectBroadcast;
    private OperationTaskInitInfo mTaskInitInfo;
    private TeamFolderOperationAsyncTask mOperationTask;
    private Handler mLoadingHandler;
    private Thread multiDownloadInitialThread;
    InputMethodManager imm;
    private boolean isInTeamFolder;
    private String mChooseFolder;
    private ActionMode.Callback mActionModeCallback;
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener;
    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener;
    private StatusUpdateListener mDeleteStatusListener;
    private IThreadCallback mThreadCallback;
    AdapterView.OnItemSelectedListener itemListOnItemSelected;
    private View.OnCreateContextMenuListener onCreateContextMenuListener;
    private DialogInterface.OnClickListener mPositiveBtnClickListener;
    private DialogInterface.OnClickListener mNgativeBtnClickListener;
    private View.OnClickListener enterRefreshEvent;
    private View.OnClickListener filterEvent;
    private View.OnClickListener searchCancelEvent;
    private View.OnClickListener advancedSearchCancelEvent;
    private View.OnClickListener moreEvent;
    private View.OnClickListener enterAddFolderEvent;
    private View.OnClickListener enterUploadEvent;
    public View.OnClickListener enterTransferStatusEvent;
    private View.OnClickListener enterShareLinkListEvent;
    public View.OnClickListener enterToGoBoxSettingsEvent;
    public View.OnClickListener enterContactsBackupEvent;
    private View.OnClickListener enterMoreMenuEvent;
    private View.OnClickListener enterAirPlayEvent;
    private View.OnClickListener enterDLNAEvent;
    private View.OnClickListener enterDownloadFolderEvent;
    public View.OnClickListener enterSettingEvent;
    private View.OnClickListener multi_allEvent;
    private View.OnClickListener pickModeFromMultiSelectEvent;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener;
    private View.OnClickListener backEvent;
    private View.OnClickListener homeEvent;
    private View.OnClickListener searchEvent;
    private View.OnClickListener multiEvent;
    private Handler mMultiDownloadInitializeFinishHandler;
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent;
    AdapterView.OnItemClickListener singleEvent;
    /**
     * Blank final request code, so it must also be assigned in every constructor.
     */
    private final int ACTIVITY_RESULT_VCARD;
    private QCL_File contactsImportFile;
    Handler.Callback callback;
    boolean downloadFlag;
    File downloadFile;
    private Handler dismissDialog;
    public Handler noNetworkHandler;
    public Handler serverRequestFailedHandler;
    public Handler pathExistsHandler;
    public Handler mQuotaLimitExceededHandler;
    public Handler mReadDeleableHandler;
    private Handler progressHandler;
    private Runnable update_progress;
    private View.OnClickListener pathEvent;
    private int currentFirstVisibleItem;
    private int currentVisibleItemCount;
    private int currentTotalItemCount;
    private AbsListView.OnScrollListener scrollEvent;
    private AbsListView.OnScrollListener scrollEventGetPos;
    public Handler showDMClistHandler;
    /**
     * Blank final request codes, each assigned once per constructor. They must differ from one
     * another so each activity result can be told apart.
     */
    private final int REQUEST_STREAMING_VIDEO_PLAYER;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS;
    private TeamFolderOperationTaskCallback mOperationTaskIsShareFolderCanBeSharedCallback;
    private TeamFolderOperationTaskCallback mOperationTaskCallback;
}
