package com.zendavel.qsync.nasfilelist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.utils.DevTaskTp;
import com.zendavel.qsync.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.zendavel.qsync.teamfolder.TeamFolderOperationAsyncTask;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskCallback;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskDefineValue;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskParam;
import com.zendavel.qsync.teamfolder.TeamFolderOperationTaskResult;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * File list for the NAS. Folder navigation is kept in mLinkedCurrentFolderPath and copied into
 * CommonResource after every change, so other code reading the current folder sees the same path.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener,
        MultiSelectAdapter.OnFileItemClickListener {

    private TransferManager mTransferManager = null;
    /**
     * Folder of the first item queued into an empty download list. It is static, so it is shared
     * by every instance of this fragment.
     */
    private static String downloadServiceFolderModePath = "";
    public static int showStart = 0;
    public static int showCount = 500;
    public static int resumePosition = -1;
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<FolderInfo>();
    private boolean refreshFlag = false;
    private boolean mNeedRefresh = false;

    private String mRootPath = null;
    private QCL_FileItem currentFile;
    private Handler mCastProgressHandler;
    protected boolean mConnectCastManually;
    private boolean mCancelClickItemCastProcess;
    private String mSelectItemType;
    private boolean mCancelClickItemGetDMCListProcess;
    private OperationTaskInitInfo mTaskInitInfo;
    private TeamFolderOperationAsyncTask mOperationTask;
    private Handler mLoadingHandler;
    private Handler mMultiDownloadInitializeFinishHandler;
    private TeamFolderOperationTaskCallback mOperationTaskIsShareFolderCanBeSharedCallback;
    private TeamFolderOperationTaskCallback mOperationTaskCallback;

    private void doIsShareFolderCanBeShared(QCL_FileItem item) {

        // Only one team-folder operation may run at a time. A request made while one is running is
        // dropped without notice.
        if(mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING){
            return;
        }


        // A non-empty search path on the item takes precedence over the current folder. The item
        // name is then appended, so the path must already end with a separator.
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

        // A request made while another team-folder operation is running is dropped without notice.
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

        // Unlike the share queries, this builds the folder from the item's target path rather than
        // its search path.
        String sharedFolder = fileItem.getTargetPath() + fileItem.getName();

        TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder().
                setFolderPath(sharedFolder).build();

        mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, new TeamFolderOperationTaskCallback() {

            @Override
            public void onPreparing() {
                // Message 1 is sent when the task starts, and message 2 is sent on both completion
                // and cancellation. Whatever message 1 begins is therefore always ended.
                mLoadingHandler.sendEmptyMessage(1);
            }

            @Override
            public void onCompleted(TeamFolderOperationTaskResult result) {

                mLoadingHandler.sendEmptyMessage(2);
                String folderPath = result.getTeamFolderInfo().getFolderPath();

                // The folder is deleted only after a successful unshare (result 0). Result -17
                // shows the unshare failure, and any other result shows nothing.
                if(result.getActionResult() == 0){
                    try
                    {
                        Bundle extras = new Bundle();
                        // Both flags are set before deletion is queued, so the list is reloaded
                        // once the background delete reports back.
                        refreshFlag = true;
                        mNeedRefresh = true;
                        // The names, paths and types lists are parallel, with one entry each at
                        // the same index.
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
                }else if(result.getActionResult() == -17){
                    String message = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), folderPath);
                    QCL_HelperUtil.toastMessage(mActivity, message, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onCancelled() {
                mLoadingHandler.sendEmptyMessage(2);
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

    void showPath(String path) {
        mRootPath = path;

        if (mRootPath != null) {
            // A path of length 0 or 1, such as "" or "/", leaves the folder stack empty, which
            // stands for the root.
            if (mRootPath.length() > 1) {
                String[] strArray = mRootPath.split("/");
                mLinkedCurrentFolderPath.clear();
                // Index 0 is skipped because a leading "/" makes strArray[0] empty. For example,
                // "/home/.Qsync/docs" splits to ["", "home", ".Qsync", "docs"]. That gives the
                // entries "/home/.Qsync" (shown as "/Qsync") and "/docs". The "home" segment is
                // dropped because the ".Qsync" entry already carries it.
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

        // The shared path is updated even when the fragment is detached. Only the list fetch needs
        // the activity.
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        if (mActivity == null)
            return;

        getFileListThread(0);
    }

    private void enteringTeamFolder(QCL_FileItem item) {
        // A team folder is shown under the accepted team folder label, not under its real parent.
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
        // Entering Qsync starts paging again from the first page of 500 and clears any saved
        // scroll position.
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);
    }

    private void enteringRootFolder(QCL_FileItem item) {

        String selectionName = item.getFolderPath();

        FolderInfo tempInfo = new FolderInfo("/" + selectionName);
        mLinkedCurrentFolderPath.add(tempInfo);
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        getFileListThread(1);
    }

    private void startLoadingThumbnail() {
    }

    private class EjectBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            final String value = bundle.getString("storage");

            // Broadcasts without a "storage" extra are ignored.
            if (value == null)
                return;

            setQgenieInfo();

            // The eject command is issued before the dialog, so the dialog only tells the user
            // what happened.
            new DevTaskTp<>().execute("eject", value);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // The dialog cannot be dismissed by back or outside touch. OK is the only way out, and
            // it returns the list to the root.
            builder.setCancelable(false);
            // "sd" is matched case-insensitively, and every other value is treated as USB.
            if (value.equalsIgnoreCase("sd"))
                builder.setMessage(R.string.eject_message_sd);
            else
                builder.setMessage(R.string.eject_message_usb);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    View view = mRootView.findViewById(R.id.RootPath);
                    view.performClick();
                }
            });

            builder.show();
        }

    }

    @Override
    public void onFileItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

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
                // If the progress dialog cannot be shown, the task is cancelled before any
                // deletion runs.
                showProgressDialog(true, false, true, null);
            } catch (Exception ex) {
                DebugLog.log(ex);
                cancel(true);
            }
        }

        @Override
        protected NasDaemonTaskState doInBackground(Void... args) {

            try {
                // Only the first path is used, as the source folder for every name. All names must
                // therefore be in that one folder.
                result = ListController.multiDelete(session, mPaths.get(0), mNames, mNames.size(), null);

                // Statuses 1 and 6 are treated as success. Any other status is rewritten to -3,
                // but the task is still registered so it appears in the background list.
                if (result.getStatus() != 1 && result.getStatus() != 6){
                    result.setStatus(-3);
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

                    // The folder's cache file is named by its URL-encoded path under the cache
                    // directory. Offline and synced records for each deleted name are removed as
                    // well.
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

            // The background task list is opened after the task ends, whatever the result.
            Intent it = new Intent(mActivity,BackgroundTaskListActivity.class);
            startActivity(it);
        }

    }

    public class BaseChromecastListener extends MediaCastListenerImpl {

        @Override
        public void onRemoteMediaInvoke() {
            // Playback starts only after a manual connect for a file that is still selected and
            // whose cast was not cancelled. Otherwise the cancel flag is reset, so it suppresses
            // just this one invocation.
            if(mConnectCastManually && !mCancelClickItemCastProcess && currentFile != null){
                if (mCastProgressHandler!=null)
                {
                    mCastProgressHandler.sendEmptyMessage(2);
                }

                // mSelectItemType must be set whenever currentFile is set, or this comparison
                // fails.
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
            // While a cast device is connected, the device output menu is hidden, and it is shown
            // again on disconnect.
            mConnectCastManually = true;
            if (mMultiZoneManager!=null) {
                mMultiZoneManager.setCanShowDeviceOutputMenu(false);
            }
            updateActionbarIcon();
        }

        @Override
        public void onDeviceDisconnected(){
            mConnectCastManually = false;
            if (mMultiZoneManager!=null) {
                mMultiZoneManager.setCanShowDeviceOutputMenu(true);
            }
            updateActionbarIcon();
        }
    }
    public class ProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Any key on the cast progress dialog counts as cancelling that cast. Returning false
            // still lets the dialog handle the key itself.
            mCancelClickItemCastProcess = true;
            currentFile = null;
            return false;
        }
    }
    public class GetDMCListProgressDlgOnKeyListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            mCancelClickItemGetDMCListProcess = true;
            return false;
        }
    }

    private class MultiEventThread extends Thread implements IThreadCallback {

        private ArrayList<QCL_FileItem> items = new ArrayList<QCL_FileItem>();
        private String originaCompressFilename;
        private int mAction = 0;
        private Hashtable<Integer, Boolean> checkList;
        private ArrayList<String> name = new ArrayList<String>();
        private ArrayList<String> paths = new ArrayList<String>();
        private ArrayList<String> typeList = new ArrayList<String>();

        {
            // The selection is captured when the thread is constructed, not when it runs.
            checkList = getSelectItemPosition();
        }

        @Override
        public void backgroundTaskCmdResult(int paramInt1, int paramInt2, NasDaemonTaskState state, Bundle data) {
        }
    }

    private class MultiDownloadTaskThread extends Thread {

        private QCL_Server SelServer = null;

        public MultiDownloadTaskThread(QCL_Server server) {
            SelServer = server;
        }

        @Override
        public void run() {
            super.run();
            try {
                File cacheDir = mActivity.getCacheDir();
                ArrayList<QCL_FileItem> fileArray = mFileList;
                Hashtable<Integer, Boolean> checkList = getSelectItemPosition();
                TransferTaskParam taskparam;
                String currentPath = CommonResource.getCurrentFolderDisplayPath();

                // The keys are positions in mFileList. Only entries marked true are downloaded.
                Iterator<Integer> currentIter = checkList.keySet().iterator();
                while (currentIter.hasNext()) {
                    Integer i = currentIter.next();
                    if (checkList.get(i)) {

                        String tempCurrentFolderPath = CommonResource.getCurrentFolderPath();

                        QCL_FileItem item = new QCL_FileItem(fileArray.get(i));

                        // The item's search path is used only when the current folder path is
                        // empty. Otherwise every item goes under the current folder.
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

                        // A list size of 1 means this item was the first one queued. Its folder is
                        // then remembered as the download folder for later use.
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

                // This is sent only after every selected item has been queued. If an exception
                // stops the loop, the handler never receives it.
                mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);

            } catch (Exception ex) {
                DebugLog.log(ex);
            }
        }
    }

    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode,
                             KeyEvent event) {
            return false;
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
}
