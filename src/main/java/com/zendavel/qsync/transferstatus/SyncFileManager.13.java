package com.zendavel.qsync.transferstatus;
import android.content.Context;
import android.os.FileObserver;
import android.os.Message;
import com.zendavel.qsync.QsyncAnnotation;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.jsonTypeRef.qbox_get_sync_log;
import com.zendavel.qsync.nasfilelist.FolderSyncManager;
import com.lanmetro.base.ui.widget.dialog.QBU_ProgressDialog;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_StorageHelper;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import org.apache.commons.io.FilenameUtils;

/**
 * Tracks local file changes for folder sync and offline browse. Observer items are keyed in
 * mObserverSet by full path, and the mEventMove* fields pair each MOVED_FROM with the MOVED_TO
 * that follows it.
 */
public class SyncFileManager {
	private Context mContext = null;
	private Hashtable<String, FileObserverItem> mObserverSet = null;
	private String mFolderSyncPath = null;
	private String mFolderSyncServer = null;
	private String mEventMoveFromPath = null;
	private HashSet<String> mEventMoveFromSet = new HashSet<String>();
	private String mEventMoveFromDir = null;

	public static interface OnSetFolderSync {
		public void onStopFinish(String path, String server_id, boolean result);
	}

	/**
	 * Pairs an observer with its file item. getPathDir and getPathFileName are compared with the
	 * observer's directory and the event name to decide whether an event belongs to this entry.
	 */
	private class FileObserverItem{
		FileObserver mSingleFileObserver;
		QCL_FileItem mFileItem;
		boolean isWatching = false;
		boolean isFolderSync = false;
		
		public FileObserverItem(FileObserver f, QCL_FileItem item, boolean isFolderSync){
			mSingleFileObserver = f;
			mFileItem = item;
			isWatching = true;
			this.isFolderSync = isFolderSync;
		}
		
		public String getPathDir(){
			return mFileItem.getDownloadDestPath();
		}
		
		public String getPathFileName(){
			return mFileItem.getName();
		}

		public boolean isWatching() {
			return isWatching;
		}

		public void setWatching(boolean isWatching) {
			this.isWatching = isWatching;
		}
	}
	
	/**
	 * Watches one directory under the folder sync root. mPathDir is joined to event names with no
	 * separator added, so it must already end with one.
	 */
	private class FolderChangeObserver extends FileObserver{
		private String mPathDir = null;
		private final static int MOINTOR_MASK = FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_TO | FileObserver.MOVED_FROM | FileObserver.ATTRIB | FileObserver.MODIFY | FileObserver.MOVE_SELF;
		
		public FolderChangeObserver(String path){
			super(path, MOINTOR_MASK);
			mPathDir = path;
		}

