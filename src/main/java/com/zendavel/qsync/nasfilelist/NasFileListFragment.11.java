package com.zendavel.qsync.nasfilelist;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();
    private LinkedList<String> mQgetDownloadFolderPath = new LinkedList<>();

    private boolean refreshFlag = false;
    private boolean FilterList;
    private boolean mAtSearchResult = false;
    private String currentPath = "";
    private volatile boolean mConfirmAddServer = false;

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    public BackgroundOperationTask mBackgroundTask = null;
    private IThreadCallback mThreadCallback;

    private boolean mDoRootList = true;
    private boolean isInTeamFolder;

    public interface FinishFirmwareCheckListener {
        public void didFinishFirmwareCheck(HashMap<String, String> info);
    }

    /**
     * Runs one named operation from mOperationMap off the UI thread. Operations fill
     * mTaskFileList, which becomes the result, so a null result means nothing was listed.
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

        public static final int OP_STANDARD = 0;
        public static final int OP_ROOT_LIST = 1;
        public static final int OP_FIRST_FOLDER = 2;
        public static final int OP_TEAM_FOLDER_ROOT_LIST = 3;
        public static final int OP_TEAM_FOLDER_SUB_LIST = 4;

        public static final int SUCCESS = 0;
        public static final int PERMISSION_DENIED = 1;

        private String mCurrentPath = "";
        private String mInvokeOperation = "";
        private boolean mSilentMode = false;
        private Bundle mBundle = null;
        private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();

        private boolean mDoListInBackground = false;

        private ArrayList<QCL_FileItem> mTaskFileList = null;

        private int mErrorCode = SUCCESS;
        private boolean mFoundNas = false;

        private String mCreateNewFolderNameTemp = "";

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
         * The string passed to execute() must match one of these keys. With an unknown name, get()
         * returns null and invoke() throws; the catch in doInBackground logs it and the result
         * stays null.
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
            if (mActivity == null || !isAdded()) {
                return;
            }
            try {
                // In silent mode no progress dialog is shown. If showing the dialog throws, the
                // whole task is cancelled.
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
            // Recorded before the null check, because onPostExecute compares it with
            // "doMultipleDeletion".
            mInvokeOperation = param[0];
            try {
                if (param[0] != null) {
                    // One controller is reused across runs and reset each time, so state from an
                    // earlier command cannot leak into this one.
                    if (mCommandResultController == null) {
                        mCommandResultController = new QBW_CommandResultController();
                    } else {
                        mCommandResultController.reset();
                    }

                    // The session is acquired before the operation runs, so every operation can
                    // use it.
                    session = QBW_SessionManager.getSingletonObject().acquireSession(((IServer) mActivity).getServer(), mCommandResultController);

                    doBackgroundOperation operation = mOperationMap.get(param[0]);
                    operation.invoke();

                    // A server counts as already saved when the host matches ignoring case and the
                    // username, port and SSL setting match exactly. The first match ends the scan.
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

        /**
         * This only cancels the command controller. The AsyncTask itself keeps running until its
         * operation returns.
         */
        private void doCancel() {
            DebugLog.log("onCancelled, @onCancelled");
            mCommandResult.cancel();
        }

        @Override
        protected void onCancelled() {
            try {
                if (!mSilentMode) {
                    // Only clear the lists and show the cancelled notice if the user is still on
                    // the path this task was listing. Otherwise the view of another folder would
                    // be wiped.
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
            // Reset so a new refresh can start after a cancel.
            refreshFlag = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> result) {
            super.onPostExecute(result);
            if (mActivity == null || !isAdded()) {
                return;
            }
            // Path depth 0 is the root, whose listing feeds the drawer. At depth 1 the drawer
            // entry with that display name is selected.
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
                if (isCancelled()) {
                    // A cancelled root or first-folder listing leaves no folder to show, so the
                    // activity closes.
                    if (mOPType == OP_ROOT_LIST || mOPType == OP_FIRST_FOLDER) {
                        mActivity.finish();
                    }
                    return;
                }

                CommonResource.setFileList(result);

                // Results for a path the user has already left are not drawn. In a team folder
                // they are drawn anyway.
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
                    // A null result is a failure. The task's own controller tells a user cancel
                    // apart from a network error.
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

                        // With mTaskFileList null the divider is 0.
                        int divider = mTaskFileList != null ? mTaskFileList.size() : 0;
                        setFileList(result, divider, mNeedRefreshTransIcon, mListDataFromCache, mRefreshListOnly);

                        getItemPositionInFileList(result, CommonResource.FOLDER_TYPE, mCreateNewFolderNameTemp);

                    } else {
                        initNoFileNoticeView();

                        offlineRefresh(true, mAtSearchResult, currentPath, result, true, ((IServer) mActivity).getServer(), session, mRefreshListOnly, mNeedRefreshTransIcon, mListDataFromCache, mThreadCallback);
                    }
                    refreshFlag = false;

                    // While an action mode is open, the count and options menu are left alone so
                    // the selection menu is not replaced.
                    if (mActionMode == null) {
                        mFileCount = result == null ? 0 : result.size();
                        mActivity.invalidateOptionsMenu();
                    }
                }

                // After cached data has been shown, any running task is cancelled and a fresh
                // listing without cache starts. Cancelling a task that has already finished has no
                // effect, so this also holds when mBackgroundTask is this task.
                if (mDoListInBackground) {
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);
                        mBackgroundTask = null;
                    }
                    getFileListThreadWithoutCache(mOPType, true);
                }

                if (!mSilentMode) {
                    showProgressDialog(false, true, true, null);
                    // The flag is cleared here so the add-server prompt appears once. In silent
                    // mode it stays set until a non-silent run.
                    if (mConfirmAddServer) {
                        mConfirmAddServer = false;
                        if (!mFoundNas) {
                            showConfirmAddServerDialog();
                        }
                    }
                }

                if (mOPType == OP_ROOT_LIST) {
                    // A root listing that fails has no parent to fall back to, so dismissing the
                    // warning closes the activity. Other operations only warn on permission
                    // denied.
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

                // A pending download folder path replaces the current path, one FolderInfo per
                // segment, and is listed next. It is cleared first so this happens only once.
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

                // After multiple deletion, the background task list opens unless permission was
                // denied.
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
    }

    public interface doBackgroundOperation {
        public void invoke();
    }

    private int mFileCount = 0;

    private ActionMode mActionMode = null;

    /**
     * Collects the selected items, then hands off to mUiRunnable on the UI thread. checkList is
     * taken when the thread is created, not when it runs.
     */
    private class MultiEventThread extends Thread implements IThreadCallback {
        private Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
        private int mAction = 0;
        private ArrayList<String> name = new ArrayList<>();
        private ArrayList<String> paths = new ArrayList<>();
        private ArrayList<String> typeList = new ArrayList<>();
        private ArrayList<QCL_FileItem> items = new ArrayList<>();
        private String originaCompressFilename;

        public MultiEventThread(int action) {
            mAction = action;
        }

        @Override
        public void run() {
            super.run();

            onThreadStart();

            long totalSize = 0;
            String originalFilename = "";
            // Hashtable keys come back in no defined order. The "original" file name is the first
            // selected key reached, not necessarily the first on screen.
            for (Integer key : checkList.keySet()) {

                try {
                    if (checkList.get(key)) {
                        name.add(mFileList.get(key).getName());
                        typeList.add(mFileList.get(key).getType());
                        items.add(mFileList.get(key));
                        if (originalFilename.equals("")) {
                            originalFilename = mFileList.get(key).getName();
                        }
                        // Search results carry their own folder. Other items live in the current
                        // folder.
                        if (!(mFileList.get(key).getSearchPath() == null || mFileList.get(key).getSearchPath().equals(""))) {
                            paths.add(mFileList.get(key).getSearchPath());
                        } else {
                            paths.add(CommonResource.getCurrentFolderPath());
                        }
                        // A non-numeric size throws here and the catch skips only this item's
                        // size. Its name, type, item and path are already added, so the four lists
                        // stay aligned.
                        totalSize = totalSize + Long.valueOf(mFileList.get(key).getSize());

                        // For action 3 the running total is checked after each item, for example
                        // 300 plus 500 checked as 800. The first failure dismisses the dialog and
                        // returns without calling onThreadCompleted.
                        if (mAction == 3) {
                            if (!CommonResource.hasAvailableSize(mActivity, "", totalSize) || CommonResource.isFileSizeOverLimitation(mActivity, mFileList.get(key))) {
                                onThreadCompletedUI();
                                return;
                            }
                        }
                    }

                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }

            originaCompressFilename = originalFilename;

            // mAction is passed as dataCount, but onThreadCompleted ignores its arguments.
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
}
