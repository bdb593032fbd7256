/*
 * Shows the current server's file update log: synced file and folder changes read from a local
 * database, filtered by a root folder from the spinner, an action filter and an optional search
 * key. Every reload or page request goes through QueryFileUpdateList, which starts a fresh
 * QueryFileUpdateThread. That thread reads one page of rows into LogItem objects and reports back
 * through mThreadCallback. The callback replaces or extends mLogList and the folder view on the UI
 * thread, then updates the footer. The footer's "more" link and the data-end callback load the
 * next page from mCurrentPos until mTotalItems or MAX_ITEMS is reached.
 */
package com.zendavel.qsync.nasfilelist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.dialog.OpeningDialog;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.uicomponent.ViewHolderListLog;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.database.QCL_FileUpdateCenterDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

/**
 * Log screen built on BaseFileListFragment; the file-item and file-info callbacks it must
 * implement are empty here, and item taps go through the folder-view listeners wired in init().
 */
public final class FileUpdateCenterFragment extends BaseFileListFragment
                                    implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener
{
    /**
     * One row of the update log as read from the database cursor, plus index, its position in the
     * folder view, assigned when the row is added.
     */
    public static final class LogItem{
        public String serverUniqueId;
        public String serverName;
        public String fileName, extension;
        public String from_path, to_path, display_path;
        public int actionTodo;

        public int actionType;
        public int actionDisplayType;
        public String contentType;
        public String completeTime;
        public int updateAt;
        public String nasUid;
        public String nasUserId;
        public int syncType;

        public int index;

        /**
         * Stores every column value as given, with no validation or path normalisation; paths are
         * expected to end with a separator because fileName is appended directly.
         */
        public LogItem(String _serverUniqueId, String _serverName,
                       String _fileName, String _extension,
                       String _from_path, String _to_path,
                       String _display_path, int _actionToDo,
                       int _actionType, int _actionDisplayType,
                       String _contentType, String _completeTime,
                       int _updateAt, String _nasUid, String _userUid, int _folder_sync_type){
            serverUniqueId = _serverUniqueId;
            serverName = _serverName;
            fileName = _fileName;
            extension = _extension;
            from_path = _from_path;
            to_path = _to_path;
            display_path = _display_path;
            actionTodo = _actionToDo;
            actionType = _actionType;
            actionDisplayType = _actionDisplayType;
            contentType = _contentType;
            completeTime = _completeTime;
            updateAt = _updateAt;
            nasUid = _nasUid;
            nasUserId = _userUid;
            syncType = _folder_sync_type;
        }
        /**
         * Picks the side the change happened on: updateAt 1 returns the local path, and 2 or any
         * other value falls back to the remote path.
         */
        public String getPath(){
            // 1: updated at local, 2: updated at NAS
            if(updateAt == 1){
                return getLocalPath();
            }else if(updateAt == 2){
                return getRemotePath();
            }else{
                return getRemotePath();
            }
        }

        /**
         * Same choice as getPath(), but returns the human-readable form; the remote form needs a
         * Context to resolve team folder names.
         */
        public String getDisplayPath(Context context){
            if(updateAt == 1){
                return getDisplayLocalPath();
            }else if(updateAt == 2){
                return getDisplayRemotePath(context);
            }else{
                return getDisplayRemotePath(context);
            }
        }

        /**
         * Plain concatenation, e.g. from_path "/home/.Qsync/docs/" with fileName "a.txt" gives
         * "/home/.Qsync/docs/a.txt".
         */
        public String getRemotePath(){
            return from_path + fileName;
        }
        public String getLocalPath(){
            return to_path + fileName;
        }
        /**
         * Turns the stored remote directory into the form shown to users before appending the file
         * name.
         */
        public String getDisplayRemotePath(Context context){
            String displayPath = from_path;
            // For a team folder path, the whole from_path is the preference key and the whole
            // directory is replaced by the accepted-team-folder label plus the mapped name, so any
            // subfolder part is not shown.
            if(displayPath.startsWith("qtf://")){
                // team folder ids are mapped to their names in preferences
                SharedPreferences sPref = context.getSharedPreferences("qsync_teamfolderid_map_name", Context.MODE_PRIVATE);
                displayPath = "/Qsync/"+context.getString(R.string.accepted_team_folder)+"/"+ sPref.getString(displayPath, "")+"/";
            }else if(displayPath.startsWith("/home/.Qsync")){
                displayPath = displayPath.replace("/home/.Qsync", "/Qsync");
            }
            // Collapses doubled separators, e.g. when the team folder name is missing and
            // ".../label//" is built, it becomes ".../label/".
            displayPath = displayPath.replace("//", "/");
            return displayPath+fileName;
        }
        /**
         * The local directory is shown unchanged apart from collapsing "//" to "/".
         */
        public String getDisplayLocalPath(){
            String displayPath = this.to_path;
            displayPath = displayPath.replace("//", "/");
            return displayPath+fileName;
        }
    }

    /**
     * Labels for the kind of change shown per row; getValue() gives the numeric code and
     * getLogDisplayAction() maps each constant to its string.
     */
    public enum LogDisplayAction{
        FILE_ADDED(0),
        FILE_DELETED(1),
        FILE_RENAMED(2),
        FILE_EDITED(3),
        FILE_MOVED(4),
        FOLDER_ADDED(5),
        FOLDER_DELETED(6),
        FOLDER_RENAMED(7),
        FOLDER_MOVED(8);

        private int value;