		@Override
		public void onEvent(int event, String filename) {
			if(filename == null){
				return;
			}

			// Bits above the low 16 are the inotify flags; any of them set is treated as
			// "directory". The low 16 bits are the event type matched in the switches below.
			int fileFlag = event & ~0xffff;
			int incomingEvent = event & 0xffff;
			boolean isDir =  (fileFlag > 0 ? true : false);
			String fileFullPath =  isDir ? SyncUtils.formatDir(mPathDir + filename) : mPathDir + filename;
			String rootPath =  isDir ? fileFullPath : SyncUtils.getDirFromPath(fileFullPath);

			
			// 1. check if the result should be skipped
			if(getSkipFileFilter(filename)){
				// drop any pending NAS side action for this path
				// and skip all the following steps.
				removeFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
				return;
			}
			
			// 2. check if the file exist or not
			File mEventFile = new File(fileFullPath);
			// Files carrying the storage helper's dummy prefix never reach sync handling.
			if (mEventFile.getName().contains(QCL_StorageHelper.DUMMY_PREFIX)) {
				return;
			}
			// Delete and move events are exempt from the existence check, because by then the path
			// is already gone or about to be reused.
			if(incomingEvent != FileObserver.DELETE &&
			incomingEvent != FileObserver.DELETE_SELF &&
			incomingEvent != FileObserver.MOVED_FROM &&
			incomingEvent != FileObserver.MOVED_TO &&
				(!mEventFile.exists() || (!mEventFile.isDirectory() && !mEventFile.isFile()))){
				DebugLog.log("SyncFileManager, file not exist, event:" + incomingEvent + ", pathDir:" + mPathDir + ", filename:" + filename);
				return;
			}
			
			DebugLog.log("SyncFileManager, event:" + incomingEvent + ", pathDir:" + mPathDir + ", filename:" + filename);

			// Events from a directory outside the folder sync root are handed to the root handler
			// as a directory path, and nothing below runs for them.
			boolean isRootPath = mPathDir.startsWith(mFolderSyncPath);
			if(!isRootPath){
				onHandleFolderSyncRootAtLocal(SyncUtils.formatDir(mPathDir + filename));
				return;
			}
			switch(incomingEvent){
			  case FileObserver.MOVED_FROM:
				  {
					  TransferStatusDefineValue.ActionTodo action = getFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
					  if(action != null && action == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
						  // the rename was requested by the NAS side
						  removeFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
						  DebugLog.log("Trigger by local file changes, action rename");
						  return;
					  }else{
						  // A MOVED_FROM is still pending from another directory and no MOVED_TO
						  // claimed it, so the earlier item left the watched tree and is reported
						  // as deleted. The one exception is when the current event is the sync
						  // root directory itself.
						  if(mEventMoveFromDir != null && !mEventMoveFromDir.equals(mPathDir)){
							  // True only when the stored path ends in a separator, that is, when
							  // it was recorded as a directory.
							  boolean isRootDir = (mEventMoveFromPath.equals(FilenameUtils.getFullPath(mEventMoveFromPath)));
							  
							  boolean willDeleteEventFile = (mFolderSyncPath == null || !(rootPath.equals(mFolderSyncPath) && isDir));
							  if(willDeleteEventFile){
								  String rootPathEventFrom = (isRootDir ? mEventMoveFromPath : FilenameUtils.getFullPath(mEventMoveFromPath));
								  DebugLog.log("onEvent.MOVE, onHandleDeleteEvent, path:" + rootPath);
								  onHandleDeleteEvent(isRootDir ? 1 : 0, rootPathEventFrom, mEventMoveFromPath);
							  }
							  
							  DebugLog.log("Move dir/file to a non-monitor path, orig path:" + mEventMoveFromPath);
						  }
						  // This event becomes the pending move source. Message 8 is re-posted 5 s
						  // ahead with this observer, and any earlier message 8 is dropped, so
						  // only one is ever pending.
						  mEventMoveFromPath = fileFullPath;
						  mEventMoveFromDir = mPathDir;
						  synchronized(mEventMoveFromSet){
							  mEventMoveFromSet.add(fileFullPath);
						  }
						  mHandler.removeMessages(8);
						  Message msg = Message.obtain(mHandler, 8, this);
						  mHandler.sendMessageDelayed(msg, 5 * 1000);
					  }
				  }
				  return;
			  case FileObserver.MOVED_TO:
				  {
					  // we use both MOVED_TO and MOVED_FROM to decide whether the file is
					  // moved to a different path
					  String origPath = mEventMoveFromPath;
					  String origDir = mEventMoveFromDir;
					  mEventMoveFromPath = null;
					  mEventMoveFromDir = null;
					  mHandler.removeMessages(8);
					  synchronized(mEventMoveFromSet){
						  mEventMoveFromSet.clear();
					  }
					  
					  TransferStatusDefineValue.ActionTodo action = getFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
					  if(action != null && action == TransferStatusDefineValue.ActionTodo.RENAME_AT_LOCAL){
						  // the rename was requested by the NAS side
						  removeFormattedPathToSyncActionByNasSide(isDir, fileFullPath);
						  DebugLog.log("Trigger by local file changes, action rename, at:MOVED_TO");
						  return;
					  }
					  
					  boolean doRename = false;
					  boolean doMove = false;
					  // With no source, the item came from outside the watched paths. It is
					  // replayed as CREATE, and 0x1FFF0000 keeps a high bit set so a directory is
					  // still handled as one.
					  if(origDir == null){
						  // moved in from outside the monitored paths, handle it as a new file or folder
						  if(fileFlag > 0){
							  onEvent(0x1FFF0000 | FileObserver.CREATE, filename);
						  }else{
							  onEvent(FileObserver.CREATE, filename);
						  }
					  }else if(origDir.equals(mPathDir)){
						  doRename = true;
					  }else{
						  doMove = true;
					  }
					  
					  if(doRename){
						  String[] originFolderPathSet = SyncUtils.getNASPathFormat(origPath);
						  if(originFolderPathSet == null){ return; }
						  String folderPrefix = originFolderPathSet[0];
						  String origFilename = originFolderPathSet[1];
						  
						  String[] newFolderPathSet = SyncUtils.getNASPathFormat(fileFullPath);
						  String newFolderPrefix = newFolderPathSet[0];
						  String newFilename = newFolderPathSet[1];
						  // A rename is logged only when both paths share the same NAS folder
						  // prefix, and nothing is logged when the name is unchanged.
						  if(!folderPrefix.equals(newFolderPrefix)){
							  DebugLog.log("Rename error, got different folder path, original:" + folderPrefix + ", new:" + newFolderPrefix);
							  return;
						  }
						  if(origFilename.equals(newFilename))
							  return;
						  QCL_FileItem newFileItem = QCL_FileItem.newFileItem(isDir, fileFullPath, "");
						  QCL_FileItem origFileItem = QCL_FileItem.newFileItem(isDir, origPath, "");
						  
						  // Monitoring of the old path stops before the new path is registered.
						  StopMonitorFile(origFileItem, true);
						  StartMonitorFile(newFileItem, true);

						  qbox_get_sync_log.Data mData = new qbox_get_sync_log.Data((fileFlag > 0 ? true : false),
								  11,
								  folderPrefix + origFilename,
								  "",
								  folderPrefix + newFilename,
								  TransferTaskParam.SyncType.FOLDER_SYNC);
						  
						  FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doRename", mData, mFolderSyncServer);
					  }
					  else if(doMove){
						  QCL_FileItem newFileItem = QCL_FileItem.newFileItem(isDir, fileFullPath, "");
						  QCL_FileItem origFileItem = QCL_FileItem.newFileItem(isDir, origPath, "");
						  
						  StopMonitorFile(origFileItem, true);
						  StartMonitorFile(newFileItem, true);
						  qbox_get_sync_log.Data mData = new qbox_get_sync_log.Data((fileFlag > 0 ? true : false),
								  8,
								  origPath,
								  "",
								  fileFullPath,
								  TransferTaskParam.SyncType.FOLDER_SYNC);
						  
						  FolderSyncManager.getInstance(mContext).insertEventLogToDb("Folder.onEvent.doMove", mData, mFolderSyncServer);
						  DebugLog.log("on event move, folder:" + fileFlag + ", from:" + origPath + ", to:" + fileFullPath);
					  }
				  }
				  return;
			}

			// An existing item is reused only when its directory and name match this event;
			// otherwise a fresh item is built below.
			FileObserverItem fileItem = mObserverSet.get(fileFullPath);
			boolean exist = false;
			if(fileItem != null && mPathDir.equals(fileItem.getPathDir()) && filename.equals(fileItem.getPathFileName())){
				exist = true;
			}else{
				fileItem = null;
			}

			switch(incomingEvent){
			  case FileObserver.DELETE_SELF:
			  case FileObserver.DELETE:
					  // File deletes are always reported. Directory deletes are reported unless
					  // the directory is the sync root itself.
					  boolean willDeleteEventFile = (fileFlag > 0? mFolderSyncPath == null || !(fileFullPath.equals(mFolderSyncPath)) : true);
					  if(willDeleteEventFile){
						  DebugLog.log("onEvent.DELETE, onHandleDeleteEvent, path:" + rootPath);
						  onHandleDeleteEvent(fileFlag, rootPath, fileFullPath);
					  }
				  return;
			  case FileObserver.CREATE:
				  {
					  QCL_FileItem eventFileItem = QCL_FileItem.valueOf(mEventFile);
					  if(eventFileItem == null){ return; }
					  eventFileItem.setDownloadDestPath(rootPath);
					  // For a new folder, the name is cleared so the item stands for the
					  // directory. Each child is then replayed through onEvent with a path
					  // relative to mPathDir, which covers a whole tree that appears at once.
					  if(fileFlag > 0){
						  eventFileItem.setType(CommonResource.FOLDER_TYPE);
						  eventFileItem.setName("");
						  StartMonitorFile(eventFileItem, true);
						  if(mEventFile.isDirectory()){
							  // create a folder by another folder, 
							  // so we need to monitor the child files in this folder
							  File[] files = mEventFile.listFiles();
							  if(files != null)
								  for(File file : files){
									  String subPath = file.getPath().replace(mPathDir, "");
									  if(file.isDirectory()){
										  onEvent(0x1FFF0000 | FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath folder:" + subPath);
									  }else{
										  onEvent(FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath file:" + subPath);
									  }
								  }
						  }
							  
						  
						  if(fileItem == null)
							  fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  if(exist)
							  fileItem.mFileItem.setPath(rootPath);
						  // Folder creation posts message 4 and file creation posts message 5,
						  // each delayed 1 s and carrying the event type in arg1.
						  Message msg = mHandler.obtainMessage(4, incomingEvent, 0, fileItem);
						  mHandler.sendMessageDelayed(msg, 1 * 1000);						  
					  }else{
						  eventFileItem.setName(mEventFile.getName());
						  eventFileItem.setSize(String.valueOf(mEventFile.length()));
						  eventFileItem.setLocalLastModifyTime(String.valueOf(mEventFile.lastModified()));
						  StartMonitorFile(eventFileItem, true);
						  if(fileItem == null)
							  fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  if(exist)
							  fileItem.mFileItem.setPath(fileFullPath);
						  Message msg = mHandler.obtainMessage(5, incomingEvent, 0, fileItem);
						  mHandler.sendMessageDelayed(msg, 1 * 1000);
					  }
				  }
				break;
			  case FileObserver.ATTRIB:
			  case FileObserver.MODIFY:
				  if (fileItem != null) {
					  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
					  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
					  fileItem.mFileItem.setDownloadDestPath(rootPath);
					  fileItem.mFileItem.setTargetPath(targetPath);
					  fileItem.mFileItem.setPath(fileFullPath);
					  fileItem.mFileItem.setName(FilenameUtils.getName(fileFullPath));
					  // Every pending message 1 is dropped before posting. A burst of ATTRIB or
					  // MODIFY events therefore ends in one message sent 1 s after the last one,
					  // with the sync type ordinal in arg2.
					  mHandler.removeMessages(1);
					  Message msg = mHandler.obtainMessage(1, incomingEvent, TransferTaskParam.SyncType.FOLDER_SYNC.ordinal(), fileItem);
					  mHandler.sendMessageDelayed(msg, 1 * 1000);
					  return;
				  }
				break;
			}
		}
		
		/**
		 * Same registration as the CREATE branch of onEvent, but with no existence or dummy-name
		 * check. It reports straight to onHandleCreateEvent instead of posting a delayed message.
		 */
		private void onRescan(int event, String filename){
			if(getSkipFileFilter(filename)){
				return;
			}
			
			
			int fileFlag = event & ~0xffff;
			int incomingEvent = event & 0xffff;
			String fileFullPath =  (fileFlag > 0? SyncUtils.formatDir(mPathDir + filename) : mPathDir + filename);
			String rootPath =  (fileFlag > 0? fileFullPath : SyncUtils.getDirFromPath(fileFullPath));

			File mEventFile = new File(fileFullPath);
			switch(incomingEvent){
			  case FileObserver.CREATE:
				  {
					  QCL_FileItem eventFileItem = QCL_FileItem.valueOf(mEventFile);
					  if(eventFileItem == null){ return; }
					  eventFileItem.setDownloadDestPath(rootPath);
					  if(fileFlag > 0){
						  eventFileItem.setType(CommonResource.FOLDER_TYPE);
						  eventFileItem.setName("");
						  StartMonitorFile(eventFileItem, true);
						  if(mEventFile.isDirectory()){
							  // create a folder by another folder, 
							  // so we need to monitor the child files in this folder
							  File[] files = mEventFile.listFiles();
							  if(files != null)
								  for(File file : files){
									  String subPath = file.getPath().replace(mPathDir, "");
									  if(file.isDirectory()){
										  onRescan(0x1FFF0000 | FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath folder:" + subPath);
									  }else{
										  onRescan(FileObserver.CREATE, subPath);
										  DebugLog.log("create subPath file:" + subPath);
									  }
								  }
						  }
							  
						  
						  FileObserverItem fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  onHandleCreateEvent(true, mFolderSyncServer, fileItem.mFileItem.getPath());
					  }else{
						  eventFileItem.setName(mEventFile.getName());
						  eventFileItem.setSize(String.valueOf(mEventFile.length()));
						  eventFileItem.setLocalLastModifyTime(String.valueOf(mEventFile.lastModified()));
						  StartMonitorFile(eventFileItem, true);
						  FileObserverItem fileItem = new FileObserverItem(null, eventFileItem, true);
						  String targetPath = SyncUtils.getFolderSyncNasFolderDir(rootPath, mFolderSyncPath);
						  fileItem.mFileItem.setServerUniqueId(mFolderSyncServer);
						  fileItem.mFileItem.setTargetPath(targetPath);
						  onHandleCreateEvent(false, mFolderSyncServer, fileItem.mFileItem.getPath());
					  }
				  }
			}
		}
	}

	private class FolderSyncTask extends Thread{
		private QBU_ProgressDialog mQBU_ProgressDialog = null;
		
        @QsyncAnnotation.non_UiThread
		private long doParseNasFolderRecursive(QCL_Session mSession, String serverID, String path, String originPath){
			long mIndex = 0;
			long mTotalCount = 0;
			long[] totalRec = new long[]{0};
			
            do {
            	mQBU_ProgressDialog.setDialogMessage(mContext.getString(R.string.scanning_folder) + ":\n" + path);
                String fileList = ListController.getFileList(mContext, mSession, path, mIndex, 500, null, true, 0, 0, true, null, null);
    			// The parser writes the folder's total entry count into totalRec[0], which bounds
    			// the paging loop.
    			ArrayList<String> arrayList = ListController.JSONParser.parseFileListToFile(fileList, totalRec, 1, originPath, serverID, path, true, new QBW_CommandResultController());
    			if(arrayList.size() > 0){
	    			for(String subPath : arrayList){
	    				mTotalCount += doParseNasFolderRecursive(mSession, serverID, path + "/" + subPath, originPath);
	    			}
    			}
    			mIndex += 500;
            } while (mIndex < totalRec[0]);
			
			// The result is this folder's total plus the totals of every nested folder.
			mTotalCount += totalRec[0];
			return mTotalCount;
		}
		
	}
	
	
	/**
	 * Watches individual files for offline browse and only acts on paths already in mObserverSet.
	 */
	private class SingleFileObserver extends FileObserver{
		private String mPathDir = null;
		private final static int MOINTOR_MASK = FileObserver.DELETE | FileObserver.MOVED_TO |
		FileObserver.ATTRIB | FileObserver.MODIFY;
		
		
		public SingleFileObserver(String path){
			super(path, MOINTOR_MASK);
			mPathDir = path;
		}
		
		@Override
		public void onEvent(int event, String filename) {
			if(filename == null){
				return;
			}
			
			// 1. check if the result should be skipped
			if(getSkipFileFilter(filename)){
				return;
			}
			
			// 2. if the file does not exist and it is not a DELETE or DELETE_SELF operation
			// we will skip all the handle.
			if(event != FileObserver.DELETE && 
			event != FileObserver.DELETE_SELF &&
			!(new File(mPathDir + "/" + filename)).exists()){
				DebugLog.log("SyncFileManager, file not exist, event:" + event + ", pathDir:" + mPathDir + ", filename:" + filename);
				return;
			}
			
			
			int incomingEvent = event & 0xffff;
			int flag = event & ~0xffff;
			
			String fileFullPath =  ( flag > 0  ? SyncUtils.formatDir(mPathDir + filename) : mPathDir + filename);
			
			DebugLog.log("SyncFileManager, event:" + incomingEvent + ", pathDir:" + mPathDir + ", filename:" + filename);

			FileObserverItem fileItem = mObserverSet.get(fileFullPath);
			boolean exist = false;
			if(fileItem != null && mPathDir.equals(fileItem.getPathDir()) && filename.equals(fileItem.getPathFileName())){
				exist = true;
			}
			
			// Events for paths with no matching entry in mObserverSet are ignored.
			if(!exist){
				return;
			}
			
			switch(incomingEvent){
			  case FileObserver.ATTRIB:
			  case FileObserver.MODIFY:
			  case FileObserver.MOVED_TO:
				  if (fileItem != null) {
					  // Same debounce as the folder observer, but tagged with the offline browse
					  // sync type.
					  mHandler.removeMessages(1);
					  Message msg = mHandler.obtainMessage(1, incomingEvent, TransferTaskParam.SyncType.OFFLINE_BROWSE.ordinal(), fileItem);
					  mHandler.sendMessageDelayed(msg, 1 * 1000);
					  return;
				  }

					break;
			}
			
		}
		
	}
	
}
