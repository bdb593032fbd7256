package com.zendavel.qsync.transferstatus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileObserver;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.NotificationMgr;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.common.library.sdcard.QCL_FileUtils;
import com.lanmetro.debugtools.DebugLog;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;
import org.apache.commons.io.FilenameUtils;

public class SyncFileManager 
{
	/**
	 * Tracks one FileObserver and the file item it watches. isFolderSync marks whether the item
	 * came from folder sync.
	 */
	private class FileObserverItem
	{
		boolean isWatching = false;
		boolean isFolderSync = false;
		FileObserver mSingleFileObserver;		
		QCL_FileItem mFileItem;
			
		public FileObserverItem(FileObserver inSingleFileObserver, QCL_FileItem inFileItem, boolean syncFolder)
		{
			mSingleFileObserver = inSingleFileObserver;
			mFileItem = inFileItem;
			// A new item always starts as watching. Only setWatching turns it off.
			isWatching = true;
			isFolderSync = syncFolder;
		}
		/**
		 * This returns the local download destination, not the NAS target path.
		 */
		public String getPathDir()
		{
			return mFileItem.getDownloadDestPath();
		}
		public String getPathFileName()
		{
			return mFileItem.getName();
		}
		public boolean isWatching() 
		{
			return isWatching;
		}
		public void setWatching(boolean isWatching) 
		{
			this.isWatching = isWatching;
		}		
	}//end of class FileObserverItem	
		
	/**
	 * Worker that runs one folder sync action per thread, picked by mTaskType: 1 starts sync, 2
	 * stops it, 3 rescans. Any exception is logged and swallowed, so callers learn the outcome
	 * only through mISetStartFolderSync or the stored preference.
	 */
	private class FolderSyncTask extends Thread
	{
		private int mTaskType;
		private String mServerUniqueId = null;
		private String mFolderSyncPath = null;
		private boolean mFirstRun = false;
		private OnSetFolderSync mOnSetFolderSync = null;
		private boolean mIsDeleteAllFolderSyncFlag = false;
		private QBU_ProgressDialog mQBU_ProgressDialog = null;
				
