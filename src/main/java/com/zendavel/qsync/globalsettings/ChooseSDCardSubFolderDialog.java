/*
 * Shows a folder picker over the device's storage volumes and hands the chosen path to one static
 * listener. show keeps a single shared instance, asks for storage permission, and only then runs
 * init. init reads the storage paths, records the first read-only volume in static fields, builds
 * the adapter and opens the dialog at the root folder. FolderAdapter holds the current rows and
 * two mode flags, one for the volume list and one for the special default/other-path menu. The
 * click listener reads those flags and the real path kept in the title view's tag to decide where
 * to go next.
 */
package com.zendavel.qsync.globalsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.dialogFrag.DialogUtil;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_AndroidVersion;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ChooseSDCardSubFolderDialog {

    /**
     * Single shared instance reused by every show call; its fields carry the dialog state between
     * calls.
     */
    private static ChooseSDCardSubFolderDialog mChooseSDCardSubFolderDialog = null;
    /**
     * Static, so each show call replaces the listener that the OK button and the default-path
     * entry report to.
     */
    private static OnChooseFolderDialogListener mOnChooseFolderDialogListener = null;

    protected Context mContext = null;
    protected TextView mTextView = null;
    protected ListView mListView = null;
    protected FolderAdapter mFolderAdapter = null;
    protected AlertDialog mDialog = null;
    protected List<String> mSdCardsPathList = null;
    /**
     * Starts as TYPE_GENERAL; init overwrites it from the dialogType argument.
     */
    public int mDialogType = 1;
    /**
     * When false (folder sync), the special menu leaves out the SD card default path entry.
     */
    private boolean mOptionShowSDCardDefaultPath = true;
    /**
     * When true, OK is enabled at any folder inside a volume; when false, only at level 1 or
     * deeper, so a volume root itself cannot be chosen.
     */
    private boolean mOptionSelectFolderAtFirstLayer = true;

    /**
     * Path of the first storage that is not writable.
     * Empty if every storage path is writable.
     */
    public static String mReadOnlySdcardPath = "";
    // The app's Android/data folder on the read-only storage.
    public static String mDefaultExternalStoragePath = "";
    // The localfolder folder inside mDefaultExternalStoragePath.
    public static String mDefaultExternalStorageLocalFolderPath = "";

    /**
     * Name of the row that moves to the parent folder; it is compared by value throughout.
     */
    protected static final String UP_ONE_LEVEL = "..";

    public final static int TYPE_GENERAL = 1;
    public final static int TYPE_FOLDER_SYNC = 2;

    /**
     * @Contents : Show the dialog to user
     * @param context : Page content
     * @param rootFolder : Management the folder structure
     * @param defaultFolder : Show the last selected folder to user
     * @param onChooseFolderDialogListener : @see OnChooseFolderDialogListener
     */
    public static ChooseSDCardSubFolderDialog show(final Context context, final String rootFolder, final String defaultFolder,
                                                   OnChooseFolderDialogListener onChooseFolderDialogListener, final int dialogType) {

        // With a null context or listener nothing is shown and null is returned.
        if ((context != null) && (onChooseFolderDialogListener != null)) {

            if (mChooseSDCardSubFolderDialog == null) {
                mChooseSDCardSubFolderDialog = new ChooseSDCardSubFolderDialog();
            }

            // Set before the permission check so the listener is in place whenever init runs.
            setOnChooseFolderDialogListener(onChooseFolderDialogListener);

            // For a context that is not an Activity, the instance is returned without any dialog
            // being opened.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                // Read before the request so the callback can tell whether permission was only
                // just granted.
                final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(context);
                DynamicPermissionManager.getInstance()
                        .checkPermission(activity, 200, new QBU_DynamicPermissionCallback() {
                            @Override
                            public void onPermissionsGranted() {
                                // Closes a dialog left open by an earlier show before init builds
                                // a new one on the same instance.
                                if(mChooseSDCardSubFolderDialog!=null){
                                    mChooseSDCardSubFolderDialog.dismiss();
                                }
                                mChooseSDCardSubFolderDialog.init(context, rootFolder, defaultFolder, dialogType);

                                // Start the file observer only when the permission was just granted
                                if (!hasStoragePermission) {
                                    SyncFileManager.getInstance(context).prepareFileObserverThread("ChooseSDCardSubFolderDialog");
                                }

                            }
                            @Override
                            public void onPermissionsDenied(ArrayList<Integer> arrayList) {
                                Toast.makeText(activity, activity.getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                            }
                        });
            }

            // Returned at once; the dialog itself appears only after the permission callback has
            // run init.
            return mChooseSDCardSubFolderDialog;
        }

        return null;
    }

    /**
     * @Contents : Dismiss the choose sub folder dialog
     */
    private void dismiss() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    private static void setOnChooseFolderDialogListener(OnChooseFolderDialogListener onChooseFolderDialogListener) {
        mOnChooseFolderDialogListener = onChooseFolderDialogListener;
    }

    /**
     * OK hands back the real path stored in the title view's tag, without a trailing slash.
     */
    private DialogInterface.OnClickListener mOnPositiveButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            String folderPath = (String) mTextView.getTag();
            // The note appears only below Lollipop, and only for a path that fails isWritablePath
            // and lies outside the app's default folder; the path is delivered either way.
            if (!isWritablePath(folderPath) && !checkIsDefaultPath(folderPath)&& Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Toast.makeText(mContext, R.string.other_path_note, Toast.LENGTH_LONG).show();
            }
            dialog.dismiss();
            mOnChooseFolderDialogListener.onChooseFolder(folderPath);
        }
    };

    private DialogInterface.OnClickListener mOnNegativeButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Empty body: the neutral button, added only when a default folder is given, does nothing of
     * its own here.
     */
    private DialogInterface.OnClickListener mOnNeutralButtonClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * @Contents : Show the dialog page content
     * @param context : Page content
     * @param rootFolder : Management the folder structure
     * @param defaultFolder : Show the last selected folder to user
     */
    protected boolean init(Context context, final String rootFolder, final String defaultFolder, final int dialogType) {

        String localRootFolder = rootFolder;

        // Refreshes the helper's list of storage paths; if there are no paths, nothing is built
        // and false is returned.
        QCL_StorageHelper.determineStorageOptions(context);
        if (QCL_StorageHelper.getPaths() == null) {
            return false;
        }

        mContext = context;
        mDialogType = dialogType;
        // Any type other than TYPE_FOLDER_SYNC gets the general behaviour.
        if (mDialogType != TYPE_FOLDER_SYNC) {
            mOptionShowSDCardDefaultPath = true;
            mOptionSelectFolderAtFirstLayer = true;
        } else {
            mOptionShowSDCardDefaultPath = false;
            mOptionSelectFolderAtFirstLayer = false;
        }

        String localDefaultFolder = defaultFolder;

        LayoutInflater layoutInflater = LayoutInflater.from(context);

        View view = layoutInflater.inflate(R.layout.hd_content_choose_folder, null);
        if (view == null) {
            return false;
        }

        mTextView = (TextView) view.findViewById(R.id.IDTV_CURRENT_FOLDER);
        if (mTextView == null) {
            return false;
        }

        mListView = (ListView) view.findViewById(R.id.IDLV_FOLDERS);
        if (mListView == null) {
            return false;
        }

        int i;

        // Copy of the storage paths; in the volume list, a row position is later used as an index
        // into it.
        mSdCardsPathList = new ArrayList<String>();
        for (i = 0; i < QCL_StorageHelper.getPaths().length; i++) {
            mSdCardsPathList.add(QCL_StorageHelper.getPaths()[i]);
        }

        // Drops one trailing slash, e.g. "/storage/emulated/0/" becomes "/storage/emulated/0";
        // rootFolder must be non-empty here.
        if (localRootFolder.charAt(localRootFolder.length() - 1) == '/') {
            localRootFolder = localRootFolder.substring(0, localRootFolder.length() - 1);
        }
        // The default folder is trimmed here and only decides whether the neutral button appears.
        if (SyncUtils.isStringNotEmpty(localDefaultFolder) && localDefaultFolder.charAt(localDefaultFolder.length() - 1) == '/') {
            localDefaultFolder = localDefaultFolder.substring(0, localDefaultFolder.length() - 1);
        }

        // The static default paths are set only when a read-only volume is found; otherwise any
        // values from an earlier init stay as they were.
        for (i = 0; i < mSdCardsPathList.size(); i++) {
            if (!isWritablePath(mSdCardsPathList.get(i))) {
                // Use the first read-only storage to build the default paths
                mReadOnlySdcardPath = mSdCardsPathList.get(i);
                if (!mReadOnlySdcardPath.isEmpty()) {
                    // e.g. read-only volume "/storage/sdcard1" gives
                    // "/storage/sdcard1/Android/data/<package>/" and its "localfolder/" child,
                    // both ending in a slash.
                    mDefaultExternalStoragePath = mReadOnlySdcardPath + "/Android/data/" + context.getPackageName() + "/";
                    mDefaultExternalStorageLocalFolderPath = mDefaultExternalStoragePath + "localfolder/";
                }
                break;
            }
        }

        // The adapter needs mTextView, and the click listener reads mFolderAdapter, so both must
        // exist before the first folderChanged.
        mFolderAdapter = new FolderAdapter(context, mSdCardsPathList, layoutInflater, mTextView);
        mListView.setAdapter(mFolderAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);

        mDialog = DialogUtil.ShowAlerDialog(context, context.getString(R.string.selectFolder), context.getString(android.R.string.ok), context.getString(android.R.string.cancel),
                SyncUtils.isStringNotEmpty(localDefaultFolder)?context.getString(R.string.default_btn):null, 
                mOnPositiveButtonClickListener, mOnNegativeButtonClickListener, mOnNeutralButtonClickListener, view, true);

        // Called after the dialog is built so folderChanged can reach its OK button and enable or
        // disable it for the starting folder at level 0.
        mFolderAdapter.folderChanged(mDialog, localRootFolder, 0);

        return true;
    }

    /**
     * Moves the listing to the parent folder by cutting at the last slash, e.g.
     * "/storage/emulated/0/DCIM" goes to "/storage/emulated/0". For "/storage" the cut gives an
     * empty string, which folderChanged turns into "/". A slash at index 1 goes straight to "/",
     * and a name with no slash is ignored.
     */
    protected void processUpOneLevel(AlertDialog dialog, FolderAdapter folderAdapter, String currentFolder, int level) {

        int indexSlash = currentFolder.lastIndexOf("/");

        if (indexSlash < 0) {
            return;
        }

        if (indexSlash == 1) {
            folderAdapter.folderChanged(dialog, "/", level);
        } else {
            folderAdapter.folderChanged(dialog, currentFolder.substring(0, indexSlash), level);
        }
    }

    /**
     * True when the path is the app's default folder or lies inside it. The appended slash lets
     * the folder itself match mDefaultExternalStoragePath, which ends in a slash. The result is
     * false while that path is empty.
     */
    private boolean checkIsDefaultPath(String clickedFile) {
        clickedFile = clickedFile + "/";
        if (!mDefaultExternalStoragePath.isEmpty() && clickedFile.startsWith(mDefaultExternalStoragePath)) {
            return true;
        }
        return false;
    }

    /**
     * Null gives false. Before KitKat any non-null path counts as writable. From KitKat on, the
     * helper's canWrite decides, and a path containing "sdcard" whose digits are not all zeros is
     * also refused.
     */
    protected boolean isWritablePath(String sd) {
        if (sd != null) {
            File clickedFile = new File(sd);
            DebugLog.log("clickedFile.getAbsolutePath(): " + clickedFile.getAbsolutePath());
            DebugLog.log("clickedFile.getPath(): " + clickedFile.getPath());
            if (QCL_AndroidVersion.isKitKatOrLater()) {
                if (!QCL_StorageHelper.canWrite(clickedFile.getAbsolutePath())) {
                    return false;
                } else if (clickedFile.getAbsolutePath().contains("sdcard")) {
                    String filterAbsolutePath = clickedFile.getAbsolutePath();
                    String regEx = "[^0-9]";
                    Pattern p = Pattern.compile(regEx);
                    // e.g. "/mnt/sdcard1" keeps "1", which has a non-zero digit, so false;
                    // "/storage/sdcard0" keeps "0", which is empty once zeros are removed, so it
                    // stays writable. Digits anywhere in the path count.
                    filterAbsolutePath = p.matcher(filterAbsolutePath).replaceAll("").trim();
                    if (filterAbsolutePath != null && !filterAbsolutePath.equals("")) {
                        if (!filterAbsolutePath.replace("0", "").isEmpty()) {
                            return false;//return false if it is sdcard1 or sdcard2
                        }
                    }
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Replaces the click handling; call only after init, since mListView is set there.
     */
    protected void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {

        mOnItemClickListener = onItemClickListener;
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            FolderItem folderItem = (FolderItem) mFolderAdapter.getItem(position);
            String folderItemName = folderItem.name;
            // Level counts steps below a volume root. It is 0 in the volume list and in the
            // special menu; otherwise it is one less for ".." and one more for a child.
            int level = 0;
            if (folderItemName.equals(UP_ONE_LEVEL)) {
                if (!mFolderAdapter.isInRoot() && !mFolderAdapter.isIsSpecialProcess())
                    level = folderItem.level - 1;
            } else if (!mFolderAdapter.isInRoot() && !mFolderAdapter.isIsSpecialProcess()) {
                level = folderItem.level + 1;
            }

            if (folderItemName == null) {
                return;
            }

            // The tag holds the real path; the title text may show a shortened label instead.
            String currentFolder = (String) mTextView.getTag();

            if (mFolderAdapter.isInRoot() && !folderItemName.equals(UP_ONE_LEVEL)) {
                // The position picks the volume straight from mSdCardsPathList, so the volume rows
                // must line up with that list in order.
                String folderPath = mSdCardsPathList.get(position);
                mFolderAdapter.folderChanged(mDialog, folderPath, level);
            } else if (mFolderAdapter.isIsSpecialProcess()) {
                // If SD card default path is visible on the list.
                if ((!mReadOnlySdcardPath.isEmpty()) &&
                    folderItemName.endsWith(String.format(mContext.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcardPath)))) {
                        {
                            // Creates the localfolder directory, when a default path is known,
                            // before the dialog closes and that path is delivered.
                            if(!mDefaultExternalStorageLocalFolderPath.isEmpty()) {
                                File f = new File(mDefaultExternalStorageLocalFolderPath);
                                f.mkdir();
                            }
                            mDialog.dismiss();
                        }
                    // Delivers the default localfolder path, which ends in a slash, unlike the
                    // path from the OK button.
                    mOnChooseFolderDialogListener.onChooseFolder(mDefaultExternalStorageLocalFolderPath);
                // If Other path is visible on the list.
                } else if ((!mReadOnlySdcardPath.isEmpty()) &&
                        folderItemName.endsWith(mContext.getString(R.string.other_path))) {
                    // The other path entry starts normal browsing at the root of the read-only
                    // volume.
                    mFolderAdapter.folderChanged(mDialog, mReadOnlySdcardPath, level);
                } else {
                    // Only ".." is left here. The special menu does not change the tag, so this
                    // moves to the parent of the folder shown before it.
                    processUpOneLevel(mDialog, mFolderAdapter, currentFolder, level);
                }
            } else {


                // At "/" no separator is added, e.g. "storage" gives "/storage".
                if (currentFolder.equals("/")) {
                    folderItem.path = currentFolder + folderItemName;
                    mFolderAdapter.folderChanged(mDialog, currentFolder + folderItemName, level);
                } else {
                    if (!folderItemName.equals(UP_ONE_LEVEL)) {
                        folderItem.path = currentFolder + "/" + folderItemName;
                        mFolderAdapter.folderChanged(mDialog, currentFolder + "/" + folderItemName, level);
                    } else {
                        folderItem.path = currentFolder;
                        processUpOneLevel(mDialog, mFolderAdapter, currentFolder, level);
                    }
                }
            }
        }
    };

    /**
     * One list row: a display name, its nesting level, a selected flag that getView highlights,
     * and a path filled in when the row is clicked.
     */
    public final class FolderItem {
        String name = null;
        String path = null;
        boolean isSelected = false;
        int level = 0;
        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getLevel() {
            return level;
        }

        public FolderItem(String name, int level) {
            this.name = name;
            this.level = level;
        }

        public FolderItem(String name, boolean isSelected) {
            this.name = name;
            this.isSelected = isSelected;
        }
    }

    /**
     * Backs the list view and owns the current rows. Each folderChanged call clears and rebuilds
     * them, updates the title view and notifies the list; the path version also sets the OK
     * button.
     */
    protected final class FolderAdapter extends BaseAdapter {
        private Context mContext = null;
        private List<String> mSDCardsPathList = null;
        private LayoutInflater mLayoutInflater = null;
        private TextView mFolderTextView = null;
        private List<FolderItem> mFoldersList = null;
        /**
         * True while the rows are the volume roots themselves.
         */
        private boolean mIsInRoot = false;
        /**
         * True while the rows are the special menu built by folderChanged(dialog, level).
         */
        private boolean mIsSpecialProcess = false;

        // Path of the first read-only storage
        private String mReadOnlySdcarPath = "";

        /**
         * The loop repeats init's search so the adapter keeps its own copy of the first read-only
         * volume path.
         */
        private FolderAdapter(Context context, List<String> sdCardsPathList, LayoutInflater layoutInflater, TextView folderTextView) {
            mContext = context;
            mLayoutInflater = layoutInflater;
            mSDCardsPathList = sdCardsPathList;
            mFolderTextView = folderTextView;
            mFoldersList = new ArrayList<FolderItem>();
            // Remember the first storage path that is not writable
            for (int i = 0; i < mSDCardsPathList.size(); i++) {
                if (!isWritablePath(mSDCardsPathList.get(i))) {
                    mReadOnlySdcarPath = mSDCardsPathList.get(i);
                    break;
                }
            }
        }

        protected boolean isInRoot() {
            return mIsInRoot;
        }

        protected boolean isIsSpecialProcess() {
            return mIsSpecialProcess;
        }

        /**
         * Builds the special menu: "..", then the SD card default path entry when
         * mOptionShowSDCardDefaultPath is set, then the other path entry. The title shows the last
         * segment of the read-only volume path, e.g. "sdcard1" for "/storage/sdcard1", and stays
         * unchanged when there is none. The tag is not touched.
         */
        protected void folderChanged(AlertDialog dialog, int level) {
            mFoldersList.clear();

            // The label is formatted with the number from getSdcardNumber, which falls back to "1"
            // when no read-only path is known.
            String sdCardDefaultPath = String.format(mContext.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcarPath));
            String sdCardDefaultPathValue = "";
            if(!mReadOnlySdcarPath.isEmpty()) {
                // Last path segment of the read-only storage path
                sdCardDefaultPathValue = mReadOnlySdcarPath.substring(mReadOnlySdcarPath.lastIndexOf("/") + 1, mReadOnlySdcarPath.length());
            }

            mFoldersList.add(new FolderItem(UP_ONE_LEVEL, level));
            // if user is run folder sync , the SD card default path is invisible
            if(mOptionShowSDCardDefaultPath)
                mFoldersList.add(new FolderItem(sdCardDefaultPath, level));

            mFoldersList.add(new FolderItem(mContext.getString(R.string.other_path), level));

            mIsInRoot = false;
            mIsSpecialProcess = true;

            if(!sdCardDefaultPathValue.isEmpty()) {
                mFolderTextView.setText(sdCardDefaultPathValue);
            }
            notifyDataSetChanged();
        }

        /**
         * Lists the subfolders of folderName, or the volume roots when folderName lies inside no
         * known volume. It then sorts the rows and stores the real path in the title view's tag.
         */
        protected void folderChanged(AlertDialog dialog, String folderName, int level) {
            // Null or empty is treated as "/".
            if(folderName == null || folderName.length() <= 0) {
                folderName = "/";
            }

            mFoldersList.clear();

            mIsSpecialProcess = false;

            int i;
            File[] files = null;
            String displayName;
            boolean hasParent = false;

            // On a match the loop breaks with i at the matching volume, which the else branch
            // below reads.
            for (i = 0; i < mSDCardsPathList.size(); i++) {
                if (folderName.startsWith(mSDCardsPathList.get(i))) {
                    hasParent = true;
                    break;
                }
            }

            // Outside any volume the rows are the volume roots, shown by their last path segment,
            // and the title shows the generic SD card label.
            if(!hasParent) {
                mIsInRoot = true;

                files = new File[mSDCardsPathList.size()];

                for (i = 0; i < mSDCardsPathList.size(); i++) {
                    files[i] = new File(mSDCardsPathList.get(i));
                }

                displayName = mContext.getString(R.string.str_sd_card);
            } else {
                mIsInRoot = false;

                // "/" splits into no parts, so it gets no ".." row; "/storage" splits into two
                // parts and gets one.
                if (folderName.split("/").length > 1) {
                    mFoldersList.add(new FolderItem(UP_ONE_LEVEL, level));
                }

                // Prefix of the matched volume up to its last slash, e.g. "/storage/emulated" for
                // "/storage/emulated/0"; replacing it yields a title like "<SD card
                // label>/0/DCIM".
                CharSequence sdCardName = mSDCardsPathList.get(i).subSequence(0, mSDCardsPathList.get(i).lastIndexOf("/"));
                displayName = folderName.replace(sdCardName, mContext.getString(R.string.str_sd_card));
                // listFiles returns null for a folder that is missing or unreadable, which leaves
                // at most the ".." row.
                files = new File(folderName).listFiles();
            }

            if (dialog != null) {
                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                // General dialogs allow OK anywhere inside a volume. Folder sync needs a level
                // above 0, so entering a volume (level 0) disables OK and opening one of its
                // subfolders (level 1) enables it.
                boolean bEnable = mOptionSelectFolderAtFirstLayer ? hasParent : level > 0;
                if (button != null)
                    button.setEnabled(bEnable);
            }

            // Only directories become rows; plain files are skipped.
            if (files != null && files.length > 0) {
                for (i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        mFoldersList.add(new FolderItem(files[i].getName(), level));
                    }
                }
            }

            // Keeps ".." first and orders the rest by case-sensitive name comparison.
            Collections.sort(mFoldersList, new Comparator<FolderItem>() {
                @Override
                public int compare(FolderItem object1, FolderItem object2) {
                    if (UP_ONE_LEVEL.equals(object2.name)) {
                        return 1;
                    } else {
                        return (object1.name.compareTo(object2.name));
                    }
                }
            });
            // The text is for display only; the tag carries the path that clicks and the OK button
            // read.
            mFolderTextView.setText(displayName);
            mFolderTextView.setTag(folderName);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (mFoldersList == null ? 0 : mFoldersList.size());
        }

        @Override
        public Object getItem(int position) {

            // Out-of-range positions give null.
            if (position >= 0 && position < getCount()) {
                return mFoldersList.get(position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row view when the list supplies one.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.hd_folder_listview_item, null);
            }

            if (convertView == null) {
                return null;
            }

            FolderItem folderItem = (FolderItem) getItem(position);
            String name = folderItem.name;

            ImageView imageView = (ImageView) convertView.findViewById(R.id.listImage);

            if (imageView != null) {
                // ".." rows get the undo icon and all others get the folder icon.
                int res = UP_ONE_LEVEL.equals(name) ? R.drawable.ico_undo : MultiIconUtil.ICON_FOLDER;
                imageView.setImageResource(res);
                imageView.setVisibility(View.VISIBLE);
            }

            LinearLayout lay = (LinearLayout) convertView.findViewById(R.id.ItemOutForm);

            // The selection highlight applies only to named rows, never to "..".
            if (!UP_ONE_LEVEL.equals(name)) {
                if (folderItem.isSelected)
                    lay.setBackgroundResource(R.drawable.abc_list_focused_holo);
                else
                    lay.setBackgroundResource(R.drawable.tranparent);
            } else
                lay.setBackgroundResource(R.drawable.tranparent);

            LinearLayout linarLayout_MainInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
            LinearLayout linarLayout_MainInfoCenter = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfoCenter);

            TextView textView = (TextView) convertView.findViewById(R.id.ItemTitle);

            if (textView != null) {
                textView.setText(name);

                // In the special menu the ".." row hides both text blocks, and the other rows show
                // their name in the centred block with no icon.
                if (mIsSpecialProcess) {
                    if (name.equals(UP_ONE_LEVEL))
                        {
                            linarLayout_MainInfo.setVisibility(View.GONE);
                            linarLayout_MainInfoCenter.setVisibility(View.GONE);
                        }
                        else
                        {

                            textView.setVisibility(View.VISIBLE);

                            if (imageView != null) {
                                imageView.setVisibility(View.GONE);
                            }
                            textView = (TextView) convertView.findViewById(R.id.ItemTitleCenter);
                            if (textView != null) {
                                textView.setText(name);
                            }
                            linarLayout_MainInfo.setVisibility(View.GONE);
                            linarLayout_MainInfoCenter.setVisibility(View.VISIBLE);
                        }
                } else {
                    // Normal rows use the left-aligned block. Visibility is set on every call
                    // because row views are reused.
                    textView.setVisibility(View.VISIBLE);
                    linarLayout_MainInfo.setVisibility(View.VISIBLE);
                    linarLayout_MainInfoCenter.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    /**
     * Returns the digits of the first path segment that has any, e.g. "/storage/sdcard1" gives "1"
     * and "/storage/emulated/0" gives "0"; null, empty or digit-free input gives "1".
     */
    protected static String getSdcardNumber(String str) {
        String regEx = "[^0-9]";
        String number = "1";
        if(str == null || str.equals(""))return number;

        String[] tempStrings = str.split("/");

        if(tempStrings != null && tempStrings.length > 0) {
            for (int j = 0; j < tempStrings.length; j++) {
                Pattern p = Pattern.compile(regEx);
                number = p.matcher(tempStrings[j]).replaceAll("").trim();
                if(number != null && !number.equals("")) {
                    return number;
                }
            }
        }
        return number;
    }

    /**
     * Receives the chosen folder path when OK or the default-path entry is used.
     */
    public interface OnChooseFolderDialogListener {
        public void onChooseFolder(final String path);
    }
}
