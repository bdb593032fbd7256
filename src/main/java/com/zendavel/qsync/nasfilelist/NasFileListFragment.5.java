package com.zendavel.qsync.nasfilelist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;
import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.DynamicPermissionManager;
import com.zendavel.qsync.common.component.FolderInfo;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.controller.FileUploadController;
import com.zendavel.qsync.controller.ListController;
import com.zendavel.qsync.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qsync.transferstatus.SyncFileManager;
import com.zendavel.qsync.uploadfile.component.CameraConfigurationManager;
import com.lanmetro.base.ui.widget.permission.QBU_DynamicPermissionCallback;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener, MultiSelectAdapter.OnFileItemClickListener {
	public boolean onBackKeyPressed(int keyCode)
	{
		// The search flag is read into a local and cleared at once, so it applies to this back
		// press only. Later presses pop the folder stack again.
		boolean mAtSearchResult = this.mAtSearchResult;
		this.mAtSearchResult = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			//check if current operator is multi select mode or not
			if(currentPickMode == PickMode.MODE_MULTI_PICK)
			{
				// Leaving multi-pick mode consumes the back press without changing folder.
				resetToSinglePickMode();
				startLoadingThumbnail();
				return true;
			}
			// Paging state goes back to its field defaults (start 0, cache 0, count 500, no resume
			// position) before the previous folder loads.
			showStart = 0;
			cacheCount =0;
			showCount =500;
			resumePosition = -1;
			// At the root ("/" or empty), the current pick mode is kept.
			if(!currentPath.equals("/") && !currentPath.equals(""))
			{
				resetToSinglePickMode();
			}
			//check folder stack size if it is 0, it means that it doesn't need to back to previous folder.
			if(mLinkedCurrentFolderPath.size() > 0)
			{
				FolderInfo currentFolderInfo = CommonResource.getCurrentFolderInfo();
				if(currentFolderInfo != null)
				{
					String folderType = currentFolderInfo.getFolderType();
					refreshFlag = true;
					// A QSYNC-type folder clears the whole stack and loads list type 1, rather
					// than stepping back one level.
					if(CommonResource.FOLDER_TYPE_QSYNC.equals(folderType))
					{
						mLinkedCurrentFolderPath.clear();
						getFileListThread(1);
					}
					else if(CommonResource.FOLDER_TYPE_QSYNC_TEAM_SUB.equals(folderType)) {
						// Backing out of a search result reloads the same folder without popping
						// it, because the search never pushed an entry.
						if(!mAtSearchResult){
							mLinkedCurrentFolderPath.removeLast();
						}
						getFileListThread(3);
					}else{
						// Same rule as the team-sub branch: after a search, the current folder
						// stays on the stack and is only reloaded.
						if(!mAtSearchResult){
							mLinkedCurrentFolderPath.removeLast();
						}
						getFileListThread(0);
					}

					// The updated stack is published back to CommonResource after every pop or
					// clear.
					CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
				}
                // The back press is consumed whenever the stack is non-empty, even if there is no
                // current folder info and nothing was reloaded.
                return true;
			}
			else
			{
				// With an empty stack, the offline refresh is cancelled and false is returned, so
				// the caller handles back itself.
				cancelOfflineRefresh();
			}
		}
		return false;
	}
	/**
	 * Folder navigation stack; the last element is the folder being shown.
	 */
	private LinkedList<FolderInfo> mLinkedCurrentFolderPath = new LinkedList<>();
	private View.OnClickListener enterRefreshEvent;
	private static enum PickMode {MODE_SINGLE_PICK, MODE_MULTI_PICK};
	public static Uri outputFileUri;
	public boolean mHasCamera = false;
	private boolean refreshFlag = false;
	/**
	 * These paging fields are static, so every instance of this fragment shares them.
	 */
	public static int showStart = 0;
	public static int showCount = 500;
	public static int resumePosition = -1;
	public static int cacheCount = 0;
	private boolean mAtSearchResult = false;


	private String currentPath = "";
	private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
	@Override
	protected void sortingTypeChanged(int lastSortingType, int lastSortingDirection,
			int newSortingType, int newSortingDirection) {
		// If neither type nor direction changed, nothing is stored or refreshed.
		if(lastSortingType == newSortingType && lastSortingDirection == newSortingDirection){
			return;
		}

		SharedPreferences preferences = mActivity.getSharedPreferences("qsync_preferences", Context.MODE_PRIVATE); 
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("file_list_sorting_type", newSortingType);
		editor.putInt("file_list_sorting_direction", newSortingDirection);
		// commit() writes synchronously, so the new values are stored before the refresh below
		// runs.
		editor.commit();
		// The refresh listener is called with a null view.
		this.enterRefreshEvent.onClick(null);
	}


	private void showUploadOptionMenu(){
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
		adapter.add(getResources().getString(R.string.select_dialog_upload_photo));
		adapter.add(getResources().getString(R.string.select_dialog_upload_camera));
		adapter.add(getResources().getString(R.string.select_dialog_upload_video_camera));
		adapter.add(getResources().getString(R.string.str_from_the_sd_card));
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QCL_Server SelServer = ((IServer)mActivity).getServer();
				// Both camera options request 200 and 130. The SD card option requests 200 alone.
				ArrayList<Integer> mPermissionRequestList = new ArrayList<Integer>(){
					{
						add(200);
						add(130);
					}
				};
				// The indexes follow the adapter order: 0 photo, 1 camera, 2 video camera, 3 SD
				// card.
				switch(which){
					case 3:{
						// This is captured before the request. If storage permission was missing
						// and is then granted, the file observer thread is prepared after the
						// activity starts.
						boolean needCancelFileObserver = !DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
						DynamicPermissionManager.getInstance().checkPermission(mActivity, 200, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								Intent intent = new Intent();
								intent.setClass(mActivity, UploadFilesActivity.class);
								intent.putExtra("MODE", 1);
								intent.putExtra("server",SelServer);
								startActivityForResult(intent, 3);	
								if(needCancelFileObserver){
									SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@3");
								}
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> permissions) {
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
							}
						});
						// When permission had to be requested, the listener returns here before
						// dialog.dismiss() is reached.
						if(needCancelFileObserver){
							return;
						}
					}break;

					case 1:{
						boolean needCancelFileObserver = !DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
						DynamicPermissionManager.getInstance().checkPermission(mActivity, mPermissionRequestList, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								try{
									// If the camera check throws, mHasCamera keeps its previous
									// value, which starts as false.
									mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist() ? true : false;
								}catch (Exception e){
									DebugLog.log(e);
									Toast.makeText(mActivity,R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
								}
								if (mHasCamera) {
									Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
									File file = FileUploadController.getCameraUploadFile(session, mActivity);
									// outputFileUri is static, and each photo or video capture
									// request overwrites it.
									outputFileUri = QCL_Uri.fromFile(file,mActivity,intent);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
									startActivityForResult(intent, 1);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).setMessage(R.string.no_camera_device).
											setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}
								if(needCancelFileObserver){
									SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@1");
								}
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> permissions) {
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
							}
						});
						if(needCancelFileObserver){
							return;
						}
					}break;

					case 2:{
						boolean needCancelFileObserver = !DynamicPermissionManager.getInstance().hasStoragePermission(mActivity);
						DynamicPermissionManager.getInstance().checkPermission(mActivity, mPermissionRequestList, new QBU_DynamicPermissionCallback() {
							@Override
							public void onPermissionsGranted() {
								try{
									mHasCamera = CameraConfigurationManager.checkFrontFacingCameraExist() || CameraConfigurationManager.checkBackFacingCameraExist() ? true : false;
								}catch (Exception e){
									DebugLog.log(e);
									Toast.makeText(mActivity,R.string.connectCameraFail, Toast.LENGTH_SHORT).show();
								}
								if (mHasCamera) {
									Intent intent = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
									File file = FileUploadController.getVideoCameraUploadFile(session, mActivity);
									outputFileUri = QCL_Uri.fromFile(file,mActivity,intent);
									intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
									startActivityForResult(intent, 2);
								} else {
									new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).setMessage(R.string.no_camera_device).
											setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}
								if(needCancelFileObserver){
									SyncFileManager.getInstance(mActivity).prepareFileObserverThread("NasFileListFragment@2");
								}
							}

							@Override
							public void onPermissionsDenied(ArrayList<Integer> permissions) {
								Toast.makeText(mActivity, getResources().getString(R.string.str_collection_no_permission),Toast.LENGTH_LONG).show();
							}
						});
						if(needCancelFileObserver){
							return;
						}
					}break;
					case 0:{
						// The gallery opens only when external storage is present; otherwise a
						// warning is shown.
						if(CommonResource.isExternalStorageExist()){
							Intent intent = new Intent();
							intent.setClass(mActivity,UploadPhotoGalleryActivity.class);
							intent.putExtra("server",SelServer);
							// The gallery and SD card options both use request code 3.
							startActivityForResult(intent, 3);
						}
						else
						{
							new AlertDialog.Builder(mActivity)
							.setCancelable(false).setTitle(R.string.warning)
							.setMessage(R.string.noExternalStorageMounted)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}})
							.create().show();
						}
						break;
					}
				}
				dialog.dismiss();
			}
		});
		AlertDialog mDialog = builder.create();
		mDialog.show();
	}

	private void showAirplayOptionMenu(){
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, android.R.layout.select_dialog_item);
		adapter.add(getResources().getString(R.string.str_dialog_photo_file));
		adapter.add(getResources().getString(R.string.str_dialog_audio_file));
		adapter.add(getResources().getString(R.string.str_dialog_video_file));
		adapter.add(getResources().getString(R.string.str_dialog_airplay_control));
		adapter.add(getResources().getString(R.string.str_dialog_airplay_web));
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle(getString(R.string.str_dialog_title_airplay));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<QCL_FileItem> PlayFileList = new ArrayList<>();
				QCL_Server Server = ((IServer)mActivity).getServer();
				Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MultiMediaDeviceType", "Airplay");
				intent.putExtras(bundle);
				intent.putExtra("server",Server);

				// The indexes follow the adapter order: 0 photo, 1 audio, 2 video, 3 AirPlay
				// control, 4 AirPlay web.
				switch (which) {
					// The control entry opens the device screen with an empty file list.
					case 3:
						MultiMediaDeviceActivity.setFileList(PlayFileList);
						startActivity(intent);
						break;
					case 0:
						PlayFileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);
						// The device screen opens only when the current list holds at least one
						// file of the chosen type.
						if (PlayFileList.size() > 0) {
							MultiMediaDeviceActivity.setFileList(PlayFileList);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).
									setMessage(R.string.str_no_file_to_play).
									setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						}
						break;
					case 2:
						PlayFileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
						if (PlayFileList.size() > 0) {
							MultiMediaDeviceActivity.setFileList(PlayFileList);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).
									setMessage(R.string.str_no_file_to_play).
									setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						}
						break;
					case 1:
						PlayFileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
						if (PlayFileList.size() > 0) {
							MultiMediaDeviceActivity.setFileList(PlayFileList);
							startActivity(intent);
						} else {
							new AlertDialog.Builder(mActivity).setCancelable(false).setTitle(R.string.warning).
									setMessage(R.string.str_no_file_to_play).
									setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
						}
						break;
					case 4:
						// No separator is inserted, so the host is appended directly to whatever
						// getSSL() returns.
						Uri uri = Uri.parse(session.getSSL()+session.getServerHost() + "/airplay/web/pc/login.pc.php");
						Intent goToAirplayWeb = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(goToAirplayWeb);
						break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog mDialog = builder.create();
		mDialog.show();
	}
}
