package com.zendavel.qsync.transferstatus;
import android.content.Context;

import androidx.annotation.NonNull;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.database.QCL_SyncedViewDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_File;
import com.lanmetro.debugtools.DebugLog;
import java.util.ArrayList;
import org.apache.commons.io.FilenameUtils;

/**
 * Handles renames of synced items in three parts: moving the local file or folder, sending the
 * rename to the NAS, and rewriting the offline-file and synced-view tables to the new path. A
 * missing server id or server gives SUBMIT_ERR_DROP_LOG; no network or an exception gives
 * SUBMIT_ERR_KEEP_LOG.
 */
public class SyncFileManager {

	private Context mContext = null;
	private String mFolderSyncPath = null;
	private String mFolderSyncServer = null;

	/**
	 * Applies a rename to the device. With neither the old nor the new local path present, it
	 * returns true without touching the tables or the monitors. It returns false only when the
	 * table update fails or an exception is thrown.
	 */
	protected boolean renameTaskForLocal(@NonNull QCL_FileItem task, @NonNull QCL_Server targetServer, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType) {
		boolean isFolderType = task.isFolderType();
		String fileLocalPath = SyncUtils.formatPath(isFolderType,task.getDownloadDestPath(), task.getName());
		String newRenameLocalPath = task.getNewLocalPath();
		QCL_File oldFile = new QCL_File(mContext, fileLocalPath);
		QCL_File newFile = new QCL_File(mContext, newRenameLocalPath);
		String targetParentFolderDir;
		String sourceFolderDir;
		String sourceName;
		String targetName;
		if(isFolderType) {
			sourceFolderDir = SyncUtils.getParentFolderDir(fileLocalPath);
			sourceName = SyncUtils.getParentFolderName(fileLocalPath);
			targetParentFolderDir = SyncUtils.getParentFolderDir(newRenameLocalPath);
			targetName = SyncUtils.getParentFolderName(newRenameLocalPath);
		}else{
			// getFullPath keeps the trailing separator, e.g. "/a/b/c.txt" gives "/a/b/" and
			// "c.txt". renameTaskUpdateDb rebuilds the full path by plain concatenation of these
			// parts.
			sourceFolderDir = FilenameUtils.getFullPath(fileLocalPath);
			sourceName = FilenameUtils.getName(fileLocalPath);
			targetParentFolderDir = FilenameUtils.getFullPath(newRenameLocalPath);
			targetName = FilenameUtils.getName(newRenameLocalPath);
		}
		try {
			//check local file
			boolean oldFileExist = oldFile.exists();
			boolean newFileExist = newFile.exists();
			if(!oldFileExist && !newFileExist){
				//local file not exists
				TransferStatusDefineValue.ActionTodo actionTodoValue = TransferStatusDefineValue.ActionTodo.valueOf(task.getActionTodo());
				// Only RENAME_AT_LOCAL does anything when both paths are missing. Any other action
				// is treated as done.
				switch(actionTodoValue) {
					case RENAME_AT_LOCAL:
						downloadIfNewRemotePathExist("renameTaskForLocal", targetServer, isFolderType, newRenameLocalPath, sourceFolderDir, sourceName);
					break;
				}
				return true;
			}else {
				boolean bMove = true;
				// Inside this branch at least one path exists, so this check reduces to moving
				// only while the old path is still there. If only the new path exists, the move
				// has already happened and only the tables are updated.
				if(!fileLocalPath.equals(newRenameLocalPath) && (oldFileExist || !newFileExist)) {
					//move local file
					if(isFolderType) {
						// Only a folder move sets bMove. The results of file moves are ignored, so
						// the table update always runs for files.
						bMove = notTriggerEventMove(oldFile.getPath(), newFile.getPath(), isFolderType);
						DebugLog.log("move directory on local, from:" + oldFile + ", to:" + newFile + ", moveResult:" + bMove);
					}else {
						String sourceExtension = FilenameUtils.getExtension(fileLocalPath);
						String targetExtension = FilenameUtils.getExtension(newRenameLocalPath);
						if (sourceExtension.equalsIgnoreCase(targetExtension)) {
							// move through a temporary name first
							String tempPath = newRenameLocalPath + ".temp";
							QCL_File tempFile = new QCL_File(mContext, tempPath);
							// The file reaches its final name through the new path plus ".temp",
							// e.g. "/x/b.jpg" via "/x/b.jpg.temp".
							notTriggerEventMove(oldFile.getPath(), tempFile.getPath(), isFolderType);
							notTriggerEventMove(tempFile.getPath(), newFile.getPath(), isFolderType);
						}else{
							notTriggerEventMove(oldFile.getPath(), newFile.getPath(), isFolderType);
						}

						DebugLog.log("move file on local, from:" + oldFile + ", to:" + newFile);
					}
				}
				// When a folder move fails, the tables are left alone, but the method still
				// returns true and monitoring restarts.
				if(bMove) {
					//change local table info
					FolderSyncManager.SubmitTaskResult updateDbResult = renameTaskUpdateDb(task.getServerUniqueId(), isFolderType, sourceFolderDir, targetParentFolderDir, sourceName, targetName, TransferStatusDefineValue.ActionTodo.valueOf(task.getActionTodo()), actionTimestamp, folderSyncServerType, null);
					if (updateDbResult != FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
						return false;
					}
					if (isFolderType) {
						downloadIfNewRemotePathExist("renameTaskForLocal-Folder", targetServer, isFolderType, newRenameLocalPath, sourceFolderDir, sourceName);
					}
				}
			}
		}catch(Exception e){
			// Before returning false, the new path is taken off the NAS-side sync action list.
			removeFormattedPathToSyncActionByNasSide(isFolderType, newRenameLocalPath);
			e.printStackTrace();
			return false;
		}
		// Only the success path reaches this point. The early return and all false returns skip
		// restarting the monitors.
		StartMonitorFile(task, true);
		if(isFolderType) {
			StartMonitorDirectory(newRenameLocalPath);
		}
		return true;
	}

