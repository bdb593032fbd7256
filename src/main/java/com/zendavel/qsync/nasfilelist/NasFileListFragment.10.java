package com.zendavel.qsync.nasfilelist;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.multizone.MultiZoneUtil;
import com.zendavel.qsync.sharelinksetting.ShareLinkSettingExActivity;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.zendavel.qsync.zipsettings.ZipSettingsActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_UtilViewHolder;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogMgr;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    private ArrayList<QCL_FileItem> selectMediaItem = new ArrayList<>();
    private boolean refreshFlag = false;
    private Thread multiDownloadInitialThread;

    private class MultiEventThread extends Thread implements IThreadCallback {
        /**
         * Selects the operation run by mUiRunnable. The default 0 means delete.
         */
        private int mAction = 0;
        private ArrayList<String> name = new ArrayList<>();
        private ArrayList<String> paths = new ArrayList<>();
        private ArrayList<String> typeList = new ArrayList<>();
        private ArrayList<QCL_FileItem> items = new ArrayList<>();
        private String originaCompressFilename;

        private Runnable mUiRunnable = new Runnable() {
            @Override
            public void run() {
                onThreadCompletedUI();
                // mActivity must implement IServer for this cast. The server is fetched before the
                // empty-selection check.
                QCL_Server SelServer = ((IServer) NasFileListFragment.this.mActivity).getServer();

                // An empty selection ends here after onThreadCompletedUI. No action runs and
                // selection mode is not reset.
                if (name.size() <= 0)
                    return;
                DebugLog.log(String.format("[SYNC] - On NasFileList Menu Operation, action:%s", mAction));
                switch (mAction) {
                case 0: // delete
                    // Only delete checks the network here, and without it the dialog is never
                    // shown.
                    if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
                        Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Deletion starts only from the Yes handler. With No, nothing is deleted and
                    // the selection stays.
                    QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete_multiselect, paths.size()), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                refreshFlag = true;
                                Bundle bundle = new Bundle();
                                bundle.putStringArrayList("multiDeletePaths", paths);
                                bundle.putStringArrayList("multiDeleteNames", name);
                                bundle.putStringArrayList("itemTypes", typeList);
                                bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());

                                // The task runs against the current folder path, while
                                // display_path carries the current extract folder path.
                                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute(new String[] {
                                        "doMultipleDeletion"
                                });
                            } catch (Exception e) {
                                DebugLog.log(e);
                            } finally {
                                // In finally, so multi-select mode ends even if building or
                                // starting the task throws.
                                resetToSinglePickMode();
                            }
                        }
                    }, null);
                    break;

                case 1: {
                    // pick the destination folder (function 5)
                    Intent intent = new Intent();
                    intent.setClass(NasFileListFragment.this.mActivity, UploadFolderSelectorActivity.class);
                    intent.putExtra("server", SelServer);
                    // Cases 1 and 2 differ only in the "function" code passed to the folder
                    // selector. Both reset selection mode right after the activity starts, without
                    // waiting for a result.
                    intent.putExtra("function", 5).putExtra("filename", name).putExtra("filepath", paths).putExtra("fileType", typeList);
                    startActivity(intent);
                    break;
                }

                case 2: {
                    // pick the destination folder (function 4)
                    Intent intent = new Intent();
                    intent.setClass(NasFileListFragment.this.mActivity, UploadFolderSelectorActivity.class);
                    intent.putExtra("server", SelServer);
                    intent.putExtra("function", 4).putExtra("filename", name).putExtra("filepath", paths).putExtra("fileType", typeList);
                    startActivity(intent);
                    break;
                }

                case 3: // download
                    // When no download folder is available the case ends without starting anything
                    // and without resetting selection mode.
                    if (!CommonResource.checkDownloadFolderAvailable(mActivity)) {
                        break;
                    }
                    // The thread is created once and kept in the field. While it is still alive,
                    // further download requests are ignored rather than starting a second one.
                    if (multiDownloadInitialThread == null) {
                        multiDownloadInitialThread = new MultiDownloadTaskThread(SelServer);
                    }
                    if (!multiDownloadInitialThread.isAlive()) {
                        // The loading dialog is shown just before the thread starts, and only when
                        // a start actually happens.
                        CommonResource.showLoadingProgressDialog(mActivity, false, false);
                        multiDownloadInitialThread.start();
                    }
                    break;

                case 9:

                    // streaming to a media renderer
                    selectMediaItem.clear();
                    // Bit mask of the media kinds found: audio sets 1, photo sets 2, video sets 4.
                    // For example, two audio files and one video give 1 | 4 = 5, which leads to
                    // the type chooser. Items of any other type are left out of selectMediaItem.
                    int localDeviceZone = 0;
                    int audioFilecount = 0;
                    int photoFileCount = 0;
                    int videoFileCount = 0;
                    for (int i = 0; i < items.size(); i++) {
                        String type = items.get(i).getType();
                        if (type.equals(CommonResource.AUDIO_TYPE)) {
                            audioFilecount += 1;
                            localDeviceZone = localDeviceZone | 1;
                            selectMediaItem.add(items.get(i));
                        } else if (type.equals(CommonResource.PHOTO_TYPE)) {
                            photoFileCount += 1;
                            localDeviceZone = localDeviceZone | 2;
                            selectMediaItem.add(items.get(i));
                        } else if (type.equals(CommonResource.VIDEO_TYPE)) {
                            videoFileCount += 1;
                            localDeviceZone = localDeviceZone | 4;
                            selectMediaItem.add(items.get(i));
                        }
                    }
                    String localStreamingTitle = getActivity().getResources().getString(R.string.streaming_to);
                    // With no media the user gets a notice. A single kind (1, 2 or 4) goes
                    // straight to the renderer list, and any mix (3, 5, 6, 7) first asks the user
                    // to pick one kind.
                    switch (localDeviceZone) {
                        case 0:
                            QBU_DialogManagerV2.showMessageDialog(getActivity(), localStreamingTitle, mActivity.getResources().getString(R.string.only_support_media_type));
                            break;
                        case 1:
                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(),
                                    "audio", true, selectMediaItem, 0);
                            break;
                        case 2:
                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(),
                                    "photo", true, selectMediaItem, 0);
                            break;
                        case 4:
                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((NasFileListHD) mActivity).getServer(),
                                    "video", true, selectMediaItem, 0);
                            break;
                        case 3:
                        case 5:
                        case 6:
                        case 7:
                            // Each chooser row is a map with the single key "item_master_info"
                            // holding the label text.
                            ArrayList<HashMap<String, String>> arrayChoiceList = new ArrayList<>();
                            String strAudio = mActivity.getResources().getString(R.string.str_dialog_audio_file);
                            String strVideo = mActivity.getResources().getString(R.string.str_dialog_video_file);
                            String strPhoto = mActivity.getResources().getString(R.string.str_dialog_photo_file);
                            if (audioFilecount > 0) {
                                HashMap<String, String> storageNameHM = new HashMap<>();
                                storageNameHM.put("item_master_info", strAudio);
                                arrayChoiceList.add(storageNameHM);
                            }
                            if (videoFileCount > 0) {
                                HashMap<String, String> storageNameHM = new HashMap<>();
                                storageNameHM.put("item_master_info", strVideo);
                                arrayChoiceList.add(storageNameHM);
                            }
                            if (photoFileCount > 0) {
                                HashMap<String, String> storageNameHM = new HashMap<>();
                                storageNameHM.put("item_master_info", strPhoto);
                                arrayChoiceList.add(storageNameHM);
                            }
                            QBU_DialogManagerV2.showMultiItemDialog(NasFileListFragment.this.getActivity(), mActivity.getResources().getString(R.string.only_support_one_type_type),
                                    arrayChoiceList, false, false, null, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            QBU_DialogMgr.getInstance().closeDialog();
                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A clicked row with no QBU_UtilViewHolder tag falls
                                            // back to position 0, the first listed kind.
                                            int position = 0;
                                            QBU_UtilViewHolder holder = (QBU_UtilViewHolder) v.getTag();
                                            if (holder != null) {
                                                position = holder.position;
                                            }
                                            QBU_DialogMgr.getInstance().closeDialog();

                                            String selectedType;
                                            // The chooser lists only the kinds present, always in
                                            // the order audio, video, photo, so a position has no
                                            // fixed meaning. The kind is found by matching the
                                            // row's label text instead, and any row that is
                                            // neither audio nor video is taken as photo.
                                            if (arrayChoiceList.get(position).containsValue(strAudio)) {
                                                selectedType = "audio";
                                            } else if (arrayChoiceList.get(position).containsValue(strVideo)) {
                                                selectedType = "video";
                                            } else {
                                                selectedType = "photo";
                                            }

                                            // Only the photo label is mapped to
                                            // CommonResource.PHOTO_TYPE. "audio" and "video" are
                                            // compared with getType() exactly as they stand.
                                            if (selectedType.equals("photo")) {
                                                selectedType = CommonResource.PHOTO_TYPE;
                                            }

                                            // The current selection is copied, then
                                            // selectMediaItem is cleared and refilled with only
                                            // the chosen kind. The list passed on below therefore
                                            // holds a single media type.
                                            ArrayList<QCL_FileItem> tempArray = new ArrayList<>();
                                            tempArray.addAll(selectMediaItem);
                                            selectMediaItem.clear();
                                            for (int i = 0; i < tempArray.size(); i++) {
                                                if (tempArray.get(i).getType().equals(selectedType)) {
                                                    selectMediaItem.add(tempArray.get(i));
                                                }
                                            }
                                            MultiZoneUtil.showDMCListDlg(mActivity, session, ((IServer) mActivity)
                                                    .getServer(),
                                                    selectedType, true, selectMediaItem, 0);
                                        }
                                    });
                            break;
                    }
                    break;
                case 5: // compress
                    if (name != null && name.size() > 0) {
                        // Drops only the last extension: "report.final.docx" gives "report.final",
                        // "notes" stays "notes", and ".profile" gives an empty name.
                        String zipFileName = originaCompressFilename.contains(".") ? originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf(".")) : originaCompressFilename;
                        Intent intent = new Intent();
                        intent.setClass(NasFileListFragment.this.mActivity, ZipSettingsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("zip_file_path", CommonResource.getCurrentFolderPath());
                        bundle.putString("zip_file_name", zipFileName);
                        bundle.putStringArrayList("zip_content_item_list", name);
                        intent.putExtras(bundle);
                        intent.putExtra("server", SelServer);
                        startActivity(intent);
                    }
                    break;
                case 6: // set offline

                    // Hashtable contains all items set as offline flag
                    Hashtable<Integer, Byte> offlineTable = getItemAsOfflinePosition();
                    // Hashtable.contains tests the values, not the keys. The (byte) cast boxes the
                    // literal to a Byte so it can equal the stored Byte values; a plain 2 would
                    // box to an Integer and never match.
                    boolean bEnableSetOffline = offlineTable.contains((byte) 2);
                    boolean hasEnable = isContainsItemNotSelected();
                    // The offline table and the not-selected flag are read before leaving
                    // multi-select mode. The loops below work on items, which was filled earlier.
                    resetToSinglePickMode();

                    if (bEnableSetOffline) {
                        final ArrayList<String> FolderFileMixIsOfflineList = new ArrayList<>();

                        for (QCL_FileItem myitem : items) {
                            final String strSelectedItemPath = CommonResource.isFolderType(myitem.getType()) ? SyncUtils.formatDir((myitem.getTargetPath() + myitem.getName())) : myitem.getTargetPath() + myitem.getName();
                            // Only items not yet marked for offline browsing go into the worklist.
                            // Folder paths go through SyncUtils.formatDir, while file paths are a
                            // plain concatenation of target path and name.
                            if (!FileDetailsController.isOfflineBrowsingFile(mActivity, myitem, mServer)) {
                                // need to add to worklist
                                FolderFileMixIsOfflineList.add(strSelectedItemPath);
                            }
                        }
                        // When every selected item is already offline, only a note is shown and no
                        // work is started.
                        if (FolderFileMixIsOfflineList.size() == 0) {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                            // This return skips the reset at the end of run(), but selection mode
                            // was already reset above. The same holds for the other early returns
                            // in cases 6 and 7.
                            return;
                        } else {
                            doOfflineBrowsingByFolderFileMix(FolderFileMixIsOfflineList, false, SelServer, new IThreadComplete() {
                                @Override
                                public void onCompleted(Object obj) {
                                    // The callback's result is cast to Integer, and a positive
                                    // value triggers the empty-folder toast. mActivity is checked
                                    // again inside the Runnable because the Runnable runs later,
                                    // after this check.
                                    if (((Integer) obj).intValue() > 0 && NasFileListFragment.this.mActivity != null) {
                                        NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (NasFileListFragment.this.mActivity != null) {
                                                    Toast.makeText(NasFileListFragment.this.mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        if (hasEnable) {
                            doOfflineBrowsingMulti(false, SelServer, items, new IThreadComplete() {
                                @Override
                                public void onCompleted(Object obj) {
                                    mIOnListItemListener.onListRefresh(true);
                                    if (((Integer) obj).intValue() > 0 && NasFileListFragment.this.mActivity != null) {
                                        NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (NasFileListFragment.this.mActivity != null) {
                                                    Toast.makeText(NasFileListFragment.this.mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_offline));
                            return;
                        }
                    }
                    break;

                case 7: { // cancel offline

                    // Hashtable contains all items set as offline flag
                    Hashtable<Integer, Byte> offlineTable_cancel = getItemAsOfflinePosition();
                    // Flag value 2 selects the folder-aware path below, and flag value 1 selects
                    // the per-item path.
                    boolean cancelApplyFolder = offlineTable_cancel.contains((byte) 2);
                    boolean hasCancelEnable = offlineTable_cancel.contains((byte) 1);
                    resetToSinglePickMode();

                    if (cancelApplyFolder) {
                        final ArrayList<String> FolderFileMixIsOfflineList = new ArrayList<>();

                        // Adds up the local entries in each selected folder's download
                        // destination. The cancel dialog still appears when no selected item is
                        // flagged offline but those folders hold local content. Only when both
                        // counts are zero is the note shown instead.
                        long downloadFolderFileNum = 0;

                        for (QCL_FileItem myitem : items) {
                            String strSelectedItemPath = "";
                            if (CommonResource.isFolderType(myitem.getType())) {
                                strSelectedItemPath = SyncUtils.formatDir((myitem.getTargetPath() + myitem.getName()));
                                String plike_dpath = CommonResource.getDownloadDestFolderPath(mActivity, strSelectedItemPath, mServer, true);
                                downloadFolderFileNum += QCL_StorageHelper.getFolderItems(mActivity, plike_dpath);
                            } else {
                                strSelectedItemPath = myitem.getTargetPath() + myitem.getName();
                            }
                            if (FileDetailsController.isOfflineBrowsingFile(mActivity, myitem, mServer))
                                FolderFileMixIsOfflineList.add(strSelectedItemPath);
                        }
                        if (FolderFileMixIsOfflineList.size() == 0 && downloadFolderFileNum == 0) {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                            return;
                        }
                        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This receives the list built above, which may be empty when only
                                // the download folders held content.
                                doOfflineBrowsingByFolderFileMix(FolderFileMixIsOfflineList, true, SelServer, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object obj) {
                                        // The success toast is shown whatever value the callback
                                        // receives.
                                        mIOnListItemListener.onListRefresh(true);
                                        if (NasFileListFragment.this.mActivity != null) {
                                            NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (NasFileListFragment.this.mActivity != null) {
                                                        Toast.makeText(NasFileListFragment.this.mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }, null);

                    } else {
                        if (hasCancelEnable) {
                            QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doOfflineBrowsingMulti(true, SelServer, items, new IThreadComplete() {
                                        @Override
                                        public void onCompleted(Object obj) {
                                            mIOnListItemListener.onListRefresh(true);
                                            if (NasFileListFragment.this.mActivity != null) {
                                                NasFileListFragment.this.mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (NasFileListFragment.this.mActivity != null) {
                                                            Toast.makeText(NasFileListFragment.this.mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }, null);
                        } else {
                            ShowSimpleDialog(mActivity, getString(R.string.aboutNote), getString(R.string.all_selected_item_was_not_offline));
                            return;
                        }
                    }
                }
                    break;

                case 8: { // share link

                    Intent createShareLinkIntent = ShareLinkSettingExActivity.createIntent(mActivity, SelServer, CommonResource.getCurrentFolderPath(), CommonResource.getCurrentFolderDisplayPath(), items);
                    startActivity(createShareLinkIntent);
                    break;
                }
                default:
                    break;
                }
                // Cases 1, 2, 5, 6, 7 and 8 leave multi-select mode here, and 6 and 7 have already
                // reset earlier. Delete (0) resets only in its Yes handler. Download (3) and
                // streaming (9) keep the selection.
                if ((mAction == 1) || (mAction == 2) || (mAction == 5)
                        || (mAction == 6) || (mAction == 7 || mAction == 8)) {

                    resetToSinglePickMode();
                }

            }
        };

    }
}
