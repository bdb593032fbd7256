/*
 * Shows and edits app-wide settings. Values are read from the "qsync_preferences" and
 * "qgenie_initial_setting" shared-preference files, shown in the layout, and written back when the
 * user changes them; many are also copied into static fields of SystemConfig. onStart runs
 * startInit, which binds the views, tags the buttons, routes every settings row to
 * listItemClickEvent and then calls init to seed the widgets; onResume then refreshes the download
 * folder, cache size, auto-upload and folder-sync sections. Photo auto-upload setup is finished in
 * a later onResume: the album source and custom album choices wait in fields, and the static flags
 * mShowUploadAllPhotoConfirm and mUploadFromNAS make onResume store them and ask whether to upload
 * existing photos. Slow work (cache size, free-space checks, avatar downloads, QID sign-out,
 * re-queuing transfer tasks) runs on plain threads that hand results back through runOnUiThread or
 * a Handler.
 */
package com.zendavel.qsync.globalsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsync.Interface.IDrawerSetInfo;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.AlertDialogProcess;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.common.util.FailedReason;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.common.util.QgenieAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.common.util.ServerAutoUploadAlbumSelectHelper;
import com.zendavel.qsync.commonModule.CommonDrawerActivity;
import com.zendavel.qsync.controller.FileController;
import com.zendavel.qsync.nasfilelist.BaseFileListFragment;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.preference.PreferenceActivity;
import com.zendavel.qsync.qid.QidLoginActivity;
import com.zendavel.qsync.qsync.QsyncService;
import com.zendavel.qsync.qsync.QsyncUploadTaskManager;
import com.zendavel.qsync.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qsync.serverlogin.ChooseSyncFolderActivity;
import com.zendavel.qsync.service.DownloadService;
import com.zendavel.qsync.service.UploadService;
import com.zendavel.qsync.transferstatus.FileListDefineValue;
import com.zendavel.qsync.transferstatus.QsyncStatusActivity;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferService;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.customerportallibrary.tutkcontroller.VlinkController1_1;
import com.lanmetro.base.ui.activity.debuglog.QBU_DevelopFragment;
import com.lanmetro.base.ui.activity.startupwizard.region.QBU_RegionSettingActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.qid.QBW_QidDetailActivity;
import com.lanmetro.common.library.database.QCL_QidInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_QsyncTransferDatabaseManager;
import com.lanmetro.common.library.database.data.QCL_DeviceAlbumItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.login.QCL_CloudInfo;
import com.lanmetro.common.library.login.QCL_CloudUtil;
import com.lanmetro.common.library.startupwizard.QCL_RegionUtil;
import com.lanmetro.common.library.util.QCL_ABI_Helper;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import com.lanmetro.debugtools.DebugToast;
import com.lanmetro.debugtools.LogReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Extends BaseFileListFragment but leaves all of its list and menu hooks empty. mRootView,
 * mActivity and mServer are not declared in this class, so they are inherited fields;
 * init(ViewGroup) fills them before startInit uses them.
 */
public class GlobalSettingsFragment extends BaseFileListFragment {

    /**
     * Static, so every instance of the fragment shares it. onStart sets it true and onStop sets it
     * false; isRunning() exposes it, and mOnSetFolderSync reads it to skip UI updates once the
     * screen has stopped.
     */
    private static boolean mIsRunning = false;
    /**
     * Button tags. startInit stores them with setTag, and the shared click listeners cast getTag()
     * back to int and switch on it. Values 0 to 2 pick the auto-upload target of the change, reset
     * and pause buttons; values 3 to 5 pick the folder-sync action.
     */
    private static final int EVENT_QNAP = 0;
    private static final int EVENT_QGENIE = 1;
    private static final int EVENT_OPENIN = 2;
    private static final int EVENT_FOLDERSYNC_CHANGE = 3;
    private static final int EVENT_FOLDERSYNC_RESET = 4;
    private static final int EVENT_FOLDERSYNC_RESCAN = 5;
    /**
     * Stored in mOverwritePolicyUpdateMode just before showDialogTransferRuleChange, so that
     * dialog's Yes handler knows whether to re-apply the overwrite policy to incomplete downloads
     * or to incomplete uploads.
     */
    private static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0;
    private static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 1;

    int mLocalFolderSizeIndex = 0;
    /**
     * In-memory pause state of the EVENT_QNAP auto upload. pauseresumePhotoAutoUploadEvent flips
     * it and writes the new state to "pause_photo_auto_upload".
     */
    boolean mPaused = false;
    /**
     * Pause state of the EVENT_QGENIE auto upload. updatePhotoAutoUploadLayout loads it from
     * "pause_qgenie_photo_auto_upload", and the pause/resume button flips it.
     */
    boolean mQGenieAutoUploadPaused = false;

    /**
     * Public static flag read only while mShowUploadAllPhotoConfirm is set. true makes onResume
     * take the NAS branch (keys without the qgenie prefix, mNASAlbumsList); false takes the QGenie
     * branch. onResume puts it back to true afterwards.
     */
    public static boolean mUploadFromNAS = true;
    /**
     * Public static one-shot flag. When true, onResume stores the pending album choice, stops
     * QsyncService and shows the "upload now" prompt, then clears it. While it is set, startInit
     * does not reload the album lists, so the pending selection is kept.
     */
    public static boolean mShowUploadAllPhotoConfirm = false;
    /**
     * Set at the end of startInit, after the try block, so it becomes true even when binding
     * threw.
     */
    private boolean mInitFinish = false;
    /**
     * Source policy picked in showSelectAlbum for serverType 0, taken from folderChoiseList: 1 for
     * all content, 2 for camera roll only, 3 for custom folders. onResume saves it as
     * "auto_upload_select_folder", and getSelectAlbumString turns a stored value back into its
     * label.
     */
    private int mServerAutoUploadSelectAlbumpolicy = 0;
    /**
     * Same as mServerAutoUploadSelectAlbumpolicy for serverType 1; onResume saves it as
     * "auto_upload_select_folder_qgenie".
     */
    private int mQgenieAutoUploadSelectAlbumpolicy = 0;
    /**
     * Holds UPDATE_OVERWRITE_POLICY_UPLOAD or UPDATE_OVERWRITE_POLICY_DOWNLOAD between the rule
     * change and the Yes click in showDialogTransferRuleChange.
     */
    private int mOverwritePolicyUpdateMode = 0;

    /**
     * Download path seen on the previous call to updateDownloadFolderPathLayout. While it is the
     * empty string, the first call only records the path; a later call that sees a different path
     * moves incomplete downloads to the new folder.
     */
    private String mPrevoiusDownloadFolderPath = "";
    /**
     * Transfer service fetched at the end of startInit and passed to AlertDialogProcess when
     * incomplete downloads are moved to a new download path.
     */
    private TransferService mService = null;

    /**
     * Handle to "qsync_preferences", assigned in startInit. Every handler and onResume read it, so
     * they rely on onStart, which runs startInit, having already run.
     */
    SharedPreferences             preferences;
    /**
     * Handle to "qgenie_initial_setting"; it holds the two QGenie "don't show again" flags that
     * init and the reset-warnings row read and clear.
     */
    SharedPreferences             mPreferencesForQGenie;
    TextView                      cache_size;
    CheckBox                      checkBoxAutoLogin;
    CheckBox                      checkBoxShowHiddenFiles;
    CheckBox                      checkBoxDisplayPhotoThumbOnListing;
    CheckBox                      checkBoxShowTransferStatusNotification;
    CheckBox                      checkBoxWebDav;
    CheckBox                      checkBoxEnableDebugMessage;
    CheckBox                      checkBoxWifiOnly;
    CheckBox                      checkBoxUseOriginalFilename;
    CheckBox                      checkBoxUseOriginalFilenameQGenie;
    CheckBox                      checkBoxTextMarquee;
    CheckBox                      checkBoxViewer360Upload;
    View                          mFolderSyncSettingContainer;
    View                          setupnowFrameLayoutFolderSync;
    View                          mFolderSyncInfoContainer;
    View                          mAutoUploadPhotosFromPhotoGalleryContainer;
    View                          mAutoUploadPhotosInfoContainerQGenie;
    View                          mAutoUploadPhotosInfoContainer;
    LinearLayout                  mLinearLayoutViewer360Enable;
    View                          mShareFromOtherAppContainer;
    View                          mShareFromOtherAppInfoContainer;
    TextView                      shareFromOtherAppserverTextView;
    TextView                      shareFromOtherAppfolderTextView;
    Button                        changeButtonOpenin;
    Button                        changeButtonQGenie;
    Button                        changeButton;
    Button                        foldersyncchangeButton;
    Button                        foldersyncResetButton;
    Button                        foldersyncRescanButton;
    Button                        resetButtonOpenin;
    Button                        resetButtonQGenie;
    Button                        resetButton;
    Button                        pauseresumeButton;
    Button                        pauseresumeButtonQGenie;
    TextView                      photoautouploadserverTextView;
    TextView                      photoautouploadfolderTextView;
    TextView                      photoautouploadselectalbumTextView;
    TextView                      photoautouploadserverTextViewQGenie;
    TextView                      photoautouploadfolderTextViewQGenie;
    TextView                      photoautouploadselectalbumTextViewQGenie;
    TextView                      foldersyncselectServerTextView;
    TextView                      foldersyncselectFolderTextView;
    View                          setupnowFrameLayoutOpenin;
    View                          setupnowFrameLayoutQGenie;
    View                          setupnowFrameLayout;
    LinearLayout                  linearLayoutWebDav;
    TextView                      local_folder_size_text;
    LinearLayout                  mLinearLayoutResetAllWarningMessages;
    View                          mResetAllWarningMessages;
    CheckBox                      mCheckBoxPinTheLeftPanel;

    File                          f_local;
    /**
     * Folder reported by the ChooseFolderWithPermission callback. onActivityResult passes it on
     * for REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER, so the callback has to run before that result comes
     * in.
     */
    private String                mChooseFolder = "";

    /**
     * At most one free-space check runs at a time. startCheckDownloadFolderAvailableSizeThread
     * starts a new thread only when this one is null or finished, so a request made during a
     * running check is dropped.
     */
    private Thread                mCheckFolderSizeThread = null;
    /**
     * Label built by initVideoPlaybackResolution from the stored resolution code.
     */
    private String                mVideoResolutionString = "";
    /**
     * Label built by initVideoPlaybackPlayer from the stored player index.
     */
    private String                mVideoPlayerString = "";

    /**
     * Device albums for serverType 0, one item per MediaStore bucket. They come either from
     * ServerAutoUploadAlbumSelectHelper in startInit or from getAlbumListFromDevice. Items flagged
     * isSelect are what onResume stores, and the list is index-aligned with mCheckedItems.
     */
    private ArrayList<QCL_DeviceAlbumItem> mNASAlbumsList = new ArrayList<>();
    /**
     * Same as mNASAlbumsList for serverType 1, backed by QgenieAutoUploadAlbumSelectHelper.
     */
    private ArrayList<QCL_DeviceAlbumItem> mQgenieAlbumsList = new ArrayList<>();
    /**
     * Check states of the custom-album dialog, one per album at the same index as the list shown.
     * The confirm handler copies them into the album items' select flags.
     */
    private boolean[]             mCheckedItems = null;

    private Dialog                mDialog = null;
    /**
     * Container that updateQidAccountUI fills with one row per stored QID followed by the sign-in
     * row. While it is null, updateQidAccountUI returns at once.
     */
    private LinearLayout          manageQIDUI = null;
    /**
     * Sign-in row, inflated once and reused; each redraw removes it and adds it back last so it
     * stays below the account rows.
     */
    View                          signinQID = null;
    /**
     * Rows added by the previous redraw, kept so that updateQidAccountUI can remove exactly those
     * views before it inflates new ones.
     */
    private ArrayList<QID_AccountViewInfo> mQIDAccountListMap = new ArrayList<>();
    private AlertDialog           mQidSignoutDialog = null;
    /**
     * Worker thread of the latest sign-out; each call to signOutQidAccount replaces it.
     */
    private Thread                mSignoutQidThread = null;
    /**
     * Created lazily in startInit, and again inside the sign-out worker if it is still null; used
     * only to call signOutQid.
     */
    private VlinkController1_1    mVlinkController = null;
    /**
     * Waiting-dialog handler from QBU_DialogManagerV2. signOutQidAccount sends
     * MSG_SHOW_WAITING_DIALOG before its worker starts and MSG_DISMISS_WAITING_DIALOG when it
     * ends; if this is null, sign-out stops right after the network check.
     */
    private Handler               mProgressHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Base-class hook that supplies the root container. It keeps the container and the activity,
     * and takes the server only when the activity implements IServer; otherwise mServer keeps its
     * earlier value. Returning true lets the base continue.
     */
    @Override
    protected boolean init(ViewGroup container) {
        mRootView = container;
        mActivity = getActivity();
        if (mActivity instanceof IServer) {
            mServer = ((IServer) mActivity).getServer();
        }
        setHasOptionsMenu(true);

        return true;
    }

    /**
     * Finishes a pending auto-upload setup if one is flagged, then refreshes the sections whose
     * data may have changed while another screen was open. The whole body catches both Exception
     * and Error and only logs them, so a failure part-way leaves the remaining sections
     * unrefreshed.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (mShowUploadAllPhotoConfirm) {
                SharedPreferences.Editor editor = preferences.edit();
                // Picks the target with the static flag: false uses the QGenie preference keys and
                // album list, true (the else branch) uses the NAS ones. Both branches do the same
                // steps.
                if(!mUploadFromNAS){
                    // Marks the QGenie setup as reset, turns off uploading existing photos and the
                    // pause, and saves the source policy (1, 2 or 3) picked in showSelectAlbum,
                    // all before the stored album rows are rewritten.
                    editor.putInt("reset_qgenie_photo_auto_upload", 1).commit();
                    editor.putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
                    editor.putInt("pause_qgenie_photo_auto_upload", 0).commit();
                    editor.putInt("auto_upload_select_folder_qgenie", mQgenieAutoUploadSelectAlbumpolicy).commit();

                    // The stored album set is replaced, not merged: every row is removed, then
                    // only items with isSelect true are added, keyed by bucket id. With policy 1
                    // or 2 showSelectAlbum cleared the list, so nothing is added.
                    QgenieAutoUploadAlbumSelectHelper.removeAllAlbum(mActivity);

                    for (int i = 0; i < mQgenieAlbumsList.size(); i++) {
                        if (mQgenieAlbumsList.get(i).isSelect()) {
                            // A new item is built from the album id, name and bucket id only;
                            // those three values are what addAlbum receives for the bucket.
                            QCL_DeviceAlbumItem localAlbumInfo = new QCL_DeviceAlbumItem();
                            localAlbumInfo.setAlbumId(mQgenieAlbumsList.get(i).getAlbumId());
                            localAlbumInfo.setAlbumName(mQgenieAlbumsList.get(i).getAlbumName());
                            localAlbumInfo.setBucketId(mQgenieAlbumsList.get(i).getBucketId());
                            DebugLog.log(" Qgenie select album name: " + mQgenieAlbumsList.get(i).getAlbumName());
                            QgenieAutoUploadAlbumSelectHelper.addAlbum(mQgenieAlbumsList.get(i).getBucketId(),localAlbumInfo,mActivity);
                        }
                    }

                    // QsyncService is stopped before the prompt appears. The Yes handler is empty;
                    // only No writes the flag, starts the service again, refreshes the layout and
                    // shows the success dialog.
                    final Intent mIntent = new Intent(mActivity, QsyncService.class);
                    mActivity.stopService(mIntent);

                    // The checkbox writes "qgenie_photo_upload_use_original_filename" on every
                    // toggle, whichever button closes the dialog afterwards.
                    View checkboxView = View.inflate(mActivity, R.layout.checkbox_framelayout, null);
                    CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.checkbox);
                    checkBox.setText(R.string.str_use_original_filename);
                    if (preferences.getInt("qgenie_photo_upload_use_original_filename", 0) == 1) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            DebugLog.log("isChecked: " + isChecked);
                            SharedPreferences.Editor editor = preferences.edit();
                            if (isChecked) {
                                editor.putInt("qgenie_photo_upload_use_original_filename", 1).commit();
                            } else {
                                editor.putInt("qgenie_photo_upload_use_original_filename", 0).commit();
                            }
                        }
                    });

                    // setCancelable(false) means the dialog can only be closed with one of its two
                    // buttons.
                    new AlertDialog.Builder(mActivity).setCancelable(false)
                            .setTitle(getString(R.string.str_upload_now_prompt))
                            .setMessage(mActivity.getResources().getString(R.string.str_upload_existing_photo_prompt_message))
                            .setView(checkboxView)
                            .setPositiveButton(
                                    mActivity.getString(R.string.str_yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setNegativeButton(
                                    mActivity.getResources().getString(R.string.str_no),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // No keeps the existing-photos flag at 0 before
                                            // restarting the service.
                                            // showDialogAutoUploadSetupSuccess reads this flag
                                            // again, and when it and the NAS flag are both 0 its
                                            // confirm button only closes the dialog.
                                            preferences.edit().putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
                                            mActivity.startService(mIntent);
                                            updatePhotoAutoUploadLayout();
                                            showDialogAutoUploadSetupSuccess();

                                        }
                                    }).create().show();

                }else {
                    // NAS branch: the same steps as the QGenie branch, using the
                    // "photo_auto_upload" keys, mServerAutoUploadSelectAlbumpolicy and
                    // ServerAutoUploadAlbumSelectHelper.
                    editor.putInt("reset_photo_auto_upload", 1).commit();
                    editor.putInt("photo_auto_upload_existing_photos", 0).commit();
                    editor.putInt("pause_photo_auto_upload", 0).commit();
                    editor.putInt("auto_upload_select_folder", mServerAutoUploadSelectAlbumpolicy).commit();

                    ServerAutoUploadAlbumSelectHelper.removeAllAlbum(mActivity);

                    for (int i = 0; i < mNASAlbumsList.size(); i++) {
                        if (mNASAlbumsList.get(i).isSelect()) {
                            QCL_DeviceAlbumItem localAlbumInfo = new QCL_DeviceAlbumItem();
                            localAlbumInfo.setAlbumId(mNASAlbumsList.get(i).getAlbumId());
                            localAlbumInfo.setAlbumName(mNASAlbumsList.get(i).getAlbumName());
                            localAlbumInfo.setBucketId(mNASAlbumsList.get(i).getBucketId());
                            DebugLog.log(" select album name: " + mNASAlbumsList.get(i).getAlbumName());
                            ServerAutoUploadAlbumSelectHelper.addAlbum(mNASAlbumsList.get(i).getBucketId(),localAlbumInfo,mActivity);
                        }
                    }
                    // As in the QGenie branch, the service stays stopped until the No button
                    // starts it again.
                    final Intent mIntent = new Intent(mActivity, QsyncService.class);
                    mActivity.stopService(mIntent);

                    // The dialog checkbox edits "photo_upload_use_original_filename", the key that
                    // init and updatePhotoAutoUploadLayout also use for the main-screen checkbox.
                    View checkboxView = View.inflate(mActivity, R.layout.checkbox_framelayout, null);
                    CheckBox checkBox = (CheckBox) checkboxView.findViewById(R.id.checkbox);
                    checkBox.setText(R.string.str_use_original_filename);
                    if (preferences.getInt("photo_upload_use_original_filename", 0) == 1) {
                        checkBox.setChecked(true);
                    } else {
                        checkBox.setChecked(false);
                    }
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            DebugLog.log("isChecked: " + isChecked);
                            SharedPreferences.Editor editor = preferences.edit();
                            if (isChecked) {
                                editor.putInt("photo_upload_use_original_filename", 1).commit();
                            } else {
                                editor.putInt("photo_upload_use_original_filename", 0).commit();
                            }
                        }
                    });

                    new AlertDialog.Builder(mActivity).setCancelable(false)
                            .setTitle(getString(R.string.str_upload_now_prompt))
                            .setMessage(mActivity.getResources().getString(R.string.str_upload_existing_photo_prompt_message))
                            .setView(checkboxView)
                            .setPositiveButton(
                                    mActivity.getString(R.string.str_yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                            .setNegativeButton(
                                    mActivity.getResources().getString(R.string.str_no),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // No clears "photo_auto_upload_existing_photos" before
                                            // the service restarts, so the success dialog opens
                                            // the status screen only if the QGenie flag is 1.
                                            preferences.edit().putInt("photo_auto_upload_existing_photos", 0).commit();
                                            mActivity.startService(mIntent);
                                            updatePhotoAutoUploadLayout();
                                            showDialogAutoUploadSetupSuccess();

                                        }
                                    }).create().show();
                }

                // Clearing the flag makes the prompt one-shot: the next onResume only refreshes.
                // mUploadFromNAS goes back to its default of true for the next setup.
                mShowUploadAllPhotoConfirm = false;
                mUploadFromNAS = true;
            }

            // Refresh order: download path (this can move incomplete downloads to a new folder),
            // cache size on a worker thread, the auto-upload and folder-sync sections, the
            // developer section's visibility and the region label.
            updateDownloadFolderPathLayout();
            startGetCacheSizeThread();
            updatePhotoAutoUploadLayout();
            updateFolderSyncLayout();
            LinearLayout DevelopLayout = (LinearLayout) mRootView.findViewById(R.id.DevelopLayout);
            if (LogReporter.isShowLogReportUI(getContext())) {
                DevelopLayout.setVisibility(View.VISIBLE);
            } else {
                DevelopLayout.setVisibility(View.GONE);
            }
            updateRegionUI();
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error r) {
            DebugLog.log(r);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.log("onPause");
    }

    /**
     * Clearing the shared flag makes a later folder-sync stop callback skip its toast and layout
     * refresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        mIsRunning = false;
    }

    /**
     * startInit runs on every start, not only the first, so views are bound again, listeners
     * registered again and labels re-read each time the fragment comes back.
     */
    @Override
    public void onStart() {
        super.onStart();
        mIsRunning = true;
        startInit();
    }