	/**
	 * Queues a rename as a transfer item instead of doing it here. Local dirs below
	 * mFolderSyncPath are mapped to NAS dirs to get the old and new remote paths.
	 */
	public FolderSyncManager.SubmitTaskResult requestRenameTask(String serverUniqueId, boolean isFolderType, String targetFolderDir, String targetParentFolderDir, String sourceName, String targetName, TransferStatusDefineValue.ActionTodo actionTodo, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType, TransferTaskParam.TransferTaskListener listener){
		try {
			QCL_Server targetServer;
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			if (serverUniqueId == null || serverUniqueId.isEmpty()) {
				DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			} else {
				targetServer = serverController.getMonitorServer(serverUniqueId, folderSyncServerType.ordinal());
				if (targetServer == null) {
					DebugLog.log("Error @uploadSyncFile, server is null");
					return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
				}
			}
			if( !SyncUtils.isNetworkAvailableWithSetting(mContext)){
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
			}

			String targetPath = SyncUtils.formatPath(isFolderType, targetFolderDir, sourceName);
			String newTargetPath = SyncUtils.formatPath(isFolderType, targetParentFolderDir, targetName);
			String folderSyncNasOldFolderDir = SyncUtils.formatPath(isFolderType, SyncUtils.getFolderSyncNasFolderDir(targetFolderDir, mFolderSyncPath), sourceName);
			String folderSyncNasNewFolderDir = SyncUtils.formatPath(isFolderType, SyncUtils.getFolderSyncNasFolderDir(targetParentFolderDir, mFolderSyncPath), targetName);
			String nasFolderDir = FilenameUtils.getFullPath(folderSyncNasOldFolderDir);
			QCL_FileItem targetItem = null;
			if(isFolderType) {
				// Folders are looked up by their full path with an empty name. Files are looked up
				// by parent dir plus name.
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), folderSyncNasOldFolderDir, "");
			}else {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, sourceName);
			}
			// With no stored record, the item is built from the paths. Its size comes from
			// whichever local file exists, the old one first, so it is right both before and after
			// the local move.
			if(targetItem == null) {
				targetItem = QCL_FileItem.newFileItem(isFolderType, targetPath, folderSyncNasOldFolderDir);
				QCL_File targetFile = new QCL_File(mContext, targetPath);
				QCL_File newTargetFile = new QCL_File(mContext, newTargetPath);
				if (targetFile.exists()) {
					targetItem.setSize(String.valueOf(targetFile.length()));
				} else if (newTargetFile.exists()) {
					targetItem.setSize(String.valueOf(newTargetFile.length()));
				}
			}
			// The new remote path must be absolute; otherwise the log is dropped.
			if(folderSyncNasNewFolderDir == null || !folderSyncNasNewFolderDir.startsWith("/")){
				DebugLog.log("Error move direcotry, at request, newRemotePath:" + folderSyncNasNewFolderDir);
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			}
			//make new item
			targetItem.setNewLocalPath(newTargetPath);
			targetItem.setNewRemotePath(folderSyncNasNewFolderDir);
			targetItem.setServerUniqueId(mFolderSyncServer);
			targetItem.setOriginalPath(targetPath);
			targetItem.setPath(newTargetPath);
			if (isFolderType ) {
				targetItem.setSize("0");
				targetItem.setType("Folder");
			}else{
				targetItem.setExtention(FilenameUtils.getExtension(newTargetPath));
			}
			// The item is always stored as RENAME. The caller's actionTodo goes only into
			// TransferTaskParam and chooses the queue.
			targetItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
			targetItem.setTransferStatus(0);

			TransferStatusDefineValue.TypeCode typeCode;
			// RENAME and MOVE go to the upload queue. Every other action, such as RENAME_AT_LOCAL,
			// goes to the download queue.
			if( actionTodo == TransferStatusDefineValue.ActionTodo.RENAME || actionTodo == TransferStatusDefineValue.ActionTodo.MOVE){
				typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD;
			}else{
				typeCode = TransferStatusDefineValue.TypeCode.TYPE_SYNC_DOWNLOAD;
			}
			return TransferManager.getInstance().addTransferItem(typeCode,new TransferTaskParam("requestRenameTask", actionTodo, targetServer, targetItem, targetItem.getTargetPath(), actionTimestamp, listener));
		}catch(Exception e){
			e.printStackTrace();
			return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
		}
	}

	/**
	 * Rewrites both tables for a rename that has already happened. Dirs are joined to names by
	 * plain concatenation, so both dirs must end with a separator, e.g. "/sdcard/Sync/a/" +
	 * "b.txt". An empty dir gives SUBMIT_ERR_FILE_NOT_EXIST_REMOTE.
	 */
	public FolderSyncManager.SubmitTaskResult renameTaskUpdateDb(String serverUniqueId, boolean isFolderType, String targetFolderDir, String targetParentFolderDir, String sourceName, String targetName, TransferStatusDefineValue.ActionTodo actionTodo, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType, TransferTaskParam.TransferTaskListener listener){
		try {
			QCL_Server targetServer;
			QBW_ServerController serverController = new QBW_ServerController(mContext);
			if (serverUniqueId == null || serverUniqueId.isEmpty()) {
				DebugLog.log("Error @uploadSyncFile, server uniqueID is null");
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			} else {
				targetServer = serverController.getMonitorServer(serverUniqueId, folderSyncServerType.ordinal());
				if (targetServer == null) {
					DebugLog.log("Error @uploadSyncFile, server is null");
					return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
				}
			}
			if( !SyncUtils.isStringNotEmpty(targetFolderDir) || !SyncUtils.isStringNotEmpty(targetParentFolderDir)) {
				DebugLog.log(String.format("oldDir:%s, newDir:%s", targetFolderDir, targetParentFolderDir));
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_FILE_NOT_EXIST_REMOTE;
			}
			String targetPath = targetFolderDir + sourceName;
			String newTargetPath = targetParentFolderDir + targetName;
			QCL_File sourceLocation = new QCL_File(mContext, targetPath);
			//get item
			String nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(targetFolderDir, mFolderSyncPath);
			QCL_FileItem targetItem = null;
			if(isFolderType) {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), SyncUtils.formatDir(nasFolderDir + sourceName), "");
			}else {
				targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, sourceName);
			}
			// If no record matches the path, a lookup with an empty dir and empty name is tried.
			// The log is dropped only when that also finds nothing.
			if(targetItem == null) {
				if(isFolderType) {
					nasFolderDir = SyncUtils.formatDir("");
					targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, "");
				}else {
					nasFolderDir = "";
					targetItem = getOfflineFileInfo(targetServer.getNASUid(), targetServer.getNasUserId(), nasFolderDir, "");
				}
			}
			if(targetItem == null) {//can't find db item
				SyncUtils.genBasicFileItem(true,targetServer,mContext,null,isFolderType,"","","");
				return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_DROP_LOG;
			}
			String targetRemoteFolder = SyncUtils.getFolderSyncNasFolderDir(targetFolderDir, mFolderSyncPath);
			//update item
			targetItem.setServerUniqueId(mFolderSyncServer);
			targetItem.setOriginalPath(targetPath);
			targetItem.setPath(newTargetPath);
			String sourceFolderDir;
			String targetParentFolderPath;
			if (isFolderType ) {
				sourceFolderDir = SyncUtils.formatDir(targetPath);
				targetParentFolderPath = SyncUtils.formatDir(newTargetPath);
				targetItem.setType(CommonResource.FOLDER_TYPE);
				targetItem.setName("");
				targetItem.setDownloadDestPath(sourceFolderDir);
				targetItem.setTargetPath(targetRemoteFolder);
				targetItem.setSize("0");
			}else{
				sourceFolderDir = FilenameUtils.getFullPath(targetPath);
				targetParentFolderPath = FilenameUtils.getFullPath(newTargetPath);
				targetItem.setName(targetName);
				targetItem.setDownloadDestPath(sourceFolderDir);
				targetItem.setTargetPath(targetRemoteFolder);
				targetItem.setExtention(FilenameUtils.getExtension(targetParentFolderPath));
				if (sourceLocation.exists()) {
					targetItem.setSize(String.valueOf(sourceLocation.length()));
				}
			}
			targetItem.setActionTodo(String.valueOf(TransferStatusDefineValue.ActionTodo.RENAME));
			targetItem.setTransferStatus(102);
			// Paths are made relative to the sync root, e.g. root "/sdcard/Sync/" and dir
			// "/sdcard/Sync/a/b/" give "a/b/".
			String sourceFolderRelativelyPath = sourceFolderDir.replace(mFolderSyncPath,"");
			String sourceParentFolderRelativelyPath = targetParentFolderPath.replace(mFolderSyncPath,"");

			// Built from the new parent, e.g. "c/d/" gives "/home/.Qsync/Mobile/c/d/".
			String parentPath = "/home/.Qsync/Mobile/"+ sourceParentFolderRelativelyPath;
			//***update OfflineFileInfoTable
			QCL_OfflineFileInfoDatabaseManager offlineFileInfoTable = new QCL_OfflineFileInfoDatabaseManager(mContext);
			int dbResult = 0;
			if(isFolderType) {
				// A folder rename passes relative dirs. A file rename passes absolute local dirs
				// plus names.
				dbResult = offlineFileInfoTable.renameDirectory(mFolderSyncServer, parentPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath,QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}else{
				dbResult = offlineFileInfoTable.renameFile(mFolderSyncServer, parentPath, sourceFolderDir, targetParentFolderPath, sourceName, targetName, QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}
			// The table is reorganized only when rows changed; folders pass an empty name. Row
			// counts never change the returned result.
			if(dbResult > 0){
				// reorganize table
				String reorganizedName = ( isFolderType == true ? "" : targetName);
				offlineFileInfoTable.reOrganizeTable(parentPath, reorganizedName, serverUniqueId, targetServer.getNASUid(), targetServer.getNasUserId());
			}
			DebugLog.log("[Rename] OfflineFileInfoTable dbResult :" + dbResult);
			//***update syncViewInfoTable
			QCL_SyncedViewDatabaseManager syncedViewInfoTable = new QCL_SyncedViewDatabaseManager(mContext);
			// The same rename is applied to the synced-view table so that both tables agree.
			// dbResult is reused, so the first count only guards the first reorganize.
			if(isFolderType) {
				dbResult = syncedViewInfoTable.renameDirectory(mFolderSyncServer, parentPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath, sourceFolderRelativelyPath, sourceParentFolderRelativelyPath,QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}else{
				dbResult = syncedViewInfoTable.renameFile(mFolderSyncServer, parentPath, sourceFolderDir, targetParentFolderPath, sourceName, targetName, QCL_OfflineFileInfoDatabaseManager.SyncType.FOLDER_SYNC);
			}
			if(dbResult > 0){
				// reorganize table
				String reorganizedName = ( isFolderType == true ? "" : targetName);
				syncedViewInfoTable.reOrganizeTable(parentPath, reorganizedName, serverUniqueId, targetServer.getNASUid(), targetServer.getNasUserId());
			}
			DebugLog.log("[Rename] syncedViewInfoTable dbResult :" + dbResult);
		}catch(Exception e){
			e.printStackTrace();
			return FolderSyncManager.SubmitTaskResult.SUBMIT_ERR_KEEP_LOG;
		}
		return FolderSyncManager.SubmitTaskResult.SUBMIT_OK;

	}

	/**
	 * Renames on the NAS, first setting up the session manager singleton if it is not yet set up.
	 * Returns true only when the NAS rename returns 1, or the source is missing on the NAS, and
	 * the table update then succeeds.
	 */
	protected boolean renameTask(QCL_Server server, QCL_FileItem task, long actionTimestamp, TransferTaskParam.SyncType folderSyncServerType){
		
		if(!QBW_SessionManager.getSingletonObject().isInited()){
			QBW_SessionManagerConfiguration sessionManagerConfig =  new QBW_SessionManagerConfiguration.Builder(mContext).setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build();
			QBW_SessionManager.getSingletonObject().init(sessionManagerConfig);
		}
		QBW_CommandResultController commandResultController = new QBW_CommandResultController();
		QCL_Session session = QBW_SessionManager.acquireSingletonObject().acquireSession(server,true, commandResultController);
		
		// Without a session or sid, only the error code is logged and nothing is changed.
		if(session != null && !session.getSid().isEmpty()){
			//do the task
			boolean isFolderType = task.isFolderType();
			String fileRemotePath = SyncUtils.formatPath(isFolderType,task.getTargetPath(),task.getName());
			String newRenameRemotePath = task.getNewRemotePath();
			String fileLocalPath = SyncUtils.formatPath(isFolderType,task.getDownloadDestPath(), task.getName());
			String newRenameLocalPath = task.getNewLocalPath();
			String sourceFolderDir;
			String targetParentFolderDir;
			String sourceName;
			String targetName;
			String sourceLocalFolderDir;
			String targetLocalParentFolderDir;
			if(isFolderType) {
				sourceFolderDir = SyncUtils.getParentFolderDir(fileRemotePath);
				sourceName = SyncUtils.getParentFolderName(fileRemotePath);
				targetParentFolderDir = SyncUtils.getParentFolderDir(newRenameRemotePath);
				targetName = SyncUtils.getParentFolderName(newRenameRemotePath);
				sourceLocalFolderDir = SyncUtils.getParentFolderDir(fileLocalPath);
				targetLocalParentFolderDir = SyncUtils.getParentFolderDir(newRenameLocalPath);
			}else{
				sourceFolderDir = FilenameUtils.getFullPath(fileRemotePath);
				sourceName = FilenameUtils.getName(fileRemotePath);
				targetParentFolderDir = FilenameUtils.getFullPath(newRenameRemotePath);
				targetName = FilenameUtils.getName(newRenameRemotePath);
				sourceLocalFolderDir = FilenameUtils.getFullPath(fileLocalPath);
				targetLocalParentFolderDir = FilenameUtils.getFullPath(newRenameLocalPath);
			}
			//do rename
			int status [] = new int[1];
			// status is a one-element out array filled by getNasFileInfo. Any value other than 3
			// or 2 leaves returnValueBool at -1, so the method returns false.
			SyncProcessHelper.getInstance(mContext).getNasFileInfo(isFolderType,sourceFolderDir, sourceName,session, status,null);
			boolean haveSyncCloudLog = false;
			int returnValueBool = -1;
			// status 3: file exists on NAS, status 2: file not found on NAS
			if(status[0] == 3){
				int returnValue = ListController.rename(session,targetParentFolderDir,sourceName,targetName,null);
				DebugLog.log("[Rename] command result:" + returnValue );
				if(returnValue == 1) {
					returnValueBool = 1;
					if (isFolderType) {//rename folder work around
						QCL_OfflineFileInfoDatabaseManager offlineFileInfoTable = new QCL_OfflineFileInfoDatabaseManager(mContext);
						// When earlier upload failures are recorded under the old target path, an
						// event log entry is inserted for every file and folder under the renamed
						// local folder.
						long retryFileCount = offlineFileInfoTable.itemFailCount(server.getUniqueID(),task.getTargetPath(),TransferStatusDefineValue.ActionTodo.UPLOAD.toString() ,3);
						if (retryFileCount > 0) {
							ArrayList<String> fileList = new ArrayList<String>();
							QCL_File targetFolder = new QCL_File(mContext,newRenameLocalPath);
							getLocalFolderItemRecursive(fileList, targetFolder);
							for (String filePath:fileList) {
								//insert log
								String nasFolderDir = SyncUtils.getFolderSyncNasFolderDir(filePath, mFolderSyncPath);
								boolean isFolder =  SyncUtils.isDirectoryByPath(filePath);
								qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolder,14,"",nasFolderDir, filePath, TransferTaskParam.SyncType.FOLDER_SYNC);
								FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask.for.folder", data, task.getServerUniqueId());
							}
							haveSyncCloudLog = true;
						}
					}
				}
			}else if(status[0] == 2){
				//insert log
				qbox_get_sync_log.Data data = new qbox_get_sync_log.Data(isFolderType,14,"",SyncUtils.formatPath(isFolderType,targetParentFolderDir,targetName), newRenameLocalPath, TransferTaskParam.SyncType.FOLDER_SYNC);
				FolderSyncManager.getInstance(mContext).insertEventLogToDb("renameTask", data, task.getServerUniqueId());
				returnValueBool = 1;
				haveSyncCloudLog = true;
			}

			if(returnValueBool == 1){//	 update DB
				// The table update runs before the cleanup below, but its result is checked only
				// after it, so the cleanup runs even when the update fails.
				FolderSyncManager.SubmitTaskResult updateDbResult = renameTaskUpdateDb(task.getServerUniqueId(), isFolderType, sourceLocalFolderDir, targetLocalParentFolderDir, sourceName, targetName, TransferStatusDefineValue.ActionTodo.valueOf(task.getActionTodo()), actionTimestamp, folderSyncServerType, null);
				if( haveSyncCloudLog ){
					QCL_FileItem fileItem = new QCL_FileItem();
					fileItem.setDownloadDestPath(FilenameUtils.getFullPath(fileLocalPath));
					fileItem.setName(FilenameUtils.getName(fileLocalPath));
					fileItem.setType(isFolderType ? CommonResource.FOLDER_TYPE : "");
					// The records for the old path are removed only if the old local path no
					// longer exists.
					if(!(new QCL_File(mContext, fileLocalPath)).exists()) {
						SyncProcessHelper.getInstance(mContext).removeAllFileInfoByLocal(fileItem, server);
					}
				}
				if (updateDbResult != FolderSyncManager.SubmitTaskResult.SUBMIT_OK) {
					DebugLog.log("renameTask update db fail");
					return false;
				}
			}
			return returnValueBool == 1;
		}else{
			DebugLog.log("get session fail, errorCode:" + commandResultController.getErrorCode());
		}
		return false;
	}
}
