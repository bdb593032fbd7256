/*
 * Browses local storage folders behind a display path of the form "/<root name>/segment/...",
 * which getRealCurrentPath maps to a real directory under one of the storage roots or under a
 * custom root chosen with setRootFolder. refreshList either builds the top-level listing itself or
 * starts a DirectoryScanner whose results come back through currentHandler. showDirectoryContents
 * then refills directoryEntries, updates the breadcrumb views and hands the list and a summary
 * text to IFolderScannerListener. Item clicks, long clicks and an action mode provide single and
 * multi selection, and each position sent to the listener is an index into directoryEntries.
 * Construct it, optionally call setRootFolder and setSortList, call refreshList, and call release
 * last.
 */
package com.zendavel.qsync.nasfilelist;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.view.ActionMode;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.folderview.QBU_FolderViewListener;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.talraren.filemanager.DirectoryContents;
import org.talraren.filemanager.DirectoryScanner;
import org.talraren.filemanager.IconifiedText;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FolderScanner {
    private Context mContext = null;
    private Activity mActivity = null;
    private Handler mResultHandler = null;
    private IFolderScannerListener mIFolderScannerListener = null;

    /**
     * The mode decides where root folders come from: a single download path, or the storage volume
     * roots or custom root. It also decides which string resource names the root.
     */
    private static final int MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER = 0x501;
    private static final int MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER = 0x502;
    /**
     * Thumbnail views are capped at 256 by 256 pixels through setMaxWidth and setMaxHeight before
     * the image loader fills them.
     */
    private static final int THUMBNAIL_MAX_WIDTH = 256;
    private static final int THUMBNAIL_MAX_HEIGHT = 256;

    /**
     * Sort settings are handed to DirectoryScanner on each refresh; setSortList only stores them.
     */
    @DirectoryScanner.SortByType
    private int mCompareType = 0;
    @DirectoryScanner.SortByDirection
    private int mCompareDirection = 0;
    public enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private ActionMode mActionMode = null;
    /**
     * Kept in step by item checks, select-all and changePickMode; selectCountChanged uses it for
     * the action mode title and for the visibility of delete and move.
     */
    private int mSelectCount = 0;
    private DirectoryScanner mDirectoryScanner = null;
    private String mSdCardPath = "";
    private MimeTypes mMimeTypes = null;
    /**
     * Real root directories, rebuilt by resetRootFoldersList before each path mapping; when it is
     * empty, getRealCurrentPath returns null.
     */
    private List<String> mRootFoldersList = new ArrayList<String>();
    /**
     * Display name of the root, used as the first segment of mCurrentPath.
     */
    private String mRootPathName = null;
    /**
     * A display path such as "/Root/0/Music", not a filesystem path; null or empty counts as the
     * root and is replaced by "/" + mRootPathName once a listing is shown.
     */
    private String mCurrentPath = null;
    /**
     * Empty means the top level lists the storage volume roots; otherwise the top level lists the
     * children of this directory.
     */
    private String mCustRootPath = "";
    private int mMode = MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER;
    /**
     * The list given to the listener; every selection and click position refers to an index in it,
     * in the order storage entries, folders, files.
     */
    private ArrayList<IconifiedText> directoryEntries = new ArrayList<IconifiedText>();
    private List<IconifiedText> mListDir = new ArrayList<IconifiedText>();
    private List<IconifiedText> mListFile = new ArrayList<IconifiedText>();
    private List<IconifiedText> mListSdCard = new ArrayList<IconifiedText>();
    private boolean directoriesOnly = false;
    private boolean mWritableOnly = false;
    private boolean mNoMedia = false;
    private ImageLoader mImageLoader = null;
    private View mRootView = null;

    /**
     * Images are cached in memory and on disc, subsampled by a power of two on decode, and decoded
     * as RGB_565, which uses two bytes per pixel instead of four for ARGB_8888.
     */
    DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the scanner must
     * be created on a thread that has one, normally the main thread, and results are handled
     * there.
     */
    private Handler currentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 500:
                    // directory listing finished
                    DirectoryContents contents = (DirectoryContents) msg.obj;
                    showDirectoryContents(contents);
                    break;
                case 502:
                    // This message only asks the listener to redraw its current data; no list
                    // state changes here.
                    mIFolderScannerListener.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // Every message, including unrecognised ones, is forwarded after local handling, so
            // the result handler already sees the updated entries and path.
            if (mResultHandler != null) {
                mResultHandler.handleMessage(msg);
            }
        }
    };

    private ActionMode.Callback mMultiSelectModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.activity_foldersync_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Outside multi-select the menu is left as inflated.
            if (!isMultiSelectMode()) {
                return true;
            }

            // Delete and move appear only while something is selected; selectCountChanged calls
            // invalidate, which runs this method again after each count change.
            final int[] needHideArray = {
                    R.id.action_delete,
                    R.id.action_move,
            };
            for (int menuId : needHideArray) {
                MenuItem menuItem = menu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setVisible(mSelectCount > 0);
                }
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean isSelectAll = false;
            int itemId = item.getItemId();
            if (itemId == R.id.action_delete) {
                // Indexes of selected entries are collected in list order; the listener carries
                // out the deletion itself.
                ArrayList<Integer> selectedIndex = new ArrayList<>();
                int i = 0;
                for (IconifiedText itemText : directoryEntries) {
                    if (itemText.isSelected()) {
                        selectedIndex.add(i);
                    }
                    ++i;
                }
                mIFolderScannerListener.onMultiDeleteFile(selectedIndex);
            } else if (itemId == R.id.action_select_all) {
                // Returning false on an empty list leaves the menu item click unhandled.
                if (directoryEntries == null || directoryEntries.isEmpty()) {
                    return false;
                }

                // Select-all toggles: if any entry is unselected, all become selected, otherwise
                // all are cleared. With 5 entries and 3 selected, all 5 become selected and the
                // count is 5; pressing again clears them and the count is 0.
                int count = 0;
                for (IconifiedText itemText : directoryEntries) {
                    if (!itemText.isSelected()) {
                        isSelectAll = true;
                        break;
                    }
                }
                for (IconifiedText itemText : directoryEntries) {
                    itemText.setSelected(isSelectAll);
                    if (isSelectAll) {
                        ++count;
                    }
                }
                mSelectCount = count;
                selectCountChanged(mSelectCount);
                mIFolderScannerListener.onSelectAll(isSelectAll);
            } else if (itemId == R.id.action_move) {
                // Same index collection as delete, handed to the listener for moving.
                ArrayList<Integer> selectedIndexMove = new ArrayList<>();
                int move_i = 0;
                for (IconifiedText itemText : directoryEntries) {
                    if (itemText.isSelected()) {
                        selectedIndexMove.add(move_i);
                    }
                    ++move_i;
                }
                mIFolderScannerListener.onMultiMoveFile(selectedIndexMove);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Ignores the end of an action mode that is no longer the current one.
            if (mActionMode != mode) {
                return;
            }

            // Cleared before changePickMode so that it does not try to finish this already ending
            // mode again.
            mActionMode = null;
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                changePickMode(PickMode.MODE_SINGLE_PICK);
            }
        }
    };

    /**
     * With a plain Context, mActivity stays null, so pick modes, breadcrumb views, the
     * empty-notice layout and thumbnail loading do nothing.
     */
    public FolderScanner(View rootView, Context context, Handler resultHandler,  IFolderScannerListener listener) {
        mRootView = rootView;
        mContext = context;
        mActivity = null;
        mResultHandler = resultHandler;
        mIFolderScannerListener = listener;
        init();
    }
    public FolderScanner(View rootView, Activity activity, Handler resultHandler, IFolderScannerListener listener) {
        // init runs inside this call before mActivity is assigned; init does not use mActivity.
        this(rootView, (Context) activity, resultHandler, listener);
        mActivity = activity;
        mImageLoader = getImageLoaderInstance(mContext);
    }

    /**
     * Loads mime types, builds the root list, chooses the root display name for the mode, then
     * maps the current path.
     */
    private void init() {
        getMimeTypes();
        resetRootFoldersList();

        switch (mMode) {
            case MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER:
                mRootPathName = mContext.getString(R.string.localFolder);
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                mRootPathName = mContext.getString(R.string.str_sd_card);
                break;
            default:
                break;
        }
        // The return value is discarded; the call matters because it sets mCurrentPath to null
        // when the path no longer fits any root.
        getRealCurrentPath();
    }

    /**
     * Must be the last call: it nulls directoryEntries, which refreshList clears without a null
     * check.
     */
    public void release() {
        if(mImageLoader != null){
            mImageLoader.clearMemoryCache();
            // The disc cache is cleared as well as memory, so thumbnails are decoded again by any
            // later loader instance.
            mImageLoader.clearDiscCache();
            mImageLoader.destroy();
            mImageLoader = null;
        }
        if(mDirectoryScanner != null){
            mDirectoryScanner.cancel = true;
        }
        mDirectoryScanner = null;
        if(directoryEntries != null){
            directoryEntries.clear();
            directoryEntries = null;
        }
    }

    /**
     * Takes effect at the next refreshList.
     */
    public void setSortList(@DirectoryScanner.SortByType int sortType, @DirectoryScanner.SortByDirection int sortDirection){
        mCompareType = sortType;
        mCompareDirection = sortDirection;
    }

    public void setRootFolder(String folderPathIn) {
        if(folderPathIn == null){
            DebugLog.log("folderPath is null");
            return;
        }else{
            // A trailing separator keeps the folder itself: "/x/Docs/" becomes "/x/Docs", while
            // "/x/Docs" becomes "/x", and "/x/a.txt" becomes "/x".
            folderPathIn = FilenameUtils.getFullPathNoEndSeparator(folderPathIn);
        }
        File mfile = new File(folderPathIn);
        // A missing folder clears the custom root, so the top level goes back to the storage
        // volume roots.
        if(mfile.exists()){
            mCustRootPath = folderPathIn;
            // mCurrentPath now holds a real path that does not start with "/" + mRootPathName, so
            // the next getRealCurrentPath nulls it. The first refresh therefore lists the custom
            // root directly, and showDirectoryContents resets the display path to the root.
            mCurrentPath = mCustRootPath;
        }else{
            DebugLog.log("folderPath is not exist");
            mCustRootPath = "";
            mCurrentPath= mCustRootPath;
        }
    }

    @UiThread
    public void refreshList() {
        // Without storage permission nothing is cleared or started, and the previous listing
        // stays.
        if (!DynamicPermissionManager
                .getInstance()
                .hasStoragePermission(mContext)) {
            return;
        }

        if (mDirectoryScanner != null) {
            // Flags a running scan to stop before the lists it would feed are cleared.
            mDirectoryScanner.cancel = true;
        }
        DebugLog.log("directoryEntries.clear(), mListDir.clear(), mListFile.clear(), mListSdCard.clear()");
        directoryEntries.clear();
        mListDir.clear();
        mListFile.clear();
        mListSdCard.clear();

        // Roots are rebuilt on each refresh so that storage volumes added or removed since the
        // last call are picked up.
        resetRootFoldersList();
        String realPath = getRealCurrentPath();
        // The top level is built here synchronously and shown directly, so no message reaches
        // currentHandler or mResultHandler for it.
        if(realPath == null && mMode == MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER){
            Drawable mainicon = mContext.getResources().getDrawable(MultiIconUtil.ICON_FOLDER);
            ArrayList<IconifiedText> nofileList = new ArrayList<IconifiedText>();
            List<IconifiedText> listDir = new ArrayList<IconifiedText>();
            List<IconifiedText> listFile = new ArrayList<IconifiedText>();
            if(mCustRootPath == null || mCustRootPath.equals("")){
                int i;
                // Each existing storage path becomes one folder entry named after its last
                // segment. "/storage/emulated/0" gives "0" with parent "/storage/emulated", the
                // same segment getRealCurrentPath matches in "/Root/0".
                for (i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
                    File mfile = new File(QCL_StorageHelper.getPaths()[i]);
                    if(mfile.exists()){
                        String dirName = mfile.getName();

                        String parent = mfile.getAbsolutePath();

                        IconifiedText nextDir = new IconifiedText(dirName, "", mainicon, new Date(mfile.lastModified()), mfile.isDirectory(), parent.substring(0, parent.lastIndexOf("/")));
                        listDir.add(nextDir);
                    }
                }
            }else{
                // Only the direct children of the custom root are read; a null result from
                // listFiles is treated as an empty folder.
                File mfile = new File(mCustRootPath);
                if(mfile.exists()){
                    String parent = mfile.getAbsolutePath();
                    File[] children = mfile.listFiles();
                    for(File cf : children != null ? children : new File[0]) {
                        String path = cf.getAbsolutePath();

                        if (cf.isDirectory()) {
                            String dirname = cf.getName();
                            IconifiedText nextDir = new IconifiedText(dirname, "", mainicon, new Date(cf.lastModified()), cf.isDirectory(), path.substring(0, path.lastIndexOf("/")));
                            nextDir.setPath(path);
                            listDir.add(nextDir);
                        } else if (cf.isFile()) {
                            // Files get a mime type from the parsed table, an icon chosen by
                            // extension, and their size in bytes as a decimal string.
                            String mimetype = mMimeTypes.getMimeType(cf.getName());

                            String extension = FilenameUtils.getExtension(cf.getName());
                            Drawable fileicon = mContext.getResources().getDrawable(MultiIconUtil.getIconResIdByExtension(extension, ""));
                            listFile.add(new IconifiedText(cf.getAbsolutePath(), cf.getName(), String.valueOf(cf.length()), fileicon, new Date(cf.lastModified()), mimetype, cf.isDirectory()));
                        }
                    }
                    // Stores the absolute form of the root, which getRealCurrentPath substitutes
                    // for the display root.
                    mCustRootPath = parent;
                }
            }

            DirectoryContents contents = new DirectoryContents();
            contents.listSdCard = nofileList;
            contents.listDir = listDir;
            contents.listFile = listFile;

            // Sorts both lists in place before they are shown, using the current sort settings.
            DirectoryScanner.sortList(listDir, listFile, mCompareType, mCompareDirection);
            showDirectoryContents(contents);
            return;
        }

        File path;
        if (realPath != null) {
            path = new File(realPath);
        }else{
            path = null;
        }
        // Scan results come back through currentHandler, which passes them to
        // showDirectoryContents on the handler's thread.
        mDirectoryScanner = new DirectoryScanner(path, mContext, currentHandler, mMimeTypes, "", mWritableOnly,
                directoriesOnly);
        mDirectoryScanner.setFileSizeInNumeric();
        mDirectoryScanner.sortList(mCompareType, mCompareDirection);
        DebugLog.log("mDirectoryScanner.start()");
        mDirectoryScanner.start();
    }

    /**
     * Walks one segment up the display path: "/Root/0/Music" becomes "/Root/0", then "/Root". At
     * "/Root", or with no path, it returns false so that the caller handles back itself.
     */
    public boolean onBackKeyPressed(){
        if (mDirectoryScanner != null) {
            mDirectoryScanner.cancel = true;
            mDirectoryScanner = null;
        }

        // Any multi-selection is dropped before moving up.
        if (currentPickMode != PickMode.MODE_SINGLE_PICK){
            changePickMode(PickMode.MODE_SINGLE_PICK);
        }

        if (mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
            mCurrentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf("/"));
            refreshList();
            return true;
        }else{
            // root directory
            return false;
        }
    }

    public boolean isMultiSelectMode(){
        return currentPickMode == PickMode.MODE_MULTI_PICK;
    }

    /**
     * Toggles between the two pick modes on each long click.
     */
    private void pickModeClickProcess() {
        switch (currentPickMode) {
            case MODE_SINGLE_PICK:
                changePickMode(PickMode.MODE_MULTI_PICK);
                break;
            case MODE_MULTI_PICK:
                changePickMode(PickMode.MODE_SINGLE_PICK);
                break;
        }
    }

    /**
     * Requires an Activity; with only a Context nothing changes, and currentPickMode stays as it
     * was.
     */
    private void changePickMode(PickMode newMode) {
        if (mActivity == null) {
            return;
        }
        switch (newMode) {
            case MODE_SINGLE_PICK:
                if (mActionMode != null) {
                    mActionMode.finish();
                }
                // Selection flags are reset only when something was counted as selected.
                if (directoryEntries != null && mSelectCount > 0) {
                    for (IconifiedText entry : directoryEntries) {
                        entry.setSelected(false);
                    }
                    mSelectCount = 0;
                }
                mIFolderScannerListener.onSetListChoiceMode(AbsListView.CHOICE_MODE_NONE);
                break;
            case MODE_MULTI_PICK:
                mSelectCount = 0;
                // Assigned before the action mode starts, so onPrepareActionMode already sees
                // multi-select if it runs during the start.
                currentPickMode = newMode;
                // The Activity must be a QBU_Toolbar, otherwise the cast throws
                // ClassCastException.
                mActionMode = ((QBU_Toolbar) mActivity).startSupportActionMode(mMultiSelectModeCallback);
                mIFolderScannerListener.onSetListChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
                break;
            default:
                return;
        }

        currentPickMode = newMode;
    }

    public final void leaveMultiSelectMode() {
        changePickMode(PickMode.MODE_SINGLE_PICK);
    }

    private void getMimeTypes() {
        final MimeTypeParser mtp = new MimeTypeParser();
        // A parse or IO failure becomes a RuntimeException, so a broken mimetypes resource makes
        // the constructor fail; the parser is closed in every case.
        final XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try {
            this.mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        } finally {
            in.close();
        }
    }

    /**
     * Maps the display path to a real path. With storage root "/storage/emulated/0" and root name
     * "Root", "/Root/0/Music" becomes "/storage/emulated/0/Music". The root itself, or a null or
     * empty path, gives null; a path matching no root gives null and also sets mCurrentPath to
     * null.
     */
    private String getRealCurrentPath() {
        int i;
        String path = null;
        String rootfolderName = null;

        if (mRootFoldersList.size() <= 0) {
            return null;
        } else {
            switch (mMode) {
                case MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER:
                    rootfolderName = "/" + mRootPathName;
                    if(mCurrentPath != null && mCurrentPath.length() > 0){
                        path = mCurrentPath.replace(rootfolderName, mRootFoldersList.get(0));
                    }else{
                        path = mRootFoldersList.get(0);
                    }
                    break;
                case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                    if(mCurrentPath != null && mCurrentPath.length() > 0 && !mCurrentPath.equals("/" + mRootPathName)) {
                        String mRootPath;
                        String mRealPath;
                        if(mCustRootPath != null && !mCustRootPath.equals("")){
                            mRealPath = mCustRootPath;
                            mRootPath = "/" + mRootPathName;
                            // The match requires the whole root segment, so "/Root" matches
                            // "/Root/Docs" but not "/RootX".
                            if(mCurrentPath.equals(mRootPath) || mCurrentPath.startsWith(mRootPath + "/")){
                                path = mCurrentPath.replace(mRootPath, mRealPath);
                            }else{
                                mCurrentPath = null;
                            }
                        }else{
                            for (i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
                                mRealPath = QCL_StorageHelper.getPaths()[i];
                                // The display root for a volume is the root name plus the volume's
                                // last segment, e.g. "/Root" + "/0".
                                mRootPath = "/" + mRootPathName + mRealPath.substring(mRealPath.lastIndexOf("/"));
                                if(mCurrentPath.equals(mRootPath) || mCurrentPath.startsWith(mRootPath + "/")){
                                    path = mCurrentPath.replace(mRootPath, mRealPath);
                                    break;
                                }
                            }
                            // The loop finished without a match, so the display path belongs to no
                            // current volume and is dropped.
                            if (i == QCL_StorageHelper.getPaths().length) {
                                mCurrentPath = null;
                            }
                        }
                    }
                    break;
                default:
                    path = null;
                    break;
            }
        }

        return path;
    }
    private void resetRootFoldersList() {
        mRootFoldersList.clear();
        switch (mMode) {
            case MODE_PATH_QFILE_UPLOAD_FROM_DOWNLOAD_FOLDER:
                mRootFoldersList.add(SystemConfig.getDownloadPath(mContext));
                break;
            case MODE_PATH_UPLOAD_FROM_SD_CARD_FOLDER:
                // add actual sdcard rootdir path to rootFolderlist
                if(mCustRootPath == null || mCustRootPath.equals("")){
                    // Storage options are queried again on each call; if no paths are reported,
                    // the list stays empty.
                    QCL_StorageHelper.determineStorageOptions(mContext);
                    if (QCL_StorageHelper.getPaths() == null) {
                        return;
                    }
                    for (int i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
                        mRootFoldersList.add(QCL_StorageHelper.getPaths()[i]);
                    }
                }else{
                    // A custom root replaces all storage volumes as the single root.
                    mRootFoldersList.add(mCustRootPath);
                }
                break;
        }
    }
    private void showDirectoryContents(DirectoryContents contents){
        // Clearing the reference marks the scan as finished, so onBackKeyPressed and refreshList
        // find no scan to cancel.
        mDirectoryScanner = null;
        if(contents.listDir != null){
            DebugLog.log("contents.listDir.size(): " + contents.listDir.size());
        }
        mListSdCard = contents.listSdCard;
        mListDir = contents.listDir;
        mListFile = contents.listFile;
        mNoMedia = contents.noMedia;

        // Entries are appended, not replaced; refreshList must have cleared directoryEntries
        // before this runs.
        directoryEntries.ensureCapacity(mListSdCard.size() + mListDir.size()
                + mListFile.size());
        addAllElements(directoryEntries, mListSdCard);
        addAllElements(directoryEntries, mListDir);
        addAllElements(directoryEntries, mListFile);

        if(this.mCurrentPath == null || this.mCurrentPath.length() <= 0){
            this.mCurrentPath = "/" + mRootPathName;
        }

        String tempCurrentPath = this.mCurrentPath;

        // Menu, breadcrumbs and the empty-notice layout are updated only when an Activity is
        // attached.
        if(mActivity != null) {
            mActivity.invalidateOptionsMenu();
            setPath();
            showNoSuchTypeFileNoticeLayout();
        }

        // The floating button is shown even when the folder is empty.
        this.mIFolderScannerListener.onShowFab(true);

        // An empty folder returns before onFolderScanResult, so the listener keeps whatever list
        // it was last given.
        if (directoryEntries.size() <= 0) {
            return;
        }

        // Summary text, e.g. 3 folders and 1 file gives "3 folders, 1 file", using the singular or
        // plural string resource for each count; files alone give only the file part.
        String folderCount = "";
        if (mListDir.size() > 0) {
            folderCount = mListDir.size() + " " + (mListDir.size() > 1 ? mContext.getString(R.string.folders) : mContext.getString(R.string.folder));
        }

        String resultText = folderCount;
        if (mListFile.size() > 0) {
            resultText += ((resultText.length() > 0) ? ", " : "") + mListFile.size() + " " + (mListFile.size() > 1 ? mContext.getString(R.string.files) : mContext.getString(R.string.file));
        }
        mIFolderScannerListener.onFolderScanResult(directoryEntries, resultText);
    }

    /**
     * Converts each entry's time string to a timestamp string with the given pattern before
     * appending it.
     */
    private void addAllElements(List<IconifiedText> addTo, List<IconifiedText> addFrom) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            for (IconifiedText it : addFrom) {
                it.setTime(String.valueOf(QCL_HelperUtil.transferDataTimeToTimestamp(formatter, it.getTime())));
                addTo.add(it);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showNoSuchTypeFileNoticeLayout() {
        if (mActivity == null) {
            return;
        }

        // Exactly one of the list layout and the notice layout is visible, depending on whether
        // any entries exist.
        mRootView.findViewById(R.id.MediaCenterListLayout).setVisibility((directoryEntries.size() > 0) ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout)
                .setVisibility((directoryEntries.size() <= 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Fills the four breadcrumb views from the display path; when there are more segments than
     * views, only the last four are shown.
     */
    private void setPath(){
        if(mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int[] pathViewArray = new int[] {
                        R.id.CurrentPath,
                        R.id.CurrentPath2,
                        R.id.CurrentPath3,
                        R.id.CurrentPath4,
                };

                String tempCurrentPath = null;
                if (mCurrentPath == null || mCurrentPath.length() <= 0) {
                    mCurrentPath = "/" + mRootPathName;
                }
                tempCurrentPath = mCurrentPath;
                DebugLog.log("tempCurrentPath = " + tempCurrentPath);
                String[] pathArray = tempCurrentPath.split("/");
                // For "/Root/0/Music" the split gives ["", "Root", "0", "Music"]: the first three
                // views show Root, 0 and Music, and the fourth is hidden. Only views before the
                // last two segments are focusable, here just Root.
                for (int i = 1; i <= pathViewArray.length; i++) {
                    TextView targetView = (TextView) mRootView.findViewById(pathViewArray[i - 1]);
                    if (pathArray.length > 1 && i < pathArray.length) {
                        targetView.setVisibility(View.VISIBLE);
                        if (i < pathArray.length - 2) {
                            targetView.setFocusable(true);
                        } else {
                            targetView.setFocusable(false);
                        }

                        if (pathViewArray.length >= pathArray.length - 1) {
                            targetView.setText(pathArray[i]);
                        } else {
                            // With "/Root/0/A/B/C" (six parts) the views show parts 2 to 5: 0, A,
                            // B, C.
                            targetView.setText(pathArray[pathArray.length - pathViewArray.length + i - 1]);
                        }
                        targetView.setOnClickListener(pathEvent);
                    } else {
                        targetView.setVisibility(View.INVISIBLE);
                        targetView.setFocusable(false);
                    }
                }
                // Reported with -1 because this refresh is not caused by a breadcrumb click.
                mIFolderScannerListener.onRefreshBreadcrumbs(-1, mCurrentPath);
            }
        });
    }

    /**
     * Does nothing without an action mode, so in single pick the count is not updated here.
     */
    private void selectCountChanged(int selectedCount){
        if (mActionMode == null) {
            return;
        }

        mSelectCount = selectedCount;
        // A zero count clears the title instead of showing "0".
        mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
        mActionMode.invalidate();
    }

    private void notifySelectedItemPosition(){
        ArrayList<Integer> selectedIndex = new ArrayList<Integer>();
        if (directoryEntries == null || directoryEntries.isEmpty()) {
            return;
        }

        int i = 0;
        for (IconifiedText itemText : directoryEntries) {
            if (itemText.isSelected()) {
                selectedIndex.add(i);
                // In single pick, selection flags are cleared after being reported, so a click
                // does not leave an entry marked.
                if (currentPickMode == PickMode.MODE_SINGLE_PICK) {
                    itemText.setSelected(false);
                }
            }
            ++i;
        }
        mIFolderScannerListener.onSelectFile(selectedIndex);
    }

    private void notifyClickItemPosition(){
        ArrayList<Integer> selectedIndex = new ArrayList<Integer>();
        if (directoryEntries == null || directoryEntries.isEmpty()) {
            return;
        }

        int i = 0;
        for (IconifiedText itemText : directoryEntries) {
            if (itemText.isSelected()) {
                selectedIndex.add(i);
                if (currentPickMode == PickMode.MODE_SINGLE_PICK) {
                    itemText.setSelected(false);
                }
            }
            ++i;
        }
        // Reports click positions to onClickFile, while notifySelectedItemPosition reports the
        // same kind of list to onSelectFile.
        mIFolderScannerListener.onClickFile(selectedIndex);
    }

    public AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (directoryEntries == null || directoryEntries.isEmpty()) {
                return;
            }

            IconifiedText ite = directoryEntries.get(position);
            // At the top level no real path exists, so the entry's own absolute path is used to
            // locate it.
            String itemPath = getRealCurrentPath();
            if(itemPath == null){
                itemPath = ite.getAbsolutePath();
            }

            File target = new File(itemPath, ite.getText());
            // Files are reported as a click, with their flag cleared again in single pick; folders
            // extend the display path by the entry name and trigger a new listing.
            if (!target.isDirectory()) {
                ite.setSelected(true);
                notifyClickItemPosition();
            } else {
                mCurrentPath = mCurrentPath + "/" + ite.getText();
                refreshList();
            }
        }
    };

    public QBU_FolderViewListener.OnItemLongClickListener mOnItemLongClickListener = new QBU_FolderViewListener.OnItemLongClickListener(){

        @Override
        public void onItemLongClick(int pos, final Object item){
            // Ignored when there is no display path or it is just "/".
            if(mCurrentPath == null || mCurrentPath.length() <= 1){
                return;
            }

            pickModeClickProcess();
        }

    };

    public AdapterView.OnItemClickListener onMultiSelectModeItemCheckedStatusEvent = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            if (directoryEntries == null || directoryEntries.isEmpty()) {
                return;
            }

            IconifiedText ite = directoryEntries.get(position);
            if (ite != null) {
                // The entry counts as checked only when id is 1; the count moves by one either way
                // and is not clamped.
                ite.setSelected(id == 1);
                mSelectCount += (ite.isSelected()) ? 1 : -1;
                selectCountChanged(mSelectCount);
            }
            // The full list of selected positions is sent after every change.
            notifySelectedItemPosition();
        }
    };

    /**
     * Cuts mCurrentPath after the last whole segment equal to the clicked label. Clicking "Music"
     * in "/SD card/0/Music/Rock" gives "/SD card/0/Music". When a name repeats in the path, the
     * later occurrence wins.
     */
    private View.OnClickListener pathEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any breadcrumb click leaves multi-select first.
            if (currentPickMode != null) {
                changePickMode(PickMode.MODE_SINGLE_PICK);
            }

            int id = v.getId();
            // The root view reports as the first breadcrumb view.
            if (id == R.id.RootPath) {
                id = R.id.CurrentPath;
            }

            String Path = "/" + ((TextView) v).getText();
            int displayLen = Path.length();
            int endpos = (mCurrentPath + "/").lastIndexOf(Path + "/") + displayLen;
            mCurrentPath = mCurrentPath.substring(0, endpos);
            mIFolderScannerListener.onRefreshBreadcrumbs(id, mCurrentPath);
            refreshList();
        }
    };

    public QBU_FolderViewListener.OnImageLoadingListener mOnImageLoadingListener = new QBU_FolderViewListener.OnImageLoadingListener(){
        @Override
        public void onImageLoadingRequest(int pos, ImageView view, final Object item) {
            // load image
            try {
                if (directoryEntries == null || directoryEntries.isEmpty()) {
                    return;
                }

                int nListsize = directoryEntries.size();
                // Positions outside the list are ignored, since the view may request a row after
                // the list changed.
                if (pos < 0 || pos >= nListsize) {
                    return;
                }

                IconifiedText mIcon = directoryEntries.get(pos);
                // Folders keep the icon the view already has; only files get thumbnails.
                if(mIcon.isDirectory()){
                    return;
                }
                view.setMaxHeight(THUMBNAIL_MAX_HEIGHT);
                view.setMaxWidth(THUMBNAIL_MAX_WIDTH);
                // The type icon is set first as a placeholder; the loader replaces it when the
                // file decodes as an image.
                view.setImageDrawable(mIcon.getIcon());
                if (mImageLoader != null) {
                    // The loader is present only when constructed with an Activity and not yet
                    // released.
                    mImageLoader.displayImage("file://" + mIcon.getPath(), view, mImageOptions);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    private ImageLoader getImageLoaderInstance(Context c) {

        return CommonResource.getImageLoaderInstance(c);
    }

    /**
     * Callbacks for the view layer; every position list holds indexes into the list last passed to
     * onFolderScanResult.
     */
    interface IFolderScannerListener {
        public void onFolderScanResult(ArrayList<IconifiedText> directoryEntries, String summaryText);
        public void onSetListChoiceMode(int ChoiceMode);
        public void onRefreshBreadcrumbs(int currentSelectId, String currentPath);
        public void onShowFab(boolean enable);
        public void onSelectFile(ArrayList<Integer> selectPositionArray);
        public void onMultiDeleteFile(ArrayList<Integer> selectPositionArray);
        public void onSelectAll(boolean UserSelectAllFiles);
        public void notifyDataSetChanged();
        public void onClickFile(ArrayList<Integer> clickPositionArray);
        public void onMultiMoveFile(ArrayList<Integer> selectPositionArray);
    }
}