    /**
     * Removes the start-sync callback that init registered, so SyncFileManager no longer calls
     * into this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SyncFileManager.getInstance(mActivity).setSetStartFolderSync(null);
    }

    public static boolean isRunning(){
        return mIsRunning;
    }

    /**
     * Binds every view field, tags and wires the buttons, fills labels from preferences, loads
     * stored album lists, builds the QID section, runs init() and gets the transfer service.
     * Exceptions and Errors are only logged; the listener wiring after the try block still runs,
     * even on a partly bound screen.
     */
    private void startInit() {
        try {
            // Both preference files are opened first because every later step, and every handler
            // wired below, reads them.
            preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
            mPreferencesForQGenie = mActivity.getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);

            cache_size                          = (TextView) mRootView.findViewById(R.id.cache_size);
            checkBoxAutoLogin                   = (CheckBox) mRootView.findViewById(R.id.checkBoxAutoLogin);
            checkBoxShowHiddenFiles             = (CheckBox) mRootView.findViewById(R.id.checkBoxShowHiddenFiles);
            checkBoxDisplayPhotoThumbOnListing  = (CheckBox) mRootView.findViewById(R.id.checkBox_DisplayPhotoThumbOnListing);
            checkBoxShowTransferStatusNotification = (CheckBox) mRootView.findViewById(R.id.checkBoxShowTransferStatusNotification);
            checkBoxWebDav                      = (CheckBox) mRootView.findViewById(R.id.checkBoxWebDav);
            checkBoxEnableDebugMessage          = (CheckBox) mRootView.findViewById(R.id.checkBoxEnableDebugMessage);
            // Sorting and upload-after-edit labels use defaults 0, 0 and 2. Each set...String
            // helper ignores an index outside its string array, so an unknown stored value leaves
            // the layout's text unchanged.
            setFileSortByString((TextView) mRootView.findViewById(R.id.file_sort_by_text), preferences.getInt("file_list_sorting_type", 0));
            setSortOrderString((TextView) mRootView.findViewById(R.id.sort_order_text), preferences.getInt("file_list_sorting_direction", 0));
            setUploadAfterEditString((TextView) mRootView.findViewById(R.id.upload_after_edit_text), preferences.getInt("upload_after_edit", 2));
            mCheckBoxPinTheLeftPanel            = (CheckBox) mRootView.findViewById(R.id.checkBox_pinTheLeftPanel);
            // The checkbox shows the static SystemConfig.PIN_THE_LEFT_PANEL, not the
            // "pin_the_left_panel" preference that pinTheLeftPanelEvent also writes.
            mCheckBoxPinTheLeftPanel.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);

            mFolderSyncSettingContainer = mRootView.findViewById(R.id.folder_sync_setting_container);
            setupnowFrameLayoutFolderSync           = mRootView.findViewById(R.id.setupnowFrameLayout_foldersync);
            mFolderSyncInfoContainer                = mRootView.findViewById(R.id.foldersync_info_container);
            foldersyncselectServerTextView          = (TextView) mRootView.findViewById(R.id.foldersync_serverTextView);
            foldersyncselectFolderTextView          = (TextView) mRootView.findViewById(R.id.foldersync_localfolderTextView);

            checkBoxWifiOnly                        = (CheckBox) mRootView.findViewById(R.id.checkBoxWifiOnly);
            checkBoxUseOriginalFilename             = (CheckBox) mRootView.findViewById(R.id.checkBoxUseOriginalFilename);

            mAutoUploadPhotosFromPhotoGalleryContainer  = mRootView.findViewById(R.id.auto_upload_photos_from_photo_gallery_container);
            mAutoUploadPhotosInfoContainer              = mRootView.findViewById(R.id.auto_upload_photos_info_container);
            photoautouploadserverTextView               = (TextView) mRootView.findViewById(R.id.photoautouploadserverTextView);
            photoautouploadfolderTextView               = (TextView) mRootView.findViewById(R.id.photoautouploadfolderTextView);
            photoautouploadselectalbumTextView          = (TextView) mRootView.findViewById(R.id.photoautouploadselectalbumTextView);

            mAutoUploadPhotosInfoContainerQGenie        = mRootView.findViewById(R.id.auto_upload_photos_info_container_qgenie);
            photoautouploadfolderTextViewQGenie         = (TextView) mRootView.findViewById(R.id.photoautouploadfolderTextView_qgenie);
            photoautouploadserverTextViewQGenie         = (TextView) mRootView.findViewById(R.id.photoautouploadserverTextView_qgenie);
            checkBoxUseOriginalFilenameQGenie           = (CheckBox) mRootView.findViewById(R.id.checkBoxUseOriginalFilename_qgenie);
            photoautouploadselectalbumTextViewQGenie    = (TextView) mRootView.findViewById(R.id.photoautouploadselectalbumTextView_qgenie);
            changeButton                                = (Button) mRootView.findViewById(R.id.changeButton);
            checkBoxTextMarquee                         = (CheckBox) mRootView.findViewById(R.id.checkBox_TextMarquee);
            checkBoxViewer360Upload                     = (CheckBox) mRootView.findViewById(R.id.checkBox_viewer360);
            mLinearLayoutViewer360Enable                = (LinearLayout) mRootView.findViewById(R.id.viewer360_setting);

            mShareFromOtherAppContainer                 = mRootView.findViewById(R.id.share_from_other_app_container);
            mShareFromOtherAppInfoContainer             = mRootView.findViewById(R.id.share_from_other_app_info_container);
            shareFromOtherAppserverTextView             = (TextView) mRootView.findViewById(R.id.photoautouploadserverTextView_openin);
            shareFromOtherAppfolderTextView             = (TextView) mRootView.findViewById(R.id.photoautouploadfolderTextView_openin);
            changeButtonOpenin                          = (Button) mRootView.findViewById(R.id.changeButton_openin);
            // Each button is null-checked, so a layout without it is skipped. The tag carries the
            // EVENT_* code that the shared listener switches on; changePhotoAutoUploadEvent serves
            // three buttons this way.
            if (changeButtonOpenin != null) {
                changeButtonOpenin.setTag(EVENT_OPENIN);
                changeButtonOpenin.setOnClickListener(changePhotoAutoUploadEvent);
            }
            resetButtonOpenin                           = (Button) mRootView.findViewById(R.id.resetButton_openin);
            if (resetButtonOpenin != null) {
                resetButtonOpenin.setTag(EVENT_OPENIN);
                resetButtonOpenin.setOnClickListener(resetPhotoAutoUploadEvent);
            }
            setupnowFrameLayoutOpenin                   = mRootView.findViewById(R.id.setupnowFrameLayout_openin);

            if (changeButton != null) {
                changeButton.setTag(EVENT_QNAP);
                changeButton.setOnClickListener(changePhotoAutoUploadEvent);
            }
            changeButtonQGenie = (Button) mRootView.findViewById(R.id.changeButton_qgenie);
            if (changeButtonQGenie != null) {
                changeButtonQGenie.setTag(EVENT_QGENIE);
                changeButtonQGenie.setOnClickListener(changePhotoAutoUploadEvent);
            }
            resetButton = (Button) mRootView.findViewById(R.id.resetButton);
            if (resetButton != null) {
                resetButton.setTag(EVENT_QNAP);
                resetButton.setOnClickListener(resetPhotoAutoUploadEvent);
            }
            resetButtonQGenie = (Button) mRootView.findViewById(R.id.resetButton_qgenie);
            if (resetButtonQGenie != null) {
                resetButtonQGenie.setTag(EVENT_QGENIE);
                resetButtonQGenie.setOnClickListener(resetPhotoAutoUploadEvent);
            }

            // The pause/resume buttons carry the same EVENT_QNAP and EVENT_QGENIE tags, so
            // pauseresumePhotoAutoUploadEvent knows which server's tasks to stop or resume.
            pauseresumeButton = (Button) mRootView.findViewById(R.id.pauseresumeButton);
            if (pauseresumeButton != null) {
                pauseresumeButton.setTag(EVENT_QNAP);
                pauseresumeButton.setOnClickListener(pauseresumePhotoAutoUploadEvent);
            }
            pauseresumeButtonQGenie = (Button) mRootView.findViewById(R.id.pauseresumeButton_qgenie);
            if (pauseresumeButtonQGenie != null) {
                pauseresumeButtonQGenie.setTag(EVENT_QGENIE);
                pauseresumeButtonQGenie.setOnClickListener(pauseresumePhotoAutoUploadEvent);
            }

            // The three folder-sync buttons share buttonFolderSyncEvent; their tags 3, 4 and 5
            // pick change, reset and rescan.
            foldersyncchangeButton = (Button) mRootView.findViewById(R.id.foldersync_changeButton);
            if(foldersyncchangeButton != null) {
                foldersyncchangeButton.setTag(EVENT_FOLDERSYNC_CHANGE);
                foldersyncchangeButton.setOnClickListener(buttonFolderSyncEvent);
            }
            foldersyncResetButton = (Button) mRootView.findViewById(R.id.foldersync_resetButton);
            if(foldersyncResetButton != null) {
                foldersyncResetButton.setTag(EVENT_FOLDERSYNC_RESET);
                foldersyncResetButton.setOnClickListener(buttonFolderSyncEvent);
            }
            foldersyncRescanButton = (Button) mRootView.findViewById(R.id.foldersync_rescanButton);
            if(foldersyncRescanButton != null) {
                foldersyncRescanButton.setTag(EVENT_FOLDERSYNC_RESCAN);
                foldersyncRescanButton.setOnClickListener(buttonFolderSyncEvent);
            }

            setupnowFrameLayout             = mRootView.findViewById(R.id.setupnowFrameLayout);
            setupnowFrameLayoutQGenie       = mRootView.findViewById(R.id.setupnowFrameLayout_qgenie);
            local_folder_size_text          = (TextView) mRootView.findViewById(R.id.Local_folder_size_text);

            // The stored position indexes two parallel arrays, names and units; position 2, for
            // example, shows element 2 of each joined by a space. A position past either array's
            // end throws, and the outer catch logs it, skipping the rest of the binding.
            int autoSyncIntervalPos = preferences.getInt("auto_sync_interval_pos", 0);
            String[] autoSyncInterval   = getResources().getStringArray(R.array.limit_intrvallist);
            String[] autoSyncIntervalUnit   = getResources().getStringArray(R.array.limit_intrvallist_unit);
            TextView auto_sync_interval_text = (TextView) mRootView.findViewById(R.id.auto_sync_interval_text);
            auto_sync_interval_text.setText(getString(R.string.sett_auto_sync_interval_time) + " : " + autoSyncInterval[autoSyncIntervalPos] + " " + autoSyncIntervalUnit[autoSyncIntervalPos]);

            // Both video labels are filled here, before init(); init itself does not touch these
            // two rows.
            initVideoPlaybackResolution();

            initVideoPlaybackPlayer();

            // A pending prompt means onResume still has to store the album selection made before
            // choosing a server, so the stored lists are not reloaded over it.
            if (!mShowUploadAllPhotoConfirm) {
                // Stored selections are reloaded only when no setup is pending (see the comment
                // above); the logging loops just list the album names read.
                mNASAlbumsList = ServerAutoUploadAlbumSelectHelper.getAlbumList();
                for (int i = 0; i < mNASAlbumsList.size(); i++) {
                    DebugLog.log(" db album name: " + mNASAlbumsList.get(i).getAlbumName());
                }
                mQgenieAlbumsList = QgenieAutoUploadAlbumSelectHelper.getAlbumList();
                for (int i = 0; i < mQgenieAlbumsList.size(); i++) {
                    DebugLog.log(" db Qgenie album name: " + mQgenieAlbumsList.get(i).getAlbumName());
                }
            }

