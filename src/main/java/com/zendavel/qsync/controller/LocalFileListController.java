/*
 * Builds lists of QCL_FileItem for a file browser from two sources: getFileListInFolder reads a
 * local directory through java.io.File, while the offline methods read rows from
 * QCL_OfflineFileInfoDatabaseManager and turn each row into an item carrying transfer state, paths
 * and times. The directory listing and the folder query both read the app's private preference
 * file, so changing "show_hidden_files" or "download_rule" there changes the next listing. The
 * folder query hands its cursor to parseCursorDateToList, which fills the caller's list and then
 * closes both the cursor and the database. The other query methods close them in their own finally
 * blocks.
 */
package com.zendavel.qsync.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.transferstatus.SyncUtils;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.database.QCL_OfflineFileInfoDatabaseManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.definevalue.QCL_FileTransferPolicy;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;

public class LocalFileListController {
	
	/**
	 * Codes for command results; nothing in this class reads or returns them.
	 */
	public static final int ResponseStatusFailure = 0;
	public static final int ResponseStatusSuccess = 1;
	public static final int ResponseStatusFileExists = 2;
	public static final int ResponseStatusAuthFail = 3;
	public static final int ResponseStatusPermissionDenied = 4;
	public static final int ResponseStatusFileNotExist = 5;
	public static final int ResponseStatusFileExtracting = 6;
	public static final int ResponseStatusFileIOError = 7;
	public static final int ResponseStatusWFMClose = 8;
	public static final int ResponseStatusQuotaLimitExceeded = 9;
	public static final int ResponseStatusDenySource = 10;
	public static final int ResponseStatusDenyDest = 11;
	public static final int ResponseStatusMountIllegalName = 12;
	public static final int ResponseStatusMountExceedMax = 13;
	public static final int ResponseStatusExceedShareMax = 14;
	public static final int ResponseStatusNeedCheck = 15;
	
	public static final int ResponseStatusAjaxFail = 91;
	public static final int ResponseStatusEmptyResponse = 92;

	/**
	 * Returns null, not an empty list, when the path is not a directory, when listFiles fails, or
	 * when the folder has no entries, so callers must check for null. A folder that holds only
	 * hidden files while hiding is on yields an empty list instead.
	 */
	public static ArrayList<QCL_FileItem> getFileListInFolder(String currentFolder, Context activity,
			Handler fileInfoHandler, QCL_Server server) {
		
		File downloadLocalFolder = new File(currentFolder);

		if (!downloadLocalFolder.isDirectory()) {
			return null;
		}
		File[] downloadFileList = downloadLocalFolder.listFiles();
		// listFiles gives null on an I/O error and an empty array for an empty folder; both cases
		// end the method with null.
		if (downloadFileList == null || (downloadFileList != null && downloadFileList.length < 1)) {
			return null;
		}
		
		// Hidden files are shown when there is no Context. With a Context, only a stored value of
		// exactly 1 shows them, and a missing key reads as 0, so by default they are hidden.
		boolean cfgFileShowHiddenFiles = true;
		if (activity != null){
			SharedPreferences sharedSettings = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			if (sharedSettings != null) {
				 if (sharedSettings.getInt("show_hidden_files", 0) == 1) {
					 cfgFileShowHiddenFiles = true;
				} else {
					cfgFileShowHiddenFiles = false;
				}
			} 
		}
		
		ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();

		for (File fileEntry : downloadFileList) {
			
			if (cfgFileShowHiddenFiles == false && fileEntry.isHidden()) {
				//hide hidden files for user.
				continue;
			}

			QCL_FileItem tmpBrowseFileItem = new QCL_FileItem();
			tmpBrowseFileItem.setLocalFile(true);
			// Path and original path both hold the parent folder rather than the entry's own full
			// path, so an entry is identified by its path plus its name.
			tmpBrowseFileItem.setPath(currentFolder);
			tmpBrowseFileItem.setOriginalPath(currentFolder);
			String fileItemName = fileEntry.getName();
			tmpBrowseFileItem.setName(fileItemName);
			// lastModified is milliseconds since the epoch, stored as a decimal string. The size
			// comes from File.length, which is unspecified for directories.
			tmpBrowseFileItem.setTime(String.valueOf(fileEntry.lastModified()));

			tmpBrowseFileItem.setSize(String.valueOf(fileEntry.length()));
			// Every directory is flagged as having subfolders, even an empty one, because only
			// isDirectory is checked.
			tmpBrowseFileItem.setHasSubFolder(fileEntry.isDirectory());

			if (fileEntry.isDirectory()) {
				tmpBrowseFileItem.setType(CommonResource.FOLDER_TYPE);
			} else {
				// FilenameUtils returns the text after the last dot, so "a.tar.gz" gives "gz" and
				// a name with no dot gives "".
				String extension = FilenameUtils.getExtension(fileItemName);
				tmpBrowseFileItem.setExtention(extension);
				String type = ListController.filterType(extension);
				tmpBrowseFileItem.setType(type);
			}
			fileList.add(tmpBrowseFileItem);
		}
		return fileList;
	}
	