		@Override
		public void run() {
			super.run();
			// Rescan is blocked for the whole run. The finally block always sets it back to true,
			// including after the early break on a failed mkdir and after any caught exception
			// such as a null server.
			mIsCanRescanFolderSync = false;
			try
			{
				switch(mTaskType)
				{
				case 1:
				{
					QCL_File inputFile = new QCL_File(mContext, mFolderSyncPath);
					QCL_File inputFileParent = (QCL_File)inputFile.getParentFile();
					if(!inputFile.exists()) {
						try {	
							QCL_FileUtils.forceMkdir(inputFile);
						} catch (IOException e) {
							e.printStackTrace();		
							DebugLog.log("FOLDER_SYNC_START error, path not found");
							// This break leaves the switch, not the try. No observer is started
							// and no callback fires, but the finally block still runs.
							break;
						}
					}
					//check folderSync equals first time
					if(mFirstRun)
					{
						//create foldersync_flag on the NAS
						createFolderSyncFlagOnNas();
						// An existing dialog is reused rather than replaced. It is terminated and
						// nulled after the compare, so the next run builds a fresh one.
						if(mQBU_ProgressDialog == null)
						{
							mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
							mQBU_ProgressDialog.setDialogParam(
									mContext.getString(R.string.start_prepare_sync), 
									mContext.getString(R.string.qbu_start), 
									true, true, true, 90101, R.drawable.ic_launcher_qsync, R.string.hide, null, 0,
									null, 0, null, null);
							mQBU_ProgressDialog.show();
						}
						QBW_ServerController cntlr = new QBW_ServerController(mContext);
						QCL_Server server = cntlr.getServer(mFolderSyncServer);
						// The old init-sync compare files are deleted before new ones are created,
						// so the compare below only sees this scan's snapshot.
						DetectFileChange.getInstance(mContext).deleteCompareFileForInitSync();	
						DetectFileChange.getInstance(mContext).createCompareFileForInitSync(mFolderSyncPath, server.getUniqueID(), "/home/.Qsync/Mobile/", "/.initsync", "");
						QBW_CommandResultController cmdController = new QBW_CommandResultController();
						QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, cmdController);
						// The NAS listing is written into the current file list only when a
						// session with a non-empty sid was acquired. Otherwise the compare runs
						// without a fresh remote listing.
						if (session != null && session.getSid().length() > 0)
						{
							String nasSyncFolder = SyncUtils.formatDirNoEndSeparator("/home/.Qsync/Mobile/");
							doParseNasFolderRecursive(session, nasSyncFolder, 
									nasSyncFolder, DetectFileChange.getInstance(mContext).getResultPath("/.initsync", "/.currentFileList"));								
						}
						String mLocalLodDir = SyncUtils.getFolderSyncLocalDir("/home/.Qsync/Mobile/", mFolderSyncPath);
						//quick insert
						qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(true, 
								12, "",
								"/home/.Qsync/Mobile/", 
								mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
						
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("FolderSyncTask.Mkdir", dataItem,mFolderSyncServer);
						// An array is used because the anonymous listener cannot assign a captured
						// local. Slot 0 holds added files, slot 1 deleted files and slot 2
						// modified files. Folders are never counted.
						int[] fileCount ={0, 0, 0};
						DetectFileChange.getInstance(mContext).doCompare(DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, null, "/.initsync", "", new DetectFileChange.IDetectFileChangeListener() {							
							
							@Override
							public void onFileAdded(Set<String> addedFiles, Hashtable<String, String> currentFileItems) {
								// Each callback resets its own slot before counting, so a repeated
								// call replaces the count instead of adding to it. Items rejected
								// by getSkipFileFilter are neither counted nor logged.
								if ( null!=addedFiles ){
									fileCount[0] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : addedFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[0] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										// When the listing has no size for the item, the size is
										// logged as "0".
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileAdded", insertList,mFolderSyncServer);
								}
							}
							
							@Override
							public void onFileDeleted(Set<String> deletedFiles, Hashtable<String, String> currentFileItems) {
								if ( null!=deletedFiles ){
									fileCount[1] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : deletedFiles){
										if(getSkipFileFilter(item)) continue;
										QCL_File deleteFile = new QCL_File(mContext, item);
										// A path reported as deleted but still present locally is
										// skipped. It is not counted and not logged as a delete.
										if(deleteFile.exists()){
											DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", item, 3));
											continue;
										}
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[1] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												14, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileDeleted", insertList,mFolderSyncServer);
								}
							}
							
							@Override
							public void onFileModified(Set<String> modFiles, Hashtable<String, String> oldFileItems, Hashtable<String, String> currentFileItems) {
								if ( null!=modFiles ){
									fileCount[2] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : modFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[2] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("SyncStartFileMod", insertList,mFolderSyncServer);
								}
								
							}
							
							@Override
							public void onFileUpload(Set<String> uploadFiles, Hashtable<String, String> oldFileItems) {
							}
							
							@Override
							public void onFileIdentical(Set<String> uploadFiles,
									Hashtable<String, String> lastModifyItems,
									Hashtable<String, String> timeItems,
									Hashtable<String, String> sizeItems,
									Hashtable<String, String> addTimeItems) {
								// Each identical item is stored as an upload that already has
								// transfer status 2. It is written to the transfer table and the
								// synced view, and its time and size are updated.
								if ( null!=uploadFiles ){
									SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									for(String item : uploadFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										QCL_FileItem fileItem = SyncUtils.genBasicFileItem(true, server, 
												mContext, null, isFolder, item, mLocalLodDir, "");
										String insertTime = String.valueOf(System.currentTimeMillis());
										String actionToDo = String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD);
										fileItem.setInsertTime(insertTime);
										fileItem.setActionTodo(actionToDo);
										fileItem.setTransferStatus(2);
										// Time precedence is timeItems, then addTimeItems, then
										// lastModifyItems converted from Linux file time. If none
										// has the item, the time from genBasicFileItem is kept.
										if(null != timeItems.get(item)){	
											fileItem.setTime(String.valueOf(timeItems.get(item)));
										}else if(null != addTimeItems.get(item)) {
											fileItem.setTime(addTimeItems.get(item));
										}else if(null != lastModifyItems.get(item)) {
											fileItem.setTime(String.valueOf(SyncUtils.transferLinuxFileTimeToTimestamp(lastModifyItems.get(item))));
										}
										if(null != sizeItems.get(item)){	
											fileItem.setSize(sizeItems.get(item));
										}	
										QCL_File localFile = new QCL_File(mContext, item);
										// The local modify time is set only when the file exists.
										// Otherwise the value passed to updateTableTimeAndSize is
										// whatever genBasicFileItem set.
										if(localFile.exists()){
											fileItem.setLocalLastModifyTime(String.valueOf(localFile.lastModified()));
										}
										helper.insertFileItemIntoDb(mContext,server, fileItem, 
												TransferTaskParam.SyncType.FOLDER_SYNC, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
										helper.insertFileItemToSyncedView(mContext,server, fileItem,TransferTaskParam.SyncType.FOLDER_SYNC);
										helper.updateTableTimeAndSize(mContext, server, fileItem, fileItem.getLocalLastModifyTime());
									}
								}
								
							}
						}
						);
						// If compare throws before this line, the dialog is never terminated.
						mQBU_ProgressDialog.setDialogTerminated();
						mQBU_ProgressDialog = null;
						// The completion notice is shown only when no files were added, deleted or
						// modified. Folder-only changes still count as zero.
						if(fileCount[0]+fileCount[1]+fileCount[2] == 0)
						{
							NotificationMgr.getInstance().showTransferNotification(mContext, 5664770, null, mContext.getString(R.string.str_synchronization_completed), R.drawable.ic_cab_done_mtrl_alpha, false);
						}
					}					
					QCL_FileItem startSyncItem = QCL_FileItem.valueOf(inputFile);	
					// The observer thread starts before the directory monitor below is registered,
					// for every start run, first or not.
					FolderObserverThread thread = new FolderObserverThread(inputFile, inputFileParent, mServerUniqueId, mFolderSyncPath);
					thread.start();
					
					
					startSyncItem = QCL_FileItem.valueOf(inputFile);
					if ( inputFile.isDirectory() ) {
						
						startSyncItem.setType(CommonResource.FOLDER_TYPE);
						// The empty name and the dest path ending in "/" make this item stand for
						// the whole folder, mapped to the NAS root "/home/.Qsync/Mobile/".
						startSyncItem.setName("");						
						startSyncItem.setTargetPath("/home/.Qsync/Mobile/");
						startSyncItem.setServerUniqueId(mServerUniqueId);
						startSyncItem.setDownloadDestPath(inputFile.getPath()+"/");					
						StartMonitorFile(startSyncItem, true);
					}
					
					FileObserverItem check_item = null;
					// A monitor is confirmed by matching NAS file hash codes. If no entry matches,
					// check_item stays null and a first run is logged as failed.
					for(FileObserverItem item:mObserverSet.values())
					{	
						if(SystemConfig.getNasFileHashCode(item.mFileItem) == SystemConfig.getNasFileHashCode(startSyncItem))
						{
							check_item = item;							
							break;
						}
					}
					
					if(mFirstRun)
					{
						if(check_item != null)//observer on success
						{
							SharedPreferences sharedPreferences = mContext.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
							// commit() writes synchronously, so the flag is on disk before the
							// callback below runs. The flag is set only on a first run whose
							// monitor was found.
							sharedPreferences.edit().putBoolean("folder_sync_init_scan_ok", true).commit();
							DebugLog.log("FOLDER_SYNC_START success onEvent, path:"+mFolderSyncPath);
						}
						else
						{
							DebugLog.log("FOLDER_SYNC_START fail onEvent, path:"+mFolderSyncPath);
						}
						
					}					
					
					// The callback fires on every path that reaches this point, even a failed
					// monitor. It does not fire after the mkdir break.
					if(mISetStartFolderSync != null)
						mISetStartFolderSync.onStopFinish(mServerUniqueId, mFolderSyncPath, mIsDeleteAllFolderSyncFlag);	
				
				}break;
				case 2:
				{
					mIsFolderSyncEnable = false;
					mIsCanRescanFolderSync = false;
					// The enable and rescan flags are cleared before stopping. Path and server are
					// reset to "" only after StopMonitorFolderSync returns, so the stop still sees
					// them.
					StopMonitorFolderSync(mOnSetFolderSync, mIsDeleteAllFolderSyncFlag);
					mFolderSyncPath = "";
					mFolderSyncServer = "";
				
				}break;
				case 3:
				{
					QCL_File inputFile = new QCL_File(mContext, mFolderSyncPath);
					QCL_File inputFileParent = (QCL_File)inputFile.getParentFile();
					if(!inputFile.exists()) {
						try {	
							QCL_FileUtils.forceMkdir(inputFile);
						} catch (IOException e) {
							e.printStackTrace();		
							DebugLog.log("FOLDER_SYNC_START error, path not found");
							break;
						}
					}
						// A rescan always recreates the NAS flag and rebuilds the listing,
						// whatever mFirstRun holds.
						createFolderSyncFlagOnNas();
						if(mQBU_ProgressDialog == null)
						{
							mQBU_ProgressDialog = new QBU_ProgressDialog(mContext);
							mQBU_ProgressDialog.setDialogParam(
								mContext.getString(R.string.start_prepare_sync), 
								mContext.getString(R.string.qbu_start), 
								true, true, true, 90101, R.drawable.ic_launcher_qsync, R.string.hide, null, 0,
								null, 0, null, null);
							mQBU_ProgressDialog.show();
						}
						QBW_ServerController cntlr = new QBW_ServerController(mContext);
						QCL_Server server = cntlr.getServer(mFolderSyncServer);
						// The server id is kept here for the onStopFinish call below, instead of
						// passing mServerUniqueId as the start path does.
						String server_id_temp = server.getUniqueID();
						// Rescan results use their own "/.resync" compare files, apart from the
						// "/.initsync" set used by the first start.
						DetectFileChange.getInstance(mContext).deleteCompareFile("/.resync", "");
						DetectFileChange.getInstance(mContext).createCompareFileForInitSync(mFolderSyncPath, server.getUniqueID(), "/home/.Qsync/Mobile/", "/.resync", "");
						QBW_CommandResultController cmdController = new QBW_CommandResultController();
						QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(server, cmdController);
						if (session != null && session.getSid().length() > 0)
						{
							String nasSyncFolder = SyncUtils.formatDirNoEndSeparator("/home/.Qsync/Mobile/");
							doParseNasFolderRecursive(session, nasSyncFolder, 
									nasSyncFolder, DetectFileChange.getInstance(mContext).getResultPath("/.resync", "/.currentFileList"));
						}
						String mLocalLodDir = SyncUtils.getFolderSyncLocalDir("/home/.Qsync/Mobile/", mFolderSyncPath);
						//quick insert
						qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(true, 
								12, "",
								"/home/.Qsync/Mobile/", 
								mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
						
						FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReFolderSyncTask.Mkdir", dataItem,mFolderSyncServer);
						int[] fileCount ={0, 0, 0};
						DetectFileChange.getInstance(mContext).doCompare(DetectFileChange.CompareType.BY_KEEP_TIME_AND_SIZE, null, "/.resync", "", new DetectFileChange.IDetectFileChangeListener() {							
							
							@Override
							public void onFileAdded(Set<String> addedFiles, Hashtable<String, String> currentFileItems) {
								if ( null!=addedFiles ){
									fileCount[0] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : addedFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[0] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileAdded", insertList,mFolderSyncServer);
								}
								
							}
							
							@Override
							public void onFileDeleted(Set<String> deletedFiles, Hashtable<String, String> currentFileItems) {
								if ( null!=deletedFiles ){
									fileCount[1] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : deletedFiles){
										if(getSkipFileFilter(item)) continue;

										QCL_File deleteFile = new QCL_File(mContext, item);
										if(deleteFile.exists()){
											DebugLog.log(String.format("File %s still exist, do not add to delete log - (%d)", item, 4));
											continue;
										}										
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[1] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												14, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileDeleted", insertList,mFolderSyncServer);
								}
							}
							
							@Override
							public void onFileModified(Set<String> modFiles, Hashtable<String, String> oldFileItems, Hashtable<String, String> currentFileItems) {
								if ( null!=modFiles ){
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									fileCount[2] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									for(String item : modFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[2] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										String oldFileModifyTime = "";
										if(null != currentFileItems.get(item))
										{
											fileSize = currentFileItems.get(item);
										}
										if(null != oldFileItems.get(item))
										{
											oldFileModifyTime = oldFileItems.get(item);
										}
										QCL_FileItem currentFileItem = SyncUtils.genBasicFileItem(true, server, 
												mContext, null, isFolder, item, mLocalLodDir, "");
											// A modified item is skipped when its generated time
											// equals the old recorded time and its size equals the
											// current size. Such an entry is counted but not
											// logged.
											if(currentFileItem != null &&
													currentFileItem.getTime().equals(oldFileModifyTime) &&
													currentFileItem.getSize().equals(fileSize)){
												continue;
											}
																				
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												4, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setRemoteLogId();
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileMod", insertList,mFolderSyncServer);
								}								
							}
							
							@Override
							public void onFileUpload(Set<String> uploadFiles, Hashtable<String, String> oldFileItems) {
								// This callback writes fileCount slot 0, the same slot used by
								// onFileAdded.
								if ( null!=uploadFiles ){
									fileCount[0] = 0;
									ArrayList<qbox_get_sync_log.Data> insertList = new ArrayList<qbox_get_sync_log.Data>();
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									QCL_SyncedViewDatabaseManager svdbm = new QCL_SyncedViewDatabaseManager(mContext);
									for(String item : uploadFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										if(!isFolder)
										{
											fileCount[0] ++;
										}
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										String fileSize = "0";
										if(null != oldFileItems.get(item))
										{
											fileSize = oldFileItems.get(item);
										}
										
										// The path is split into directory and name for the
										// synced-view delete. For example,
										// "/home/.Qsync/Mobile/a/b.txt" gives path
										// "/home/.Qsync/Mobile/a/" and name "b.txt".
										String targetPath = item;
										String server_uid = server.getUniqueID();
										String nas_uid = server.getNASUid();
										String nas_user_id = server.getNasUserId();
										String path = FilenameUtils.getFullPath(targetPath);
										String name = FilenameUtils.getName(targetPath);
										svdbm.delete(server_uid, nas_uid, nas_user_id, path, name);
										//quick insert
										qbox_get_sync_log.Data dataItem = new qbox_get_sync_log.Data(isFolder, 
												14, "",
												item, 
												mLocalLodDir, TransferTaskParam.SyncType.FOLDER_SYNC);
										dataItem.setFileSize(fileSize);
										insertList.add(dataItem);
									}
									// The database manager is closed only after the loop finishes.
									// An exception inside the loop skips this close.
									svdbm.close();
									FolderSyncManager.getInstance(mContext).insertEventLogToDb("ReSyncStartFileUpload", insertList,mFolderSyncServer);
								}
								
							}
							
							@Override
							public void onFileIdentical(Set<String> uploadFiles,
									Hashtable<String, String> lastModifyItems,
									Hashtable<String, String> timeItems,
									Hashtable<String, String> sizeItems,
									Hashtable<String, String> addTimeItems) {
								if ( null!=uploadFiles ){
									SyncProcessHelper helper = SyncProcessHelper.getInstance(mContext);
									QBW_ServerController cntlr = new QBW_ServerController(mContext);
									QCL_Server server = cntlr.getMonitorServer(mFolderSyncServer, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal());
									for(String item : uploadFiles){
										if(getSkipFileFilter(item)) continue;
										boolean isFolder = SyncUtils.isDirectoryByPath(item);
										
										String mLocalLodDir = SyncUtils.getFolderSyncLocalDir(item, mFolderSyncPath);
										QCL_FileItem fileItem = SyncUtils.genBasicFileItem(true, server, 
												mContext, null, isFolder, item, mLocalLodDir, "");
										String insertTime = String.valueOf(System.currentTimeMillis());
										String actionToDo = String.valueOf(TransferStatusDefineValue.ActionTodo.UPLOAD);
										fileItem.setInsertTime(insertTime);
										fileItem.setActionTodo(actionToDo);
										fileItem.setTransferStatus(2);
										if(null != timeItems.get(item)){	
											fileItem.setTime(String.valueOf(timeItems.get(item)));
										}else if(null != addTimeItems.get(item)) {
											fileItem.setTime(addTimeItems.get(item));
										}else if(null != lastModifyItems.get(item)) {
											fileItem.setTime(String.valueOf(SyncUtils.transferLinuxFileTimeToTimestamp(lastModifyItems.get(item))));
										}
										if(null != sizeItems.get(item)){	
											fileItem.setSize(sizeItems.get(item));
										}	
										helper.insertFileItemIntoDb(mContext,server, fileItem, 
												TransferTaskParam.SyncType.FOLDER_SYNC, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
										helper.insertFileItemToSyncedView(mContext,server, fileItem,TransferTaskParam.SyncType.FOLDER_SYNC);
										helper.updateTableTimeAndSize(mContext, server, fileItem, fileItem.getLocalLastModifyTime());
									}
								}
								
							}
						});
						mQBU_ProgressDialog.setDialogTerminated();
						mQBU_ProgressDialog = null;
						if(fileCount[0]+fileCount[1]+fileCount[2] == 0)
						{
							NotificationMgr.getInstance().showTransferNotification(mContext, 5664770, null, mContext.getString(R.string.str_synchronization_completed), R.drawable.ic_cab_done_mtrl_alpha, false);
						}
					// Rescan is re-enabled before the callback and before the observer thread
					// starts. The finally block sets it to true again anyway.
					mIsCanRescanFolderSync = true;
					if(mISetStartFolderSync != null)
						mISetStartFolderSync.onStopFinish(server_id_temp, mFolderSyncPath, mIsDeleteAllFolderSyncFlag);	
					// Unlike start, a rescan starts the observer thread only after the compare and
					// the callback, and it does not call StartMonitorFile.
					FolderObserverThread thread = new FolderObserverThread(inputFile, inputFileParent, mServerUniqueId, mFolderSyncPath);
					thread.start();
				}break;
				}				
			}catch(Exception e)
			{
				DebugLog.log(e);
			}
			finally
			{
				mIsCanRescanFolderSync = true;
			}	
		}
	}
	
	private Context mContext = null;
	/**
	 * Observers keyed by string. Lookups in FolderSyncTask scan the values by NAS file hash code,
	 * not by key.
	 */
	private Hashtable<String, FileObserverItem> mObserverSet = null;
	/**
	 * False while a FolderSyncTask is running. It is set back to true when each run ends.
	 */
	private boolean  mIsCanRescanFolderSync = true;
	private boolean  mIsFolderSyncEnable = false;
	private String mFolderSyncPath = null;
	private String mFolderSyncServer = null;
	private OnSetFolderSync mISetStartFolderSync = null;
}
