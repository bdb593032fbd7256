package com.zendavel.qsync.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.globalsettings.GlobalSettingsActivity;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.boxremoteserver.QCL_BoxServerUtil;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    /**
     * Paging state is static, so it is shared by every instance of this fragment.
     */
    public static int showStart = 0;
    public static int showCount = 500;
    public static int totalItem = 0;
    public static int resumePosition = -1;
    public BackgroundOperationTask mBackgroundTask = null;
    private TextView mNumberofFiles = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();
    private boolean refreshFlag = false;
    private boolean mAtSearchResult = false;
    private String currentPath = "";
    //for multiple selection
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private boolean mMultiSelectFromMenu = false;
    private ActionMode mActionMode = null;
    private IThreadCallback mThreadCallback;
    private View.OnClickListener enterRefreshEvent;
    private View.OnClickListener advancedSearchCancelEvent;
    private View.OnClickListener moreEvent;
    private View.OnClickListener enterAddFolderEvent;
    private View.OnClickListener enterUploadEvent;
    private View.OnClickListener enterAirPlayEvent;
    private View.OnClickListener enterDLNAEvent;
    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener;

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    /**
     * Without a network, only a toast is shown and nothing reloads. Otherwise the current folder
     * reloads with action 0, uncached and not silent.
     */
    @Override
    protected void onListNotifyChanged(boolean refreshFromServer) {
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

    /**
     * Rebuilds mLinkedCurrentFolderPath from the tapped breadcrumb entry. Null clears it to the
     * root, type 4 jumps to "/home/.Qsync", and type 5 rebuilds it from the item's original path.
     * Any other type returns without touching the path or reloading.
     */
    public void onFolderClicked(final ItemFolderListAdapter.ItemFolderData folderPathData) {
        if(folderPathData == null) {
            mLinkedCurrentFolderPath.clear();
        }
        else {
            switch(folderPathData.mType) {
                case 4:
                    mLinkedCurrentFolderPath.clear();
                    mLinkedCurrentFolderPath.add(new FolderInfo("/home/.Qsync"));
                    break;
                case 5:
                    mLinkedCurrentFolderPath.clear();
                    String originalPath = folderPathData.mFileItem.getOriginalPath();
                    String[] strNames = originalPath.split("/");
                    // For paths starting with QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH, only
                    // the part from the first "/" at index 7 or later is kept and split.
                    if (folderPathData.mFileItem!=null && folderPathData.mFileItem.getOriginalPath() != null && !folderPathData.mFileItem.getOriginalPath().isEmpty() && folderPathData.mFileItem.getOriginalPath().startsWith(QCL_BoxServerUtil.TAS_DEFAULT_PRE_LOCAL_PATH)) {
                        String originalPathDebug = folderPathData.mFileItem.getOriginalPath();
                        int firstSlash = folderPathData.mFileItem.getOriginalPath().indexOf("/", 7);
                        originalPath = folderPathData.mFileItem.getOriginalPath().substring(firstSlash);
                        strNames = originalPath.split("/");
                    }
                    // One FolderInfo per non-empty segment, so leading and doubled slashes are
                    // dropped. For example, "/a//b" splits into "", "a", "", "b" and yields "/a"
                    // then "/b".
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
        // Leaving the folder also leaves multi-select, so a selection is not carried into another
        // folder.
        if(currentPickMode != PickMode.MODE_SINGLE_PICK) {
            resetToSinglePickMode();
        }
        CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
        // Paging state goes back to its initial values before the new folder is loaded from action
        // 0.
        showStart = 0;
        showCount = 500;
        resumePosition = -1;
        getFileListThread(0);
    }

    /**
     * currentPath becomes "/" when the folder path is empty or no entry has a real name. Otherwise
     * it takes the shared path from CommonResource. The host activity is cast to NasFileListHD, so
     * it must be that class.
     */
    private void initViewComponents() {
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
     * Cached listing of the current folder, not silent, not refreshed from the server.
     */
    private void getFileListThread(int action) {
        getFileListThread(CommonResource.getCurrentFolderPath(), action, true, false, false);
    }

    /**
     * Same as the cached variant but bypasses the cache and passes silentMode through.
     */
    private void getFileListThreadWithoutCache(int action, boolean silentMode) {
        getFileListThread(CommonResource.getCurrentFolderPath(), action, false, silentMode, false);
    }

    /**
     * Only one listing task is kept: any task still held is cancelled and its offline refresh
     * stopped before the new task is created and started.
     */
    private void getFileListThread(String folderPath, int action, boolean downThread, boolean silentMode, boolean refreshFromServer) {
        if (mBackgroundTask != null) {
            mBackgroundTask.cancel(true);
            mBackgroundTask = null;
            cancelOfflineRefresh();
        }

        mBackgroundTask = new BackgroundOperationTask(folderPath, null, action, refreshFromServer);
        mBackgroundTask.mSilentMode = silentMode;

        // Action 3 always lists the team folder root and ignores downThread. Any other action
        // picks the cached or uncached listing from downThread, and action 0 also sets
        // refreshFlag.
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

    /**
     * Confirming stores the activity's current server after updating its modified time. Failures
     * are only logged, and cancel does nothing.
     */
    private void showConfirmAddServerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.appName);
        builder.setMessage(R.string.str_confirm_add_nas);
        builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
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


    /**
     * The file is opened only after confirmation. Exceptions from starting the open thread are
     * logged.
     */
    private void showConfirmDownloadAndOpenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.appName);
        builder.setMessage(R.string.str_confirm_video_download);
        builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                try {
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

    /**
     * Both branches call getResources(). Only the root, with an empty path, disables the filter
     * layout. If anything here throws, it is logged and checkFunctionEnable is skipped.
     */
    private void setEnable() {
        try {

            if (mLinkedCurrentFolderPath.size() > 0) {
                getResources();
            } else {
                getResources();
                setFilterLayoutEnable(false);
            }

            EditText filterEditTxt = (EditText)mRootView.findViewById(R.id.filter_edit);
            filterEditTxt.setCursorVisible(true);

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
        delButton.setTag(0);
        copyButton.setTag(2);
        moveButton.setTag(1);
        downloadBtn.setTag(3);
        editMoreBtn.setTag(4);
        compressBtn.setTag(5);
        offlineBtn.setTag(6);
        removeOfflineBtn.setTag(7);
        shareLinkBtn.setTag(8);
        streamingToBtn.setTag(9);

    }

    private void initListView() {
        if (listViewLayout != null) {
            listViewLayout.setVisibility(ViewGroup.VISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(RelativeLayout.GONE);
        }

    }

    /**
     * This is the only method that looks up listViewLayout and noticeTextViewLayout. The
     * empty-folder notice uses GONE for the list, while the error and cancelled notices below use
     * INVISIBLE.
     */
    private void initNoFileNoticeView(){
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
            listViewLayout.setVisibility(ViewGroup.INVISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(RelativeLayout.VISIBLE);
        }
    }
    /**
     * Unlike the other notices, this dereferences both layouts directly, so initNoFileNoticeView
     * must have assigned them first.
     */
    private void initCancelledNoticeView(){
        int mediaFileNumber = 0;
        if (mFileList != null) {
            mediaFileNumber = mFileList.size();
        }
        TextView txtView = (TextView) mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        txtView.setText(R.string.cancel);
        listViewLayout.setVisibility(ViewGroup.INVISIBLE);
        noticeTextViewLayout.setVisibility(RelativeLayout.VISIBLE);
    }
    /**
     * Scans from the start and stops at the first item whose type differs from type. A match
     * therefore counts only within the leading run of items of that type. For example, with types
     * folder, folder, file and type folder, asking for the file's name gives -1. Returns -1 when
     * nothing matches.
     */
    private int getItemPositionInFileList(ArrayList<QCL_FileItem> mediaFileList, String type, String name) {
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

    /**
     * mFileList is replaced even with null or an empty list, and in that case neither the count
     * line nor the list view is updated. Action 0 updates only the count line; the folder view and
     * offline refresh run only for actions above 0. Exceptions are logged, not rethrown.
     */
    private void setFileList(ArrayList<QCL_FileItem> mediaFileList, int action, boolean refreshItem, boolean silentMode, boolean refreshFromServer) {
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
     * Posted to the UI thread. Singular or plural strings are chosen per count, e.g. 1 folder and
     * 3 files gives "1 folder, 3 files". When totalItem exceeds the loaded list, the line shows
     * loaded/total plus the more string, e.g. 500 of 1200 gives "500/1200, " followed by that
     * string, and it becomes clickable through moreEvent.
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

    /**
     * Rebuilds the view items from mFileList on the UI thread. Selection is looked up by position,
     * so view order must follow mFileList order. showRoot is true whenever the current path has at
     * least one entry. The flag passed to notifyDataSetChanged is true only for 500 items or
     * fewer.
     */
    private void updateFolderView() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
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
                        mFileListView.notifyDataSetChanged(mFileList.size() <= 500);
                    }
                    mFileListView.setDisPlayMode(mListViewType ? 1 : 0);

                }
            });
    }

    /**
     * mActivity must implement IServer; the current server, session and callback are handed to
     * offlineRefresh.
     */
    private void OfflineItemRefresh(boolean refreshItem, boolean silentMode, boolean refreshFromServer) {
        offlineRefresh(true, mAtSearchResult, currentPath, mFileList, true, ((IServer) mActivity).getServer(), session, refreshFromServer, refreshItem, silentMode, mThreadCallback);
    }

    /**
     * info.position indexes mFileList directly, so context menu positions must match mFileList
     * order. Unknown ids return false so other handlers can take the event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;
        boolean isFolder = CommonResource.isFolderType(mFileList.get(position).getType());
        int action = 0;
        // Map the context menu item id to the file detail command
        switch (item.getItemId()) {
            case 0:
                action = 8;
                break;
            case 1:
                action = 6;
                break;
            case 2:
                action = 7;
                break;
            case 3:
                action = 5;
                break;
            case 6:
                action = 3;
                break;
            case 7:
                action = 14;
                break;
            case 8:
                action = 15;
                break;
            case 9:
                action = 1;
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
            // Ignored while an action mode is active. Otherwise it marks the selection as started
            // from the menu and triggers the long-click handler at position 0 with no view.
            case R.id.action_edit:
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
            // Menu id 2 is a literal, not a resource id. It opens GlobalSettingsActivity with the
            // server under the "server" extra.
            case 2:
                Intent intent = new Intent();
                intent.setClass(mActivity, GlobalSettingsActivity.class);
                intent.putExtra("server", server);
                startActivity(intent);

                break;
            default:
                break;
        }

        // Every handled item still falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }
}