	/**
	 * Lists the offline-database rows recorded for currentFolder. The query is scoped to the
	 * server's unique id, NAS uid and NAS user id, or uses null for all three when no server is
	 * given. Items come from parseCursorDateToList, which closes the cursor and the database, so
	 * neither may be used afterwards. If a row fails to parse, the list holds only the items added
	 * before that row.
	 */
	public static ArrayList<QCL_FileItem> getOfflineFileList(String currentFolder, Context activity,
			Handler offilneHandler, QCL_Server server) {
		ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();
		QCL_OfflineFileInfoDatabaseManager offlineDB = new QCL_OfflineFileInfoDatabaseManager(activity);
		Cursor cursor = null;
		if (server != null) {
			cursor = offlineDB.queryByFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), currentFolder);
		} else {
			cursor = offlineDB.queryByFolder(null, null, null,currentFolder);
		}
		parseCursorDateToList(activity, cursor, fileList, currentFolder, offlineDB);
		boolean cfgFileShowHiddenFiles = true;
		if (activity != null){
			SharedPreferences sharedSettings = activity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
			if (sharedSettings != null) {
				 if (sharedSettings.getInt("show_hidden_files", 0) == 1) {
					 cfgFileShowHiddenFiles = true;
				} else {
					cfgFileShowHiddenFiles = false;
				}
			} 
		}
		return fileList;
	}
	
	/**
	 * Builds one folder item per team-folder row. The display name is looked up in a preference
	 * map keyed by team-folder id and is "" when the id is unknown. Any exception stops the loop
	 * silently and returns the items built so far; the cursor and database are closed either way.
	 */
	public static ArrayList<QCL_FileItem> getOfflineFileTeamFolderList(Context context, QCL_Server server){
		ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();
		QCL_OfflineFileInfoDatabaseManager offlineDB = new QCL_OfflineFileInfoDatabaseManager(context);
		Cursor cursor = null;
		if (server != null) {
			cursor = offlineDB.queryOfflineFileInfoTeamFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId());
		} else {
			cursor = offlineDB.queryOfflineFileInfoTeamFolder(null, null, null);
		}
		try {
			QCL_FileItem fileItem;
			if (cursor != null && cursor.moveToFirst()) {
				SharedPreferences teamfoldermap = context.getSharedPreferences("qsync_teamfolderid_map_name", Context.MODE_PRIVATE);
				do {
					String unique_id = cursor.getString(cursor.getColumnIndex("server_unique_id"));
					String teamFolder = cursor.getString(cursor.getColumnIndex("teamFolder"));
					String targetFolderId = cursor.getString(cursor.getColumnIndex("teamFolder"));
					String name = teamfoldermap.getString(targetFolderId, "");
					// For id "7" with the stored name "Docs", the target path is the fixed hidden
					// root plus "/7", and the display path is the localized accepted-team-folder
					// label followed by "/Docs". An unknown id leaves the display path ending in
					// "/".
					String p = "/home/.Qsync/.Qtf_TeamFolder/" + targetFolderId;
					String dp = "/Qsync/" + context.getString(R.string.accepted_team_folder) + "/" + name;
					fileItem = new QCL_FileItem(teamFolder, "", "", targetFolderId,
							targetFolderId, "", false, "", "", "", "", "", "0",null);
					fileItem.setType(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB);
					fileItem.setServerUniqueId(unique_id);
					fileItem.setTargetPathAndDisplayPath(p, dp);
					fileItem.setTitle(name);
					fileList.add(fileItem);
				}while (cursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			offlineDB.close();
		}
		
		return fileList;
	}
	
	/**
	 * Fills fileList in place from the cursor rows and returns true only when an exception was
	 * caught, false otherwise. It closes both the cursor and offlineDB in finally, so the caller
	 * gives up ownership of both. context must be non-null, because preferences are read before
	 * the try.
	 */
	private static boolean parseCursorDateToList(Context context, Cursor cursor, ArrayList<QCL_FileItem> fileList, String currentFolder, 
			QCL_OfflineFileInfoDatabaseManager offlineDB){
		SharedPreferences sharedSettings = context.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE);
		int wifiSelect = sharedSettings.getInt("wifi_only", 0);
		int downloadRule = context.getSharedPreferences("qsync_preferences",
				Context.MODE_PRIVATE).getInt("download_rule", 0);
		// A download_rule of 1 selects skip-existing and any other value selects overwrite. A
		// row's non-null overwrite_policy column then replaces this value, and the replacement
		// carries over to later rows that have none.
		int overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		if (downloadRule == 1) {
			overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_SKIP_EXISTING;
		} else {
			overwritePolicy = QCL_FileTransferPolicy.OVERWRITE_RULE_OVERWRITE;
		}
		try {
			QCL_FileItem fileItem;
			// moveToFirst returns false for an empty result, so no rows means an empty list and a
			// false return.
			if (cursor != null && cursor.moveToFirst()) {
				do {
					
					String deviceWiped = cursor.getString(cursor.getColumnIndex("device_wiped"));
					// A continue inside a do-while jumps to the while condition, so skipped rows
					// still advance the cursor through moveToNext.
					if (deviceWiped != null && deviceWiped.equals("1"))
						continue;
					
					String unique_id = cursor.getString(cursor.getColumnIndex("server_unique_id"));
					String filename = cursor.getString(cursor.getColumnIndex("file_name"));
					// Here the extension is derived from the stored file name, while the
					// not-logged-in listing reads the extension column instead.
					String ext = FilenameUtils.getExtension(filename);
					String path = cursor.getString(cursor.getColumnIndex("from_path"));
					String destpath = cursor.getString(cursor.getColumnIndex("to_path"));
					String displaypath = cursor.getString(cursor.getColumnIndex("display_path"));
					String type = cursor.getString(cursor.getColumnIndex("content_type"));
					String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
					String modify_time = cursor.getString(cursor.getColumnIndex("modify_time"));
					String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
					String local_last_modify_time = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
					String file_size = cursor.getString(cursor.getColumnIndex("file_size"));
					String network_policy = cursor.getString(cursor.getColumnIndex("network_policy"));
					if (network_policy != null)
						Integer.valueOf(network_policy).intValue();
					network_policy = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
					if (network_policy != null)
						overwritePolicy = Integer.valueOf(network_policy).intValue();
					
					fileItem = new QCL_FileItem(filename, ext, "", destpath,
							destpath, modify_time, false, "", "", "", "", "", file_size,null);
					// Integer.parseInt throws on a null or non-numeric task_status. The catch then
					// ends the whole loop, leaving only the earlier rows in fileList.
					fileItem.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
					fileItem.setTargetPathAndDisplayPath(path, displaypath);
					fileItem.setDownloadDestPath(destpath);
					
					fileItem.setLocalFile(true);
					fileItem.setType(type);
					fileItem.setInsertTime(insertTime);
					fileItem.setCompleteTime(completeTime);
					fileItem.setLocalLastModifyTime(local_last_modify_time);
					if (SyncUtils.isStringNotEmpty(modify_time)) {
						fileItem.setTime(modify_time);
					} else {
						fileItem.setTime(insertTime); // without a modify time, the insert time is used for sorting
					}
					
					fileItem.setServerUniqueId(unique_id);
					
					if (CommonResource.isFolderType(type)) {
						// A folder row whose target path equals currentFolder describes the folder
						// being listed, so it is left out.
						if (currentFolder.equals(fileItem.getTargetPath())) {
							continue;
						} else {
							// Other folder rows are renamed to their last path segment and pointed
							// at the parent. For example, target "/share/a/b/" loses its end
							// separator to become "/share/a/b", giving name "b" and target
							// "/share/a/". The download destination is cut back the same way.
							String target_path = FilenameUtils.getFullPathNoEndSeparator(fileItem.getTargetPath());
							String dest_path = FilenameUtils.getFullPathNoEndSeparator(fileItem.getDownloadDestPath());
							String tarName = FilenameUtils.getName(target_path);
							String tar_path = FilenameUtils.getFullPath(target_path);
							String d_path = FilenameUtils.getFullPath(dest_path);
							fileItem.setTargetPath(tar_path);
							fileItem.setDownloadDestPath(d_path);
							fileItem.setName(tarName);
						}
					}
					fileList.add(fileItem);
				} while (cursor.moveToNext());
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		} finally {
			
			if (cursor != null) {
				cursor.close();
			}
			
			offlineDB.close();
		}
	}
	
	/**
	 * Lists offline rows even when the server is not logged in. A negative display mode leaves the
	 * cursor null and returns an empty list. Any exception returns the partial list built so far,
	 * and the cursor and database are closed in finally.
	 */
	public static ArrayList<QCL_FileItem> getOfflineFileListNotLoginServer(String currentFolder, QCL_Server server, String ServerUniqueID, Context activity,
			Handler offilneHandler,int offlineListDisplayMode,QBW_CommandResultController result) {
		ArrayList<QCL_FileItem> fileList = new ArrayList<QCL_FileItem>();
		QCL_OfflineFileInfoDatabaseManager offlineDB = new QCL_OfflineFileInfoDatabaseManager(activity);
		Cursor cursor = null;
		// mode 0 lists one entry per server and user, mode 1 filters by server, higher modes list a folder
		if (offlineListDisplayMode == 0) {
			cursor = offlineDB.queryOfflineList(null, null, null, "server_unique_id,NasUserUid");
		} else  if (offlineListDisplayMode >= 1){
			if (server != null) {
				cursor = offlineDB.queryByFolder(server.getUniqueID(), server.getNASUid(), server.getNasUserId(), currentFolder);
			} else {
				cursor = offlineDB.queryByFolder(null, null, null, currentFolder);
			}
		}
		try {
			QCL_FileItem fileItem;
			if (cursor != null && cursor.moveToFirst()) {
				do{
					// Cancellation is checked before each row is read, so a cancelled call returns
					// the items added so far rather than null.
					if (result!=null) {
						if (result.isCancelled()) {
							break;
						}
					}
					String deviceWiped = cursor.getString(cursor.getColumnIndex("device_wiped"));
					if (deviceWiped != null && deviceWiped.equals("1")){
						continue;
					}
					String unique_id = cursor.getString(cursor.getColumnIndex("server_unique_id"));
					if (offlineListDisplayMode == 1) {
						// In mode 1 ServerUniqueID must be non-null. A null throws, the exception
						// is caught, and the partial list is returned.
						if (!ServerUniqueID.equals(unique_id)) {
							continue;
						}
					}
					String server_name = cursor.getString(cursor.getColumnIndex("server_name"));
					String filename = cursor.getString(cursor.getColumnIndex("file_name"));
					String ext = cursor.getString(cursor.getColumnIndex("extension"));
					String path = cursor.getString(cursor.getColumnIndex("from_path"));
					String destpath = cursor.getString(cursor.getColumnIndex("to_path"));
					String displaypath = cursor.getString(cursor.getColumnIndex("display_path"));
					String type = cursor.getString(cursor.getColumnIndex("content_type"));
					String insertTime = cursor.getString(cursor.getColumnIndex("insert_time"));
					String modify_time = cursor.getString(cursor.getColumnIndex("modify_time"));
					String completeTime = cursor.getString(cursor.getColumnIndex("complete_time"));
					String local_last_modify_time = cursor.getString(cursor.getColumnIndex("local_file_last_modify_time"));
					String file_size = cursor.getString(cursor.getColumnIndex("file_size"));
					String network_policy = cursor.getString(cursor.getColumnIndex("network_policy"));
					network_policy = cursor.getString(cursor.getColumnIndex("overwrite_policy"));
					String nas_uid = cursor.getString(cursor.getColumnIndex("nas_uid"));
					String nasuser_uid = cursor.getString(cursor.getColumnIndex("NasUserUid"));
					
					fileItem = new QCL_FileItem(filename, ext, "", destpath,
							destpath, modify_time, false, "", "", "", "", "", file_size, null);
					fileItem.setTransferStatus(Integer.parseInt(cursor.getString(cursor.getColumnIndex("task_status"))));
					fileItem.setServerName(server_name);
					fileItem.setTargetPathAndDisplayPath(path, displaypath);
					fileItem.setDownloadDestPath(destpath);
					
					fileItem.setLocalFile(true);
					fileItem.setType(type);
					fileItem.setInsertTime(insertTime);
					fileItem.setCompleteTime(completeTime);
					fileItem.setLocalLastModifyTime(local_last_modify_time);
					if (SyncUtils.isStringNotEmpty(modify_time)) {
						fileItem.setTime(modify_time);
					} else {
						fileItem.setTime(insertTime); // without a modify time, the insert time is used for sorting
					}
					
					fileItem.setServerUniqueId(unique_id);
					// Mode 0 turns each row into a folder entry for one server and user. The name
					// is the server name, " - " and the login id from a preference map keyed by
					// NAS user uid, or "unknown" if absent. The title joins nas_uid and NasUserUid
					// with "$", e.g. "N1$U7", and the transfer status is reset to 0.
					if (offlineListDisplayMode == 0) {
						fileItem.setName(server_name+" - "+activity.getSharedPreferences("qsync_server_uid_map_loginid", Context.MODE_PRIVATE).getString(nasuser_uid, "unknown"));
						fileItem.setType(CommonResource.FOLDER_TYPE);
						fileItem.setTransferStatus(0);
						fileItem.setTitle(nas_uid + "$"+nasuser_uid);
						fileList.add(fileItem);
					}else if (CommonResource.isFolderType(type)) {
						// Same folder rule as in parseCursorDateToList, but here the add sits
						// inside the else branch, so each kept row is added exactly once on every
						// path.
						if (currentFolder.equals(fileItem.getTargetPath())) {
							continue;
						} else {
							String target_path = FilenameUtils.getFullPathNoEndSeparator(fileItem.getTargetPath());
							String dest_path = FilenameUtils.getFullPathNoEndSeparator(fileItem.getDownloadDestPath());
							String tarName = FilenameUtils.getName(target_path);
							String tar_path = FilenameUtils.getFullPath(target_path);
							String d_path = FilenameUtils.getFullPath(dest_path);
							fileItem.setTargetPath(tar_path);
							fileItem.setDownloadDestPath(d_path);
							fileItem.setName(tarName);
							fileList.add(fileItem);
						}
					}else {
						fileList.add(fileItem);
					}
				}while (cursor.moveToNext());
			}
			return fileList;
		} catch (Exception e) {
			e.printStackTrace();
			return fileList;
		} finally {
			
			if (cursor != null) {
				cursor.close();
			}
			
			offlineDB.close();
		}
	}
}