            // Created once per fragment instance; later starts reuse it.
            if(mVlinkController==null) {
                mVlinkController = new VlinkController1_1(mActivity);
            }
            if(mProgressHandler == null) {
                // Created once and reused; signOutQidAccount drives it with the waiting-dialog
                // message constants.
                mProgressHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, "", false, null);
            }

            manageQIDUI = (LinearLayout) mRootView.findViewById(R.id.manage_qid);

            // The avatar download runs on a worker. updateQidAccountUI draws the rows right away
            // with whatever icon files already exist, and the worker's message to
            // updateQIDUIHandler redraws them when downloads end.
            getQidIconThread();
            updateQidAccountUI();

            // init() runs after binding because it seeds the checkboxes and rows bound above, and
            // it registers mOnSetStartFolderSync.
            init();

            // TransferManager is initialized only if it has no instance yet; its transfer service
            // is then kept for moving downloads after a path change.
            if (TransferManager.getInstance() == null) {
                TransferManager.initialize(mActivity, mServer);
            }
            mService = TransferManager.getInstance().getTransferService();
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.log(e);
        } catch (Error r) {
            DebugLog.log(r);
        }
        // Reached even after a caught exception, so the row wiring below can run on a screen whose
        // fields were only partly assigned.
        mInitFinish = true;
        preferences.edit();
        preferences.getInt("folder_size", 0);
        // Each of these row ids is routed to listItemClickEvent, which dispatches on the clicked
        // view's id; ids absent from the layout are skipped by the null check.
        // setupnowFrameLayout_foldersync is listed twice, so the same listener is simply set
        // again.
        int event[] = { R.id.folder_size, R.id.auto_sync_interval, R.id.setupnowFrameLayout_foldersync,
                R.id.manage_pair_folders_setting, R.id.folder_path, R.id.clear_cache, R.id.region_setting,
                R.id.auto_login, R.id.browsing_photo_size, R.id.TextMarquee_setting, R.id.viewer360_setting,
                R.id.show_hidden_files, R.id.photo_display_with_thumbnail_lists, R.id.file_sort_by, R.id.sort_order,
                R.id.upload_after_edit, R.id.linearLayout_Webdav, R.id.video_quality,
                R.id.linearLayout_VideoPlaybackResolution, R.id.linearLayout_ShowDebugMessage, R.id.for_uploads,
                R.id.for_downloads, R.id.display_tansfer_notification_bar, R.id.wifi_only, R.id.playback_resolution,
                R.id.playback_player, R.id.setupnowbtn, R.id.setupnowbtn_qgenie, R.id.setupnowbtn_openin,
                R.id.auto_upload_photos_use_original_filename, R.id.auto_upload_photos_use_original_filename_qgenie,
                R.id.linearLayout_ResetAllWarningMessages, R.id.pinLeftPanel,
                R.id.preference_setting, R.id.share_from_other_app_container,
                R.id.setupnowFrameLayout_foldersync, R.id.setupnowbtn_foldersync };
        for (int i = 0; i < event.length; i++) {
            if (mRootView.findViewById(event[i]) != null) {
                mRootView.findViewById(event[i]).setOnClickListener(listItemClickEvent);
            }
        }
        // These rows are hidden every time after wiring; checkInvisibleUi has a case for each of
        // the three ids.
        int checkInvisibleList[] = { R.id.folder_path, R.id.linearLayout_Webdav, R.id.setup_qgenie};
        for (int j = 0; j < checkInvisibleList.length; j++) {
            checkInvisibleUi(checkInvisibleList[j]);
        }
    }

    /**
     * Passed to StopFolderSync by StopFolderSyncAndUpdateUI. When the stop finishes and
     * removeRemoteFolder is true, it looks up the folder-sync monitor server, takes a session and
     * deletes the remote sync folder. It then refreshes the layout only while the screen is
     * running.
     */
    private SyncFileManager.OnSetFolderSync mOnSetFolderSync = new SyncFileManager.OnSetFolderSync() {
        @Override
        public void onStopFinish(String serverUniqueId, String folderId, boolean removeRemoteFolder) {
            QBW_ServerController controller = new QBW_ServerController(getContext());
            QCL_Server server = controller.getMonitorServer(serverUniqueId, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
            // A missing server is only logged; the remote deletion below is skipped, but the
            // layout refresh still happens.
            if(server == null){
                DebugLog.log("Error @GlobalSettingFragment, server is null");
            }
            if(removeRemoteFolder && server != null){
                QBW_CommandResultController cmdStatusController = new QBW_CommandResultController();
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, cmdStatusController);
                // progressDialogHandler is handed over so that messages 1 and 2 can show and hide
                // the progress dialog during the deletion; the 10 is passed through unchanged.
                SyncFileManager.getInstance(getContext()).WaitForDeleteFolderSyncFolder(session, progressDialogHandler, 10);
            }

            // mIsRunning is checked before posting and again inside the Runnable, because onStop
            // can run between the post and its execution.
            if (getActivity() != null && mIsRunning ) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mIsRunning) {
                            updateFolderSyncLayout();
                            Toast.makeText(mActivity, getString(R.string.setup_is_complete), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }

        }
    };

    /**
     * Registered in init and removed in onDestroy. Unlike mOnSetFolderSync it does no remote
     * cleanup and does not check mIsRunning; it only needs the fragment to still have an activity.
     */
    public SyncFileManager.OnSetFolderSync mOnSetStartFolderSync = new SyncFileManager.OnSetFolderSync() {
        @Override
        public void onStopFinish(String serverUniqueId, String folderId, boolean removeRemoteFolder) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateFolderSyncLayout();
                        Toast.makeText(mActivity, getString(R.string.setup_is_complete), Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    };

    /**
     * Maps a batch job's life cycle onto the progress dialog: start shows it, and failure,
     * completion and cancellation all hide it. Used when incomplete downloads are moved to a new
     * path.
     */
    private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {

        @Override
        public void onProcessingStarted() {
            showProgressDialog(true, false, true, null);
        }

        @Override
        public void onProcessingFailed(FailedReason reason) {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingComplete() {
            showProgressDialog(false, false, true, null);
        }

        @Override
        public void onProcessingCancelled() {
            showProgressDialog(false, false, true, null);
        }
    };

    /**
     * The album list and the stored NAS album rows are cleared before the stop is requested, so
     * they are gone even when StopFolderSync returns false.
     */
    private void StopFolderSyncAndUpdateUI(boolean doRemoveRemoteFolderSyncFolder) {

        mNASAlbumsList.clear();
        ServerAutoUploadAlbumSelectHelper.removeAllAlbum(mActivity);

        boolean result = SyncFileManager.getInstance(mActivity).StopFolderSync(mOnSetFolderSync, doRemoveRemoteFolderSyncFolder);
        if(result) {
            // "folder_sync_stopping" set to true disables the Change and Reset buttons in
            // updateFolderSyncLayout until something clears it; the problem-dialog flag is reset
            // as well.
            preferences.edit()
                    .putBoolean("folder_sync_stopping", true)
                    .putBoolean("folder_sync_problem_dialog_show", false)
                    .commit();

            // The refresh is posted to the UI thread because signOutQidAccount also calls this
            // method from its worker thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateFolderSyncLayout();
                }
            });
        }
    }
    
    /**
     * Shows the current download path and, when it differs from the last path seen, moves
     * incomplete download tasks to it. Example: the first call after start sees an empty previous
     * path and only records it; after changeFolderPath stores a new path, the next call sees a
     * different path and hands the change to AlertDialogProcess.
     */
    private void updateDownloadFolderPathLayout() {
        String folder = SystemConfig.getDownloadPath(mActivity);
        TextView folder_path = ((TextView)mRootView.findViewById(R.id.textView_DownloadFolderPath));
        folder_path.setText(folder);
        folder_path.setSelected(true);
        // The null and empty checks keep the first call from moving anything, since there is no
        // earlier path to compare with.
        if (mPrevoiusDownloadFolderPath != null && !mPrevoiusDownloadFolderPath.equals("") && !(folder.equals(mPrevoiusDownloadFolderPath))) {
            AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mActivity, folder, mServer, mService, processListener, true);
        }
        mPrevoiusDownloadFolderPath = folder;
        showOfflineFolderSize();
        // Passing the stored value writes the same value back and starts the free-space check for
        // the current folder.
        checkDownloadFolderSelectedSize(preferences.getInt("folder_size", 0));
    }
    
    /**
     * Does nothing without a server controller or with an empty server list. EVENT_QNAP and
     * EVENT_QGENIE open the source chooser for serverType 0 or 1; EVENT_OPENIN goes straight to
     * ChoosePhotoAutoUploadServer with chooseFrom "OpenIn"; any other tag falls back to serverType
     * 0.
     */
    private View.OnClickListener changePhotoAutoUploadEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
            // Unboxing cast: each button wired to this listener in startInit carries an Integer
            // tag.
            int buttonTag = (int) v.getTag();
            if (controller != null) {
                ArrayList<QCL_Server> serverList = controller.getServerList();
                if (serverList != null && serverList.size() > 0) {
                    switch (buttonTag) {
                    case EVENT_QNAP:
                        showSelectAlbum(0);
                        break;
                    case EVENT_QGENIE:
                        showSelectAlbum(1);
                        break;
                    case EVENT_OPENIN:
                        Intent intent_openin = new Intent();
                        intent_openin.putExtra("chooseFrom", "OpenIn");
                        intent_openin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent_openin.putExtra("server", mServer);
                        intent_openin.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
                        startActivity(intent_openin);
                        break;
                    default:
                        showSelectAlbum(0);
                        break;
                    }
                }
            }
            
        }
    };

    /**
     * Each branch confirms with a dialog titled with the configured server's name; no dialog
     * appears when that target has no server. OK clears the server id, sets the matching
     * "reset_..." flag and refreshes the section; Cancel does nothing.
     */
    private View.OnClickListener resetPhotoAutoUploadEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
            int buttonTag = (int) v.getTag();
            if (controller != null) {
                switch (buttonTag) {
                case EVENT_QNAP: {
                    QCL_Server server = controller.getQsyncServer();
                    if (server != null) {
                        new AlertDialog.Builder(mActivity).setCancelable(false)
                                .setTitle(server.getName())
                                .setMessage(mActivity.getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
                                .setPositiveButton(
                                        mActivity.getString(R.string.str_ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Unlike the QGenie reset, this branch always clears
                                                // the NAS album selection. The service is stopped
                                                // only when no QGenie auto upload is configured.
                                                controller.setQsyncServerByServerID("");
                                                SharedPreferences.Editor editor = preferences.edit();
                                                // The reset flag is committed before the service
                                                // decision below.
                                                editor.putInt("reset_photo_auto_upload", 1).commit();
                                                if (controller.getQGenieAutoUploadServerId().equals("")) {
                                                    Intent intent = new Intent(mActivity, QsyncService.class);
                                                    mActivity.stopService(intent);
                                                }
                                                // The layout is refreshed before the policy key is
                                                // reset to 0; getSelectAlbumString shows 0 through
                                                // its default branch, the all-content label.
                                                updatePhotoAutoUploadLayout();
                                                resetAutoPhotoUploadInfo();
                                                editor.putInt("auto_upload_select_folder", 0).commit();
                                                mNASAlbumsList.clear();
                                                ServerAutoUploadAlbumSelectHelper.removeAllAlbum(mActivity);
                                            }
                                        })
                                .setNegativeButton(
                                        mActivity.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                    }
                    break;
                }
                case EVENT_QGENIE: {
                    QCL_Server server = controller.getQGenieAutoUploadServer();
                    if (server != null) {
                        new AlertDialog.Builder(mActivity).setCancelable(false)
                                .setTitle(server.getName())
                                .setMessage(mActivity.getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
                                .setPositiveButton(
                                        mActivity.getString(R.string.str_ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Queued tasks are removed by the QGenie server id
                                                // before that id is cleared, because it can no
                                                // longer be read from the controller afterwards.
                                                QsyncService.removeTasksByServerID(controller.getQGenieAutoUploadServerId());
                                                controller.setQGenieAutoUploadServerByServerID("");
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putInt("reset_qgenie_photo_auto_upload", 1).commit();
                                                // Both ids are read after clearing. Example: NAS id
                                                // "" and QGenie id "" stops the service and wipes
                                                // the QGenie policy and album rows; if a NAS server
                                                // is still set, the service keeps running and the
                                                // stored QGenie albums stay.
                                                String qsyncServerId = controller.getQsyncServerId();
                                                String qgenieServerId = controller.getQGenieAutoUploadServerId();
                                                // stop the service only when no auto upload is left
                                                if (qsyncServerId.equals("") && qgenieServerId.equals("")) {
                                                    Intent intent = new Intent(mActivity, QsyncService.class);
                                                    mActivity.stopService(intent);
                                                    resetAutoPhotoUploadInfo();
                                                    editor.putInt("auto_upload_select_folder_qgenie", 0).commit();
                                                    mQgenieAlbumsList.clear();
                                                    QgenieAutoUploadAlbumSelectHelper.removeAllAlbum(mActivity);
                                                }
                                                updatePhotoAutoUploadLayout();
                                            }
                                        })
                                .setNegativeButton(
                                        mActivity.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                    }
                    break;
                }
                case EVENT_OPENIN: {
                    QCL_Server server = controller.getOpenInUploadServer();
                    if (server != null) {
                        new AlertDialog.Builder(mActivity).setCancelable(false)
                                .setTitle(server.getName())
                                .setMessage(mActivity.getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
                                .setPositiveButton(
                                        mActivity.getString(R.string.str_ok),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The OpenIn reset only clears the server and sets
                                                // its flag; it does not touch QsyncService or any
                                                // album selection.
                                                controller.setOpenInUploadServerByServerID("");
                                                preferences.edit().putInt("reset_openin_photo_auto_upload", 1).commit();
                                                updatePhotoAutoUploadLayout();
                                            }
                                        })
                                .setNegativeButton(
                                        mActivity.getResources().getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).create().show();
                    }
                    break;
                }
                default:
                    break;
                }
            }
        }
    };

    /**
     * Rebuilds the auto-upload and share-from-other-app sections from the controller and
     * preferences. Without a controller or without servers, both outer containers are hidden.
     * Otherwise the share container is shown and each target's info block or its set-up frame is
     * chosen by whether that target has a server.
     */
    private void updatePhotoAutoUploadLayout() {
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        if (controller != null) {
            ArrayList<QCL_Server> serverList = controller.getServerList();
            if (serverList != null && serverList.size() > 0) {
                mShareFromOtherAppContainer.setVisibility(View.VISIBLE);
                // The gallery container is set GONE in every branch of this method, so the
                // EVENT_QNAP info views are never made visible from here.
                mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
                QCL_Server server = controller.getQGenieAutoUploadServer();
                // With a QGenie server, the button text, filename checkbox, source, server name
                // and destination path are filled from preferences and the server; without one
                // only the set-up frame shows.
                if (server != null) {
                    if (preferences.getInt("pause_qgenie_photo_auto_upload", 0) == 1) {
                        mQGenieAutoUploadPaused = true;
                        pauseresumeButtonQGenie.setText(getString(R.string.str_resume));
                    }
                    else {
                        mQGenieAutoUploadPaused = false;
                        pauseresumeButtonQGenie.setText(getString(R.string.str_pause));
                    }
                    if (preferences.getInt("qgenie_photo_upload_use_original_filename", 0) == 1) {
                        checkBoxUseOriginalFilenameQGenie.setChecked(true);
                    }
                    else {
                        checkBoxUseOriginalFilenameQGenie.setChecked(false);
                    }

                    mAutoUploadPhotosInfoContainerQGenie.setVisibility(View.VISIBLE);
                    // The default here is 1, which getSelectAlbumString shows as all content, as
                    // it does any value other than 2 or 3.
                    int policy = preferences.getInt("auto_upload_select_folder_qgenie", 1);
                    photoautouploadselectalbumTextViewQGenie.setText(getString(R.string.auto_upload_source)
                                 + ": " + getSelectAlbumString(policy));
                    photoautouploadserverTextViewQGenie.setText(getString(R.string.togobox)
                                 + ": " + server.getName());
                    photoautouploadfolderTextViewQGenie.setText(getString(R.string.str_destination_folder)
                                 + " " + server.getDisplayPhotoAutoUploadPath());
                
                    setupnowFrameLayoutQGenie.setVisibility(View.GONE);
                } else {
                    mAutoUploadPhotosInfoContainerQGenie.setVisibility(View.GONE);
                    setupnowFrameLayoutQGenie.setVisibility(View.VISIBLE);
                }

                // The same variable is reused for the OpenIn server, which is independent of the
                // QGenie one.
                server = controller.getOpenInUploadServer();
                if (server != null) {
                    mShareFromOtherAppInfoContainer.setVisibility(View.VISIBLE);

                    shareFromOtherAppserverTextView.setText(getString(R.string.str_nas)
                            + " " + server.getName());
                    String strFolderPath = server.getOpeninUploadPath();
                    strFolderPath = SyncUtils.ReplaceQsync(strFolderPath);

                    if (strFolderPath.startsWith("qtf://")) {
                        strFolderPath = SyncUtils.transferTeamFolderPathToDisplayPath(mActivity, true, strFolderPath);
                    }
                    shareFromOtherAppfolderTextView.setText(getString(R.string.str_destination_folder)
                            + " " + strFolderPath);
                    setupnowFrameLayoutOpenin.setVisibility(View.GONE);

                } else {
                    mShareFromOtherAppInfoContainer.setVisibility(View.GONE);
                    setupnowFrameLayoutOpenin.setVisibility(View.VISIBLE);
                }
            }
            else {
                mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
                mShareFromOtherAppContainer.setVisibility(View.GONE);
            }
        }
        else {
            mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
            mShareFromOtherAppContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps a stored source policy to its label: 2 gives camera roll only, 3 custom folder, and
     * anything else (0 after a reset, 1, or an unknown value) all content.
     */
    private String getSelectAlbumString(int selectAlbumpolicy) {
        String people = "";
        switch (selectAlbumpolicy) {
        case 2:
            people = getResources().getString(R.string.only_camera_roll);
            break;
        case 3:
            people = getResources().getString(R.string.custom_folder);
            break;
        default:
            people = getResources().getString(R.string.all_content_in_the_photo_library);
            break;
        }
        return people;
    }

    /**
     * Chooses between the set-up frame and the info block from "folder_sync_is_enabled", filling
     * the server name and local folder from preferences. Change and Reset are enabled only while
     * "folder_sync_stopping" is false, whether or not sync is enabled.
     */
    private void updateFolderSyncLayout() {
        boolean is_folder_sync_enabled = preferences.getBoolean("folder_sync_is_enabled", false);
        boolean is_folder_sync_stopping = preferences.getBoolean("folder_sync_stopping" , false);

        if (is_folder_sync_enabled) {
            String folderPath = preferences.getString("folder_sync_folder_path", "");
            String deviceName = preferences.getString("folder_sync_server_name", "");

            foldersyncselectServerTextView.setText(getString(R.string.str_nas) + " " + deviceName);
            foldersyncselectFolderTextView.setText(getString(R.string.str_source_folder) + " " + folderPath);

            // The remote destination is the fixed suffix " /Qsync/Mobile"; this row is optional in
            // the layout, hence the null check.
            TextView remoteTV = (TextView) mRootView.findViewById(R.id.foldersync_remotefolderTextView);
            if(remoteTV != null){
                remoteTV.setText(getString(R.string.str_destination_folder)
                        + " /Qsync/Mobile");
            }

            setupnowFrameLayoutFolderSync.setVisibility(View.GONE);
            mFolderSyncInfoContainer.setVisibility(View.VISIBLE);
        } else {
            setupnowFrameLayoutFolderSync.setVisibility(View.VISIBLE);
            mFolderSyncInfoContainer.setVisibility(View.GONE);
        }

        foldersyncchangeButton.setEnabled(!is_folder_sync_stopping);
        foldersyncResetButton.setEnabled(!is_folder_sync_stopping);
    }

    /**
     * Opens the region settings screen; onResume later calls updateRegionUI, so the label follows
     * any change made there.
     */
    private View.OnClickListener regionByEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            Intent intent = new Intent(activity, QBU_RegionSettingActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Deletes the cache, then recomputes the shown size on a new worker thread.
     */
    private View.OnClickListener clearEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CacheParse.deleteCache(mActivity);
            startGetCacheSizeThread();
        }
    };
    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.finish();
        }
    };

    private RadioGroup.OnCheckedChangeListener checkEvent = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup arg0, int arg1) {

        }
    };

    /**
     * Recolors a button while it is pressed or dragged and restores it on release or cancel. A
     * button whose text contains the btn_welcomepage string goes back to black, others to
     * btnPublicTextColor. Returning false lets the normal click handling run too.
     */
    private View.OnTouchListener touchEvent = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btn = (Button) v.findViewById(v.getId());
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                btn.setTextColor(getResources().getColor(R.color.btnPublicTextColor_Press));
                break;
            default:// ACTION_CANCEL,ACTION_UP
                if (btn.getText().toString().contains(getResources().getString(R.string.btn_welcomepage))) {
                    btn.setTextColor(Color.BLACK);
                } else {
                    btn.setTextColor(getResources().getColor(R.color.btnPublicTextColor));
                }
                break;
            }
            return false;
        }
    };

    /**
     * Saves a new size-limit index and starts the free-space check. The previous index is read
     * before the write so that the check can put it back if space runs short. When called with the
     * stored value, both indexes are equal.
     */
    private void checkDownloadFolderSelectedSize(int selection) {
        SharedPreferences.Editor editor = preferences.edit();
        int preSelection = preferences.getInt("folder_size", 0);
        editor.putInt("folder_size", selection).commit();

        // Only the part of the label before its first "/" is replaced, so the "/ used …" tail
        // stays. Example: "A / used X" with new limit label B becomes "B / used X". A label
        // without a "/" or starting with one is left unchanged.
        String folderTextView = local_folder_size_text.getText().toString();
        int idxStr = folderTextView.indexOf("/");
        if (idxStr > 0) {
            folderTextView = getFolderSize(mActivity, 0) + " " + folderTextView.substring(idxStr, folderTextView.length());
            local_folder_size_text.setText(folderTextView);
        }
        startCheckDownloadFolderAvailableSizeThread(preSelection);
    }

    /**
     * The index is read when the dialog opens. Tapping the already-selected entry keeps the dialog
     * open; any other entry is applied and closes it. Cancel and an outside touch leave the
     * setting unchanged.
     */
    private View.OnClickListener folderSizeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int preSelection = preferences.getInt("folder_size", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.folder_size);
            builder.setSingleChoiceItems(R.array.limit_droplist, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        checkDownloadFolderSelectedSize(which);
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Maps a list position to an interval in milliseconds: 1 is 300000, 2 is 900000, 3 is 1800000,
     * 4 is 3600000, 5 is 7200000, 7 is 10000 and 8 is 20000. Position 0 and unknown positions give
     * -1. Both the position and the interval are stored, then the charging updater is started or
     * stopped.
     */
    private void checkAutoSyncIntervalSelected(int selection) {
        int autoSyncInterval = -1;

        switch(selection){
            case 1:
                autoSyncInterval = 5 * (60 * 1000);
                break;
            case 2:
                autoSyncInterval = 15 * (60 * 1000);
                break;
            case 3:
                autoSyncInterval =  30 * (60 * 1000);
                break;
            case 4:
                autoSyncInterval =  60 * (60 * 1000);
                break;
            case 5:
                autoSyncInterval =  120 * (60 * 1000);
                break;
            case 6:
                // Position 6 passes a fixed value to SyncFileManager and stores an interval of 0;
                // since 0 is not -1, the charging updater is still started below.
                SyncFileManager.getInstance(mActivity).setAutoSyncUpdateInterval(65244);
                autoSyncInterval =  0;
                break;
            case 7:
                autoSyncInterval = 10 * 1000;
                break;
            case 8:
                autoSyncInterval = 20 * 1000;
                break;
            default:
                autoSyncInterval = -1;
                break;
        }

        DebugLog.log(String.format("[SYNC] - Set Auto sync when charging, interval:%s(s)", autoSyncInterval));

        SharedPreferences.Editor editor = preferences.edit();
        // The position goes into "auto_sync_interval_pos", which both startInit and the dialog use
        // to preselect and label the entry.
        editor.putInt("auto_sync_interval_pos", selection).commit();
        editor.putInt("auto_sync_interval", autoSyncInterval).commit();

        TextView auto_sync_interval_text = (TextView) mRootView.findViewById(R.id.auto_sync_interval_text);
        String[] autoSyncIntervalNames = getResources().getStringArray(R.array.limit_intrvallist);
        String[] autoSyncIntervalUnit = getResources().getStringArray(R.array.limit_intrvallist_unit);
        auto_sync_interval_text.setText(getString(R.string.sett_auto_sync_interval_time) + " : " + autoSyncIntervalNames[selection] + " " + autoSyncIntervalUnit[selection]);

        // Expected to be non-null because startInit initializes TransferManager when it has no
        // instance.
        TransferManager tm = TransferManager.getInstance();

        // -1 means off and stops the updater; any other value, including 0, starts it with
        // SyncFileManager's callback.
        if(autoSyncInterval != -1) {
            tm.startAutoUpdateOnCharging(autoSyncInterval, SyncFileManager.getInstance(mActivity).mAutoSyncUpdateCallback);
        }else{
            tm.stopAutoUpdateOnCharging();
        }
    }

    /**
     * Builds the entries by joining the name and unit arrays element by element, so the unit array
     * must have at least as many entries as the name array. The same-index rule as the other
     * pickers applies.
     */
    private View.OnClickListener mAutoSyncIntervalOnClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int preSelection = preferences.getInt("auto_sync_interval_pos", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.sett_auto_sync_interval_title);

            String[] autoSyncInterval = getResources().getStringArray(R.array.limit_intrvallist);
            String[] autoSyncIntervalUnit = getResources().getStringArray(R.array.limit_intrvallist_unit);

            int autoSyncOptionItemLength = autoSyncInterval.length;
            CharSequence[] res = new CharSequence[autoSyncOptionItemLength];

            for(int i = 0; i < autoSyncOptionItemLength;i++){
                res[i] = autoSyncInterval[i] + " " + autoSyncIntervalUnit[i];
            }

            builder.setSingleChoiceItems(res, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        checkAutoSyncIntervalSelected(which);
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * With changeText false it only shows the stored rule; with true it toggles 0 and 1 and saves
     * the result. Either way SystemConfig.VIEW_PHOTO_RULE is updated. Example: stored 0 and the
     * user picks Original, so 0 becomes 1; any non-zero stored value toggles to 0.
     */
    private void changeBrowsingPhotoSize(boolean changeText) {
        int preSelection = preferences.getInt("view_photo_rule", 0);
        int RuleBrowsingPhotoSize = preSelection;
        if (changeText) {
            if (preSelection == 0) {
                RuleBrowsingPhotoSize = 1;
            } else {
                RuleBrowsingPhotoSize = 0;
            }
            preferences.edit().putInt("view_photo_rule", RuleBrowsingPhotoSize).commit();
        }
        TextView RuleBrowsingPhotoSizeText = (TextView) mRootView.findViewById(R.id.browsing_photo_size_text);
        if (RuleBrowsingPhotoSizeText != null) {
            RuleBrowsingPhotoSizeText.setText((RuleBrowsingPhotoSize == 0)? R.string.thumbnail : R.string.original);
        }
        SystemConfig.VIEW_PHOTO_RULE = RuleBrowsingPhotoSize;
    }

    /**
     * Two entries only; because picking the selected one does nothing, every accepted pick is the
     * other entry, which is why toggling gives the chosen value.
     */
    private void chooseBrowsingPhotoSize() {
        String[] browsingPhotoSizeStrings = new String[] { getString(R.string.thumbnail), getString(R.string.original) };
        int preSelection = preferences.getInt("view_photo_rule", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.browsing_photo_size);
        builder.setSingleChoiceItems(browsingPhotoSizeStrings, preSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (preSelection != which) {
                    changeBrowsingPhotoSize(true);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Offers 12 entries: five resolutions, the same five with on-the-fly transcoding, original,
     * and "always ask" at index 11. The preselection is 11 unless a resolution is remembered.
     * Picking index 0 to 10 stores its code and sets the remember flag; picking 11 only clears the
     * flag.
     */
    private View.OnClickListener videoResolutionByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] videoResolutionStrings = new String[] {
                    getString(R.string.rule_video_quality_240p),
                    getString(R.string.str_rule_video_quality_360p),
                    getString(R.string.rule_video_quality_480p),
                    getString(R.string.str_rule_video_quality_720p),
                    getString(R.string.rule_video_quality_1080p),
                    getString(R.string.rule_video_quality_240p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.str_rule_video_quality_360p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.rule_video_quality_480p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.str_rule_video_quality_720p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.rule_video_quality_1080p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                    getString(R.string.str_rule_video_quality_original),
                    getString(R.string.always_ask_me) };
            int rememberVideoPlaybackResolution = preferences.getInt("remember_video_playback_resolution", 0);
            // 11 is the "always ask" entry, used whenever "remember_video_playback_resolution" is
            // not 1.
            int preSelection = 11;
            if(rememberVideoPlaybackResolution == 1){
                int preSavedResolution = preferences.getInt("video_playback_resolution", 0);
                preSelection = convertResolutionToIndex(preSavedResolution);
            }
            final int checkedSelection = preSelection;
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.video_playback_resolution);
            builder.setSingleChoiceItems(videoResolutionStrings, checkedSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkedSelection != which) {
                        TextView videoResolutionText = (TextView) mRootView.findViewById(R.id.video_resolution_text);
                        setVideoResolutionByString(videoResolutionText ,which);
                        // convertIndexToResolution returns -1 only for index 11, so that entry
                        // takes the else branch and the stored resolution code stays as it was.
                        int videoQualityRule = convertIndexToResolution(which);
                        if (videoQualityRule >= 0) {
                            preferences.edit().putInt("video_playback_resolution", videoQualityRule).commit();
                            preferences.edit().putInt("remember_video_playback_resolution", 1).commit();
                        }
                        else {
                            preferences.edit().putInt("remember_video_playback_resolution", 0).commit();
                        }
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Index to stored code: 0 to 4 give 0x1 to 0x5, 5 to 9 give the same codes with 0x1000 added,
     * 10 gives 0x0, and any other index gives -1. Example: index 7 gives 0x1003.
     */
    private int convertIndexToResolution(int indexOfResolution) {
        int result = -1;
        switch (indexOfResolution) {
            case 0:
                result = 0x1;
                break;
            case 1:
                result = 0x2;
                break;
            case 2:
                result = 0x3;
                break;
            case 3:
                result = 0x4;
                break;
            case 4:
                result = 0x5;
                break;
            case 5:
                result = 0x1001;
                break;
            case 6:
                result = 0x1002;
                break;
            case 7:
                result = 0x1003;
                break;
            case 8:
                result = 0x1004;
                break;
            case 9:
                result = 0x1005;
                break;
            case 10:
                result = 0x0;
                break;
        }
        return result;
    }

    /**
     * Inverse of convertIndexToResolution; any code it does not know selects index 11, "always
     * ask". Example: 0x1004 gives index 8.
     */
    private int convertResolutionToIndex(int preSavedResolution) {
        switch(preSavedResolution){
            case 0x1:
                return 0;
            case 0x2:
                return 1;
            case 0x3:
                return 2;
            case 0x4:
                return 3;
            case 0x5:
                return 4;
            case 0x0:
                return 10;
            case 0x1001:
                return 5;
            case 0x1002:
                return 6;
            case 0x1003:
                return 7;
            case 0x1004:
                return 8;
            case 0x1005:
                return 9;
            default:
                return 11;
        }
    }

    /**
     * Its label list must keep the same order as the one in videoResolutionByEvent, because both
     * are indexed by the same dialog position.
     */
    private void setVideoResolutionByString(TextView videoResolutionText, int which) {
        String[] videoResolutionStrings = new String[] {
                getString(R.string.rule_video_quality_240p),
                getString(R.string.str_rule_video_quality_360p),
                getString(R.string.rule_video_quality_480p),
                getString(R.string.str_rule_video_quality_720p),
                getString(R.string.rule_video_quality_1080p),
                getString(R.string.rule_video_quality_240p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                getString(R.string.str_rule_video_quality_360p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                getString(R.string.rule_video_quality_480p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                getString(R.string.str_rule_video_quality_720p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                getString(R.string.rule_video_quality_1080p) + " (" + getString(R.string.on_the_fly_transcoding) + ")",
                getString(R.string.str_rule_video_quality_original),
                getString(R.string.always_ask_me) };
        if (which < 0 || which >= videoResolutionStrings.length) {
            return;
        }
        if (videoResolutionText != null) {
            videoResolutionText.setText(videoResolutionStrings[which]);
        }
    }
    
    /**
     * Builds the resolution label from the stored code when the remember flag is 1, otherwise
     * shows "always ask".
     */
    private void initVideoPlaybackResolution() {
        int rememberVideoPlaybackResolution = preferences.getInt("remember_video_playback_resolution", 0);
        if(rememberVideoPlaybackResolution == 1){
            int preSavedResolution = preferences.getInt("video_playback_resolution", 0);

            // the 0x1000 bit marks on-the-fly transcoding
            boolean isonthefly = false;
            if((preSavedResolution & 0x1000) > 0){
                isonthefly = true;
            }
            // OR then subtract clears bit 0x1000 whether it was set or not: 0x1003 | 0x1000 is
            // 0x1003, minus 0x1000 is 0x3, giving "480P"; 0x3 | 0x1000 is also 0x1003, so 0x3
            // again.
            int resolutionValue = preSavedResolution | 0x1000;
            resolutionValue = resolutionValue - 0x1000;
            switch(resolutionValue){
                case 0x1:
                    mVideoResolutionString = "240P";
                    break;
                case 0x2:
                    mVideoResolutionString = "360P";
                    break;
                case 0x3:
                    mVideoResolutionString = "480P";
                    break;
                case 0x4:
                    mVideoResolutionString = "720P";
                    break;
                case 0x5:
                    mVideoResolutionString = "1080P";
                    break;
                // Reached for code 0 and for any code that maps to no resolution, which all show
                // the original label.
                default:
                    mVideoResolutionString = getResources().getString(R.string.str_rule_video_quality_original);
                    break;
            }
            // Only resolution labels get the transcoding suffix, never the original label; e.g.
            // 0x1004 shows "720P" followed by the suffix.
            if(!mVideoResolutionString.equals(getResources().getString(R.string.str_rule_video_quality_original))){
                if(isonthefly){
                    mVideoResolutionString += " (" + getString(R.string.on_the_fly_transcoding) + ")";
                }

            }

            TextView videoResolutionText = (TextView) mRootView.findViewById(R.id.video_resolution_text);
            if(videoResolutionText != null){
                videoResolutionText.setText(mVideoResolutionString);
            }


        }else{
            // Without a remembered choice, the label reads "always ask".
            TextView videoResolutionText = (TextView) mRootView.findViewById(R.id.video_resolution_text);
            if(videoResolutionText != null){
                videoResolutionText.setText(getString(R.string.always_ask_me));
            }
        }
    }

    /**
     * Same picker pattern with default index 3. The chosen index is stored as is, and its label
     * comes from R.array.video_player_lists.
     */
    private View.OnClickListener videoPlayerByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int preSelection = preferences.getInt("video_playback_player", 3);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.video_playback_player);
            builder.setSingleChoiceItems(R.array.video_player_lists, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        TextView videoPlayerText = (TextView) mRootView.findViewById(R.id.video_playback_player_text);
                        setVideoPlayerByString(videoPlayerText ,which);
                        preferences.edit().putInt("video_playback_player", which).commit();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Ignores an index outside the array and a missing text view.
     */
    private void setVideoPlayerByString(TextView videoPlayerText, int which) {
        String[] videoPlayerStrings = getResources().getStringArray(R.array.video_player_lists);
        if (which < 0 || which >= videoPlayerStrings.length) {
            return;
        }
        if (videoPlayerText != null) {
            videoPlayerText.setText(videoPlayerStrings[which]);
        }
    }

    /**
     * Builds the player label from separate string resources: 0, 1 and 2 map to the three player
     * labels, anything else to "always ask". This order has to match R.array.video_player_lists,
     * which the picker dialog shows.
     */
    private void initVideoPlaybackPlayer() {
        int preSelection = preferences.getInt("video_playback_player", 3);
        TextView videoPlayerText = (TextView) mRootView.findViewById(R.id.video_playback_player_text);
        if(preSelection == 0){
            mVideoPlayerString = getResources().getString(R.string.appName);
        }else if(preSelection == 1){
            mVideoPlayerString = getResources().getString(R.string.android_system_native_player);
        }else if(preSelection == 2){
            mVideoPlayerString = getResources().getString(R.string.other_video_player);
        }else{
            mVideoPlayerString = getResources().getString(R.string.always_ask_me);
        }

        if(videoPlayerText != null){
            videoPlayerText.setText(mVideoPlayerString);
        }
    }

    /**
     * With changeText false it only shows the rule and updates SystemConfig; with true it toggles
     * "upload_rule" between 0 (overwrite) and 1 (skip) first. When the rule changed and incomplete
     * uploads exist, it asks whether to re-apply the new policy to them.
     */
    private void changeForUploads(boolean changeText) {
        int preSelection = preferences.getInt("upload_rule", 0);
        int RuleForUploads = preSelection;
        if (changeText) {
            if (preSelection == 0) {
                RuleForUploads = 1;
            } else {
                RuleForUploads = 0;
            }
            preferences.edit().putInt("upload_rule", RuleForUploads).commit();
        }
        TextView RuleForUploadsText = (TextView) mRootView.findViewById(R.id.for_uploads_text);
        if (RuleForUploadsText != null) {
            RuleForUploadsText.setText((RuleForUploads == 0) ? R.string.rule_overwirte : R.string.rule_skip);
        }

        // The two static fields use opposite encodings: rule 0 gives MOVE_WRITE_RULE 0 and
        // UPLOAD_WRITE_RULE 1; rule 1 gives MOVE_WRITE_RULE 1 and UPLOAD_WRITE_RULE 0.
        SystemConfig.MOVE_WRITE_RULE = (RuleForUploads == 0)? 0 : 1;
        SystemConfig.UPLOAD_WRITE_RULE = (RuleForUploads == 0)? 1 : 0;
        // The counts are strings. && binds tighter than ||, so each null check guards its own
        // parse; either count above 0 is enough to show the dialog.
        if(changeText
                && (CommonResource.getUploadIncompleteCount() != null && Integer.valueOf(CommonResource.getUploadIncompleteCount())>0
                || CommonResource.getAutoPhotoUploadIncompleteCount() != null && Integer.valueOf(CommonResource.getAutoPhotoUploadIncompleteCount())>0
        )) {
            mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_UPLOAD;
            showDialogTransferRuleChange();
        }
    }

    /**
     * Two-entry picker; an accepted pick is always the other entry, so changeForUploads(true)
     * toggling the rule sets it to the chosen one.
     */
    private void chooseForUploads() {
        String[] ruleForOverwriteStrings = new String[] { getString(R.string.rule_overwirte), getString(R.string.rule_skip) };
        int preSelection = preferences.getInt("upload_rule", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.for_uploads);
        builder.setSingleChoiceItems(ruleForOverwriteStrings, preSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (preSelection != which) {
                    changeForUploads(true);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Same toggle as changeForUploads for "download_rule", without a move rule; only incomplete
     * downloads trigger the re-apply prompt.
     */
    private void changeForDownloads(boolean changeText) {
        int preSelection = preferences.getInt("download_rule", 0);
        int RuleForDownloads = preSelection;
        if (changeText) {
            if (preSelection == 0) {
                RuleForDownloads = 1;
            } else {
                RuleForDownloads = 0;
            }
            preferences.edit().putInt("download_rule", RuleForDownloads).commit();
        }
        TextView RuleForDownloadsText = (TextView) mRootView.findViewById(R.id.for_downloads_text);
        if (RuleForDownloadsText != null) {
            RuleForDownloadsText.setText((RuleForDownloads == 0) ? R.string.rule_overwirte : R.string.rule_skip);
        }
        // DOWNLOAD_WRITE_RULE follows the stored encoding directly (0 overwrite, 1 skip), unlike
        // UPLOAD_WRITE_RULE.
        SystemConfig.DOWNLOAD_WRITE_RULE = (RuleForDownloads == 0)? 0 : 1;
        if (changeText && CommonResource.getDownloadIncompleteCount() != null && Integer.valueOf(CommonResource.getDownloadIncompleteCount())>0){
            mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_DOWNLOAD;
            showDialogTransferRuleChange();
        }
    }

    /**
     * Two-entry picker for the download rule; changeForDownloads(true) toggles to the chosen
     * entry.
     */
    private void chooseForDownloads() {
        String[] ruleForOverwriteStrings = new String[] { getString(R.string.rule_overwirte), getString(R.string.rule_skip) };
        int preSelection = preferences.getInt("download_rule", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.for_downloads);
        builder.setSingleChoiceItems(ruleForOverwriteStrings, preSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (preSelection != which) {
                    changeForDownloads(true);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Change opens the folder chooser and remembers the folder it reports. Reset asks for
     * confirmation, with a checkbox that also deletes the remote sync folder, then stops sync.
     * Rescan asks, then starts a rescan and refreshes the layout.
     */
    private View.OnClickListener buttonFolderSyncEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int buttonTag = (int) v.getTag();
            switch (buttonTag) {
                case EVENT_FOLDERSYNC_CHANGE:
                    ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(false, mActivity, mServer, preferences, new ChooseFolderWithPermission.IChooseFolderCallback() {
                        @Override
                        public void onChooseFolderResult(String folderPath) {
                            mChooseFolder = folderPath;
                        }
                    });
                    break;
                case EVENT_FOLDERSYNC_RESET:
                    // A one-element array, because the anonymous checkbox listener can only
                    // capture effectively final locals, yet the Yes handler must read the latest
                    // checked state.
                    final boolean[] isCheckRemoveRemoteFolderSyncFolder  ={false};

                    QBU_DialogManagerV2.showMessageDialog(mActivity,
                            getResources().getString(R.string.warning),
                            getResources().getString(R.string.notify_disable_sync_folder),
                            true,
                            getString(R.string.notify_disable_sync_folder_with_delete_remote_folder, "Qsync/Mobile"),
                            new CompoundButton.OnCheckedChangeListener(){
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    isCheckRemoveRemoteFolderSyncFolder[0] = isChecked;
                                }
                            },
                            android.R.string.yes,
                            android.R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Yes passes the checkbox state as
                                    // doRemoveRemoteFolderSyncFolder; No (the null listener)
                                    // leaves sync running.
                                    StopFolderSyncAndUpdateUI(isCheckRemoveRemoteFolderSyncFolder[0]);
                                }
                            },null);

                    break;
                case EVENT_FOLDERSYNC_RESCAN:
                    QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.foldersync_rescan),
                            getString(R.string.foldersync_rescan_text), false, "", null,
                            R.string.str_yes, R.string.str_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    SyncFileManager.getInstance(mActivity).ReScanFolderSync();
                                    updateFolderSyncLayout();
                                }
                            }, null);
                default:
                    break;
            }
        }
    };

    /**
     * Flips the in-memory pause flag of the tagged target. Task state changes run on a new thread;
     * the preference and button text change at once. An unknown tag does nothing.
     */
    private View.OnClickListener pauseresumePhotoAutoUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int buttonTag = (int) v.getTag();
            final QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
            switch (buttonTag) {
                case EVENT_QNAP:
                    mPaused = !mPaused;
                    if (mPaused) {
                        // The server id is read inside the worker when it runs. Pausing marks that
                        // server's incomplete tasks stopped, and resuming marks them waiting.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QsyncUploadTaskManager.setAllIncompletedTaskToStoppedByServerID(mActivity, controller.getQsyncServerId());
                            }
                        }).start();
                        preferences.edit().putInt("pause_photo_auto_upload", 1).commit();
                        pauseresumeButton.setText(getString(R.string.str_resume));
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QsyncUploadTaskManager.setAllIncompletedTaskToWaitingByServerID(mActivity, controller.getQsyncServerId());
                            }
                        }).start();
                        preferences.edit().putInt("pause_photo_auto_upload", 0).commit();
                        pauseresumeButton.setText(getString(R.string.str_pause));
                    }
                    break;
                case EVENT_QGENIE:
                    mQGenieAutoUploadPaused = !mQGenieAutoUploadPaused;
                    if (mQGenieAutoUploadPaused) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QsyncUploadTaskManager.setAllIncompletedTaskToStoppedByServerID(mActivity, controller.getQGenieAutoUploadServerId());
                            }
                        }).start();
                        preferences.edit().putInt("pause_qgenie_photo_auto_upload", 1).commit();
                        pauseresumeButtonQGenie.setText(getString(R.string.str_resume));
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                QsyncUploadTaskManager.setAllIncompletedTaskToWaitingByServerID(mActivity, controller.getQGenieAutoUploadServerId());
                            }
                        }).start();
                        preferences.edit().putInt("pause_qgenie_photo_auto_upload", 0).commit();
                        pauseresumeButtonQGenie.setText(getString(R.string.str_pause));
                    }
                    break;
                
            }
        }
    };
    
    private View.OnClickListener uploadDetailEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("server", mServer);
            intent.setClass(mActivity, QsyncStatusActivity.class);
            startActivity(intent);
        }
    };

    private View.OnClickListener doneEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Same picker pattern for "upload_after_edit", with default index 2 as in startInit.
     */
    private View.OnClickListener uploadPolicyAfterEditEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int preSelection = preferences.getInt("upload_after_edit", 2);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.always_upload_the_modified_file_to_nas);
            builder.setSingleChoiceItems(R.array.upload_after_edit_lists, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        TextView Ruleuploadeditname = (TextView) mRootView.findViewById(R.id.upload_after_edit_text);
                        setUploadAfterEditString(Ruleuploadeditname ,which);
                        preferences.edit().putInt("upload_after_edit", which).commit();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * The "set up now" button for serverType 0 opens the same source chooser as the change button.
     */
    private View.OnClickListener setupPhotoAutoUploadEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelectAlbum(0);
        }
    };
    
    /**
     * Reached from showSelectAlbum when the custom-folder source is picked; the argument is the
     * serverType.
     */
    private View.OnClickListener customAutoUplodByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAutoUploadCustomAlbumDlg(0);

        }
    };

    private View.OnClickListener customAutoUplodQGenieByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showAutoUploadCustomAlbumDlg(1);
        }
    };

    private View.OnClickListener setupQGeniePhotoAutoUploadEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSelectAlbum(1);
        }
    };

    /**
     * Needs a controller with at least one server; then opens ChoosePhotoAutoUploadServer for the
     * OpenIn target, like the EVENT_OPENIN change button.
     */
    private View.OnClickListener setupShareFromOtherAppEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
            if (controller != null) {
                ArrayList<QCL_Server> serverList = controller.getServerList();
                if (serverList != null && serverList.size() > 0) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("server", mServer);
                    intent.putExtra("chooseFrom", "OpenIn");
                    intent.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Same picker pattern for the sort field; the label helper ignores an out-of-range index.
     */
    private View.OnClickListener fileSortByEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int preSelection = preferences.getInt("file_list_sorting_type", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.file_sort_by);
            builder.setSingleChoiceItems(R.array.sorting_type_name_lists, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        TextView Rulefoldername = (TextView) mRootView.findViewById(R.id.file_sort_by_text);
                        setFileSortByString(Rulefoldername ,which);
                        preferences.edit().putInt("file_list_sorting_type", which).commit();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Same picker pattern for the sort direction.
     */
    private View.OnClickListener sortOrderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int preSelection = preferences.getInt("file_list_sorting_direction", 0);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.sort_order);
            builder.setSingleChoiceItems(R.array.sorting_direction_name_lists, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        TextView Rulesortordername = (TextView) mRootView.findViewById(R.id.sort_order_text);
                        setSortOrderString(Rulesortordername ,which);
                        preferences.edit().putInt("file_list_sorting_direction", which).commit();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Same picker pattern with default index 2; setVideoQualityString also copies the choice into
     * SystemConfig.VIDEO_QUALITY_RULE.
     */
    private View.OnClickListener videoQualityEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int preSelection = preferences.getInt("video_quality_rule", 2);
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.str_rule_video_quality);
            builder.setSingleChoiceItems(R.array.video_quality_name_lists, preSelection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (preSelection != which) {
                        TextView videoQualityRuleText = (TextView) mRootView.findViewById(R.id.video_quality_text);
                        setVideoQualityString(videoQualityRuleText, which);
                        preferences.edit().putInt("video_quality_rule", which).commit();
                        dialog.dismiss();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
    };

    /**
     * Single click listener for every row wired in startInit, dispatched by view id. Checkbox rows
     * flip their checkbox before calling its handler, because each handler reads the checkbox's
     * isChecked rather than the view passed in; that is also why two of them receive null.
     */
    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.region_setting:
                regionByEvent.onClick(v);
                break;
            case R.id.pinLeftPanel:
                pinTheLeftPanelEvent.onClick(v);
                break;
            case R.id.show_hidden_files:
                if (checkBoxShowHiddenFiles != null) {
                    // Flip first, then call the handler: the handler saves the state it reads at
                    // that moment.
                    checkBoxShowHiddenFiles.setChecked(!checkBoxShowHiddenFiles.isChecked());
                    showHiddenFilesCheckBoxEvent.onClick(checkBoxShowHiddenFiles);
                }
                break;
            case R.id.wifi_only:
                if (checkBoxWifiOnly != null) {
                    checkBoxWifiOnly.setChecked(!checkBoxWifiOnly.isChecked());
                    wifiOnlyCheckBoxEvent.onClick(checkBoxWifiOnly);
                }
                break;
            case R.id.linearLayout_Webdav:
                if(checkBoxWebDav !=null) {
                    checkBoxWebDav.setChecked(!checkBoxWebDav.isChecked());
                    webDavCheckBoxEvent.onClick(checkBoxWebDav);
                }
                break;
            case R.id.photo_display_with_thumbnail_lists:
                if(checkBoxDisplayPhotoThumbOnListing !=null) {
                    checkBoxDisplayPhotoThumbOnListing.setChecked(!checkBoxDisplayPhotoThumbOnListing.isChecked());
                    displayPhotoThumbOnListingCheckBoxEvent.onClick(checkBoxDisplayPhotoThumbOnListing);
                }
                break;
            case R.id.auto_login:
                if (checkBoxAutoLogin != null) {
                    checkBoxAutoLogin.setChecked(!checkBoxAutoLogin.isChecked());
                    autoLoginCheckBoxEvent.onClick(checkBoxAutoLogin);
                }
                break;
            case R.id.display_tansfer_notification_bar:
                if (checkBoxShowTransferStatusNotification != null) {
                    checkBoxShowTransferStatusNotification.setChecked(!checkBoxShowTransferStatusNotification.isChecked());
                    showTransferStatusNotificationCheckBoxEvent.onClick(checkBoxShowTransferStatusNotification);
                }
                break;
            case R.id.TextMarquee_setting:
                if (checkBoxTextMarquee != null) {
                    checkBoxTextMarquee.setChecked(!checkBoxTextMarquee.isChecked());
                    textMarqueeCheckBoxEvent.onClick(null);
                }
                break;
            case R.id.folder_size:
                folderSizeEvent.onClick(v);
                break;
            case R.id.folder_path:
                changeFolderPath();
                break;
            case R.id.clear_cache:
                clearEvent.onClick(v);
                break;
            case R.id.for_uploads:
                chooseForUploads();
                break;
            case R.id.for_downloads:
                chooseForDownloads();
                break;
            case R.id.sort_order:
                sortOrderEvent.onClick(v);
                break;
            case R.id.playback_player:
                videoPlayerByEvent.onClick(v);
                break;
            case R.id.upload_after_edit:
                uploadPolicyAfterEditEvent.onClick(v);
                break;
            case R.id.video_quality:
                videoQualityEvent.onClick(v);
                break;
            case R.id.browsing_photo_size:
                chooseBrowsingPhotoSize();
                break;
            case R.id.playback_resolution:
                videoResolutionByEvent.onClick(v);
                break;
            case R.id.file_sort_by:
                fileSortByEvent.onClick(v);
                break;
            case R.id.auto_upload_photos_use_original_filename:
                if (checkBoxUseOriginalFilename != null) {
                    checkBoxUseOriginalFilename.setTag(0);
                    checkBoxUseOriginalFilename.setChecked(!checkBoxUseOriginalFilename.isChecked());
                    useOriginalFilenameCheckBoxEvent.onClick(checkBoxUseOriginalFilename);
                }
                break;
            case R.id.auto_sync_interval:
                mAutoSyncIntervalOnClickEvent.onClick(v);
                break;
            case R.id.auto_upload_photos_use_original_filename_qgenie:
                if (checkBoxUseOriginalFilenameQGenie != null) {
                    checkBoxUseOriginalFilenameQGenie.setTag(1);
                    checkBoxUseOriginalFilenameQGenie.setChecked(!checkBoxUseOriginalFilenameQGenie.isChecked());
                    useQGenieOriginalFilenameCheckBoxEvent.onClick(checkBoxUseOriginalFilenameQGenie);
                }
                break;
            case R.id.setupnowbtn_openin:
                setupShareFromOtherAppEvent.onClick(v);
                break;
            case R.id.setupnowbtn:
                setupPhotoAutoUploadEvent.onClick(v);
                break;
            case R.id.setupnowbtn_qgenie:
                setupQGeniePhotoAutoUploadEvent.onClick(v);
                break;
            case R.id.linearLayout_ShowDebugMessage:
                if(checkBoxEnableDebugMessage != null) {
                    checkBoxEnableDebugMessage.setChecked(!checkBoxEnableDebugMessage.isChecked());
                    enableDebugMessageCheckBoxEvent.onClick(checkBoxEnableDebugMessage);
                }
                break;
            // Hides the row and puts all four warning flags back to the values that init treats as
            // not turned off (1, 1, 0, 0), then confirms.
            case R.id.linearLayout_ResetAllWarningMessages:
                mLinearLayoutResetAllWarningMessages.setVisibility(View.GONE);
                preferences.edit().putInt("show_realtime_transcode_warning_message", 1).commit();
                preferences.edit().putInt("show_open_video_message", 1).commit();
                mPreferencesForQGenie.edit().putInt("qgenie_dont_show_again_wifi", 0).commit();
                mPreferencesForQGenie.edit().putInt("qgenie_dont_show_again_admin", 0).commit();
                QBU_DialogManagerV2.showMessageDialog(mActivity, "", getString(R.string.setup_is_complete));
                break;
            case R.id.viewer360_setting:
                if(checkBoxViewer360Upload != null){
                    checkBoxViewer360Upload.setChecked(!checkBoxViewer360Upload.isChecked());
                    viewer360CheckBoxEvent.onClick(null);
                }
                break;
            // These two rows are visible only when the host activity is NasFileListHD (see init);
            // both open their screen with the current server.
            case R.id.preference_setting:
                Intent tab = new Intent();
                tab.putExtra("server", mServer);
                tab.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                tab.setClass(mActivity, PreferenceActivity.class);
                mActivity.startActivity(tab);
                break;
            case R.id.manage_pair_folders_setting:
                Intent intent = new Intent();
                intent.putExtra("server", mServer);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(mActivity, ChooseSyncFolderActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.id.setupnowbtn_foldersync:
                ChooseFolderWithPermission.gotoChooseFolderSyncDirectory(false, mActivity, mServer, preferences, new ChooseFolderWithPermission.IChooseFolderCallback() {
                    @Override
                    public void onChooseFolderResult(String folderPath) {
                        mChooseFolder = folderPath;
                    }
                });
                break;
            // The frame forwards to the button's case by looking the button up in the activity's
            // view tree and calling this listener again with it.
            case R.id.setupnowFrameLayout_foldersync:
                View setupNowFrameLayout;
                setupNowFrameLayout = mActivity.findViewById(R.id.setupnowbtn_foldersync);
                listItemClickEvent.onClick(setupNowFrameLayout);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Toggles the static flag and its preference together, updates the checkbox and, when the host
     * implements IDrawerSetInfo, tells it to change its landscape side-menu mode.
     */
    private View.OnClickListener pinTheLeftPanelEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(SystemConfig.PIN_THE_LEFT_PANEL){
                SystemConfig.PIN_THE_LEFT_PANEL = false;
                preferences.edit().putBoolean("pin_the_left_panel", false).commit();
            }else{
                SystemConfig.PIN_THE_LEFT_PANEL = true;
                preferences.edit().putBoolean("pin_the_left_panel", true).commit();
            }
            mCheckBoxPinTheLeftPanel.setChecked(SystemConfig.PIN_THE_LEFT_PANEL);
            if(mActivity instanceof IDrawerSetInfo){
                ((IDrawerSetInfo) mActivity).setDisplayFixSlideMenuOnLandscapeMode(SystemConfig.PIN_THE_LEFT_PANEL);
            }
        }
    };

    /**
     * Created without an explicit Looper, so it handles messages on the looper of the thread that
     * builds the fragment. Messages are acted on only when that is the main looper: 1 shows the
     * progress dialog, 2 hides it, anything else is ignored.
     */
    private Handler progressDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                    case 1:
                        showProgressDialog(true, false, false, null);
                        break;
                    case 2:
                        showProgressDialog(false, false, true, null);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Queries MediaStore images for id, bucket id and bucket name, and keeps one album item per
     * distinct bucket, the first row seen for it. The target list is cleared first, so earlier
     * isSelect flags are lost. size counts every image row: 3 photos in 2 buckets gives size 3 and
     * a list of 2.
     */
    private void getAlbumListFromDevice(int serverType){
        String[] mStoreImages = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };

        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // No selection is passed. Rows are reduced below to one per bucket id, carrying the
        // bucket id and one image id for that album.
        String WHERE_CLAUSE = null;
        // Keyed by bucket id; only the key is checked to skip later rows of an album already
        // added.
        HashMap<String, String> seenBuckets = new HashMap<>();
        Cursor cursor = null;
        int size = 0;
        if(serverType == 0) {
            mNASAlbumsList.clear();
        }else{
            mQgenieAlbumsList.clear();
        }
        try {
            cursor = mActivity.getContentResolver().query(images, mStoreImages, WHERE_CLAUSE, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    QCL_DeviceAlbumItem localAlbumInfo=new QCL_DeviceAlbumItem();
                    localAlbumInfo.setBucketId(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID)));
                    localAlbumInfo.setAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));
                    // The album id is the id of the first image seen in that bucket.
                    localAlbumInfo.setAlbumId(String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))));
                    size++;
                    if(serverType == 0) {
                        if(!seenBuckets.containsKey(localAlbumInfo.getBucketId())){
                            seenBuckets.put(localAlbumInfo.getBucketId(), localAlbumInfo.getAlbumName());
                            mNASAlbumsList.add(localAlbumInfo);
                            DebugLog.log("0404 name: " + localAlbumInfo.getAlbumName());
                        }
                    }else{
                        if(!seenBuckets.containsKey(localAlbumInfo.getBucketId())){
                            seenBuckets.put(localAlbumInfo.getBucketId(), localAlbumInfo.getAlbumName());
                            mQgenieAlbumsList.add(localAlbumInfo);
                            DebugLog.log("0404 qgenie name: " + localAlbumInfo.getAlbumName());
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        DebugLog.log(" getAlbumListFromDevice custom image size : "+size);
        DebugLog.log(" getAlbumListFromDevice mNASAlbumsList size : "+ mNASAlbumsList.size());
        DebugLog.log(" getAlbumListFromDevice mQgenieAlbumsList size : "+ mQgenieAlbumsList.size());
    }

    /**
     * Shows three fixed sources whose policy codes 1, 2 and 3 sit in folderChoiseList at the same
     * index as the rows. A click stores the code for the serverType and closes the dialog. All
     * content and camera roll then clear the album list and open the server chooser; custom opens
     * the album picker.
     */
    private void showSelectAlbum(final int serverType) {
        final ArrayList<HashMap<String, String>> mArrayList = new ArrayList<>();
        final ArrayList<Integer> folderChoiseList = new ArrayList<>();
        HashMap<String, String> map;

        final String strAllcontent = getResources().getString(R.string.all_content_in_the_photo_library);
        map = new HashMap<>();
        map.put("item_master_info", strAllcontent);
        mArrayList.add(map);
        // Codes are added in the same order as the rows, so a row's position indexes its code.
        folderChoiseList.add(1);

        final String strCameraRoll = getResources().getString(R.string.only_camera_roll);
        map = new HashMap<>();
        map.put("item_master_info", strCameraRoll);
        mArrayList.add(map);
        folderChoiseList.add(2);

        String customFolder = getResources().getString(R.string.custom_folder);
        map = new HashMap<>();
        map.put("item_master_info", customFolder);
        mArrayList.add(map);
        folderChoiseList.add(3);

        QBU_DialogManagerV2.showMultiItemDialog(mActivity,
                getResources().getString(R.string.select_source),
                mArrayList, false, false,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QBU_DialogMgr.getInstance().closeDialog();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = 0;
                        // The position comes from the row's QBU_UtilViewHolder tag; without one it
                        // stays 0, the all-content row.
                        QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                        if (holder != null) {
                            position = holder.position;
                        }
                        if(serverType ==0 ) {
                            mServerAutoUploadSelectAlbumpolicy = folderChoiseList.get(position);
                        }else{
                            mQgenieAutoUploadSelectAlbumpolicy = folderChoiseList.get(position);
                        }
                        QBU_DialogMgr.getInstance().closeDialog();
                        // The branch is picked by comparing the row text with the captured labels,
                        // so the three label strings must differ.
                        if(mArrayList.get(position).containsValue(strAllcontent)){
                            if(serverType ==0 ) {
                                mNASAlbumsList.clear();
                                gotoChoosePhotoAutoUploadServer();
                            }else{
                                mQgenieAlbumsList.clear();
                                gotoChoosePhotoAutoUploadQGenie();
                            }
                        }else if(mArrayList.get(position).containsValue(strCameraRoll)){
                            if(serverType ==0 ) {
                                mNASAlbumsList.clear();
                                gotoChoosePhotoAutoUploadServer();
                            }else{
                                mQgenieAlbumsList.clear();
                                gotoChoosePhotoAutoUploadQGenie();
                            }
                        }else{
                            if(serverType ==0 ) {
                                customAutoUplodByEvent.onClick(null);
                            }else{
                                customAutoUplodQGenieByEvent.onClick(null);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Reloads the device albums, lists their names with every entry checked, and on confirm copies
     * the check states into the albums' select flags before opening the server chooser. onResume
     * later saves the flagged albums. Cancel stores nothing.
     */
    private void showAutoUploadCustomAlbumDlg(final int serverType) {
        getAlbumListFromDevice(serverType);
        ArrayList<String> albumNameList = new ArrayList<>();
        final int listSize = (serverType == 0) ? mNASAlbumsList.size() : mQgenieAlbumsList.size();
        for (int i = 0; i < listSize; i++) {
            if(serverType == 0) {
                albumNameList.add(mNASAlbumsList.get(i).getAlbumName());
            }else{
                albumNameList.add(mQgenieAlbumsList.get(i).getAlbumName());
            }
        }
        String[] items = albumNameList.toArray(new String[albumNameList.size()]);
        // Every album starts checked, so confirming without changes selects all of them.
        mCheckedItems = new boolean[listSize];
        for (int i = 0; i < mCheckedItems.length; i++) {
            mCheckedItems[i] = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.custom_folder);
        builder.setMultiChoiceItems(items, mCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Only indexes inside the list are written.
                if ((which >= 0) && (which < listSize)) {
                    mCheckedItems[which] = isChecked;
                }
            }
        });

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The flags are copied on a new thread while the server chooser is started
                // immediately; onResume reads them when the screen returns.
                Thread thread = new Thread(new Runnable() {
                    @Override public void run() {
                        if(serverType == 0) {
                            for (int i = 0; i < listSize; i++) {
                                mNASAlbumsList.get(i).setSelect(mCheckedItems[i]);
                            }
                        }else{
                            for (int i = 0; i < listSize; i++) {
                                mQgenieAlbumsList.get(i).setSelect(mCheckedItems[i]);
                            }
                        }
                    }
                });
                thread.start();
                if(serverType == 0) {
                    gotoChoosePhotoAutoUploadServer();
                }else{
                    gotoChoosePhotoAutoUploadQGenie();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Needs a controller with at least one server; otherwise nothing happens. The chooser is told
     * the target through chooseFrom "QNAP".
     */
    private void gotoChoosePhotoAutoUploadServer(){
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        if (controller != null) {
            ArrayList<QCL_Server> serverList = controller.getServerList();
            if (serverList != null && serverList.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("chooseFrom", "QNAP");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("server", mServer);
                intent.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Same as gotoChoosePhotoAutoUploadServer with chooseFrom "QGenie".
     */
    private void gotoChoosePhotoAutoUploadQGenie(){
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        if (controller != null) {
            ArrayList<QCL_Server> serverList = controller.getServerList();
            if (serverList != null && serverList.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("chooseFrom", "QGenie");
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("server", mServer);
                intent.setClass(mActivity, ChoosePhotoAutoUploadServer.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Lets the user pick a folder starting from the current download path. The pick is stored with
     * a trailing "/", then the layout is refreshed; since the stored path now differs, that
     * refresh moves incomplete downloads. The final argument 2 is passed through unchanged.
     */
    private void changeFolderPath() {
        final String defaultDownloadPath = SystemConfig.getDefaultDownloadPath(mActivity);
        final String downloadPath = SystemConfig.getDownloadPath(mActivity);
        ChooseSDCardSubFolderDialog.show(mActivity, downloadPath, defaultDownloadPath, new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
            @Override
            public void onChooseFolder(String path) {
                // Appends the separator when it is missing: "/storage/x" is stored as
                // "/storage/x/", and a path already ending in "/" is stored as is.
                if(path.charAt(path.length()-1) != '/'){
                    path += "/";
                }
                preferences.edit().putString("download_folder_path", path).commit();
                updateDownloadFolderPathLayout();
                checkDownloadFolderSelectedSize(preferences.getInt("folder_size", 0));
            }
        }, 2);
    }
    
    /**
     * After confirmation, stores the default download path and refreshes, which moves incomplete
     * downloads if the path changed. No trailing "/" is added here.
     */
    private void showResetToDefaultDownloadFolderPathDialog() {
        new AlertDialog.Builder(mActivity).setCancelable(false)
                .setTitle(R.string.localFolder)
                .setMessage(mActivity.getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
                .setPositiveButton(
                        mActivity.getString(R.string.str_ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = preferences.edit();
                            String defaultFolderPath = SystemConfig.getDefaultDownloadPath(mActivity);
                            editor.putString("download_folder_path", defaultFolderPath);
                            editor.commit();
                            updateDownloadFolderPathLayout();
                            checkDownloadFolderSelectedSize(preferences.getInt("folder_size", 0));
                            }
                        })
                .setNegativeButton(
                        mActivity.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();

    }
    
    /**
     * Label built from the "folder_size" limit and the size of the download folder; any failure is
     * logged and the label is left as it was.
     */
    @Deprecated
    private void showDownloadFolderSize() {
        String folder = SystemConfig.getDownloadPath(mActivity);
        File f = new File(folder);
        try {
            String downloadfolder = getFolderSize(mActivity, 0) + " / " + getString(R.string.used) + " "
                        + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), QCL_FileSizeConvert.getFileListSize(f));
            local_folder_size_text.setText(downloadfolder);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
    
    /**
     * Writes "<limit> / <used> <size>" using the "sync_size" limit and the size of the offline
     * destination folder. The " / " separator is what checkDownloadFolderSelectedSize later looks
     * for. Failures are logged and leave the label as it was.
     */
    private void showOfflineFolderSize() {
        String folder = SystemConfig.getOfflineFileDestPath(mActivity);
        File f = new File(folder);
        try {
            String offlinefolder = getFolderSize(mActivity, 1) + " / " + getString(R.string.used) + " "
                    + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), QCL_FileSizeConvert.getFileListSize(f));
            local_folder_size_text.setText(offlinefolder);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }
    
    @Override
    protected int getIdFragmentContentLayout() {
        return R.layout.fragment_global_settings;
    }

    @Override
    protected String getFragmentUniqueID() {
        return "GlobalSettingsFragment";
    }

    @Override
    protected void doCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    protected void doPrepareOptionsMenu(Menu menu) {

    }

    /**
     * No menu items are handled here, so returning false leaves them to the caller.
     */
    @Override
    protected boolean doOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Like the other checkbox handlers below, reads the field's current checked state and writes
     * it as 1 or 0.
     */
    private View.OnClickListener autoLoginCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxAutoLogin.isChecked()) {
                editor.putInt("auto_login", 1).commit();
            } else {
                editor.putInt("auto_login", 0).commit();
            }
        }
    };

    /**
     * Only turning the notification off refreshes it right away, through
     * CommonResource.updateNotification.
     */
    private View.OnClickListener showTransferStatusNotificationCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxShowTransferStatusNotification.isChecked()) {
                editor.putInt("show_transfer_status_notification", 1).commit();
            } else {
                editor.putInt("show_transfer_status_notification", 0).commit();
                CommonResource.updateNotification(mActivity);
            }
        }
    };
    
    /**
     * Mirrors the choice into SystemConfig.DISPLAY_PHOTO_THUMB, which init also seeds from the
     * same key.
     */
    private View.OnClickListener displayPhotoThumbOnListingCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxDisplayPhotoThumbOnListing.isChecked()) {
                editor.putInt("display_photo_thumb_on_listing", 1).commit();
                SystemConfig.DISPLAY_PHOTO_THUMB = 1;
            } else {
                editor.putInt("display_photo_thumb_on_listing", 0).commit();
                SystemConfig.DISPLAY_PHOTO_THUMB = 0;
            }
        }
    };

    private View.OnClickListener showHiddenFilesCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxShowHiddenFiles.isChecked()) {
                editor.putInt("show_hidden_files", 1).commit();
            } else {
                editor.putInt("show_hidden_files", 0).commit();
            }
        }
    };

    /**
     * Mirrors the choice into SystemConfig.WEBDAV_TURNON.
     */
    private View.OnClickListener webDavCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxWebDav.isChecked()) {
                editor.putInt("webdav_enable", 1).commit();
                SystemConfig.WEBDAV_TURNON = 1;
            } else {
                editor.putInt("webdav_enable", 0).commit();
                SystemConfig.WEBDAV_TURNON = 0;
            }
        }
    };

    /**
     * Mirrors the choice into SystemConfig.ENABLE_DEBUG_TOAST.
     */
    private View.OnClickListener enableDebugMessageCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxEnableDebugMessage.isChecked()) {
                editor.putInt("debug_toast", 1).commit();
                SystemConfig.ENABLE_DEBUG_TOAST = 1;
            }else{
                editor.putInt("debug_toast", 0).commit();
                SystemConfig.ENABLE_DEBUG_TOAST = 0;
            }
        }
    };

    /**
     * After saving, showDialogWifiOnlyRuleChange pauses or resumes transfers for the new rule and
     * informs the user.
     */
    private View.OnClickListener wifiOnlyCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxWifiOnly.isChecked()) {
                editor.putInt("wifi_only", 1).commit();
            } else {
                editor.putInt("wifi_only", 0).commit();
            }
            showDialogWifiOnlyRuleChange();
        }
    };

    /**
     * Edits the same key as the checkbox in onResume's NAS prompt.
     */
    private View.OnClickListener useOriginalFilenameCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxUseOriginalFilename.isChecked()) {
                editor.putInt("photo_upload_use_original_filename", 1).commit();
            } else {
                editor.putInt("photo_upload_use_original_filename", 0).commit();
            }
        }
    };
    
    private View.OnClickListener useQGenieOriginalFilenameCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxUseOriginalFilenameQGenie.isChecked()) {
                editor.putInt("qgenie_photo_upload_use_original_filename", 1).commit();
            } else {
                editor.putInt("qgenie_photo_upload_use_original_filename", 0).commit();
            }
        }
    };

    /**
     * Mirrors the choice into SystemConfig.titleTextEllipsizeMarqueeEnable; called with null
     * because it reads only the checkbox field.
     */
    private View.OnClickListener textMarqueeCheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxTextMarquee.isChecked()) {
                editor.putInt("filelist_text_marquee", 1).commit();
                SystemConfig.titleTextEllipsizeMarqueeEnable = 1;
            } else {
                editor.putInt("filelist_text_marquee", 0).commit();
                SystemConfig.titleTextEllipsizeMarqueeEnable = 0;
            }
        }
    };

    /**
     * Stores "show_viewer360"; init shows this row only when the x86_64 ABI is not supported.
     */
    private View.OnClickListener viewer360CheckBoxEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor editor = preferences.edit();
            if (checkBoxViewer360Upload.isChecked()) {
                editor.putInt("show_viewer360", 1).commit();
            } else {
                editor.putInt("show_viewer360", 0).commit();
            }
        }
    };

    /**
     * Non-cancelable notice. Confirm re-reads both existing-photo flags through a new preferences
     * handle; if either is 1 it opens QsyncStatusActivity and finishes the host activity,
     * otherwise it only closes.
     */
    private void showDialogAutoUploadSetupSuccess() {
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setMessage(R.string.str_auto_upload_setup_success).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                SharedPreferences sharedPreferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
                int photoAutoUploadExistingPhotos = sharedPreferences.getInt("photo_auto_upload_existing_photos", 0);
                int qgenieAutoUploadExistingPhotos = sharedPreferences.getInt("qgenie_photo_auto_upload_existing_photos", 0);
                if(photoAutoUploadExistingPhotos == 1 || qgenieAutoUploadExistingPhotos == 1){
                    Intent intent = new Intent();
                    intent.putExtra("server", mServer);
                    intent.setClass(mActivity, QsyncStatusActivity.class);
                    startActivity(intent);
                    mActivity.finish();
                }
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();
    }

    /**
     * Yes re-applies the overwrite policy to incomplete tasks on a new thread; No only closes the
     * dialog.
     */
    private void showDialogTransferRuleChange() {
        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setMessage(R.string.str_transfer_tasks_rule_change_message).setCancelable(false).setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Downloads use the download service; uploads use the upload service and also
                // QsyncService's tasks. A missing service is skipped.
                if(mOverwritePolicyUpdateMode == UPDATE_OVERWRITE_POLICY_DOWNLOAD) {
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadService mDownloadService = CommonResource.getDownloadService();
                            if (mDownloadService != null) {
                                mDownloadService.updateAllIncompletedTaskOverwritePolicy();
                            }
                        }
                    });
                    t.start();
                }else{
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            UploadService mUploadService = CommonResource.getUploadService();
                            if (mUploadService != null) {
                                mUploadService.updateAllIncompletedTaskOverwritePolicy();
                            }
                            QsyncService.updateAllIncompletedTaskOverwritePolicy();
                        }
                    });
                    t.start();
                }
            }
        }).setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();
    }
    
    /**
     * Starts a worker at once that applies the current "wifi_only" rule, and shows an information
     * dialog at the same time; the dialog does not wait for the worker.
     */
    private void showDialogWifiOnlyRuleChange() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                int wifi_only = preferences.getInt("wifi_only", 0);
                boolean network = QCL_NetworkCheck.networkIsAvailable(mActivity);
                boolean allPaused = false;
                TransferManager tm = TransferManager.getInstance();
                // Rule on with a network: on a non-Wi-Fi connection, sync download, sync upload
                // and upload tasks are paused with code 7; on Wi-Fi the log is fetched and all
                // three are started. With no network nothing is paused or started.
                if(wifi_only == 1) {
                    if (network) {
                        int iConnectionType = QCL_NetworkCheck.getConnectiveType();
                        if (iConnectionType != QCL_NetworkCheck.CONNECTIVE_TYPE_WIFI) {
                            tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, 7);
                            tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, 7);
                            tm.pauseAllTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, 7);
                            allPaused = true;
                        } else {
                            FolderSyncManager.getInstance(mActivity).getQsyncLogByCgi(null, null);
                            tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                            tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                            tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
                        }
                    }
                }
                else{
                    if (network) {
                        FolderSyncManager.getInstance(mActivity).getQsyncLogByCgi(null, null);
                        tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD);
                        tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
                        tm.startAllTask(TransferStatusDefineValue.TypeCode.TYPE_UPLOAD);
                    }
                }
                // Only after pausing is the notification kept: it shows when incomplete tasks
                // remain (count above 0) and is closed otherwise; every other outcome closes it.
                if(allPaused){
                    int tasksCount = 0;
                    QCL_QsyncTransferDatabaseManager mTransDbMgr = new QCL_QsyncTransferDatabaseManager(mActivity);
                    tasksCount = mTransDbMgr.getTransferStatusIncompleteCount(null, -1, FileListDefineValue.getDoneStatus());
                    DebugLog.log("totalIncompleteCount:" + tasksCount);
                    if (tasksCount > 0) {
                        NotificationMgr.getInstance().showTransferNotification(mActivity, NotificationMgr.NOTIFI_ID_TRANSFER_NETWORK_RESUME, null, mActivity.getString(R.string.filesync_enable_when_connected), android.R.drawable.stat_notify_error, true);
                    } else {
                        NotificationMgr.getInstance().closeTransferNotification(mActivity, NotificationMgr.NOTIFI_ID_TRANSFER_NETWORK_RESUME, true);
                    }
                }else{
                    NotificationMgr.getInstance().closeTransferNotification(mActivity, NotificationMgr.NOTIFI_ID_TRANSFER_NETWORK_RESUME, true);
                }
            }
        });
        t.start();

        AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
        build.setMessage(R.string.str_wifi_only_rule_change_message).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = build.create();
        dialog.show();
    }
    
    /**
     * Seeds the rows and checkboxes from preferences, copies several values into SystemConfig,
     * hides rows that are always hidden, wires the developer section and registers the start-sync
     * callback.
     */
    private void init() {
        int preSelection = 0;

        // These two rows are looked up in the activity's view tree, not in mRootView, and are
        // shown only when the host is NasFileListHD.
        LinearLayout managePairFolderLayout = (LinearLayout) mActivity.findViewById(R.id.manage_pair_folder);
        LinearLayout preferenceLayout = (LinearLayout) mActivity.findViewById(R.id.preference);

        if(mActivity != null && (mActivity instanceof NasFileListHD)){
            managePairFolderLayout.setVisibility(View.VISIBLE);
            preferenceLayout.setVisibility(View.VISIBLE);
        }else{
            managePairFolderLayout.setVisibility(View.GONE);
            preferenceLayout.setVisibility(View.GONE);
        }

        preSelection = preferences.getInt("folder_size", 0);
        // Called with false, these only show the stored rules and copy them into SystemConfig; no
        // toggle and no dialog.
        changeForUploads(false);
        changeForDownloads(false);
        changeBrowsingPhotoSize(false);

        int videoQualityRule = preferences.getInt("video_quality_rule", 2);
        setVideoQualityString((TextView) mRootView.findViewById(R.id.video_quality_text), videoQualityRule);
        
        preSelection = preferences.getInt("auto_login", 0);
        if (preSelection == 1) {
            checkBoxAutoLogin.setChecked(true);
        } else {
            checkBoxAutoLogin.setChecked(false);
        }

        preSelection = preferences.getInt("show_transfer_status_notification", 1);
        if (preSelection == 1) {
        	checkBoxShowTransferStatusNotification.setChecked(true);
        } else {
        	checkBoxShowTransferStatusNotification.setChecked(false);
        }

        preSelection = preferences.getInt("wifi_only", 0);
        if (preSelection == 1) {
            checkBoxWifiOnly.setChecked(true);
        } else {
            checkBoxWifiOnly.setChecked(false);
        }

        preSelection = preferences.getInt("photo_upload_use_original_filename", 0);
        if (preSelection == 1){
            checkBoxUseOriginalFilename.setChecked(true);
        } else {
            checkBoxUseOriginalFilename.setChecked(false);
        }
        
        preSelection = preferences.getInt("qgenie_photo_upload_use_original_filename", 0);
        if (preSelection == 1) {
            checkBoxUseOriginalFilenameQGenie.setChecked(true);
        } else {
            checkBoxUseOriginalFilenameQGenie.setChecked(false);
        }
        
        // Defaults to 1 and is copied into SystemConfig.DISPLAY_PHOTO_THUMB before the checkbox is
        // set.
        preSelection = preferences.getInt("display_photo_thumb_on_listing", 1);
        SystemConfig.DISPLAY_PHOTO_THUMB = preSelection;
        if (preSelection == 1) {
            checkBoxDisplayPhotoThumbOnListing.setChecked(true);
        }else {
            checkBoxDisplayPhotoThumbOnListing.setChecked(false);
        }

        preSelection = preferences.getInt("show_hidden_files", 0);
        if (preSelection == 1) {
            checkBoxShowHiddenFiles.setChecked(true);
        }else{
            checkBoxShowHiddenFiles.setChecked(false);
        }

        preSelection = preferences.getInt("filelist_text_marquee", 1);
        if (preSelection == 1) {
            checkBoxTextMarquee.setChecked(true);
        }else{
            checkBoxTextMarquee.setChecked(false);
        }

        // On devices that support the x86_64 ABI the viewer360 row is hidden and its checkbox is
        // not seeded; otherwise it is shown and seeded with default 1.
        if(QCL_ABI_Helper.isSupported("x86_64")){
            if(mLinearLayoutViewer360Enable != null){
                mLinearLayoutViewer360Enable.setVisibility(View.GONE);
            }
        }else{
            if(mLinearLayoutViewer360Enable != null){
                mLinearLayoutViewer360Enable.setVisibility(View.VISIBLE);
            }

            preSelection = preferences.getInt("show_viewer360", 1);
            if(preSelection == 1){
                checkBoxViewer360Upload.setChecked(true);
            }else{
                checkBoxViewer360Upload.setChecked(false);
            }
        }

        linearLayoutWebDav = (LinearLayout)mRootView.findViewById(R.id.linearLayout_Webdav);
        linearLayoutWebDav.setVisibility(View.GONE);
        if(linearLayoutWebDav.getVisibility() != View.GONE){
            preSelection = preferences.getInt("webdav_enable", 0);
            SystemConfig.WEBDAV_TURNON = preSelection;
            if (preSelection == 1) {
                checkBoxWebDav.setChecked(true);
            } else {
                checkBoxWebDav.setChecked(false);
            }
        }

        LinearLayout linearLayoutShowDebugMessage = (LinearLayout) mRootView.findViewById(R.id.linearLayout_ShowDebugMessage);
        // The debug-message row is always hidden here.
        linearLayoutShowDebugMessage.setVisibility(View.GONE);

        // Defaults are chosen so that a fresh install hides the reset row. Example:
        // "show_open_video_message" at 0 or "qgenie_dont_show_again_wifi" at 1 makes the row
        // visible.
        int showRealtimeWarningMessage = preferences.getInt("show_realtime_transcode_warning_message", 1);
        int showOpenVideoWarningMessage = preferences.getInt("show_open_video_message", 1);
        int qgenieDontShowAgainWifi = mPreferencesForQGenie.getInt("qgenie_dont_show_again_wifi", 0);
        int qgenieDontShowAgainAdmin = mPreferencesForQGenie.getInt("qgenie_dont_show_again_admin", 0);
        mLinearLayoutResetAllWarningMessages =  (LinearLayout) mRootView.findViewById(R.id.linearLayout_ResetAllWarningMessages);
        // the reset entry is shown only when some warning has been turned off
        if(showRealtimeWarningMessage != 0
                && showOpenVideoWarningMessage != 0
                && qgenieDontShowAgainWifi !=1
                && qgenieDontShowAgainAdmin !=1
                ) {
            mLinearLayoutResetAllWarningMessages.setVisibility(View.GONE);
        }else {
            mLinearLayoutResetAllWarningMessages.setVisibility(View.VISIBLE);
        }

        // The download-rule row is always hidden, although changeForDownloads still copies the
        // stored rule into SystemConfig.
        LinearLayout linearLayoutDownloadFolder = (LinearLayout) mRootView.findViewById(R.id.for_downloads);
        linearLayoutDownloadFolder.setVisibility(View.GONE);

        LinearLayout DevelopLayout = (LinearLayout) mRootView.findViewById(R.id.DevelopLayout);
        if (LogReporter.isShowLogReportUI(getContext())) {
            DevelopLayout.setVisibility(View.VISIBLE);
        } else {
            DevelopLayout.setVisibility(View.GONE);
        }

        // Opens the developer fragment with a customer-portal hook, through whichever of the two
        // activity types hosts this fragment; other hosts ignore the tap.
        TextView tvDeveloperSection = (TextView) mRootView.findViewById(R.id.tv_DEVELOPER_SECTION);
        tvDeveloperSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                QBU_DevelopFragment.OnCustomerPortal cp = new QBU_DevelopFragment.OnCustomerPortal() {
                    @Override
                    public void onStart() {
                        SyncUtils.openCustomerPortal(mServer, mActivity);
                    }
                };
                if (activity instanceof CommonDrawerActivity) {
                    QBU_DevelopFragment df = new QBU_DevelopFragment();
                    df.enableCustomerPortal(cp);
                    ((CommonDrawerActivity)activity).addFragmentToMainContainer(df, true);
                } else if (activity instanceof CommonActionBarActivity) {
                    QBU_DevelopFragment df = new QBU_DevelopFragment();
                    df.enableCustomerPortal(cp);
                    ((CommonActionBarActivity)activity).addFragmentToMainContainer(df, true);
                }
            }
        });

        // Pairs with onDestroy, which clears it; a start-sync completion then refreshes the
        // folder-sync layout and shows a toast.
        SyncFileManager.getInstance(mActivity).setSetStartFolderSync(mOnSetStartFolderSync);
    }

    /**
     * Hides the view for any of the four listed ids that exists in the layout; other ids are
     * ignored.
     */
    private void checkInvisibleUi(int checkId) {
        switch (checkId) {
            case R.id.folder_path:
                View targetView = mRootView.findViewById(checkId);
                if (targetView != null) {
                    targetView.setVisibility(View.GONE);
                }
                break;
            case R.id.upload_after_edit:
                targetView = mRootView.findViewById(checkId);
                if (targetView != null) {
                    targetView.setVisibility(View.GONE);
                }
                break;
            case R.id.setup_qgenie:
                targetView = mRootView.findViewById(checkId);
                if (targetView != null) {
                    targetView.setVisibility(View.GONE);
                }
                break;
            case R.id.linearLayout_Webdav:
                targetView = mRootView.findViewById(checkId);
                if (targetView != null) {
                    targetView.setVisibility(View.GONE);
                }

                break;
        }
    }

    @Override
    protected boolean hasFragmentOptionsMenu() {
        return false;
    }

    @Override
    protected void deinit() {

    }

    @Override
    protected void onListNotifyDataSetChanged() {

    }

    @Override
    protected void onListNotifyChanged(boolean no_result) {

    }

    @Override
    protected void doConfigurationChanged(Configuration newConfig) {

    }

    /**
     * Shows the China or global region label; exceptions are printed and the label stays
     * unchanged.
     */
    private void updateRegionUI() {
        try {
            TextView regionText = (TextView) mRootView.findViewById(R.id.region_text);
            if (regionText != null) {
                regionText.setText(QCL_RegionUtil.isInChina(getActivity()) ? R.string.qbu_region_china : R.string.qbu_region_global);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so callers without a fragment can use it. Type 0 reads "folder_size", type 1 reads
     * "sync_size", and any other type uses index 0. Returns the label at that index of
     * limit_droplist; e.g. type 1 with "sync_size" 2 returns the third label. An index beyond the
     * array throws.
     */
    public static String getFolderSize(Context ctx, int type){
        String res = "";
        SharedPreferences spref = ctx.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
        int preSelection = 0;
        switch(type){
        case 0:
            preSelection = spref.getInt("folder_size", 0);
            break;
        case 1:
            preSelection = spref.getInt("sync_size", 0);
            break;
        default:
            break;
        }
        String[] proxySize = ctx.getResources().getStringArray(R.array.limit_droplist);
        res = proxySize[preSelection];
        return res;
    }

    /**
     * Starts a new thread on every call, with no cancellation; the result is posted back through
     * mActivity.runOnUiThread.
     */
    private void startGetCacheSizeThread() {

            Thread mGetCacheSizeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final long cache = getCacheSize();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cache_size.setText(mActivity.getString(R.string.used)
                                + " " + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), cache));
                    }
                });
            }
        });
            mGetCacheSizeThread.start();

    }

    /**
     * Sums File.length() of the direct children of three folders: the internal cache, the external
     * cache and the FileController temp folder. Files inside subfolders are not counted. Each
     * folder has its own try block, so one failure does not stop the others. Example: internal
     * files of 100 and 300 bytes plus no external cache gives 400.
     */
    private long getCacheSize() {
        long size = 0;
        try {
            File file = mActivity.getCacheDir();
            if (file != null) {
                if (file.exists() && file.isDirectory()) {
                    if (file.listFiles() != null) {
                        File[] fileList = file.listFiles();
                        for (File child : fileList) {
                            if(child != null) {
                                if (child.exists()) {
                                    size += child.length();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error r) {
            DebugLog.log(r);
        }

        // The external cache can be null, which just adds nothing.
        try {
            File file = mActivity.getApplicationContext().getExternalCacheDir();
            if (file != null) {
                if (file.exists() && file.isDirectory()) {
                    if (file.listFiles() != null) {
                        File[] fileList = file.listFiles();
                        for (File child : fileList) {
                            if(child != null) {
                                if (child.exists()) {
                                    size += child.length();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error r) {
            DebugLog.log(r);
        }

        // The temp folder from FileController is counted like the cache folders.
        try {
            File file = FileController.getTempDirectoryFile("");
            if (file != null) {
                if (file.exists() && file.isDirectory()) {
                    if (file.listFiles() != null) {
                        File[] fileList = file.listFiles();
                        for (File child : fileList) {
                            if(child != null) {
                                if (child.exists()) {
                                    size += child.length();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        } catch (Error r) {
            DebugLog.log(r);
        }

        return size;
    }

    private void resetAutoPhotoUploadInfo() {
        CommonResource.resetAutoPhotoUploadInfo();
    }

    /**
     * This and the three label setters below ignore an index outside their string array and a
     * missing text view.
     */
    private void setFileSortByString(TextView fileSortByText, int which) {
        String[] fileSortByStrings = getResources().getStringArray(R.array.sorting_type_name_lists);
        if (which < 0 || which >= fileSortByStrings.length) {
            return;
        }
        if (fileSortByText != null) {
            fileSortByText.setText(fileSortByStrings[which]);
        }
    }

    private void setSortOrderString(TextView sortOrderText, int which) {
        String[] sortOrderStrings = getResources().getStringArray(R.array.sorting_direction_name_lists);
        if (which < 0 || which >= sortOrderStrings.length) {
            return;
        }
        if (sortOrderText != null) {
            sortOrderText.setText(sortOrderStrings[which]);
        }
    }

    private void setUploadAfterEditString(TextView uploadAfterEditText, int which) {
        String[] uploadAfterEditStrings = getResources().getStringArray(R.array.upload_after_edit_lists);
        if (which < 0 || which >= uploadAfterEditStrings.length) {
            return;
        }
        if (uploadAfterEditText != null) {
            uploadAfterEditText.setText(uploadAfterEditStrings[which]);
        }
    }

    private void setVideoQualityString(TextView videoQualityText, int which) {
        String[] videoQualityStrings = getResources().getStringArray(R.array.video_quality_name_lists);
        if (which < 0 || which >= videoQualityStrings.length) {
            return;
        }
        if (videoQualityText != null) {
            videoQualityText.setText(videoQualityStrings[which]);
        }
        // The rule is copied into SystemConfig even when the text view is null, but not when the
        // index is out of range.
        SystemConfig.VIDEO_QUALITY_RULE = which;
    }

    /**
     * Returns false, so a back press is not consumed by this fragment.
     */
    @Override
    public boolean processBackPressed() {
        return false;
    }

    @Override
    public String getActionBarTitleString() {
        return null;
    }

    @Override
    public String getActionBarSubtitleString() {
        return null;
    }

    /**
     * Confirm handler of the out-of-space dialog. If the previous limit index still lacks space,
     * it picks the first larger index that fits, or the last index when none fits; otherwise it
     * keeps the previous index.
     */
    class OutOfSpaceClickPositiveButtonListener  implements QBU_MessageDialog.onClickPositiveButtonListener{

        int mPreviousSelection = 0;
        public OutOfSpaceClickPositiveButtonListener(int previousSelection){
            mPreviousSelection = previousSelection;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(!CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, mPreviousSelection)){
                // Fallback when no larger index fits: the last index of limit_value.
                int selection = getResources().getStringArray(R.array.limit_value).length - 1;
                // Example: previous 1 fails, 2 fails, 3 fits, so 3 is stored; if nothing above 1
                // fits, length minus 1 is stored.
                for(int i = mPreviousSelection+1; i<getResources().getStringArray(R.array.limit_value).length; i++){ // change selection to larger one
                    if(CommonResource.checkDownloadFolderAvailableSizeFromIndex(mActivity, 0, i)){
                        selection = i;
                        break;
                    }
                }
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("folder_size", selection).commit();
            }else{
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("folder_size", mPreviousSelection).commit();
            }
        }
    }

    /**
     * Runs CommonResource.checkOfflineFolderAvailableSize on a worker; only level 1 leads to UI
     * work, any other level does nothing. A call made while an earlier check is still running is
     * dropped.
     */
    private void startCheckDownloadFolderAvailableSizeThread(final int previousSelection) {
        if (mCheckFolderSizeThread == null || !mCheckFolderSizeThread.isAlive()) {
            mCheckFolderSizeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                        final int availSizeLevel = CommonResource.checkOfflineFolderAvailableSize(mActivity, 0);
                        if(availSizeLevel == 1) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    QBU_MessageDialog.show(
                                            mActivity,
                                            R.string.warning,
                                            R.string.str_out_of_space,
                                            R.string.confirm,
                                            new OutOfSpaceClickPositiveButtonListener(previousSelection)
                                    );
                                    // The previous index is written back as soon as the dialog
                                    // appears, before the user confirms; the confirm handler may
                                    // then replace it with a larger index.
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("folder_size", previousSelection).commit();

                                    // Same label rewrite as checkDownloadFolderSelectedSize, now
                                    // showing the restored limit.
                                    String folderTextView = local_folder_size_text.getText().toString();
                                    int idxStr = folderTextView.indexOf("/");
                                    if(idxStr > 0){
                                        folderTextView = getFolderSize(mActivity,0) + " " + folderTextView.substring(idxStr,folderTextView.length());
                                        local_folder_size_text.setText(folderTextView);
                                    }
                                }
                            });
                        }

                }
            });
            mCheckFolderSizeThread.start();
        }
    }

    /**
     * Pairs a QID with the row view drawn for it, so the next redraw can remove that row.
     */
    private static final class QID_AccountViewInfo{
        private String accountId = "";
        private View accountView = null;

        public QID_AccountViewInfo(String accountId, View accountView) {
            this.accountId = accountId;
            this.accountView = accountView;
        }
        public String getAccountId() {
            return accountId;
        }
        public void setAccountId(String accountId) {
            this.accountId = accountId;
        }
        public View getAccountView() {
            return accountView;
        }
        public void setAccountView(View accountView) {
            this.accountView = accountView;
        }
    }

    /**
     * Any message redraws the QID rows; the avatar worker sends message 0 when its downloads end.
     */
    public Handler updateQIDUIHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            updateQidAccountUI();
        }
    };

    /**
     * Queries stored QIDs. When there are rows, a worker walks them and downloads each avatar
     * whose file is missing, stopping early when the activity finishes or the network drops. The
     * cursor and database are closed in the worker's finally block, then a redraw is requested
     * even after a failure; with no rows both are closed here.
     */
    public void getQidIconThread(){
        try {
            final QCL_QidInfoDatabaseManager qCache = new QCL_QidInfoDatabaseManager(getActivity(), "qsync_db", null, 4);
            // The cursor is opened on the calling thread and handed to the worker, which alone
            // closes it in the row case.
            final Cursor currentCursor = qCache.query();

            if(currentCursor != null) {
                currentCursor.moveToFirst();
                final int count = currentCursor.getCount();
                if(count >0 ) {
                    Thread getQidInfoThread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                String qid = "";
                                String qidurl = "";

                                if(count>0) {
                                    do {
                                        // Checked before each row, so leaving the screen or losing
                                        // the network ends the loop; the finally block and the
                                        // redraw message still run.
                                        if(getActivity().isFinishing() || !QCL_NetworkCheck.networkIsAvailable(getActivity())){
                                            break;
                                        }
                                        qid = currentCursor.getString(currentCursor.getColumnIndex("qid"));
                                        qidurl = QCL_CloudUtil.getQIDAvatarLink(getActivity(), qid);
                                        File avatarFile = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
                                        // Only missing avatar files are fetched; an existing file
                                        // is never downloaded again here.
                                        if (avatarFile != null && !avatarFile.exists()) {
                                            QCL_HelperUtil.getFileFromServer(avatarFile, qidurl, false);
                                        }
                                        currentCursor.moveToNext();
                                    } while (!currentCursor.isAfterLast());

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }finally {
                                if(currentCursor != null){currentCursor.close();}
                                qCache.close();
                            }
                            // Sent after cleanup, so the redraw sees every avatar that was
                            // downloaded.
                            updateQIDUIHandler.sendEmptyMessage(0);
                        }
                    };

                    getQidInfoThread.start();
                } else {
                    currentCursor.close();
                    qCache.close();
                }
            } else {
                qCache.close();
            }

        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /**
     * Removes the sign-in row and the rows from the last redraw, inflates one row per stored QID,
     * then adds the sign-in row back last. Each row shows the nickname (or the QID when there is
     * none), its first character as an initial, and the avatar when the file exists. The cursor
     * and database are closed in finally.
     */
    public void updateQidAccountUI(){
        if(manageQIDUI == null){
            return;
        }

        Cursor currentCursor = null;
        QCL_QidInfoDatabaseManager qCache = new QCL_QidInfoDatabaseManager(getActivity(), "qsync_db", null, 4);
        try {
            String qid = "";
            // Inflated only once; removing it first lets it be re-added below the account rows.
            if(signinQID == null){
                signinQID = View.inflate(mActivity, R.layout.qbu_custom_setting_signin_qid_item, null);
            }
            if(manageQIDUI != null){
                manageQIDUI.removeView(signinQID);
            }
            if(mQIDAccountListMap == null){
                mQIDAccountListMap = new ArrayList<>();
            }
            currentCursor = qCache.query();

            if(currentCursor != null) {
                currentCursor.moveToFirst();
                int count = currentCursor.getCount();

                // Only rows recorded by the previous redraw are removed, and the record is then
                // emptied.
                if(mQIDAccountListMap != null && mQIDAccountListMap.size()>0){
                    for (int i=0; i< mQIDAccountListMap.size(); i++ ){
                        View item = mQIDAccountListMap.get(i).getAccountView();
                        if(item != null && manageQIDUI != null){
                            manageQIDUI.removeView(item);
                        }

                    }
                    mQIDAccountListMap.clear();
                }

                if(count>0) {
                    do {
                        qid = currentCursor.getString(currentCursor.getColumnIndex("qid"));
                        View manage_qid_item = View.inflate(mActivity, R.layout.qbu_custom_setting_qid_account_item, null);
                        QID_AccountViewInfo qidinfo = new QID_AccountViewInfo(qid, manage_qid_item);
                        mQIDAccountListMap.add(qidinfo);

                        TextView nickNameTV = (TextView) manage_qid_item.findViewById(R.id.qid_account_info);
                        String nickName = QCL_CloudUtil.getNickInfo(getActivity(), qid);
                        // An empty or missing nickname falls back to the QID, which then also
                        // supplies the initial.
                        if (nickName == null || nickName.isEmpty()) {
                            nickName = qid;
                        }
                        if(nickNameTV != null){
                            nickNameTV.setText(nickName);
                        }
                        StringBuffer qidheader = new StringBuffer(nickName);
                        TextView qid_account_icon = (TextView) manage_qid_item.findViewById(R.id.short_nickname);
                        if(qid_account_icon != null) {
                            qid_account_icon.setText(String.valueOf(qidheader.charAt(0)));
                        }
                        ImageView avatarIV = (ImageView) manage_qid_item.findViewById(R.id.accout_img);
                        ImageView transparentAvatarIV = (ImageView) manage_qid_item.findViewById(R.id.accout_img_transparent);
                        if(avatarIV !=null){
                             File qidIcon = QCL_CloudUtil.getQIDIconPath(getActivity(), qid);
                            // With an avatar file the initial is hidden and the transparent
                            // overlay shown; without one only the overlay is hidden.
                            if(qidIcon != null && qidIcon.exists()){
                                avatarIV.setImageBitmap(BitmapFactory.decodeFile(qidIcon.getAbsolutePath()));
                                if(qid_account_icon != null){
                                    qid_account_icon.setVisibility(View.GONE);
                                }
                                if(transparentAvatarIV != null){
                                    transparentAvatarIV.setVisibility(View.VISIBLE);
                                }

                            }else{
                                if(transparentAvatarIV != null){
                                    transparentAvatarIV.setVisibility(View.GONE);
                                }

                            }

                        }

                        LinearLayout info = (LinearLayout) manage_qid_item.findViewById(R.id.qid_account_area);
                        if(info != null){
                                // The QID travels in the view tag to qidDetailClickListener.
                                info.setTag(qid);
                                info.setOnClickListener(qidDetailClickListener);
                        }
                        manageQIDUI.addView(manage_qid_item);
                        currentCursor.moveToNext();
                    } while (!currentCursor.isAfterLast());

                }
            }
            // The sign-in row's click goes through manageQIDEvent, which opens the QID login
            // screen.
            if(manageQIDUI != null){
                signinQID.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        manageQIDEvent.onClick(null);
                    }
                });
                manageQIDUI.addView(signinQID);
            }

        } catch (Exception e) {
            if (currentCursor != null) {
                currentCursor.close();
            }
            e.printStackTrace();
        }finally {
            if(currentCursor != null){currentCursor.close();}
            qCache.close();
        }

    }


    /**
     * Signs a QID out on a worker while the waiting dialog shows. An empty QID returns at once,
     * and with no network a toast is shown instead. keedDevice false removes the QID's servers,
     * first stopping folder sync if it targets one of them; true keeps the servers and only clears
     * their QID data.
     */
    private void signOutQidAccount(String qid, boolean keedDevice){
        if(qid == null || qid.equals("")){
            return;
        }
        if (QCL_NetworkCheck.networkIsAvailable(mActivity) != true) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
            return;
        }
        if(mProgressHandler != null) {
            mProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);

            mSignoutQidThread = new Thread() {
                @Override
                public void run() {
                    super.run();

                    if(mVlinkController == null){
                        mVlinkController = new VlinkController1_1(mActivity);
                    }
                    // Folder sync is stopped only when its stored server id is among this QID's
                    // servers; the remote folder is kept (false).
                    if(keedDevice == false) {
                        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
                        boolean folderSyncEnabled = preferences.getBoolean("folder_sync_is_enabled", false);
                        String storedFolderSyncServerID = preferences.getString("folder_sync_server_uniqueid", "");
                        if (folderSyncEnabled) {
                            ArrayList<String> serverIds = controller.queryServerUniqueIdByQid(qid);
                            boolean needStopFolderSync = false;
                            for(String serverId : serverIds){
                                if(serverId.equals(storedFolderSyncServerID)){
                                    needStopFolderSync = true;
                                    break;
                                }
                            }
                            serverIds.clear();
                            if(needStopFolderSync){
                                // Called from the worker: the preference writes and album removal
                                // run here, and only the layout refresh is posted to the UI
                                // thread.
                                StopFolderSyncAndUpdateUI(false);
                            }

                        }
                        // Setting UPDATE_SERVERLIST after deleting the servers tells the server
                        // list to reload.
                        controller.deleteServerByQid(qid);
                        // the server list shows the removed servers no more
                        SystemConfig.UPDATE_SERVERLIST = true;

                    }else{
                        // Keeps the servers but clears their QID data, saving each without
                        // changing its order.
                        clearCloudDeviceBelongType(qid);
                    }
                    if (qid == null || qid.isEmpty() == true) {
                    }else {
                        QCL_CloudInfo param = new QCL_CloudInfo("", qid, "");
                        mVlinkController.signOutQid(param, true);
                    }

                    // The cloud device list stored for the QID is deleted in both modes, after the
                    // sign-out call.
                    QCL_CloudUtil.deleteCloudDeviceListFromDB(getActivity(), qid);

                    // The rows are redrawn and the waiting dialog dismissed on the UI thread once
                    // the sign-out steps are done.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateQidAccountUI();
                            if(mProgressHandler != null){
                                mProgressHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
                            }

                        }
                    });
                }
            };
            mSignoutQidThread.start();

        }
    }




    /**
     * Resets the QID info of every server tied to the QID and writes each back without moving it
     * in the list.
     */
    private void clearCloudDeviceBelongType(String qid){
        QBW_ServerController controller = ServerRuntimeDataManager.getServerController();
        ArrayList<QCL_Server> serverList = controller.getServerList(qid);
        for(int i=0; i<serverList.size(); i++){
            serverList.get(i).resetQIDInfo();
            controller.updateServerNoChangeOrderToDB(serverList.get(i).getUniqueID(), serverList.get(i));
        }

    }

    /**
     * Dismisses the sign-out dialog only if it is showing, then drops the reference.
     */
    private void closeQidSignoutDialog(){
        if(mQidSignoutDialog != null && mQidSignoutDialog.isShowing()){
            mQidSignoutDialog.dismiss();
            mQidSignoutDialog = null;
        }
    }

    /**
     * Opens the QID detail screen for the tapped row's QID through the activity with
     * REQUEST_CODE_QID_LOGOUT; the result, handled in onActivityResult, can start a sign-out.
     */
    private View.OnClickListener qidDetailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String qidDetail ="";
            if(v != null){
                qidDetail = (String) v.getTag();
            }
            Intent detailIntent = new Intent();
            detailIntent.putExtra("ACCOUNT_INFO", qidDetail);
            detailIntent.setClass(mActivity, QBW_QidDetailActivity.class);
            mActivity.startActivityForResult(detailIntent, SystemConfig.REQUEST_CODE_QID_LOGOUT);
        }
    };


    /**
     * Opens the QID login screen with REQUEST_CODE_QID_LOGIN; onActivityResult only shows a debug
     * toast for it.
     */
    private View.OnClickListener manageQIDEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mActivity, QidLoginActivity.class);
            mActivity.startActivityForResult(intent, SystemConfig.REQUEST_CODE_QID_LOGIN);
        }
    };

    /**
     * Gives ChooseFolderWithPermission a chance to keep document-folder permission for every
     * result first, then dispatches on the request code. The folder result reuses mChooseFolder
     * from the chooser callback, and a logout result signs the returned QID out.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
        switch(requestCode) {
            case ChooseFolderWithPermission.REQUEST_CODE_CHOOSE_DOCUMENT_FOLDER:
                ChooseFolderWithPermission.doRequestCodeChooseDocumentFolder(mActivity, mChooseFolder, mServer, requestCode, resultCode, data);
                break;
            case SystemConfig.REQUEST_CODE_QID_LOGIN:
                if(resultCode == Activity.RESULT_OK){
                     DebugToast.show(mActivity, "QID Login Success!", Toast.LENGTH_LONG);

                }else{
                     DebugToast.show(mActivity, "QID Login Failed!", Toast.LENGTH_LONG);

                }
                break;
            case SystemConfig.REQUEST_CODE_QID_LOGOUT:
                if(data != null) {
                    try {
                        String qid = data.getStringExtra("ACCOUNT_INFO");
                        // RESULT_KEEP_DEVICES maps to keedDevice true (keep servers, clear their
                        // QID data); any other result code removes the QID's servers.
                        signOutQidAccount(qid, (resultCode == QBW_QidDetailActivity.RESULT_KEEP_DEVICES ? true : false));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                break;
        }
    }
}