        LogDisplayAction(int _v ){
            value = _v;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Filter choices in the order shown by the action filter dialog; the ordinal is what gets
     * stored in preferences and the value is what is passed to the query.
     */
    private enum LogAction{
        ALL(0),
        DOWNLOAD(1),
        UPLOAD(2),
        RENAME(3),
        DELETE(5),
        MOVE(7),
        CREATE(9);

        private int value;
        LogAction(int _v ){
            value = _v;
        }
        public int getValue(){
            return value;
        }
    }

    /**
     * Upper bound on rows that paging can reach; both moreEvent and the page size computation in
     * QueryFileUpdateThread stop at it.
     */
    private static int MAX_ITEMS = 100000;
    /**
     * Rows requested per page; currentPos advances by this amount after each query, whatever the
     * number of rows actually returned.
     */
    private static int MAX_ITEM_PER_PAGE = 500;

    private SwipeRefreshLayout mRefreshListLayout = null;

    private boolean mInit = false;

    private Spinner mSpinner = null;
    private Snackbar mSnackbar = null;

    private BottomLayoutInfo mBottomLayoutInfo = null;

    private SearchView mSearchView = null;

    private String mSelectFolder = null;
    private String mSearchKey = null;
    private boolean mInSearchMode = false;   // if search key is valid. true
    private boolean mIsDestory = false;

    /**
     * Rows currently shown, in the same order as the folder view items, so a click position can
     * index it directly.
     */
    private ArrayList<LogItem> mLogList = null;
    /**
     * Start offset for the next page; set by the query thread to startPos + MAX_ITEM_PER_PAGE.
     */
    private int mCurrentPos = 0;
    /**
     * Total matching rows reported by the last completed query, used by moreEvent to decide
     * whether another page exists.
     */
    private int mTotalItems = 0;

    /**
     * Most recent query thread; replaced on every query and interrupted when a newer one starts or
     * the fragment is destroyed.
     */
    private QueryFileUpdateThread   mQueryFileUpdateThread = null;

    /**
     * Turns the swipe spinner off at once, because progress is shown by the snackbar from
     * mThreadCallback instead.
     */
    private SwipeRefreshLayout.OnRefreshListener mOnRefreshListListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mRefreshListLayout.setRefreshing(false);
            enterRefreshEvent.onClick(null);
        }
    };

    /**
     * Reloads the first page with the current folder, stored action filter and search key; used by
     * the refresh menu item, swipe refresh and after removing all items.
     */
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener(){

        @Override
        public void onClick(View view) {

            // Requires network availability before querying, and shows a toast instead of
            // reloading when it is missing.
            if(!QCL_NetworkCheck.networkIsAvailable(getActivity())){
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                return;
            }

            // The preference holds a LogAction ordinal, so values()[ordinal] recovers the constant
            // and getValue() gives the code the query expects.
            LogAction logAction = FileUpdateCenterFragment.LogAction.values()[getStoredLogAction()];
            QueryFileUpdateList(mSelectFolder, logAction.getValue(), mSearchKey, mServer);
        }
    };

