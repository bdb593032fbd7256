package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.SettingActivity;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackgroundTask;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackupSetting;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.backgroundtask.BackgroundTask;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.uicomponent.ViewHolder;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsync.mediaplayer.AudioPlayerActivity;
import com.zendavel.qsync.mediaplayer.MediaPlayerManager;
import com.zendavel.qsync.mediaplayer.PhotoPlayerActivity;
import com.zendavel.qsync.mediaplayer.VideoPlayerActivity;
import com.zendavel.qsync.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsync.multizone.OutputDeviceInfo;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.zendavel.qsync.teamfolder.ModifyShareMemberSettingActivity;
import com.zendavel.qsync.teamfolder.ShareToUserSettingActivity;
import com.zendavel.qsync.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskResult;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferStatusSummaryActivity;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.multizone.QCL_RenderDeviceInfo;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_FirmwareParserUtil;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.util.MimeTypes;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener,
        MultiSelectAdapter.OnFileItemClickListener {

    /**
     * Paging state is static, so it is shared by every instance of this fragment. Each reload or
     * folder change resets it to showStart 0, showCount 500 and resumePosition -1.
     */
    public static int cacheCount = 0;
    public static int resumePosition = -1;
    public static int showCount = 500;
    public static int showStart = 0;
    public static int totalItem = 0;
    private boolean FilterList;
    private Button cancelBtn;
    private QCL_FileItem currentFile;
    private Dialog dialog;
    private ImageView fileIcon;
    private TextView fileName;
    InputMethodManager imm;
    private MimeTypes mMimeTypes;
    private Thread openThread;
    private ProgressBar progress;
    /**
     * The breadcrumb from the root to the current folder. After every change it is pushed to
     * CommonResource through setCurrentFolderPath.
     */
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private ArrayList<QCL_FileItem> selectMediaItem = new ArrayList<QCL_FileItem>();
    private ChromeCastManager mCastManager = null;
    private boolean refreshFlag = false;
    private boolean mAtSearchResult = false;
    private String currentPath = "";
    private String filter_key = "";
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private boolean mFirstClickInActionMode = false;
    private boolean mMultiSelectFromMenu = false;
    private SwipeRefreshLayout mRefreshListLayout = null;
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    private boolean stopLoadingThumb = false;

    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();

    private boolean mCancelClickItemCastProcess = false;
    private String mSelectItemType = "";
    private boolean mCancelClickItemGetDMCListProcess = false;
    private EjectBroadcast ejectBroadcast = new EjectBroadcast();

    //Team Folder Task
    private OperationTaskInitInfo mTaskInitInfo = null;
    private TeamFolderOperationAsyncTask mOperationTask = null;
    private Handler mLoadingHandler = null;
    private Thread multiDownloadInitialThread = null;
    private AsyncTask<String, Integer, ArrayList<QCL_FileItem>> mLoadMoreTask = null;
    private boolean isInTeamFolder = false;
    private String mChooseFolder = "";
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

            // The menu is walked by position, so this array must list the items in the same order
            // as they appear in the cab_nas_file_list_actions resource. menu.getItem(i) is paired
            // with MenuOrders[i]; if the resource gains, loses or reorders an item, visibility is
            // applied to the wrong entries, and a shorter menu throws IndexOutOfBoundsException
            // here.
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
            // These two calls refresh the offline and not-selected state first, because the
            // visibility decisions below depend on them.
            getItemAsOfflinePosition();
            isContainsItemNotSelected();
            for (int i = 0; i < MenuOrders.length; i++) {
                item = menu.getItem(i);

                // Every action except select-all needs at least one selected item. With nothing
                // selected the offline markers are also reset, so a later selection starts from a
                // clean state.
                if (MenuOrders[i] != R.id.action_select_all) {
                    item.setVisible(mSelectCount > 0);
                    if (mSelectCount == 0)
                        cleanItemAsOfflinePosition();
                }
                // Streaming is hidden in all cases, even with a selection.
                if (MenuOrders[i] == R.id.action_streamingto) {
                    item.setVisible(false);
                }
            }

            // This check runs after the loop so that it overrides it. Offline actions are never
            // offered inside the mobile sync folder, whatever is selected.
            if (CommonResource.getCurrentFolderPath().startsWith("/home/.Qsync/Mobile/")) {
                menu.findItem(R.id.action_offline).setVisible(false);
                menu.findItem(R.id.action_cancel_offline).setVisible(false);
            }

            return true;

        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Each contextual action is forwarded to multiEvent with the matching view from the
            // root layout. multiEvent reads that view's Integer tag as the command number. Any
            // exception is logged, so a missing view cannot crash the action bar.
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
            // A destroy callback for a mode other than the current one is ignored. This keeps a
            // stale mode from clearing the state of the one that replaced it.
            if (mActionMode != mode) return;
            mFirstClickInActionMode = false;
            mMultiSelectFromMenu = false;
            mFileListView.setActionMode(false);
            // Leaving action mode while multi-pick is still active switches the list back to
            // single pick. That keeps the list and the toolbar in step.
            if (currentPickMode == PickMode.MODE_MULTI_PICK)
                pickModeFromMultiSelectEvent.onClick(null);
            mActionMode = null;
        }
    };

    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // The swipe indicator is turned off at once. The reload itself goes through
            // enterRefreshEvent, which toasts when there is no network.
            mRefreshListLayout.setRefreshing(false);

            enterRefreshEvent.onClick(null);
        }
    };

    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener = new ListController.OnFileListInFolderErrorListener() {

        @Override
        public void onFileListInFolderError(final Exception e, String page, QBW_CommandResultController commandResultController) {
        }
    };

    private StatusUpdateListener mDeleteStatusListener = new StatusUpdateListener() {
        @Override
        public void onUpdate(BackgroundTask backgroundTask) {

            // Only delete tasks are handled, and their progress is only logged.
            if (backgroundTask == null || !(backgroundTask instanceof BackgroundDeleteTask))
                return;

            BackgroundDeleteTask deleteTask = (BackgroundDeleteTask) backgroundTask;
            int pid = deleteTask.getPid();
            NasDaemonTaskState daemonTaskState = deleteTask.getState();
            deleteTask.getSession();
            DebugLog.log("DeleteStatusListener, " + String.format("pid:%s, fileName:%s, status:%s, percent:%s", pid, daemonTaskState.getFilename(), daemonTaskState.getStatus(), daemonTaskState.getPercent()));
        }
    };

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
     * Focus follows the selected row, so key navigation highlights the right item.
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

    private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A refresh always restarts from the first page of 500 items and drops the saved
            // scroll position and the cache count.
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
                // Team folders, an unknown current folder and ordinary folders each use a
                // different listing call. An unknown folder bypasses the cache.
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


    private View.OnClickListener searchCancelEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            EditText editText = (EditText) mRootView.findViewById(R.id.filter_edit);
            editText.setText("");
        }
    };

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
            if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            } else {
                // Search results are not paged, so loading more is skipped while they are shown.
                if (mAtSearchResult)
                    return;

                refreshFlag = true;
                // The next page starts right after the rows already loaded. With 500 items in
                // mFileList the request starts at 500.
                showStart = mFileList.size();

                stopLoadingThumbnail();

                // Only one load-more task may run at a time. A click while one is running is
                // dropped, which also filters out repeated scroll-end events.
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
                // A view tagged 0 means creating a folder is not allowed here. A null view, as
                // from a menu call, is treated as allowed. The tag must parse as an integer.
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
                                // The name is checked for a forbidden first character before the
                                // general check. The refined form of the name is what gets sent to
                                // the server.
                                if (!CommonFunctions.validateFileNameStartWith(et.getText().toString())) {
                                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.qcl_cannot_support_beginning_char);
                                } else if (CommonFunctions.validateFileName(et.getText().toString())) {
                                    refreshFlag = true;

                                    Bundle bundle = new Bundle();
                                    bundle.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
                                    BackgroundOperationTask addFolderbackgroundOperationTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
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
                    et.requestFocus();
                    // The keyboard request is delayed by 200 ms so the dialog is showing and the
                    // field focused before showSoftInput is called.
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
                    // The same view tag rule as for new folders applies: 0 blocks uploading, and a
                    // null view allows it.
                    flag = (Integer.parseInt(v.getTag().toString()) == 0) ? false : true;
                }

                if (flag) {
                    showUploadOptionMenu();
                    // The current folder is saved as the photo upload target whenever the upload
                    // menu is opened. commit() writes it synchronously.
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
                // ToGoBox settings are opened only for a ToGoBox session over plain http. An https
                // session gets a notice instead.
                if (session != null && session.isToGoBox()) {
                    if (session.getSSL().equals("http://")) {
                        ShowHideUpperMene(View.GONE);
                        String bssid = session.getServer().getMAC0();
                        // The settings screen needs a MAC address, which is derived from the
                        // server's MAC0 value.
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
            // The device list screen is opened with an empty file list.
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
            // CLEAR_TOP brings back an existing settings screen instead of stacking a new one.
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
            // The same button toggles: the first press selects every row, and the second press
            // clears the selection.
            mIsSelectAll = !mIsSelectAll;

            if (mIsSelectAll) {
                int count = mFileList.size();
                ArrayList<String> cursorOuter = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    setSelectItemPosition(i);

                    QCL_FileItem mSelectItem = mFileList.get(i);
                    if (CommonResource.isFolderType(mSelectItem.getType())) {
                        // During select-all, folders are given offline marker 2 instead of the 1
                        // or 0 used for single taps.
                        setItemAsOfflinePosition(i, (byte) 2, false);
                    }
                    // The offline lookup key is the server unique id, NAS uid, NAS user id, target
                    // path and name joined without separators. It must match the form that
                    // querySelectedOfflineItem expects.
                    cursorOuter.add(mSelectItem.getServerUniqueId() + mServer.getNASUid() + mServer.getNasUserId() + mSelectItem.getTargetPath() + mSelectItem.getName());
                }
                querySelectedOfflineItem(cursorOuter, mServer, currentPath);
            } else
                cleanSelectItemPosition();

            if (mFileListView != null)
                mFileListView.selectAll(mIsSelectAll);

            int selectItemCount = getSelectItemCount();
            selectCountChanged(selectItemCount);

        }
    };

    private View.OnClickListener pickModeFromMultiSelectEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            pickModeClickProcess(true, false);
        }
    };

    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(int position, Object item) {
            // Long press does nothing at the root (a null path or a path of one character such as
            // "/") or inside a team folder.
            if (null == currentPath || currentPath.length() <= 1) {
                return;
            }

            FolderInfo currentFolder = CommonResource.getCurrentFolderInfo();
            if (currentFolder != null && CommonResource.FOLDER_TYPE_QSYNC_TEAM.equals(currentFolder.getFolderType()))
                return;

            // A null item or a team folder item enters multi-pick without preselecting a row. Any
            // other item is passed on with the preselect flag set.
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
                // A NullPointerException from the input manager, the root view or the filter field
                // falls back to finishing the activity.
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

            // The activity is finished first, and thumbnail loading is stopped after that.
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
                    // The view tag carries the command number. Command 4 only refreshes the upper
                    // menu and does not start any work.
                    int Index = (Integer) v.getTag();																			 //取得執行命令編號
                    if (Index == 4) {
                        updateUpperMenuStatus();
                        return;
                    }

                    Index = (Integer) v.getTag();

                    // run() is called directly, so the command executes synchronously on the
                    // calling thread.
                    new MultiEventThread(Index).run();
                }
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    };

    private Handler mMultiDownloadInitializeFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Clearing the reference lets a new multi-download initialisation start. The list
                // then returns to single pick.
                multiDownloadInitialThread = null;
            } catch (Exception e) {
                DebugLog.log(e);
            }
            resetToSinglePickMode();
        }
    };

    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                // The check box is toggled by hand because the click is delivered to the whole
                // row.
                holder.cBox.toggle();// return the previous check status
            }

            QCL_OfflineFileInfoDatabaseManager qNapFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(getContext());
            QCL_FileItem item = mFileList.get(position);
            boolean queryStatus;
            if (mServer != null)
                queryStatus = qNapFileInfoDatabaseManager.queryFileExist(mServer.getUniqueID(), mServer.getNASUid(), mServer.getNasUserId(), item.getTargetPath(), item.getName());
            else
                queryStatus = qNapFileInfoDatabaseManager.queryFileExist(null, null, null, item.getTargetPath(), item.getName());
            // The row id doubles as the checked flag: a positive id means checked. The offline
            // marker is set to 1 when checked and 0 when not, together with whether the file is
            // already in the offline database. With no server, the lookup uses null ids.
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

            // The progress dialog is built on every tap, before the item type is known, so the
            // cancel button and the open thread can refer to it later.
            cancelOfflineRefresh();

            ShowHideUpperMene(View.GONE);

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

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Cancelling clears downloadFlag, so the open thread stops, interrupts that
                    // thread and deletes the partly written temp file. currentFile is set before
                    // the dialog can be shown, so it is not null here.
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

            // A position past the end of the list is ignored. This can happen when the permission
            // replay runs after the list has changed.
            if (mFileList == null || pos >= mFileList.size())
                return;

            QCL_FileItem item = mFileList.get(pos);
            String type = item.getType();

            if (item != null) {
                // Qsync, team and share root folders each have their own entry routine and never
                // reach the open logic below.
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

                if (!item.isFolderType()) {
                    // Permission is sampled before the request. If it was missing, this click
                    // returns early and the grant callback replays the same position with a null
                    // view. The file observer thread is started only in that replay case. If
                    // permission was already held, the callback does nothing and the click carries
                    // on below.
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
                    // Opening a file needs storage permission. Without it the click stops here and
                    // resumes only through onPermissionsGranted.
                    if (!hasStoragePermission) return;
                }

                currentFile = item;

                // The open thread either reuses an offline copy or downloads the file. A null
                // result, or a cleared downloadFlag, closes the dialog without opening anything.
                openThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        QCL_Server server = session.getServer();
                        if (downloadFlag) {
                            updateProgress();
                            QCL_OfflineFileInfoDatabaseManager offlineFileInfoDatabaseManager = new QCL_OfflineFileInfoDatabaseManager(mActivity);
                            // A value of 1 means an offline copy of this file is already recorded,
                            // so it is opened in place instead of being downloaded. The flag is
                            // passed on as msg.what, so dismissDialog can tell a reused copy (1)
                            // from a fresh download (0).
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
                    // A folder opened from search results rebuilds the breadcrumb from its search
                    // path. The empty segments from leading or doubled slashes are skipped, so
                    // "/a/b" becomes "/a" and "/b". The folder itself is appended after that.
                    if (item.getSearchPath() != null && item.getSearchPath().length() > 0) {
                        mLinkedCurrentFolderPath.clear();
                        String[] searchPaths = item.getSearchPath().split("/");

                        for (int i = 0; i < searchPaths.length; i++) {
                            if (searchPaths[i].length() > 0)
                                mLinkedCurrentFolderPath.add(new FolderInfo("/" + searchPaths[i]));
                        }
                    }
                    // Inside a team folder tree, a team sub-folder is pushed with its parent path,
                    // its title and its type, so later listing can recognise it. Other folders are
                    // pushed by name only.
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

                    // Only listable folder types and team sub-folders trigger a load. Any other
                    // folder type updates the path without reloading the list.
                    if (CommonResource.isFolderTypeOnList(type))
                        getFileListThread(0);
                    else if (type.equals(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB))
                        getFileListThread(4);

                } else if (type.equals(CommonResource.AUDIO_TYPE) && (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))) {
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (CommonResource.checkFileSupportStreaming(item)) {
                        // When casting was requested manually but no cast session is connected
                        // yet, the item is kept in currentFile and a wait dialog is shown.
                        // Playback does not start from this click.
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

                    // The photo player gets every photo in the current listing, so the user can
                    // move between the photos around the tapped one.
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

                    // The stream URL is taken from the download URL by switching the function
                    // parameter from download to get_viewer.
                    item.setHttpPath(item.getPath().replace("func=download", "func=get_viewer"));
                    VideoPlayerActivity.setVideoFile(item, session);

                    if (CommonResource.checkFileSupportStreaming(item)) {
                        try {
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
                    ContactsBackgroundTask contactsTask = new ContactsBackgroundTask(getActivity(), session.getServer(), callback);
                    contactsTask.startDownloadContacts(item);
                } else {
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
    private QCL_File contactsImportFile = null;

    /**
     * The contacts task reports its result through the bundle keys "result", "filePath", "message"
     * and "code". Returning false leaves the message for the handler's own handleMessage as well.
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
                    // An empty contacts file is deleted, and the user is told there is nothing to
                    // import. No import activity is started.
                    if (contactsImportFile.length() == 0) {
                        contactsImportFile.delete();
                        AlertDialog.Builder contactBuilder = new AlertDialog.Builder(getActivity());
                        contactBuilder.setMessage(R.string.no_need_to_import_contact);
                        contactBuilder.setPositiveButton(R.string.ok, null);
                        contactBuilder.setCancelable(false);
                        contactBuilder.show();
                    } else {
                        Intent importIntent = new Intent(android.content.Intent.ACTION_VIEW);
                        // The vCard is handed to the system importer as a file URI built through
                        // QCL_Uri. The result comes back under ACTIVITY_RESULT_VCARD.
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
     * downloadFlag is shared between the UI thread and openThread. It is cleared on cancel and on
     * completion, and the thread downloads only while it is true.
     */
    boolean downloadFlag = false;
    File downloadFile = null;

    /**
     * This handler runs once the open thread has a file. In get-content mode the file URI is
     * returned as the activity result and the activity finishes. Otherwise the file is opened with
     * ACTION_VIEW, using a MIME type guessed from its name.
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

                // The bar is filled to 100 just before the dialog closes.
                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();
            } else {
                Intent startOpenIntent = new Intent(android.content.Intent.ACTION_VIEW);
                // downloadFile is not null here, because the open thread sends this message only
                // after a non-null result.
                Uri uri = QCL_Uri.fromFile(downloadFile, getContext(), startOpenIntent);

                String mime = mMimeTypes.getMimeType(downloadFile.getName());

                startOpenIntent.setDataAndType(uri, mime);

                try {
                    startActivity(startOpenIntent);

                    // Only a freshly downloaded document (what == 0) is also passed to
                    // openWithOtherAPP. An offline copy opened in place skips this step.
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

    public Handler noNetworkHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    public Handler serverRequestFailedHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment has lost its activity is dropped.
            if (mActivity == null) {
                return;
            }
            // msg.obj must be the Exception. An exception without a message is not reported. A
            // "response" string in the data bundle is appended to the text.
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

    private Handler progressHandler = new Handler();
    /**
     * Lets updateProgress be posted through progressHandler.
     */
    private Runnable update_progress = new Runnable() {

        @Override
        public void run() {
            updateProgress();
        }
    };

    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
            // String.split drops trailing empty strings, so "/" yields an empty array. For the
            // root path nothing is popped below, and the list was already cleared above.
            String[] pathItems = (replacedPath == null || replacedPath.length() <= 0 ? "/" : replacedPath).split("/");
            if (currentPickMode != null)
                resetToSinglePickMode();
            resumePosition = -1;

            int[] pathViewIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            int index;
            for (index = 0; index < pathViewIds.length && id != pathViewIds[index]; index++) {
            }
            if (index >= pathViewIds.length)
                return;

            // drop the folders below the clicked path level
            try {
                // The clicked breadcrumb level decides how many entries to pop from the end of the
                // path list. For example, the display path "/a/b/c" splits into 4 items, the first
                // one empty. Clicking the second view (index 1) gives index 2 after the increment,
                // so two entries are removed and only "/a" is left. Clicking the fourth view gives
                // index 4, which equals the item count, so the method returns and nothing is
                // reloaded.
                if (pathViewIds.length >= pathItems.length) {
                    index++;
                    if (index == pathItems.length)
                        return;
                    while (index < pathItems.length) {
                        mLinkedCurrentFolderPath.removeLast();
                        index++;
                    }
                } else {
                    // When the path is deeper than the four breadcrumb views, 3 - index entries
                    // are popped from the end. Clicking the first view pops three entries, and
                    // clicking the fourth pops none.
                    int length = pathViewIds.length;
                    while (length > index + 1) {
                        mLinkedCurrentFolderPath.removeLast();
                        length--;
                    }
                }
            } catch (NoSuchElementException e) {
                // the path list is already empty
            }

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

    private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentTotalItemCount = 0;

    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // load the next page when the list is scrolled to its end
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount
                    && totalItem > 0 && totalItem > currentTotalItemCount) {
                moreEvent.onClick(null);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Any scroll away from the top stores the first visible row plus one, so first visible
            // row 10 gives 11. At the top the value goes back to -1, the same value every reload
            // sets.
            if (firstVisibleItem > 0)
                resumePosition = firstVisibleItem + 1;
            else
                resumePosition = -1;
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
            currentTotalItemCount = totalItemCount;
        }
    };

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
            try {
                // arg1 is the pick mode and obj the media type, which must be "photo", "video" or
                // "audio". Pick mode 0 plays only currentFile. Pick mode 1 first leaves
                // multi-pick. Any other value plays selectMediaItem as it stands.
                final int newPickmode = msg.arg1;
                final String mediaType = msg.obj.toString();
                final String title = getActivity().getResources().getString(R.string.streaming_to);
                // With no render devices found, the pending file is dropped and only a notice is
                // shown.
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
                            // A row without a view holder falls back to the first device.
                            int selectedIndex = holder != null ? holder.position : 0;
                            QBU_DialogMgr.getInstance().closeDialog();

                            final QCL_RenderDeviceInfo renderDeviceInfo = mRenderDeviceList.get(selectedIndex);
                            final OutputDeviceInfo info = new OutputDeviceInfo();
                            info.setRenderDeviceID(renderDeviceInfo.getDeviceID());
                            info.setRenderDeviceName(renderDeviceInfo.getDeviceName());
                            String deviceType = renderDeviceInfo.getBaseDeviceType();
                            info.setRenderDeviceType(deviceType);

                            int playMode;
                            // The device type string picks the play mode: 2 for DLNA, 3 for
                            // AirPlay, 6 for Chromecast and 0 for anything else. The comparison
                            // ignores case.
                            if (deviceType.equalsIgnoreCase("Nas dlna device")) {
                                playMode = 2;
                            } else if (deviceType.equalsIgnoreCase("Nas Airplay device")) {
                                playMode = 3;
                            } else if (deviceType.equalsIgnoreCase("Nas chromecast device")) {
                                playMode = 6;
                            } else {
                                playMode = 0;
                            }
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
                            // The player is stopped and its queue cleared before the output is
                            // switched. The new list is then queued and started from its first
                            // item on the chosen device.
                            if (playerManager != null) {
                                playerManager.stop();
                                playerManager.setCurrentPlaybackFileType(0);
                                playerManager.clearNowPlayingList();
                                mMultiZoneManager.setOutputDeviceInfo(info);
                                playerManager.switchOutputMode(playMode, info, -1);
                                playerManager.addToNowPlayingList(null, list, null, false);
                                playerManager.play(list.get(0), 0);
                            }


                            QCL_Server server = ((IServer) mActivity).getServer();
                            if (mediaType.equals("photo")) {
                                Intent intent = new Intent();
                                intent.putExtra("server", server);
                                intent.putExtra("session", session);
                                // SINGLE_TOP together with dmcviewmode reuses a player that is
                                // already on top and opens it in device-control view.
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

    private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;

    /**
     * The request codes inherited from the base class are set per instance here. Both team folder
     * callbacks are also built here, so they exist before any task can use them.
     */
    public NasFileListFragment() {
        REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
        REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
        REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;

        mOperationTaskIsShareFolderCanBeSharedCallback = new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                // Loading message 1 shows the busy indicator and 2 hides it. mLoadingHandler is
                // null at construction, so it must be assigned before any team folder task runs.
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(2);
                String folderPath = result.getTeamFolderInfo().getFolderPath();
                int responseStatus = result.getTeamFolderInfo().getResponseStatus();
                // An action result of 0 means the check ran. Status 0 or -6 goes on to fetch the
                // share info. -14, -13 and -12 each get their own message, and any other status
                // gets a generic failure message. Action result -17 means the share folder is
                // gone. Any other result is not reported.
                if (result.getActionResult() == 0) {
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
                } else if (result.getActionResult() == -17) {
                    String message = mActivity.getString(R.string.share_folder_not_existed, folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, 0);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
            }
        };

        mOperationTaskCallback = new TeamFolderOperationTaskCallback() {
            @Override
            public void onPreparing() {
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {
                mLoadingHandler.sendEmptyMessage(2);
                String folderPath = result.getTeamFolderInfo().getFolderPath();
                if (result.getActionResult() == 0) {
                    String shareId = result.getTeamFolderInfo().getShareFolderInfo().getShare_id();
                    DebugToast.show(mActivity, "(debug) shareId:" + shareId, Toast.LENGTH_LONG);
                    // A null, empty or "---" share id means the folder is not shared yet, so the
                    // share-to-user screen is opened. A shared folder opens member editing only
                    // when its qbox type is 4. Other shared types do nothing.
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
                } else if (result.getActionResult() == -17) {
                    String message = mActivity.getString(R.string.share_folder_not_existed, folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, 0);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
            }
        };
    }

}
