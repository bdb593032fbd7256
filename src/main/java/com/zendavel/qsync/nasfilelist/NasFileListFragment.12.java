package com.zendavel.qsync.nasfilelist;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qsync.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qsync.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.common.util.CacheParse;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.controller.NasDaemonTaskState;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.teamfolder.TeamFolderDefineValue;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.transferstatus.SyncProcessHelper;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.zendavel.qsync.transferstatus.TransferExTask;
import com.zendavel.qsync.transferstatus.TransferManager;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue;
import com.zendavel.qsync.transferstatus.TransferTaskParam;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class NasFileListFragment extends BaseFileListFragment
		implements
			MultiSelectAdapter.OnFileInfoClickListener, 
			MultiSelectAdapter.OnFileItemClickListener{
	
	public interface doBackgroundOperation{
		void invoke();
	}
	
	private boolean refreshFlag = false;
	
	private StatusUpdateListener mDeleteStatusListener;
	
	public Handler noNetworkHandler;
	public Handler serverRequestFailedHandler;
	public Handler pathExistsHandler;
	public Handler mQuotaLimitExceededHandler;
	public Handler mReadDeleableHandler;

	/**
	 * Runs one named operation off the UI thread. doInBackground only ever invokes the team folder
	 * root listing and returns mTaskFileList, so the other operations are reached only through
	 * mOperationMap lookups by name.
	 */
	private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<QCL_FileItem>>{
		
		private Bundle mBundle = null;
		/**
		 * Keys are the exact strings passed to mOperationMap.get; HashMap.get returns null for any
		 * name not put here.
		 */
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		private ArrayList<QCL_FileItem> mTaskFileList = null;
		/**
		 * Set to 1 only when the server answers with status 4.
		 */
		private int mErrorCode = 0;                // 0 is success ,1 is fail
		private String mCreateNewFolderNameTemp = "";
		private QBW_CommandResultController mCommandResult = new QBW_CommandResultController();
		public BackgroundOperationTask(){
			mOperationMap.put("doDeletePath", new doDeletePath());
			mOperationMap.put("doRenamePath", new doRenamePath());
			mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
			mOperationMap.put("doListItemsInTeamFolderRoot", new doListItemsInTeamFolderRoot());
			mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
		}
		/**
		 * Deletes several items from one folder in a single server call. The bundle's name list
		 * and itemTypes list are read by the same index, so itemTypes must be at least as long as
		 * the name list.
		 */
		private class doMultipleDeletion implements doBackgroundOperation {
			@Override
			public void invoke() {

				try {
					if (mBundle != null) {
						ArrayList<String> multiTargetPathList = mBundle.getStringArrayList("multiDeletePaths");
						ArrayList<String> multiTargetItemNameList = mBundle.getStringArrayList("multiDeleteNames");
						ArrayList<String> itemTypes = mBundle.getStringArrayList("itemTypes");
						String displayPath = mBundle.getString("display_path");
						int status = -1;
						// Only the first path is used as the parent folder for every name. An
						// empty path list throws here, and the catch below only logs it.
						String source = multiTargetPathList.get(0);
						NasDaemonTaskState state = new NasDaemonTaskState();
						state = ListController.multiDelete(session, multiTargetPathList.get(0), multiTargetItemNameList, multiTargetItemNameList.size(),serverRequestFailedHandler);
						status = state.getStatus();
						// Status 1 or 6 means the server accepted the delete. The delete then
						// finishes asynchronously and is tracked by the daemon pid in
						// BackgroundDeleteTask.
						if (status == 4) {
							mErrorCode = 1;
						} else if (status == 1 || status == 6) {
							// The cache file is named by the URL-encoded parent path, e.g.
							// "/home/a" becomes "<cacheDir>/%2Fhome%2Fa".
							CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(source, "UTF-8"));
							BackgroundDeleteTask deleteTask = new BackgroundDeleteTask.Builder()
								.setSession(session)
								.setStartTime(QCL_HelperUtil.getDateTimeNow())
								.setPid(state.getPid())
								.setSource(source)
								.setFileList(multiTargetItemNameList)
								.build();
							BackgroundTaskManager.getInstance().add(deleteTask);
							BackgroundTaskManager.getInstance().setStatusUpdateListener(mDeleteStatusListener, true);
							BackgroundTaskManager.getInstance().startUpdateStatus();
							QCL_Server server = session.getServer();
							SyncFileManager syncFileManager = SyncFileManager.getInstance(mActivity);
							TransferManager mgr = TransferManager.getInstance();
							int size = multiTargetItemNameList.size();
							// Items under this prefix get a local delete queued per item. Items
							// anywhere else only have their offline copies cancelled.
							if (source.startsWith("/home/.Qsync/Mobile/")) {
								for (int i=0;i<size;i++) {
									String name = multiTargetItemNameList.get(i);
									SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, source, name, server, false);
									SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(source, name, server);
									String path = null;
									QCL_FileItem file = new QCL_FileItem();
									String itemType = itemTypes.get(i);
									// A folder is described by its own directory path with an
									// empty name. A file is described by its parent path plus its
									// name.
									if (CommonResource.isFolderType(itemType)) {
										path = SyncUtils.formatPath(source, name);
										path = SyncUtils.formatDir(path);
										file.setTargetPathAndDisplayPath(path, displayPath);
										file.setName("");
									}else {
										path = SyncUtils.formatPath(source, name);
										file.setTargetPathAndDisplayPath(source, displayPath);
										file.setName(name);
									}
									file.setType(itemType);
									// The delete event carries size "0" and the current time, not
									// the item's real values.
									file.setSize("0");
									file.setTime(String.valueOf(System.currentTimeMillis()));
									DebugLog.log("[SYNC] - doMultipleDeletion, path:" + path + name);
									syncFileManager.uploadFileToRemoteFolderSyncDirectory("doMultipleDeletion", mgr, server, path, file, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.DELETE_AT_LOCAL);
								}
							}
							else {
								//multiple offline folder deletion
								SyncFileManager.getInstance(mActivity).doCancelMultipleOffline(multiTargetPathList, multiTargetItemNameList, itemTypes, server, size);
							}
						}
						mOperationMap.get("doListItemsInCurrentPath").invoke();
					}
				} catch (Exception e) {
					DebugLog.log(e);

				}
			}
			
		}
		private class doRenamePath implements doBackgroundOperation {
			@Override
			public void invoke() {
				try {
					if (mBundle != null) {
						String renamePath = mBundle
								.getString("renamePath");
						String originalName = mBundle.getString("renameOldFile");
						String renameName = mBundle.getString("renameNewFile");
						String type = mBundle
								.getString("itemTypes");
						boolean isFolderType = CommonResource
								.isFolderType(type);
						final QCL_Server server = session.getServer();
						// Returns before any server call when a key is missing, so no relist
						// happens.
						if (renamePath == null || originalName == null || renameName == null) {
							return;
						}
						String originalPath = null, changedPath = null;
						if (isFolderType) {							
							// Folder paths go through formatDir so the old and new paths take the
							// directory form used for sync logs.
							originalPath = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, originalName));
							changedPath = SyncUtils.formatDir(SyncUtils.formatPath(renamePath, renameName));
						}else {
							originalPath = SyncUtils.formatPath(renamePath, originalName);
							changedPath = SyncUtils.formatPath(renamePath, renameName);
						}
						// Checked before the rename, while the old name still exists on the
						// server.
						boolean isRemoteFolderSyncDir = SyncFileManager.getInstance(mActivity).shouldHandleLocalEventToRemoteFolderSyncDirectory(server, renamePath);
						final int status = ListController.rename(session, renamePath,
								originalName, renameName,
								serverRequestFailedHandler);
						if (status == 1) {
							if (isRemoteFolderSyncDir) {
								// Remote folder sync directories get an event log entry instead of
								// a rename of offline copies.
								qbox_get_sync_log.Data item = new qbox_get_sync_log.Data(isFolderType, 11, originalPath, changedPath, "", TransferTaskParam.SyncType.FOLDER_SYNC);
								item.setRemoteLogId();
								FolderSyncManager.getInstance(mActivity).insertEventLogToDb("NasFileList.doRenamePath",item,server.getUniqueID());
							}else {
								String result;
								if (isFolderType) {
									result = SyncFileManager.getInstance(mActivity).renameOfflineFolder(renamePath, originalName, renameName, server);
								} else {
									 result = SyncFileManager.getInstance(mActivity).renameOfflineFile(renamePath, originalName, renameName, server);
								}
								QCL_FileItem fileItem = QCL_FileItem.newFileItem(isFolderType, result, SyncUtils.formatPath(isFolderType, renamePath, renameName));
								fileItem.setServerUniqueId(session.getServer().getUniqueID());
								QCL_File file = new QCL_File(mActivity, result);
								if (file.exists()) {
									long size = file.length();
									// Folders always report size "0". Files take the local file
									// length, but only if the local file exists.
									fileItem.setSize(isFolderType ? "0" : String.valueOf(size));
								}
								FileUpdateCenterFragment.LogDisplayAction action = FileUpdateCenterFragment.LogDisplayAction.FILE_RENAMED;
								if (fileItem.isFolderType()) {
									action = FileUpdateCenterFragment.LogDisplayAction.FOLDER_RENAMED;
								}
								TransferExTask.insertLogToFileUpdateCenter(mActivity, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, fileItem, server, 
				        				2, TransferStatusDefineValue.ActionTodo.RENAME, action.ordinal(), TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal());
							}
						}
						// Blocks this worker thread for 3 s before relisting, whatever the status.
						Thread.sleep(3000);
						mOperationMap.get("doListItemsInCurrentPath").invoke();
						// Toast must be shown on the UI thread. Status 4 shows permission denied,
						// and any other status except 1 shows the generic rename failure.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if( status == 4 )
								{
									Toast.makeText(mActivity, getString(R.string.str_permission_denied), Toast.LENGTH_LONG).show();
								}
								else if (status != 1) {
									Toast.makeText(mActivity, getString(R.string.qcl_fail_to_rename), Toast.LENGTH_LONG).show();
								}
							}
						});
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}

		}

		private class doAddFolderInCurrentPath implements doBackgroundOperation{

			@Override
			public void invoke() {
				if(mBundle != null){
					int status=0;
					String addFolderName = mBundle.getString("addFolder");
					String displayPath = mBundle.getString("display_path");
					// Stored before the empty-name check, so an empty or null name is kept too.
					mCreateNewFolderNameTemp = addFolderName;
					if(addFolderName == null || addFolderName.equals("")){
						return;
					}
					String source = CommonResource.getCurrentFolderPath();
					status = ListController.addFolder(session,
							source,
							addFolderName, serverRequestFailedHandler);

					// Status 2 is taken here, so the success branch below is entered only with
					// status 1.
					if (status == 2 || status == 33) {
						pathExistsHandler.sendEmptyMessage(0);
					}
					else if (status == 4)
						mErrorCode = 1;
					else if (status == 9) // 9 : Quota limit exception
						mQuotaLimitExceededHandler.sendEmptyMessage(0);
					else if (status == 46)
						mReadDeleableHandler.sendEmptyMessage(0);
					else if (status == 1 || status == 2) {
						SyncFileManager manager = SyncFileManager.getInstance(mActivity);
						// server is null when there is no session, and that null is passed on to
						// the sync checks.
						QCL_Server server = session != null ? session.getServer() : null;
						TransferManager mgr = TransferManager.getInstance();
						QCL_FileItem fileItem = new QCL_FileItem();
						fileItem.setType(CommonResource.FOLDER_TYPE);
						fileItem.setTargetPathAndDisplayPath(SyncUtils.formatDir(SyncUtils.formatPath(source, addFolderName)), displayPath);
						fileItem.setSize("0");
						fileItem.setName("");
						fileItem.setTime(String.valueOf(System.currentTimeMillis()));
						// A folder is queued as a local mkdir only inside a remote folder sync
						// directory.
						if (manager.shouldHandleLocalEventToRemoteFolderSyncDirectory(server, fileItem.getTargetPath())) {
							SyncFileManager.getInstance(mActivity).uploadFileToRemoteFolderSyncDirectory("addFolder", mgr, server, source, fileItem, TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD, TransferStatusDefineValue.ActionTodo.MKDIR_AT_LOCAL);
						}
					}

					mOperationMap.get("doListItemsInCurrentPath").invoke();
				}	
			}
		}

		private class doListItemsInTeamFolderRoot implements doBackgroundOperation {
			@Override
			public void invoke() {
					// With no network the task returns null instead of a list.
					if (!QCL_NetworkCheck.networkIsAvailable(getActivity())) {
						mTaskFileList = null;
						noNetworkHandler.sendEmptyMessage(0);
					} else if (refreshFlag || "".toString().equals("")) {
									
							int[] listitembound = TeamFolderDefineValue.getListItemBound(1, 500);
							QCL_FileItem item;
							qbox_team_folder teamFolderData = ListController.getTeamFolderList(session, mActivity, QtsFileStationDefineValue.EventType.SHARED, 32, listitembound[0], listitembound[1],mCommandResult);
							setTotal(Integer.valueOf(teamFolderData.getTotal()));
							mTaskFileList = qbox_team_folder
									.transferTeamFolderListToQCL_FileItemList(
											teamFolderData.getTeam_folder(),
											CommonResource.getCurrentFolderPath());
								
							if (mTaskFileList != null && mTaskFileList.size()>0) {
								// The path-to-title map is cleared and rewritten only when the
								// list is non-empty. An empty result leaves the previous map in
								// place.
								SharedPreferences.Editor editPathMap = mActivity.getSharedPreferences(
										"qsync_teamfolderid_map_name", 0).edit();
								editPathMap.clear();
								Iterator<QCL_FileItem> iter = mTaskFileList
										.iterator();
								while (iter.hasNext()) {
									item = iter.next();
									// Keys get a trailing slash, e.g. path "/Team" is stored as
									// "/Team/" with the item's title.
									editPathMap.putString(item.getPath() + "/",
											item.getTitle());
								}
								// commit writes synchronously, which is acceptable here because
								// this runs off the UI thread.
								editPathMap.commit();
							}
					}
		
			}
		}
		/**
		 * Single-item delete. It relists only when the server accepts the delete, unlike
		 * doMultipleDeletion, which relists for every status.
		 */
		@Deprecated
		private class doDeletePath implements doBackgroundOperation {
			
			@Override
			public void invoke() {
				try {
					if (mBundle != null) {
						String deletePath = mBundle.getString("deletePath");
						String deleteFileName = mBundle.getString("deleteFile");
						
						if (deletePath == null || deleteFileName == null) {
							return;
						}
						NasDaemonTaskState state = new NasDaemonTaskState();
						state = ListController.deletePath(session, deletePath, deleteFileName, serverRequestFailedHandler);
						if (state.getStatus() == 1 || state.getStatus() == 6) {
							ArrayList<String> deleteFileList = new ArrayList<String>();
							deleteFileList.add(deleteFileName);
							BackgroundDeleteTask deleteTask = new BackgroundDeleteTask.Builder()
								.setSession(session)
								.setStartTime(QCL_HelperUtil.getDateTimeNow())
								.setPid(state.getPid())
								.setSource(deletePath)
								.setFileList(deleteFileList)
								.setState(state)
								.build();
							BackgroundTaskManager.getInstance().add(deleteTask);
							CacheParse.deleteCache(mActivity.getCacheDir() + "/" + URLEncoder.encode(deletePath, "UTF-8"));
							QCL_Server server = session.getServer();
							// Passes true as the last argument, where doMultipleDeletion passes
							// false for the same call.
							SyncProcessHelper.getInstance(mActivity).removeOfflineFileInfo(true, deletePath, deleteFileName, server, true);
							SyncProcessHelper.getInstance(mActivity).removeSyncedViewInfo(deletePath, deleteFileName, server);
							mOperationMap.get("doListItemsInCurrentPath").invoke();
						}
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}

		}

		@Override
		protected ArrayList<QCL_FileItem> doInBackground(String... arg0) {
			// The String arguments are ignored.
			mOperationMap.get("doListItemsInTeamFolderRoot").invoke();
			return mTaskFileList;
		}

	}
	

}