    /**
     * Opens the tapped row's file, when its action allows it, through OpeningDialog.
     */
    private AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Position i indexes mLogList, which matches the folder view order because both are
            // filled from the same page lists.
            if(mLogList != null && mLogList.size()>0) {
                LogItem logItem = mLogList.get(i);
                // Rows for actions that getLogActionCanOpenFile rejects, such as deletes and
                // folder creation, do nothing on tap.
                if (!getLogActionCanOpenFile(logItem.actionTodo)) {
                    return;
                }

                if(!CommonResource.isFolderType(logItem.contentType))
                {
                    // Always opens the remote path, even for rows whose updateAt marks a local
                    // change.
                    String path = logItem.getRemotePath();
                    final OpeningDialog dialog = new OpeningDialog(mActivity, mActivity, mServer, path);
                    dialog.show();
                }
            }
        }
    };

    /**
     * Chooses a row icon: the folder icon for folder content types, otherwise an icon picked by
     * file extension.
     */
    private QBU_FolderViewListener.OnImageLoadingListener mOnFileUpdateCenterImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener(){
        @Override
        public void onImageLoadingRequest(int position, ImageView imageView, Object itemObject) {
            int IconResId = -1;
            LogItem item = null;
            if(itemObject != null) {
                item = (LogItem) itemObject;
            }
            if (CommonResource.isFolderType(item.contentType)){
                imageView.setImageResource(MultiIconUtil.ICON_FOLDER);
            }else{
                if (item.getPath()== null){
                    IconResId = MultiIconUtil.getIconResIdByExtension("" , null);
                    imageView.setImageResource(IconResId);
                }else{
                    // The extension is taken from the path chosen by getPath() and lowercased, so
                    // "photo.JPG" and "photo.jpg" get the same icon.
                    IconResId = MultiIconUtil.getIconResIdByExtension(FilenameUtils.getExtension(item.getPath()).toLowerCase(), null);
                    imageView.setImageResource(IconResId);
                }
            }
        }
    };
    /**
     * Builds and shows the details dialog for a row from its time, directories, file name, action
     * and the side it was updated on.
     */
    private QBU_FolderViewListener.OnItemInfoClickListener mOnFileUpdateCenterItemInfoClickListener = new QBU_FolderViewListener.OnItemInfoClickListener(){
        @Override
        public void OnItemInfoClick(int position, View view, Object itemObject) {
            LogItem item = null;
            if (itemObject != null ) {
                item = (LogItem) itemObject;
            }
            View infoView = View.inflate(mActivity, R.layout.hd_file_update_item_info, null);

            ((TextView)infoView.findViewById(R.id.info_time)).setText(QCL_HelperUtil.transferTimeFormat(item.completeTime));
            TextView remote_info = (TextView)infoView.findViewById(R.id.info_remote_path);
            // FilenameUtils.getFullPath keeps only the directory part, e.g. "/Qsync/docs/a.txt"
            // becomes "/Qsync/docs/"; the file name has its own field below.
            remote_info.setText(FilenameUtils.getFullPath(item.getDisplayRemotePath(mActivity)));
            remote_info.setSelected(true);

            TextView local_info = (TextView)infoView.findViewById(R.id.info_file_path);
            local_info.setText(FilenameUtils.getFullPath(item.getDisplayLocalPath()));
            local_info.setSelected(true);

            TextView file_name_info = (TextView)infoView.findViewById(R.id.info_file_name);
            file_name_info.setText(item.fileName);
            file_name_info.setSelected(true);

            ((TextView)infoView.findViewById(R.id.info_actions)).setText(FileUpdateCenterFragment.getLogAction(mActivity, item.actionTodo));
            ((TextView)infoView.findViewById(R.id.update_from)).setText(FileUpdateCenterFragment.getUpdateAtStr(mActivity, item.updateAt, false));

            // The dialog is created by the shared dialog manager with only a close button and no
            // click handler.
            QBU_DialogManagerV2.showMessageDialog(mActivity, mActivity.getString(R.string.info_item), "", infoView, true, R.string.str_close, null);
        }
    };

    private QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener() {

        @Override
        public void onItemLongClick(int position, Object keyObject) {

        }
    };

    private AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        }
    };

    /**
     * Loads the next page when the view reports the end of the data or the footer "more" link is
     * tapped.
     */
    private View.OnClickListener moreEvent = new View.OnClickListener()
    {
        @Override
        public void onClick(View view) {
            // The adapter count is what is already shown, e.g. 500 of 1200 total passes both
            // checks and requests the page starting at mCurrentPos 500.
            int curItems = mFileListView.getAdapter().getItemCount();
            if(curItems < MAX_ITEMS && curItems < mTotalItems) {
                if(!QCL_NetworkCheck.networkIsAvailable(getActivity())){
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    return;
                }

                LogAction logAction = FileUpdateCenterFragment.LogAction.values()[getStoredLogAction()];
                QueryFileUpdateList(mSelectFolder, logAction.getValue(), mSearchKey, mServer, mCurrentPos);
            }
        }
    };

    /**
     * Set by QueryFileUpdateThread.setParam: true when the query starts past offset 0, meaning its
     * rows are appended rather than replacing the list.
     */
    private boolean isListAttached = false;
    /**
     * Receives query progress from the worker thread; the start and completion handlers post their
     * UI work to the main thread with runOnUiThread.
     */
    private IThreadCallback mThreadCallback = new IThreadCallback() {
        // Shows an indefinite snackbar, "searching" in search mode and "loading" otherwise, until
        // onThreadCompletedUI dismisses it.
        @Override
        public void onThreadStart() {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int promptID = (mInSearchMode)?R.string.searching:R.string.loading;
                    mSnackbar = Snackbar.make(mRootView, promptID, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();
                }
            });
        }

        // Dismisses the progress snackbar; it is also called at the end of the posted completion
        // work, so repeated dismissal is expected.
        @Override
        public void onThreadCompletedUI() {
            if(mSnackbar != null)
                mSnackbar.dismiss();
        }

        // Applies a finished page to mLogList, the folder view and the footer on the UI thread.
        @Override
        public void onThreadCompleted(Object logList, int currentPos, int totalItems) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The fragment may be destroyed between posting and running, so only the
                    // snackbar is dismissed and no view is touched.
                    if (mIsDestory) {
                        onThreadCompletedUI();
                        return;
                    }

                    // showFlag decides whether rows are added and the footer shown, or the
                    // no-files notice is displayed and the footer hidden.
                    boolean showFlag = false;
                    ArrayList<LogItem> list = (ArrayList<LogItem>)logList;
                    // Append mode: the page is added to mLogList, and the adapter count is checked
                    // before any new items are added, so an empty adapter shows the notice and
                    // this page is not added to the view.
                    if(isListAttached){
                        mLogList.addAll(list);
                        if (mFileListView.getAdapter().getItemCount() == 0) {
                            initNoFileNoticeView();
                            showFlag = false;
                        }else{
                            showFlag = true;
                        }
                    }else {
                        mLogList = list;

                        mFileListView.dropItemList();
                        if(mLogList != null && mLogList.size() != 0) {
                            showFlag = true;
                        } else {
                            initNoFileNoticeView();
                            showFlag = false;
                        }
                    }

                    // Shows the list layout before items are added.
                    if(showFlag == true)
                    {
                        initListView();
                        // Indexes continue from the items already shown, e.g. with 500 shown the
                        // new rows get index 500, 501 and so on.
                        int i = mFileListView.getAdapter().getItemCount();
                        for (LogItem item : list) {
                            if (mIsDestory)
                                return;

                            // Lets later code map a view item back to its position in the full
                            // list.
                            item.index = i;

                            i+=1;
                            String path= "";
                            // Rows with an empty path are added with an empty display path instead
                            // of calling getDisplayPath.
                            if(SyncUtils.isStringNotEmpty(item.getPath())){
                                path= item.getDisplayPath(mActivity);
                            }

                            // Type 1 matches the custom view type registered in init() for both
                            // display modes, and the LogItem is passed so the listeners can cast
                            // it back.
                            mFileListView.addItem(1,
                                    path,
                                    true,
                                    true,
                                    item,
                                    false);
                        }
                    }

                    // Refreshes the view once after the whole page is added rather than per item.
                    mFileListView.notifyDataSetChanged(false);
                    // Display mode 1 is used for the list view type and 0 for the grid, both using
                    // the log item layout registered in init().
                    mFileListView.setDisPlayMode((mListViewType)?1:0);
                    // The footer gets the next offset and total so onShow can decide between an
                    // item count and a "more" link.
                    if(showFlag )
                    {
                        mBottomLayoutInfo.onShow(currentPos, totalItems);
                    }
                    else
                    {
                        mBottomLayoutInfo.onHide();
                    }

                    onThreadCompletedUI();
                }
            });
        }

        @Override
        public void onCancelled() {
        }

    };

    /**
     * Caches the hosting activity and, when it provides one, the server whose log is shown; later
     * queries and init() read mServer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer)mActivity).getServer();
        }
    }

    @Override
    public String getActionBarTitleString() {
        return getString(R.string.file_update_center);
    }

    /**
     * Base-class hook run with the inflated root; it only stores the root and wires swipe refresh,
     * and the rest of the UI is built in the private init() on first onStart.
     */
    @Override
    protected boolean init(ViewGroup rootView) {
        mRootView = rootView;
        mRefreshListLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_swipe_refresh_layout);
        mRefreshListLayout.setOnRefreshListener(mOnRefreshListListener);
        return true;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected String getFragmentUniqueID() {
        return "FileUpdateCenterFragment";
    }

    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.hd_file_update;
    }

    /**
     * mInit makes the UI setup below run once per fragment instance, even though onStart runs on
     * every return to the foreground.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!mInit) init();
    }

    /**
     * init UI after entering
     */
    private void init(){
        // Marks setup done before building views so a later onStart does not repeat it.
        mInit = true;

        // The plain list view stays hidden; rows are shown through the folder view set up by
        // initFolderView.
        mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
        mListView.setVisibility(View.GONE);

        mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);

        initFolderView(mRootView);

        // Registers the same log item layout for type 1 in both display modes, so list and grid
        // show rows the same way.
        mFileListView.registerCustomViewType(1, 1, R.layout.qbu_custom_list_log_item, ViewHolderListLog.class);
        mFileListView.registerCustomViewType(1, 0, R.layout.qbu_custom_list_log_item, ViewHolderListLog.class);
        mFileListView.setOnImageLoadingListener(mOnFileUpdateCenterImageLoadingListener);
        mFileListView.setOnItemInfoClickListener(mOnFileUpdateCenterItemInfoClickListener);

        // The view's own long-press listener is cleared; long presses go through the callback
        // registered below, which does nothing.
        mFileListView.setOnItemLongClickListener(null);

        // Routes taps to singleEvent and end-of-data to moreEvent, so paging starts when the user
        // scrolls to the bottom.
        if(mFileListView != null){
            setDetailInfoType(3);

            setOnItemClickCallbackListener(singleEvent);
            setOnItemLongClickCallbackListener(mOnItemLongClickListener);

            setOnItemClickInMultipleModeCallbackListener(onUpdateItemCheckedStatusEvent);
            setOnDataEndReachedCallbackListener(moreEvent);
        }

        // Clears any search key stored from an earlier session, so the screen always opens without
        // a search.
        setStoredSearchKey("");
        mSearchKey  = "";

        // The folder filter spinner lists "All" first, then each local share root folder of this
        // server.
        mSpinner = (Spinner) mRootView.findViewById(R.id.spinner);
        ArrayList<String> localShareFolderNameList = new ArrayList<String>();
        localShareFolderNameList.add(getString(R.string.str_all));

        // The "/home/.Qsync" part of each root path is replaced with the app's qsync label so
        // users see a readable name.
        ArrayList<QCL_FileItem> localShareRootFolderList = ListController.getLocalShareRootFolderList(mActivity, mServer.getUniqueID());
        for(QCL_FileItem fileItem : localShareRootFolderList){
            String folderPath = fileItem.getFolderPath();
            if(SyncUtils.isStringNotEmpty(folderPath)) {
                folderPath = folderPath.replace("/home/.Qsync", getString(R.string.qsync) );
            }
            localShareFolderNameList.add(folderPath);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, localShareFolderNameList);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
        // A Spinner also reports its initial selection after layout, so this listener runs the
        // screen's first query as well as later folder changes.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedFolderName = (String)parent.getItemAtPosition(position);
                // Maps the chosen label back to a query root: position 0 means no folder filter,
                // and the qsync label maps back to "/home/.Qsync".
                if(position == 0){
                    // all
                    mSelectFolder = "";
                }else if(selectedFolderName.equals(getString(R.string.qsync))){
                    // map the displayed Qsync name back to its root path
                    mSelectFolder = "/home/.Qsync";
                }else{
                    // Any other folder is queried as an absolute path, e.g. "Photos" becomes
                    // "/Photos".
                    mSelectFolder = "/"+selectedFolderName;
                }

                // Changing folders keeps the stored action filter and current search key and
                // restarts at the first page.
                LogAction logAction = FileUpdateCenterFragment.LogAction.values()[getStoredLogAction()];
                QueryFileUpdateList(mSelectFolder, logAction.getValue(), mSearchKey, mServer);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        adapter.notifyDataSetChanged();

        // The footer helper is created last, after all the views it looks up have been inflated.
        mBottomLayoutInfo = new BottomLayoutInfo(mRootView);
    }

    /**
     * Tears down the running query and the row list.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so any result still posted to the UI thread is discarded by onThreadCompleted.
        mIsDestory = true;
        // interrupt() also sets the thread's break flag, so a query that finishes later skips its
        // callbacks.
        if(mQueryFileUpdateThread != null){
            mQueryFileUpdateThread.interrupt();
            mQueryFileUpdateThread = null;
        }

        if(mLogList != null){
            mLogList.clear();
            mLogList=null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the refresh, filter, remove-all and search items, then wires the search view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.activity_file_update_center_actions, menu);
        prepareSearchViewMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Label for the side a change happened on: 1 is the local string, 2 is "NAS", and anything
     * else is empty; with showBracket, 2 becomes " (NAS)".
     */
    public static final String getUpdateAtStr(Context context, int update_at, boolean showBracket){
        String updateAt = "";
        if(update_at == 1){
            if(showBracket){
                updateAt = " (" + context.getString(R.string.local) + ")";
            }else {
                updateAt = context.getString(R.string.local);
            }
        }else if(update_at == 2){
            if(showBracket){
                updateAt = " (" + "NAS" + ")";
            }else {
                updateAt = "NAS";
            }
        }else{
            updateAt = "";
        }
        return updateAt;
    }
    /**
     * Maps an action code to its label; codes in the same case group share a label, e.g. 3 and 4
     * both show rename, and unknown codes give an empty string.
     */
    public static String getLogAction(Context context, int action){
        String actionStr = "";
        switch (action){
            case 0:
                actionStr = context.getString(R.string.str_all);
                break;
            case 1:
                actionStr = context.getString(R.string.download);
                break;
            case 2:
                actionStr = context.getString(R.string.upload);
                break;
            case 3:
            case 4:
                actionStr = context.getString(R.string.rename);
                break;
            case 5:
            case 6:
                actionStr = context.getString(R.string.delete);
                break;
            case 7:
            case 8:
                actionStr = context.getString(R.string.move);
                break;
            case 9:
            case 12:
                actionStr = context.getString(R.string.create_new_folder);
                break;
            default:
                break;
        }
        return actionStr;
    }

    /**
     * Only download, upload, rename and move codes, 1 to 4, 7 and 8, allow a row to be opened;
     * delete codes 5 and 6 and folder creation 9 and 12 do not.
     */
    public static boolean getLogActionCanOpenFile(int action){
        switch (action){
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Maps each LogDisplayAction constant to its file or folder label, returning an empty string
     * for anything unmatched.
     */
    public static String getLogDisplayAction(Context context, LogDisplayAction action){
        String actionStr = "";
        switch (action){
            case FILE_ADDED:
                actionStr = context.getString(R.string.file_add);
                break;
            case FILE_DELETED:
                actionStr = context.getString(R.string.file_delete);
                break;
            case FILE_RENAMED:
                actionStr = context.getString(R.string.file_rename);
                break;
            case FILE_EDITED:
                actionStr = context.getString(R.string.file_edit);
                break;
            case FILE_MOVED:
                actionStr = context.getString(R.string.file_move);
                break;
            case FOLDER_ADDED:
                actionStr = context.getString(R.string.folder_add);
                break;
            case FOLDER_DELETED:
                actionStr = context.getString(R.string.folder_delete);
                break;
            case FOLDER_RENAMED:
                actionStr = context.getString(R.string.folder_rename);
                break;
            case FOLDER_MOVED:
                actionStr = context.getString(R.string.folder_move);
                break;
            default:
                break;
        }
        return actionStr;
    }

    /**
     * Handles the three menu actions and always passes the item on to the base class afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_refresh:
                enterRefreshEvent.onClick(null);
                break;
            // The action filter needs network availability like the other reloads, and shows a
            // toast instead of the dialog when it is missing.
            case R.id.action_filter:
                if(!QCL_NetworkCheck.networkIsAvailable(getActivity())){
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                    break;
                }

                // The seven labels follow LogAction's order, so the chosen index is also the
                // LogAction ordinal; the stored ordinal preselects the current choice.
                QBU_DialogManagerV2.showSingleChoiceDialog(mActivity, getString(R.string.actions), "",
                        new String[]{
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.NONE.ordinal()),
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.DOWNLOAD.ordinal()),
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.UPLOAD.ordinal()),
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.RENAME.ordinal()),
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.DELETE.ordinal()),
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.MOVE.ordinal()),
                                getLogAction(mActivity, TransferStatusDefineValue.ActionTodo.MKDIR.ordinal())
                                }, getStoredLogAction(), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the ordinal for later reloads and queries the first page
                                // with the action's code value.
                                LogAction logAction = FileUpdateCenterFragment.LogAction.values()[which];
                                setStoredLogAction(logAction.ordinal());
                                QueryFileUpdateList(mSelectFolder, logAction.getValue(), mSearchKey, mServer);
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, true, true);
                break;
            // Asks for confirmation, then deletes every log row for this server from the database
            // and reloads the now-empty list.
            case R.id.action_remove_all_items:  {

                QBU_DialogManagerV2.showMessageDialog(mActivity,
                        getString(R.string.str_remove_all),
                        getString(R.string.str_are_you_sure_you_want_to_remove_all_tasks),
                        false,
                        "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QCL_FileUpdateCenterDatabaseManager fileUpdateCenterDB = new QCL_FileUpdateCenterDatabaseManager(mActivity);
                                fileUpdateCenterDB.deleteByServerUniqueId(mServer.getUniqueID());
                                enterRefreshEvent.onClick(null);
                            }
                        }, null);

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the list layout and hides the no-files notice; each view is checked for null before
     * use.
     */
    private void initListView(){
        ViewGroup viewGroup = (ViewGroup)mRootView.findViewById(R.id.MediaCenterListLayout);
        RelativeLayout relativeLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        if(viewGroup != null){
            viewGroup.setVisibility(View.VISIBLE);
        }
        if(relativeLayout != null){
            relativeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the no-files notice with its text and hides the list layout.
     */
    private void initNoFileNoticeView(){
        ViewGroup viewGroup = (ViewGroup)mRootView.findViewById(R.id.MediaCenterListLayout);
        RelativeLayout relativeLayout = (RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
        TextView noFileTextView = (TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView);
        noFileTextView.setText(R.string.no_files_or_folders);
        if(viewGroup != null){
            viewGroup.setVisibility(View.GONE);
        }
        if(relativeLayout != null){
            relativeLayout.setVisibility(View.VISIBLE);
        }
    }

    //Store preference
    private int getStoredLogAction(){
        // The filter is kept in its own preference file as a LogAction ordinal, so it survives
        // restarts while the search key is reset in init().
        SharedPreferences sPref = mActivity.getSharedPreferences("stored_logaction", Context.MODE_PRIVATE);
        int defaultAction = sPref.getInt("stored_logaction",
                LogAction.ALL.ordinal()); //Initially, LogAction.ALL.ordinal() == LogAction.ALL.getValue()
        return defaultAction;
    }
    /**
     * commit() writes synchronously, so a getStoredLogAction call right after sees the new value.
     */
    private void setStoredLogAction(int storedAction){
        SharedPreferences sPref = mActivity.getSharedPreferences("stored_logaction", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt("stored_logaction", storedAction );
        editor.commit();

        return;
    }
    // Store search key
    private String getStoredSearchKey(){
        // The stored search key is used to refill the search box when it gains focus.
        SharedPreferences sPref = mActivity.getSharedPreferences("stored_searchkey", Context.MODE_PRIVATE);
        return sPref.getString("stored_searchkey", "");
    }
    /**
     * Written on search submit and when leaving search mode, and reset in init().
     */
    private void setStoredSearchKey(String searchKey){
        SharedPreferences sPref = mActivity.getSharedPreferences("stored_searchkey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString("stored_searchkey", searchKey);
        editor.commit();
        return;
    }

    /**
     * Wires the search menu item; it returns early when the menu has no search item or no
     * SearchView action view.
     */
    private void prepareSearchViewMenuItem(Menu menu) {
        final MenuItem menuItem = menu.findItem(R.id.action_search);
        if (menuItem == null) {
            return;
        }
        mSearchView = (SearchView)menuItem.getActionView();
        if (mSearchView == null) {
            return;
        }

        // Collapsing the search item with an empty query while in search mode leaves search mode
        // through processBackPressed, which reloads without a key.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                String query = mSearchView.getQuery().toString();
                if(!SyncUtils.isStringNotEmpty(query) && mInSearchMode) {
                    processBackPressed();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });

        mSearchView.setQueryHint(getResources().getString(R.string.search));

        mSearchView.setFocusable(true);
        // Losing focus collapses the search item and clears the box, and gaining focus refills it
        // with the stored key.
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    MenuItemCompat.collapseActionView(menuItem);
                    mSearchView.setQuery("", false);
                }
                else
                {
                    String searchKey = getStoredSearchKey();
                    mSearchView.setQuery(searchKey, false);
                }
            }
        });
        // Submitting collapses the search item and clears focus, then runs a search query.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                MenuItemCompat.collapseActionView(menuItem);
                mSearchView.clearFocus();
                // No query runs without network availability, and names that fail file-name
                // validation show a warning instead.
                if(!QCL_NetworkCheck.networkIsAvailable(getActivity())){
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                }
                else if(!CommonFunctions.validateFileName(query))
                {
                    QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
                }
                else {
                    // save search key.
                    enterSearchMode(query);
                    // The key is set in mSearchKey by enterSearchMode and stored so the search box
                    // can be refilled later.
                    setStoredSearchKey(query);

                    // A search keeps the stored action filter and folder and restarts at the first
                    // page.
                    LogAction logAction = FileUpdateCenterFragment.LogAction.values()[getStoredLogAction()];
                    QueryFileUpdateList(mSelectFolder, logAction.getValue(), mSearchKey, mServer);
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    /**
     * Stores the key used by later queries and shows "Search : key" above the list.
     */
    private void enterSearchMode(String searchKey) {
        mSearchKey = searchKey;
        mInSearchMode = true;
        TextView searchKeyword = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeyword.setVisibility(View.VISIBLE);
        String searchHint = getString(R.string.search) + " : " + mSearchKey;
        if (searchKeyword != null)
            searchKeyword.setText(searchHint);
    }

    /**
     * Clears the key and hides the search label; callers reload the list afterwards.
     */
    private void exitSearchMode() {
        mSearchKey = "";
        mInSearchMode = false;
        TextView searchKeyword = (TextView)mRootView.findViewById(R.id.SearchKeyword);
        searchKeyword.setVisibility(View.GONE);
    }

    /**
     * Back handling: an open drawer is closed first, then search mode is left; it returns false
     * when neither applies so the activity handles back.
     */
    @Override
    public boolean processBackPressed() {
        boolean isProcessed = false;
        if (mActivity instanceof IDrawerSetInfo) {
            if (((IDrawerSetInfo) mActivity).isDrawersOpen()) {
                ((IDrawerSetInfo) mActivity).closeDrawers();
                return true;
            }
        }
        if (mInSearchMode) {
            exitSearchMode();

            // mSearchKey is empty after exitSearchMode, so this clears the stored key before
            // reloading without a search.
            setStoredSearchKey(mSearchKey);
            LogAction logAction = LogAction.values()[getStoredLogAction()];
            QueryFileUpdateList(mSelectFolder, logAction.getValue(), mSearchKey, mServer);

            isProcessed = true;
        }
        return isProcessed;
    }

    @Override
    public void onFileItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    @Override
    public boolean onFileItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }

    @Override
    public void onFileInfoClick(boolean b, int i, QCL_FileItem qcl_fileItem, Drawable drawable, QCL_Server qcl_server, QCL_Session qcl_session) {

    }

    @Override
    protected void onListNotifyChanged(boolean listTypeChanged) {

    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    /**
     * Starts a fresh query from offset 0, which replaces the current list.
     */
    private void QueryFileUpdateList(String selectFolder, final int action, String searchKey, QCL_Server server)
    {
        QueryFileUpdateList(selectFolder, action, searchKey, server, 0);
    }

    /**
     * A Thread can be started only once, so every call runs its query on a fresh thread. A
     * previous query that is still alive is interrupted first, so its results are not posted.
     */
    private void QueryFileUpdateList(String selectFolder, final int action, String searchKey, QCL_Server server, int startPos)
    {
        if(mQueryFileUpdateThread != null && mQueryFileUpdateThread.isAlive()){
            mQueryFileUpdateThread.interrupt();
        }
        mQueryFileUpdateThread = new QueryFileUpdateThread();
        mQueryFileUpdateThread.setName("QueryFileUpdateThread");

        mQueryFileUpdateThread.setParam(selectFolder, action, searchKey, mThreadCallback, server, startPos);
        // The thread was just created, so its state is always NEW here and start() always runs.
        if(mQueryFileUpdateThread.getState() == Thread.State.NEW
                || mQueryFileUpdateThread.getState() == Thread.State.TERMINATED){
            mQueryFileUpdateThread.start();
        }
    }

    /**
     * Footer that shows the item count or the "more" link, using views looked up from the fragment
     * root.
     */
    private final class BottomLayoutInfo
    {
        private TextView        mNumberofFiles = null;
        private LinearLayout    mBottomDetailLayout = null;

        public BottomLayoutInfo(View infoView){
            mNumberofFiles = (TextView)mRootView.findViewById(R.id.FileNumbers);
            mBottomDetailLayout = (LinearLayout)mRootView.findViewById(R.id.qbu_bottom_file_detail_layout);
        }

        /**
         * Shows a loading text and makes the footer inert.
         */
        public void onLoading()
        {
            mNumberofFiles.setText( getString(R.string.loading)  );
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }

        /**
         * Shows "position/total" with the "more" label and makes the footer load the next page
         * through moreEvent.
         */
        public void onCancel(int CurrentPos, int totalItems){
            mNumberofFiles.setText( String.valueOf(CurrentPos) +"/" + String.valueOf(totalItems) + ", " +getString(R.string.menu_more)  );
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }

        /**
         * Makes the footer visible and shows either the final count or the "more" link.
         */
        public void onShow(int CurrentPos, int totalItems){
            mBottomDetailLayout.setVisibility(View.VISIBLE);

            // Example: total 1200 with position 500 or 1000 shows "500/1200" and then "1000/1200"
            // with a tappable link; at position 1500 it shows "1200 items" and taps do nothing.
            if(totalItems <= CurrentPos)
            {
                mNumberofFiles.setText( totalItems +" " + getString(R.string.items));
                mNumberofFiles.setOnClickListener(null);
                mNumberofFiles.setFocusable(false);
            }
            else {
                mNumberofFiles.setText(String.valueOf(CurrentPos) + "/" + String.valueOf(totalItems) + ", " + getString(R.string.more_items));
                mNumberofFiles.setOnClickListener(moreEvent);
                mNumberofFiles.setFocusable(true);
            }
            mNumberofFiles.setPadding(0, 10, 0,0);
        }

        public void onHide(){
            mBottomDetailLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Runs one database page query off the UI thread and reports the result through
     * IThreadCallback.
     */
    private class QueryFileUpdateThread extends Thread{
        String      mQueryRoot = null;
        int         mFilterAction = 0;
        String      mSearchKey = "";
        IThreadCallback mListener = null;
        QCL_Server  mServer       = null;
        /**
         * Break flag checked after the query; interrupt() sets it and start() clears it.
         */
        SyncUtils.BreakFlag   mCancel = new SyncUtils.BreakFlag();
        int         mStartPos = 0;

        /**
         * Must be called before start(); a null search key becomes "".
         */
        public void setParam(String in_queryRoot, int in_action, String searchKey, IThreadCallback listener, QCL_Server server, int startPos)
        {
            mQueryRoot = in_queryRoot;
            mFilterAction = in_action;
            mSearchKey = searchKey;
            if(mSearchKey == null){
                mSearchKey = "";
            }
            mListener = listener;
            mServer = server;
            mStartPos = startPos;
            // Also sets the fragment-wide append flag, which the completion callback reads to
            // choose between replacing and appending.
            isListAttached = (mStartPos!=0);
        }

        @Override
        public void run() {
            super.run();

            // Calling onThreadStart before the query puts the progress snackbar up while the
            // database is read.
            mThreadCallback.onThreadStart();

            long needItems = 0, startItemIndex=0;
            ArrayList<LogItem> logList = null;

            // First page: offset 0 and 500; later pages: offset startPos and startPos + 500,
            // capped at MAX_ITEMS, e.g. startPos 500 gives 1000 and 99800 gives 100000.
            if(isListAttached) {
                startItemIndex = mStartPos;
                needItems = (mStartPos+MAX_ITEM_PER_PAGE > MAX_ITEMS) ? MAX_ITEMS : mStartPos+MAX_ITEM_PER_PAGE;
            }else{
                startItemIndex = 0;
                needItems = MAX_ITEM_PER_PAGE;
            }

            // One-element array the database call fills with the total number of matching rows.
            int outTotalCount[] = new int[1];
            logList = getLogList(mServer.getUniqueID(), startItemIndex, needItems, outTotalCount, mQueryRoot, mFilterAction, mSearchKey);
            // When interrupted, no offsets are stored and no callbacks run, so a replaced or
            // destroyed query leaves the UI alone.
            if(!mCancel.isBreakFlag()){
                // The next offset assumes a full page, e.g. startPos 0 gives 500 even if fewer
                // rows came back.
                int currentPos = mStartPos+MAX_ITEM_PER_PAGE;
                mCurrentPos = currentPos;
                mTotalItems = outTotalCount[0];
                mListener.onThreadCompleted(logList, currentPos, outTotalCount[0]);
                mListener.onThreadCompletedUI();
            }
        }
        /**
         * Reads one page of rows into LogItems; it returns null only when no total-count array is
         * given.
         */
        private ArrayList<LogItem> getLogList(String serverUniqueId, long startItemIdx, long needItems, int outTotalCount[], String queryRoot, final int action, String searchKey)
        {
            if(outTotalCount==null){
                return null;
            }

            ArrayList<LogItem> logList = new ArrayList<LogItem>();
            QCL_FileUpdateCenterDatabaseManager databaseManager = new QCL_FileUpdateCenterDatabaseManager(mActivity);
            Cursor cursor = null;
            try {
                // The action code is widened into a set of codes by getFilterAction before it
                // reaches the query.
                cursor = databaseManager.query(serverUniqueId, startItemIdx, needItems, queryRoot, getFilterAction(action), searchKey, outTotalCount);
                if(cursor!=null && cursor.moveToFirst()){
                    do{
                        String _serverUniqueId = cursor.getString( cursor.getColumnIndex("server_unique_id") );
                        String _serverName       = cursor.getString( cursor.getColumnIndex("server_name") );
                        String _fileName       = cursor.getString( cursor.getColumnIndex("file_name") );
                        String _extension       = cursor.getString( cursor.getColumnIndex("extension") );
                        // The file size column is read but not stored in LogItem.
                        cursor.getString( cursor.getColumnIndex("file_size") );

                        String _from_path     = cursor.getString( cursor.getColumnIndex("from_path") );
                        String _to_path       = cursor.getString( cursor.getColumnIndex("to_path") );
                        String _display_path  = cursor.getString( cursor.getColumnIndex("display_path") );
                        int _action            = cursor.getInt( cursor.getColumnIndex("task_todo") );

                        int _actionType = cursor.getInt(cursor.getColumnIndex("action_type"));
                        int _actionDisplayType = cursor.getInt(cursor.getColumnIndex("action_display"));
                        String _contentType = cursor.getString( cursor.getColumnIndex("content_type") );
                        String _completeTime = cursor.getString( cursor.getColumnIndex("complete_time") );
                        int _updateAt = cursor.getInt(cursor.getColumnIndex("update_at"));
                        String _nasUid = cursor.getString(cursor.getColumnIndex("nas_uid"));
                        String _nasUserId = cursor.getString(cursor.getColumnIndex("NasUserUid"));
                        int _folder_sync_type = cursor.getInt(cursor.getColumnIndex("folder_sync_type"));

                        LogItem logItem = new LogItem(_serverUniqueId, _serverName, _fileName, _extension, _from_path, _to_path, _display_path, _action,_actionType,_actionDisplayType,_contentType,_completeTime, _updateAt, _nasUid, _nasUserId, _folder_sync_type);
                        logList.add(logItem);
                    }while(cursor.moveToNext());
                }
            }catch (Exception e){
                // Any failure while reading is logged, and the rows collected so far are still
                // returned.
                DebugLog.log(e);
            }finally {
                // The cursor is closed even when reading fails part-way.
                if(cursor!=null){
                    cursor.close();
                }
            }
            return logList;
        }


        /**
         * Turns a filter code into the codes to query: NONE gives null, and rename, delete, move
         * and mkdir each also include their _AT_LOCAL code.
         */
        private int[] getFilterAction(int filterAction) {
            int[] action = null;
            if(filterAction==TransferStatusDefineValue.ActionTodo.NONE.ordinal()) {

            }else if(filterAction==TransferStatusDefineValue.ActionTodo.RENAME.ordinal()) {
                action = new int[]{TransferStatusDefineValue.ActionTodo.RENAME.ordinal(), TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL.ordinal()};
            }else if(filterAction==TransferStatusDefineValue.ActionTodo.DELETE.ordinal()) {
                action = new int[]{TransferStatusDefineValue.ActionTodo.DELETE.ordinal(), TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL.ordinal()};
            }else if(filterAction==TransferStatusDefineValue.ActionTodo.MOVE.ordinal()) {
                action = new int[]{TransferStatusDefineValue.ActionTodo.MOVE.ordinal(), TransferStatusDefineValue.ActionTodo.MOVE_AT_LOCAL.ordinal()};
            }else if(filterAction==TransferStatusDefineValue.ActionTodo.MKDIR.ordinal()) {
                action = new int[]{TransferStatusDefineValue.ActionTodo.MKDIR.ordinal(), TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL.ordinal()};
            }else{
                // Any other code, such as download or upload, is matched alone.
                action = new int[]{filterAction};
            }
            return  action;
        }

        /**
         * Sets the break flag as well as the thread's interrupt status, so the query's callbacks
         * are skipped even if the database call does not react to the interrupt.
         */
        @Override
        public void interrupt() {
            super.interrupt();
            mCancel.setBreakFlag(true);
        }

        /**
         * Clears the break flag so a new thread begins uncancelled.
         */
        @Override
        public synchronized void start() {
            super.start();
            mCancel.setBreakFlag(false);
        }
    }
}
