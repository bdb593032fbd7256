package com.zendavel.qsync.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.firmware.FirmwareUpdate;
import com.zendavel.qsync.TOGODrive.initializepage.InitializePageActivity;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.TOGODrive.utils.Utilities;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.util.MultiIconUtil;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.ui.activity.toolbar.QBU_Toolbar;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {

    private MimeTypes mMimeTypes;
    private Runnable update_progress;
    private Handler progressHandler;
    private Dialog dialog;
    private ProgressBar progress;
    int temp;
    boolean downloadFlag;
    private ImageView fileIcon;
    private TextView fileName;
    private QCL_FileItem currentFile;
    private int showUpperMenu = View.GONE;
    private Thread openThread;
    /**
     * These counters are static, so they are shared by every instance of this fragment.
     */
    public static int totalItem = 0;
    public static int cacheCount = 0;
    InputMethodManager imm;
    private ActionMode mActionMode = null;
    private ActionMode.Callback mActionModeCallback;
    private View.OnClickListener pathEvent;

    private enum PickMode {
        MODE_SINGLE_PICK,
        MODE_MULTI_PICK
    }

    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    /**
     * Items 0–2 send only the matching media type from the current list; item 3 opens the device
     * screen with an empty list.
     */
    private void showDLNAOptionMenu() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
        adapter.add(getResources().getString(R.string.str_dialog_photo_file));
        adapter.add(getResources().getString(R.string.str_dialog_audio_file));
        adapter.add(getResources().getString(R.string.str_dialog_video_file));
        adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(getString(R.string.str_dialog_title_dlna));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                ArrayList<QCL_FileItem> fileList = new ArrayList<>();
                QCL_Server server = ((IServer) mActivity).getServer();
                Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MultiMediaDeviceType", "DLNA");
                intent.putExtras(bundle);
                intent.putExtra("server", server);

                switch (position) {
                    case 0:
                        fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
                        if (fileList.size() > 0) {
                            // The list reaches the next activity through a static setter, not the
                            // intent, so it must be set before startActivity.
                            MultiMediaDeviceActivity.setFileList(fileList);
                            startActivity(intent);
                        } else {
                            // Non-cancelable, so the user has to acknowledge that nothing of this
                            // type can be played.
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.create().show();
                        }
                        break;

                    case 1:
                        fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
                        if (fileList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(fileList);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.create().show();
                        }
                        break;

                    case 2:
                        fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
                        if (fileList.size() > 0) {
                            MultiMediaDeviceActivity.setFileList(fileList);
                            startActivity(intent);
                        } else {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity).setCancelable(false)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.str_no_file_to_play)
                                    .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.create().show();
                        }
                        break;

                    case 3:
                        MultiMediaDeviceActivity.setFileList(fileList);
                        startActivity(intent);
                        break;
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Runs only for a signed-in, non-guest QGenie server. The preference and device checks run on
     * a worker thread, and any exception there is only logged.
     */
    private void checkInitialPage() {
        if (mActivity == null)
            mActivity = getActivity();

        if (mActivity == null)
            return;

        final QCL_Server SelServer = ((IServer) mActivity).getServer();

        if (SelServer == null || !SelServer.isQGenie() || SelServer.isGuestLogin())
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This starts its own thread and returns at once; the steps below do not wait
                    // for it.
                    setQgenieInfo();

                    SharedPreferences sharedPreferences = ((NasFileListHD) mActivity).getSharedPreferences(
                            "qgenie_initial_setting", Context.MODE_PRIVATE);

                    // The "don't show again" flags are stored as ints; any non-zero value
                    // suppresses that setup page.
                    boolean dontShowAgainWifiCheck = sharedPreferences.getInt("qgenie_dont_show_again_wifi", 0) != 0;
                    boolean dontShowAgainAdminCheck = sharedPreferences.getInt("qgenie_dont_show_again_admin", 0) != 0;

                    HashMap wlanInfo = Device.getWLANInfo();
                    String security = "";

                    if (wlanInfo != null && wlanInfo.get("wl_security_mode") != null) {
                        security = wlanInfo.get("wl_security_mode").toString();
                    }

                    ArrayList<String> array = new ArrayList<>();

                    if (security.equalsIgnoreCase("disabled") && !dontShowAgainWifiCheck) {
                        array.add("setupWiFiSecurity");
                    }

                    if (SelServer.getPassword().equalsIgnoreCase("admin") && !dontShowAgainAdminCheck) {
                        array.add("setupAdminPw");
                    }

                    // Setup pages take priority. The firmware check only runs when none are
                    // queued.
                    if (array.size() != 0) {
                        Intent intent = new Intent(mActivity, InitializePageActivity.class);
                        intent.putExtra("server", SelServer);
                        intent.putStringArrayListExtra("array", array);
                        startActivity(intent);
                    } else {
                        // Waits up to 3000 ms for the battery level. The firmware check runs only
                        // for 31–100, so a failed or out-of-range reading skips it.
                        int baterryStatus = Device.getBaterryStatusWithTimeout(3000);
                        if (baterryStatus > 30 && baterryStatus <= 100) {
                            firmwareCheck();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.log("Exception: " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Copies the session's host, ports and MAC into static fields on Device and Utilities. This is
     * done only for admin sessions.
     */
    private void setQgenieInfo() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (session == null || (!session.isAdmin()))
                    return;

                Utilities.HostName = session.getServer().getName();
                Device.DriveIP = session.getServerHost();
                Utilities.HostPort = session.getPort();
                Device.DriveWebPort = session.getQWebPort();
                Device.DriveWebURL = "http://" + session.getServerHost();
                Device.DriveMacAddr = Utilities.getMacFromBssid(session.getServer().getMAC0());
            }
        }).start();
    }

    /**
     * The current version is read before the async check starts. An empty version on either side
     * means no prompt is shown.
     */
    private void firmwareCheck() {
        final String currentFirmware = Device.getFirmwareVersion();

        new FirmwareUpdate(mActivity, true, new FinishFirmwareCheckListener() {
            @Override
            public void didFinishFirmwareCheck(final HashMap<String, String> firmwareInfo) {
                if (firmwareInfo == null)
                    return;

                String newFirmware = firmwareInfo.get("version");

                if (currentFirmware == null || currentFirmware.length() == 0)
                    return;

                if (newFirmware == null || newFirmware.length() == 0)
                    return;

                // Only a strictly newer version prompts; equal or older versions are ignored.
                if (Utilities.compareFirmwareVersion(newFirmware, currentFirmware) > 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setCancelable(false);
                    builder.setMessage(String.format(getResources().getString(R.string.download_new_fw), currentFirmware, newFirmware));
                    // "Yes" sits in the negative-button slot and is the only choice that starts
                    // the download; "no" just closes the dialog.
                    builder.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startDownloadFw(firmwareInfo);
                        }
                    });
                    builder.setPositiveButton(R.string.no, null);
                    builder.show();
                }
            }
        }).startAutoFirmwareCheck();
    }

    private void startDownloadFw(HashMap<String, String> firmwareInfo) {
        new FirmwareUpdate(mActivity).startDownloadFw(firmwareInfo);
    }

    public void ShowHideUpperMene(int nviisHide) {
        showUpperMenu = nviisHide;
    }

    private void showMultiSelectMode(boolean isFilterMode) {
        if (mFileListView != null) {
            mFileListView.setActionMode(true);
        }

        listViewForMultiParameterSetting();
        setFilterLayoutEnable(false);
        RelativeLayout filter_lyt = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
        filter_lyt.setVisibility(View.GONE);
        ShowHideUpperMene(View.GONE);
        // The action mode callback must already be set, since the toolbar activity starts the mode
        // with it.
        mActionMode = ((QBU_Toolbar) mActivity).startSupportActionMode(mActionModeCallback);
        // The initial selection count is 1 in filter mode and 0 otherwise.
        selectCountChanged(isFilterMode ? 1 : 0);
    }

    /**
     * Selections are cleared before the action mode finishes, so no stale positions survive into
     * the next multi-select.
     */
    private void showSingleSelectMode() {
        cleanSelectItemPosition();
        cleanItemAsOfflinePosition();
        if (mActionMode != null) {
            mIsSelectAll = false;
            mActionMode.invalidate();
            mActionMode.setTitle(null);
            mFileListView.setActionMode(false);
            mActionMode.finish();
        }
        try {
            ShowHideUpperMene(View.GONE);
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Toggles between single and multi pick. This does nothing while the list is empty, so
     * multi-select never opens with nothing to select.
     */
    private void pickModeClickProcess(boolean isFilterMode, boolean isFromSearch) {
        if (mFileList == null || mFileList != null && mFileList.size() < 1) {
            return;
        }
        switch (currentPickMode) {
            case MODE_SINGLE_PICK:
                currentPickMode = PickMode.MODE_MULTI_PICK;
                showMultiSelectMode(isFromSearch);
                // Thumbnail loading is paused while multi-select is active and restarted when it
                // ends.
                stopLoadingThumbnail();
                break;
            case MODE_MULTI_PICK:
                currentPickMode = PickMode.MODE_SINGLE_PICK;
                showSingleSelectMode();
                startLoadingThumbnail();
                break;
        }
        // Both directions close the filter keyboard afterwards.
        if (imm.isActive())
            imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
    }

    /**
     * Forces single pick without toggling. Like the toggle, it does nothing on an empty list.
     */
    private void resetToSinglePickMode() {
        if (mFileList == null || mFileList != null && mFileList.size() < 1) {
            return;
        }
        currentPickMode = PickMode.MODE_SINGLE_PICK;
        showSingleSelectMode();
    }

    /**
     * The keyboard is shown or hidden only when the input method manager reports it is active.
     */
    private void setFilterLayoutEnable(boolean isEnable) {
        if (!isEnable) {
            RelativeLayout filter_lyt = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filter_lyt.setVisibility(View.GONE);
            if (imm.isActive())
                imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
        } else {
            RelativeLayout filter_lyt = (RelativeLayout) mRootView.findViewById(R.id.filterLayout);
            filter_lyt.setVisibility(View.VISIBLE);
            if (imm.isActive())
                imm.showSoftInput(((EditText) mRootView.findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void ShowSimpleDialog(Context context, String title, String msg) {
        QBU_DialogManagerV2.showMessageDialog(context, title, msg, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Flips between VISIBLE and GONE. Any other starting value, such as INVISIBLE, becomes
     * VISIBLE.
     */
    private void updateUpperMenuStatus() {
        if (showUpperMenu == View.VISIBLE) {
            showUpperMenu = View.GONE;
        } else {
            showUpperMenu = View.VISIBLE;
        }
        ShowHideUpperMene(showUpperMenu);
    }

    /**
     * The flags are set before the thread starts so that progress polling sees an active download.
     * A Thread can only be started once, so openThread must be a new, unstarted thread each time.
     */
    private void startOpenThread() {
        fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
        fileName.setText(currentFile.getName());
        progress.setProgress(0);
        dialog.show();
        downloadFlag = true;
        ListController.isloading = true;
        if (openThread != null) {
            openThread.start();
        }
    }

    /**
     * Polls the controller every 300 ms and reschedules itself until downloadFlag is cleared.
     */
    private void updateProgress() {
        temp = ListController.getProgress();
        progress.setProgress(temp);
        if (downloadFlag) {
            progressHandler.postDelayed(update_progress, 300);
        }
    }

    /**
     * A mimetypes resource that fails to parse is logged and turned into an unchecked exception,
     * so the caller does not continue without a type table.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);

        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    public static void setTotal(int total) {
        totalItem = total;
    }

    public static void setCacheCount(int icount) {
        cacheCount = icount;
    }

    public static int getCacheCount() {
        return cacheCount;
    }

    /**
     * Fills the four breadcrumb fields from the current display path. With more segments than
     * fields, only the last four are shown. For example, "/a/b/c/d/e" splits into 6 parts, so the
     * offset is 2 and the fields show b, c, d, e. Otherwise field 0 is hidden in favour of the
     * RootPath view.
     */
    private void setPath() {
        int[] clickedTextView = new int[]{R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
        String folderPath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());

        String folderTitle;

        // The hidden team folder segment is swapped for its localized name before splitting, so
        // the breadcrumb never shows the raw folder name.
        if (folderPath.contains("/.Qtf_TeamFolder")) {
            folderTitle = folderPath.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
            folderPath = folderTitle;
        }

        if (folderPath == null || folderPath.length() <= 0) {
            folderPath = "/";
        }
        // The leading "/" gives an empty first element: "/a/b" yields ["", "a", "b"]. A bare "/"
        // yields an empty array, which still ends in the root branch below.
        String[] titles = folderPath.split("/");

        for (int i = 0; i < clickedTextView.length; i++) {
            TextView pathTextView = (TextView) mRootView.findViewById(clickedTextView[i]);
            // Field 0 is always processed so the root or first crumb is set even when the path has
            // no segments.
            if (i == 0 || (titles.length > 0 && i < titles.length)) {
                pathTextView.setVisibility(View.VISIBLE);
                // Every segment except the last is focusable; the last one is the current folder.
                if (i < titles.length - 1) {
                    pathTextView.setFocusable(true);
                } else {
                    pathTextView.setFocusable(false);
                }
                // Overflow case: the index is shifted so the final field holds the final segment,
                // and RootPath is hidden because the root is no longer shown.
                if (clickedTextView.length < titles.length) {
                    pathTextView.setText(titles[i + (titles.length - clickedTextView.length)]);
                    if (i == 0) {
                        pathTextView.setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.GONE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(false);
                    }
                    // Focus is reassigned by field position here, since the earlier check used
                    // segment count and can mark the last field focusable.
                    if (i < clickedTextView.length - 1) {
                        pathTextView.setFocusable(true);
                    } else {
                        pathTextView.setFocusable(false);
                    }
                } else {//enough path field
                    // Field 0 matches the empty first element, so it is hidden and the RootPath
                    // view takes the click instead.
                    if (i == 0) {
                        pathTextView.setText("/");
                        pathTextView.setVisibility(View.GONE);
                        pathTextView.setFocusable(false);
                        mRootView.findViewById(R.id.RootPath).setVisibility(View.VISIBLE);
                        mRootView.findViewById(R.id.RootPath).setFocusable(true);
                        mRootView.findViewById(R.id.RootPath).setOnClickListener(pathEvent);
                    } else {
                        pathTextView.setText(titles[i]);
                    }
                }
                pathTextView.setOnClickListener(pathEvent);
            } else {
                pathTextView.setVisibility(View.INVISIBLE);
                pathTextView.setFocusable(false);
            }
        }
    }

    /**
     * The info map may be null when the check yields nothing; the version is read from its
     * "version" key.
     */
    public interface FinishFirmwareCheckListener {
        void didFinishFirmwareCheck(HashMap<String, String> firmwareInfo);
    }
}
