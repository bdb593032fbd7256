package com.zendavel.qsync.nasfilelist;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonFunctions;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.globalsettings.ChooseFolderWithPermission;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusCenterActivity;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.uploadfile.UploadFolderSelectorActivity;
import com.lanmetro.base.ui.widget.dialog.QBU_MessageDialog;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import org.talraren.filemanager.util.MimeTypes;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
    private ChromeCastManager mCastManager = null;
    private boolean FilterList = false;
    private boolean refreshFlag = false;
    private String filter_key = "";
    private QCL_File contactsImportFile = null;
    private TransferManager mTransferManager = null;
    private boolean mNeedRefresh = false;
    public static Uri	outputFileUri = null;
    private int mFileCount = 0;

    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private MimeTypes mMimeTypes = null;
    private QCL_FileItem currentFile;

    private String mChooseFolder;
    AdapterView.OnItemClickListener singleEvent;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every request code before dispatch, so a document-folder grant is recorded even
        // when the switch below ignores the result.
        ChooseFolderWithPermission.shouldSetDocumentFolderPermission(mActivity, requestCode, resultCode, data);
        // Request 100 is the document-folder chooser; every other code is handled here. Below, -1
        // and 0 are RESULT_OK and RESULT_CANCELED.
        if (requestCode != 100) {
            switch (requestCode) {
                case 200:
                    // The temporary import file is removed once the import activity returns,
                    // whatever its result.
                    if (contactsImportFile !=null && contactsImportFile.exists()) {
                        contactsImportFile.delete();
                    }
                    break;
                case 3:
                    if (resultCode == -1) {
                        mNeedRefresh = true;
                    }
                    break;
                case 1:
                case 2:
                    if (resultCode == -1) {
                        // outputFileUri is static and must already hold the capture target when
                        // the capture is launched with request 1 or 2; the captured file is read
                        // back from it here.
                        QCL_File nFile = new QCL_File(mActivity, QCL_Uri.getPath(NasFileListFragment.outputFileUri));
                        if (nFile.exists()) {
                            if (mTransferManager != null) {
                                QCL_Server uploadServer = ((IServer) mActivity).getServer();
                                String path = CommonResource.getCurrentFolderDisplayPath();
                                QCL_FileItem fileItem = SyncUtils.genBasicFileItem(mActivity, null, false, CommonResource.getCurrentFolderPath(), QCL_Uri.getPath(NasFileListFragment.outputFileUri), path);
                                TransferStatusDefineValue.TypeCode code = SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("REQ_TAKE_VIDEO", mTransferManager, uploadServer, fileItem.getPath(), fileItem, TransferStatusDefineValue.TypeCode.TYPE_UPLOAD, TransferStatusDefineValue.ActionTodo.UPLOAD);
                                mNeedRefresh = true;
                                // Transfer center tab: 1 for a plain upload, 3 when the file went
                                // into the sync folder. Any other returned code keeps 1.
                                int centerType = 1;
                                if (code == TransferStatusDefineValue.TypeCode.TYPE_UPLOAD) {
                                    centerType = 1;
                                } else if (code == TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD) {
                                    centerType = 3;
                                }
                                Intent intent = new Intent();
                                intent.setClass(mActivity, TransferStatusCenterActivity.class);
                                intent.putExtra("intent_center_type", centerType);
                                intent.putExtra("server", uploadServer);
                                startActivity(intent);
                            } else {
                                Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                        }
                    } else if (resultCode != 0) {
                        Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Move is launched with request 4; the list is marked for refresh whatever the
                // result code.
                case 4:
                    mNeedRefresh = true;
                    break;
                default:
                    break;
            }
        } else {
            ChooseFolderWithPermission.doRequestCodeChooseDocumentFolder(mActivity, mChooseFolder, mServer, requestCode, resultCode, data);
        }
    }

    // Code for support audio media with other apps
    private void streamingAudioWithOtherApps() {

        if(currentFile != null) {
            Intent streamIntent = new Intent(Intent.ACTION_VIEW);

            // The viewer URL is derived from the item path by swapping the func value. For
            // example, "...func=download&..." becomes "...func=get_viewer&...".
            String temp =  currentFile.getPath().replace("func=download", "func=get_viewer");
            currentFile.setHttpPath(temp);

            Uri uri = QCL_Uri.parse(currentFile.getHttpPath(), getContext(), streamIntent);
            ConfigDebugToast.show(mActivity, "http Link: "+currentFile.getHttpPath(), Toast.LENGTH_LONG);

            streamIntent.setDataAndType(uri, mMimeTypes.getMimeType(currentFile.getName()));
            startActivity(streamIntent);
        }
    }

    private void checkFunctionEnable() {
        // Battery is queried only for ToGoBox sessions whose server reports it is not charging.
        if(session != null && session.isToGoBox()) {
            QCL_Server server = session.getServer();
            if (server != null && !server.isCharging()) {
                server.getBattery();
            }
        }
    }

    private void prepareSearchViewMenuItem(Menu menu) {
        if(mCastManager != null) {
            mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        }
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);


		if (searchMenuItem == null) return;

		final SearchView searchView = (SearchView) searchMenuItem.getActionView();

		if (searchView == null) return;

		// Initialize SearchView
		searchView.setQueryHint(getResources().getString(R.string.search));
		searchView.setFocusable(true);
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					// Losing focus collapses the search field and clears the query, so reopening
					// it starts empty.
					MenuItemCompat.collapseActionView(searchMenuItem);
					searchView.setQuery("", false);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItemCompat.collapseActionView(searchMenuItem);
				searchView.clearFocus();

				// Without network the query is dropped and the filter state is left unchanged.
				if (!QCL_NetworkCheck.networkIsAvailable( getActivity())) {

					Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
				} else {

					if(CommonFunctions.validateFileName(query)){

						// Filtering is applied only on submit: the key is stored and the list is
						// reloaded with getFileListThread(0).
						FilterList = true;
						filter_key = query;
						getFileListThread(0);
					}else{
						// A query that fails filename validation does not change the filter and
						// shows a warning.
						QBU_MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
					}


				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to SearchView's default handling; nothing filters
				// until submit.
				return false;
			}
		});
    }

    private void selectCountChanged(int count) {
        // Without an active action mode the count is not recorded at all.
        if (mActionMode == null) return;
        mSelectCount = count;
        // A count of zero clears the title instead of showing "0".
        mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
        mActionMode.invalidate();
        // Select-all follows the count, so deselecting any item after select-all clears the flag.
        if (mSelectCount == mFileCount) {
            mIsSelectAll = true;
        } else {
            mIsSelectAll = false;
        }
    }

    @Override
    protected void doFileDetailCommand(boolean isFolder, final int index, int command) {

        super.doFileDetailCommand(isFolder, index, command);

        // In advanced search mode only the base class handles the command.
        if(CommonResource.isInAdvancedSearchMode()) return;

        switch(command) {
            case 0:
                singleEvent.onItemClick(null, null, index,0);
                break;
            // Commands that operate on the selected item and need the network
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                // Commands 1 through 20 act on a remote item and all need the network. Without it
                // only a toast is shown and nothing is queued.
                if(!QCL_NetworkCheck.networkIsAvailable( getActivity())) {
                    Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                }else {
                    // An index outside the current list, or a missing list, ends the command
                    // silently.
                    final QCL_FileItem finalServerFile = (mFileList != null && index < mFileList.size())? mFileList.get(index) : null;
                    if(null == finalServerFile)
                        return;
                    // A non-empty search path is preferred. A null or empty one falls back to the
                    // item's target path.
                    final String finalPath = (finalServerFile.getSearchPath() != null && !finalServerFile.getSearchPath().equals("")) ? finalServerFile.getSearchPath() : finalServerFile.getTargetPath();
                    // Set before any handler runs, including handlers that later return early or
                    // only open a dialog.
                    refreshFlag = true;
                    final QCL_Server finalSelServer = ((IServer) mActivity).getServer();

                    switch (command) {

                        case 1:
                                doShareLink(finalSelServer, finalPath, finalServerFile, index);
                            break;

                        case 2:
                            FileOperateManager.getInstance(mActivity).RemoteShareFile(mActivity, finalServerFile,session);

                            break;
                        case 3:
                                doDownloadFile(finalSelServer, finalPath, finalServerFile);

                            break;
                        case 4:
                                doOpenInFile(finalSelServer, finalServerFile);

                            break;
                        case 5:
                                doRenameFile(finalPath, finalServerFile);

                            break;
                        case 6:

                                doCopyFile(finalSelServer, finalPath, finalServerFile);
                            break;
                        case 7:

                                doMoveFile(finalSelServer, finalPath, finalServerFile);

                            break;
                        case 8:
                                doDeleteFile(finalPath, finalServerFile);
                            break;
                        case 9:
                                doStreamIn(finalServerFile);
                            break;
                        case 10:
                                doAddToTranscodeQueue(finalSelServer, finalPath, finalServerFile);
                            break;
                        case 11:
                                doRemoveFromTranscodeQueue(finalPath, finalServerFile);
                            break;
                        case 12:
                                doFromNASToAirPlay(finalSelServer, finalServerFile);
                            break;
                        case 13:
                                doFromNASToDLNA(finalSelServer, finalServerFile);
                            break;
                        case 14:
                                doZipFile(finalSelServer, finalPath, finalServerFile);
                            break;
                        case 15:
                            String filePath = SyncUtils.ReplaceQsync(CommonResource.getCurrentFolderDisplayPath());
                            // The hidden team-folder segment is replaced with its localized name,
                            // so the unzip path shown matches what the user sees.
                            if (filePath.contains("/.Qtf_TeamFolder")) {
                                filePath = filePath.replace("/.Qtf_TeamFolder", "/" + getString(R.string.accepted_team_folder));
                            }
                                doUnZipFile(finalSelServer, finalPath, filePath, finalServerFile);
                            break;
                        case 16:
                                doStreamingTo(finalSelServer, finalServerFile);
                            break;
                        case 17:
                            FileOperateManager.getInstance(mActivity).RemoteShareNow(mActivity,finalPath,finalServerFile,session);
                            break;

                        case 18:
                            final boolean hasStoragePermission = DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
                            DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {

                                @Override
                                public void onPermissionsGranted() {
                                    if (!hasStoragePermission) {
                                        // Re-runs this same command only when permission was just
                                        // granted. When permission was already held, the callback
                                        // does nothing and the code below carries on directly.
                                        doFileDetailCommand(isFolder, index, command);
                                        SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@5");
                                    }
                                }

                                @Override
                                public void onPermissionsDenied(ArrayList<Integer> list) {
                                    Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission), Toast.LENGTH_LONG).show();
                                }
                            });
                            // Without storage permission the command stops here and resumes from
                            // the grant callback, so the offline step does not run twice.
                            if (!hasStoragePermission) {
                                return;
                            }
                           final boolean isOfflineFileExist = mTransferManager.isFileInfoExist(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,finalSelServer,finalServerFile);
                            if (isOfflineFileExist) {
                                // An existing offline copy prompts to cancel it. Only the Yes
                                // button calls doOfflineBrowsing, passing true because the entry
                                // exists.
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        doOfflineBrowsing(isOfflineFileExist, "NasFileListFragment1", finalSelServer, finalPath, finalServerFile);
                                    }
                                }, null);
                            }else {
                                // When checkFileForOffline returns true, the file is not set for
                                // offline use.
                                if (CommonResource.checkFileForOffline(mActivity, finalServerFile)) {
                                    return;
                                }
                                doOfflineBrowsing(isOfflineFileExist, "NasFileListFragment2", finalSelServer, finalPath, finalServerFile);
                            }
                            break;
                        case 19:
                            doShareTeamFolder(finalSelServer, finalPath, finalServerFile);

                            break;
                        case 20:
                            // destPath is the folder's own path: its name appended to finalPath,
                            // formatted as a directory.
                            final String destPath = SyncUtils.formatDir(SyncUtils.formatPath(finalPath, finalServerFile.getName()));
                            final QCL_FileItem finalFolderItem = new QCL_FileItem(finalServerFile);
                            finalFolderItem.setTargetPath(destPath);
                            // The copy's target path is the folder itself and its name is cleared,
                            // so the offline lookup below matches the folder's own record rather
                            // than an entry inside its parent.
                            finalFolderItem.setName("");
                            final boolean isOfflineExist= mTransferManager.isFileInfoExist(TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD,finalSelServer,finalFolderItem);
                            if (isOfflineExist) {
                                QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.notification_cancel_Title), getString(R.string.cancel_offline_message), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        doOfflineBrowsingByFolder(destPath,isOfflineExist, finalSelServer, new IThreadComplete() {
                                            @Override
                                            public void onCompleted(Object object) {
                                                mIOnListItemListener.onListRefresh(true);
                                                if (mActivity != null) {
                                                    // The toast is posted with runOnUiThread, and
                                                    // mActivity is checked again inside because it can
                                                    // be cleared before the posted block runs.
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (mActivity != null) {
                                                                Toast.makeText(mActivity, mActivity.getString(R.string.cancel_offline_file_success), Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    });
                                                }
                                            }});
                                    }
                                }, null);
                            }else {
                                doOfflineBrowsingByFolder(destPath,isOfflineExist, finalSelServer, new IThreadComplete() {
                                    @Override
                                    public void onCompleted(Object object) {
                                        // The completion result must be a non-null Integer; the
                                        // cast unboxes it, and a null would throw.
                                        int count = (int) object;
                                        if (count > 0 && mActivity != null) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mActivity != null) {
                                                        Toast.makeText(mActivity, getString(R.string.folder_is_empty_do_not_set_offline), Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

    private void doDeleteFile(final String Desfolder, final QCL_FileItem serverFile){
        QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.confrimDelete), getString(R.string.really_delete, serverFile.getName()), false, "", null, R.string.str_yes, R.string.str_no,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					try {
                        // Team-shared folders go through unshare-and-delete. Other types use the
                        // multi-deletion task with one-element lists.
                        if (serverFile.getType().equals(CommonResource.FOLDER_TYPE_TEAM_SHARED)) {
                            doUnshareAndDeleteFolder(Desfolder, serverFile);
                        } else {
                            refreshFlag = true;
                            mNeedRefresh = true;
                            // The three lists are parallel: entry i of names, paths and types
                            // describes the same item.
                            ArrayList<String> multiDeleteNames = new ArrayList<>();
                            multiDeleteNames.add(serverFile.getName());
                            ArrayList<String> multiDeletePaths = new ArrayList<>();
                            multiDeletePaths.add(Desfolder);
                            ArrayList<String> itemTypes = new ArrayList<>();
                            itemTypes.add(serverFile.getType());
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("multiDeletePaths", multiDeletePaths);
                            bundle.putStringArrayList("multiDeleteNames", multiDeleteNames);
                            bundle.putStringArrayList("itemTypes", itemTypes);
                            bundle.putString("display_path", CommonResource.getCurrentExtractFolderPath());
                            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle).execute("doMultipleDeletion");
                        }
					}
					catch (Exception e) {
						DebugLog.log(e);
					}
                }
        	},
            null
        );
    }//doDeleteFile

    private void doCopyFile(final QCL_Server server, final String Desfolder, final QCL_FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        // function 1 selects copy in the folder selector; doMoveFile passes 2 for move.
        intent.putExtra("function", 1).putExtra("filename", serverFile.getName()).putExtra("filepath", Desfolder).putExtra("fileType", serverFile.getType());
        startActivity(intent);
    }

    private void doMoveFile(final QCL_Server server, final String Desfolder, final QCL_FileItem serverFile) {
        Intent intent = new Intent();
        intent.setClass(mActivity, UploadFolderSelectorActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("function", 2).putExtra("filename", serverFile.getName()).putExtra("filepath", Desfolder).putExtra("fileType", serverFile.getType());
        // Started for result with request 4, so onActivityResult marks the list for refresh after
        // a move. Copy uses startActivity and gets no such refresh.
        startActivityForResult(intent, 4);
    }

}
