package com.zendavel.qsync.nasfilelist;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import java.util.ArrayList;
import java.util.LinkedList;

// Fragment that lists the files of a NAS folder, with background loading, paging and search.
public class NasFileListFragment extends BaseFileListFragment
        implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    /**
     * Paging state is static, so it is shared by every instance of this fragment.
     */
    public static int showStart = 0;

    /**
     * Page size used for the first listing and for each "more" request.
     */
    public static int showCount = 500;

    public static int totalItem = 0;

    private TextView mNumberofFiles = null;

    private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();

    private boolean refreshFlag = false;

    private boolean FilterList;

    private boolean mAtSearchResult = false;

    private String filter_key = "";

    private int mFileCount = 0;

    private ListController.OnFileListInFolderErrorListener mOnFileListInFolderErrorListener;

    private View.OnClickListener moreEvent;

    public interface doBackgroundOperation {
        void invoke();
    }

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    /**
     * Handlers notified by background loading when the network is missing or a request fails
     */
    public Handler noNetworkHandler;

    public Handler serverRequestFailedHandler;

    /**
     * Class used to do background operation
     */
    private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<QCL_FileItem>> {
        private String mCurrentPath = "";

        private boolean mDoListInBackground = false;

        private ArrayList<QCL_FileItem> mTaskFileList = null;

        private boolean mListDataFromCache = false;

        private boolean mNeedRefreshTransIcon = false;

        /**
         * Type of background operation; 4 lists inside a team folder
         */
        private int mOPType = 0;

        private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();

        /**
         * Cache-first listing: a non-empty cache is shown at once and the server is asked only
         * when there is no cache, the cached list is empty, or a search is pending.
         */
        private class doListItemsInCurrentPath implements doBackgroundOperation {
            @Override
            public void invoke() {
                mCommandResult.reset();
                // Without a network the list is set to null so nothing stale is shown, and no
                // cache read or request is made.
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    mTaskFileList = null;
                    noNetworkHandler.sendEmptyMessage(0);
                    return;
                }

                QCL_Server server = ((IServer) mActivity).getServer();
                String cacheStr = null;
                // The share root, written as "/" or "", is cached under the key "root" rather than
                // under its path.
                if (mCurrentPath.equals("/") || mCurrentPath.equals("")) {
                    // Read cache
                    cacheStr = FileController.read(server, "root", mActivity);
                } else {
                    cacheStr = FileController.read(server, mCurrentPath, mActivity);
                }

                String loadingPath = mCurrentPath;
                SharedPreferences settings = mActivity.getSharedPreferences("qsync_preferences", 0);
                int sort_type = settings.getInt("file_list_sorting_type", 0);
                int sort_direction = settings.getInt("file_list_sorting_direction", 0);
                // The search flag and key are used once and cleared here, so the next run of this
                // task lists the folder again.
                if (FilterList) { //search file
                    mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(),CommonResource.getCurrentFolderDisplayPath(), filter_key, sort_type, sort_direction, mCommandResult);
                    FilterList = false;
                    filter_key = "";
                    mAtSearchResult = true;
                    mDoListInBackground = false;
                } else {   // list or refresh or cache file
                    mAtSearchResult = false;
                    if (cacheStr.toString().equals("")) {/*No cache*/
                        // An empty folder path means the view is at the share root, which has its
                        // own request and no paging.
                        if(mLinkedCurrentFolderPath.size() > 0) {
                            mTaskFileList = ListController.getFileListInFolder(mActivity, session, loadingPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,mCommandResult);
                        }else{
                            mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                        }
                        refreshFlag = false;
                        mDoListInBackground = false;
                    } else {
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
                // The transfer icons are refreshed only when no further background listing is
                // pending.
                mNeedRefreshTransIcon = mDoListInBackground ? false : true;
            }
        }

        /**
         * Always asks the server and never reads the cache.
         */
        private class doListItemsInCurrentPathNoCache implements doBackgroundOperation {
            @Override
            public void invoke() {
                mCommandResult.reset();
                // Unlike the cached variant, this leaves mTaskFileList as it was when the network
                // is missing.
                if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                    noNetworkHandler.sendEmptyMessage(0);
                    return;
                }

                // For team folders the marker segment is removed before the request, e.g.
                // "/.Qtf_TeamFolder/Docs" becomes "/Docs"; replace removes every occurrence.
                String requestCurrentPath = mOPType == 4 ? mCurrentPath.replace("/.Qtf_TeamFolder","") : mCurrentPath;
                if (FilterList) {
                    int sort_type = mActivity.getSharedPreferences("qsync_preferences", 0).getInt("file_list_sorting_type", 0);
                    int sort_direction = mActivity.getSharedPreferences("qsync_preferences", 0).getInt("file_list_sorting_direction", 0);
                    mTaskFileList = ListController.search(session, mActivity, CommonResource.getCurrentFolderPath(),CommonResource.getCurrentFolderDisplayPath(), filter_key, sort_type, sort_direction, mCommandResult);
                    FilterList = false;
                    filter_key = "";
                    mAtSearchResult = true;
                    mDoListInBackground = false;
                } else {
                    mAtSearchResult = false;
                    if (mLinkedCurrentFolderPath.size() > 0) {
                        int sort_type = mActivity.getSharedPreferences("qsync_preferences", 0).getInt("file_list_sorting_type", 0);
                        int sort_direction = mActivity.getSharedPreferences("qsync_preferences", 0).getInt("file_list_sorting_direction", 0);
                        mTaskFileList = ListController.getFileListInFolder(mActivity, session, requestCurrentPath, CommonResource.getCurrentFolderDisplayPath(), 0, showCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,mCommandResult);
                    } else {
                        mTaskFileList = ListController.getShareRootFolderList(session, mActivity, serverRequestFailedHandler, true);
                        // The share root list is also kept as the set of paths that search can
                        // use.
                        CommonResource.setSearchPathList(mTaskFileList);
                    }
                }
                mNeedRefreshTransIcon = true;
            }
        }
    }

    /**
     * Loads the next page of the current folder, starting at mStart and asking for up to mCount
     * (500) items, and appends it to mFileList.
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
            // The "more" link is disabled while a page loads so a second tap cannot start a
            // duplicate request.
            mNumberofFiles.setText(getString(R.string.loading));
            mNumberofFiles.setOnClickListener(null);
            mNumberofFiles.setFocusable(false);
        }

        @Override
        protected ArrayList<QCL_FileItem> doInBackground(String... params) {
             // At the share root there is no paging, so nothing is loaded and null is returned.
             if (mLinkedCurrentFolderPath.size() > 0) {
                int sort_type = mActivity.getSharedPreferences("qsync_preferences", 0).getInt("file_list_sorting_type", 0);
                int sort_direction = mActivity.getSharedPreferences("qsync_preferences", 0).getInt("file_list_sorting_direction", 0);
                mTaskFileList = ListController.getFileListInFolder(mActivity, session, mCurrentPath, CommonResource.getCurrentFolderDisplayPath(), mStart, mCount, serverRequestFailedHandler, true, sort_type, sort_direction,mOnFileListInFolderErrorListener,null);
                 int taskFileSize = mTaskFileList.size();
                 int rtFileSize = mFileList.size();
                 // Items whose names are already listed are dropped, so a page that overlaps the
                 // previous one adds no duplicates. This compares every new item with every listed
                 // one.
                 ArrayList<QCL_FileItem> removeItemList = new ArrayList<QCL_FileItem>();
                 if(taskFileSize > 0){
                     for(int i = 0 ; i < taskFileSize ; i++){
                         for(int j = 0 ; j < rtFileSize ; j++){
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
                 if (mTaskFileList != null) {
                     int newCount = mTaskFileList.size();
                     if (mFileList != null) {
                         if (newCount > 0) {
                             mFileList.addAll(mTaskFileList);
                         }
                         // newCount is the number of items left after duplicates were removed and
                         // may be 0.
                         setFileList(mFileList, newCount, true, false, false);
                     }
                 }
            }
            return mTaskFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> result) {
            super.onPostExecute(result);
            // Results for a folder the user has already left are dropped, so they never replace
            // the newer folder's list.
            if (!mCurrentPath.equals(CommonResource.getCurrentFolderPath())) { // avoid async operation error
                return;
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
                // The stored count and the options menu follow the merged list, not just the new
                // page.
                mFileCount = mFileList != null ? mFileList.size() : 0;
                mActivity.invalidateOptionsMenu();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Restores the "more" link with the shown range, e.g. showStart 0, showCount 500 and
            // totalItem 1200 give "500/1200, " followed by the "more" label.
            mNumberofFiles.setText(String.valueOf(showStart + showCount) + "/" + String.valueOf(totalItem) + ", " + getString(R.string.menu_more));
            mNumberofFiles.setOnClickListener(moreEvent);
            mNumberofFiles.setFocusable(true);
        }
    }
}
