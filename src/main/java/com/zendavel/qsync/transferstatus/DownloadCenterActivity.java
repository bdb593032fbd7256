/*
 * Shows the download transfer list and gives bulk actions over it. onResume takes the
 * TransferService from the TransferManager singleton and builds a download-mode adapter once. It
 * wires that adapter to two handlers: one reloads rows from the database, the other refreshes the
 * total-count text and the menu. A transfer status listener is registered in onResume and removed
 * in onPause. Every bulk action, chosen from the options menu or the action chooser, first shows a
 * confirm dialog. On OK, it starts a new thread that calls the matching service method with
 * TYPE_DOWNLOAD.
 */
package com.zendavel.qsync.transferstatus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.SystemConfig;
import com.zendavel.qsync.common.util.AlertDialogProcess;
import com.zendavel.qsync.common.util.FailedReason;
import com.zendavel.qsync.common.util.ItemProcessListenerInterface;
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

@Deprecated
public class DownloadCenterActivity extends CommonActionBarActivity {
	/**
	 * Set from getInstance() in initMainFrameControl, and created with initialize() in onResume if
	 * still null. onPrepareOptionsMenu and both handlers use it without a null check.
	 */
	private TransferManager mTransferManager = null;
	/**
	 * Fetched again on every resume. The worker threads read it when they run and skip their call
	 * if it is null.
	 */
	private TransferService mService = null;
	private ListView mListView = null;
	/**
	 * Built only once, and only when both the service and the list view exist. mUpdateListFromDb
	 * uses it without a null check, so the reload message must follow its creation.
	 */
	private TransferListItemAdapter mAdapter = null;
	private TextView mTextViewTotal = null;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState){
		DebugLog.log("initMainFrameControl() called");	
		super.initMainFrameControl(savedInstanceState);	
		mListView = (ListView) findViewById(R.id.listView_commonlist);
		mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
		mTransferManager = TransferManager.getInstance();
		if(null != mActionBar){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.downloadList);
		}
		return true;
	}
	@Override
	protected void onPause(){
		DebugLog.log("onPause() called");
		DebugLog.log("mService.setDownloadCenterActivityOn(false)");
		if(null != mAdapter)
			mAdapter.stopUpdateProgress();
		stopUpdateProgress();

		super.onPause();
	}
	
	@Override
	protected void onResume(){
		DebugLog.log("onResume() called");

		if (null == mTransferManager) {
			mTransferManager = TransferManager.initialize(mActivity, SelServer);
		}
		
		mService = mTransferManager.getTransferService();
		//set OnItemSelectedListener to support right click event on listview
		if(null != mService && null != mListView){
			if(null == mAdapter)
				mAdapter = new TransferListItemAdapter(mActivity, SelServer, TransferListItemAdapter.MODE_DOWNLOAD, mUpdateTotalHandler, mUpdateListFromDb);
			if(null != mAdapter){
				// The adapter drops every list load while stopped, so its updates run again on
				// every resume; onPause stops them.
				mAdapter.startUpdateProgress();
				mListView.setOnItemSelectedListener(serverListOnItemSelected);
				mListView.setItemsCanFocus(true);
				mListView.setAdapter(mAdapter);
				// The reload is queued rather than run here. The database read therefore happens
				// on a later pass of the main loop, after the adapter is attached.
				mUpdateListFromDb.sendEmptyMessage(0);
				if((null != mService) && (mService.getTransferProcessList(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD).size()>0))
					mListView.setSelection(1);
			}
			mListView.setFastScrollEnabled(true);
		}
		startUpdateProgress();
		super.onResume();
	}
	
	@Override
	protected void onDestroy(){
		DebugLog.log("onDestroy() called");
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_download_center_actions, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The count comes back as a string. Every menu item is shown only when that string is
		// non-null and not "0": "3" shows them all, "0" hides them all. mUpdateTotalHandler
		// invalidates the menu, so this runs again whenever the count changes.
		String str = mTransferManager.getTransferTotalCount(TypeCode.TYPE_DOWNLOAD);
		boolean isBtnEnable = (str != null && !"0".equals(str) ? true : false);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setVisible(isBtnEnable);
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_start_all_incomplete:
	        	// The preference defaults to 0 when it is missing. Only on a mobile connection
	        	// with wifi_only set to 1 does the user get the mobile-data confirm instead of the
	        	// plain start.
	        	if(QCL_NetworkCheck.networkIsAvailable(this)&&QCL_NetworkCheck.getConnectiveType()==QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE && this.getSharedPreferences("qsync_preferences",Context.MODE_PRIVATE).getInt("wifi_only",0)==1){
	        		showStartAllForce3GConfirm();
	        	}
	        	else{
	        		showStartAllConfirmDB();
	        	}
	            return true;	        
	        case R.id.action_stop_all:
	        	showStopAllConfirmDB();
	            return true;
	        case R.id.action_remove_all:
	        	// true is passed on as removeItemFromDB to removeAllTasks. showActionMenu passes
	        	// the same value.
	        	showRemoveAllConfirmDB(true);
	            return true;
	        case R.id.action_remove_completed:
	        	showRemoveCompleteConfirmDB(true);
	        	return true;
	        case R.id.action_overwrite_all_skipped:
	        	showOverwriteAllSkippedConfirmDB();
	        	return true;	        	
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected int getIdMainContentLayout(){
		return R.layout.activity_download_center;
	}
	@Override
	protected boolean processBackPressed(){
		return false;
	}
	private View.OnClickListener backEvent = new View.OnClickListener(){
	    @Override
	    public void onClick(View v)
	    {
	    	// onKeyDown is given a null KeyEvent. If that throws a NullPointerException, the
	    	// activity just finishes.
	    	try{
	    		onKeyDown(KeyEvent.KEYCODE_BACK, null);
	    	}catch (NullPointerException e){
	    		DownloadCenterActivity.this.finish();
	    	}
	    }	
	};
	
	/**
	 * The service call runs on a new thread, not the UI thread. The try/catch only covers creating
	 * and starting the thread; exceptions inside run() are not caught here.
	 */
	protected void showStartAllConfirmDB(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(DownloadCenterActivity.this);
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);		

		startalldialog.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try {
					new Thread(new Runnable() {	
						
						@Override
						public void run() {
							if (mService != null){
								
								// When any queued item points at a folder other than the
								// configured download path, the path change goes through
								// AlertDialogProcess. mProcessListener reports its progress.
								// Otherwise the incomplete tasks start as they are.
								if (isDownloadFolderPathChanged()) {
									AlertDialogProcess.changeAllIncompletedTaskDownloadPath(DownloadCenterActivity.this, 
										SystemConfig.getDownloadPath(DownloadCenterActivity.this), SelServer, mService, mProcessListener, true);
								}
								else {
									mService.startAllIncompletedTasks(TypeCode.TYPE_DOWNLOAD);	
								}
								
							}

						}
					}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1){}
		});
		startalldialog.show();
	}
	
	/**
	 * Takes each item's destination path up to and including the last "/" and compares it with
	 * SystemConfig.getDownloadPath. For example, "/storage/Download/a.jpg" splits into "",
	 * "storage", "Download", "a.jpg" and rebuilds as "/storage/Download/". So the configured path
	 * matches only if it ends with "/" as well. A path with no "/" gives "" and is skipped. The
	 * first mismatch stops the loop and returns true. An empty list or a null service returns
	 * false.
	 */
	private boolean isDownloadFolderPathChanged() {
		
		boolean isUploadPathChanged = false;
		
		if (mService != null) {
			ArrayList<QCL_FileItem> downloadList = mService.getTransferProcessList(TransferStatusDefineValue.TypeCode.TYPE_DOWNLOAD);
			String downloadFolderPath = SystemConfig.getDownloadPath(this);
			
			for (QCL_FileItem fileItem : downloadList) {
				if (fileItem != null) {
					String[] path = fileItem.getDownloadDestPath().split("/");
					String fileItemDownloadPathFolder = ""; 
					
					for (int i = 0 ; i < path.length - 1 ; i++) {
						fileItemDownloadPathFolder += path[i] + "/";
					}
					
					fileItemDownloadPathFolder = fileItemDownloadPathFolder.trim();
					
					if (!fileItemDownloadPathFolder.equals("") && !downloadFolderPath.equals(fileItemDownloadPathFolder)) {
						isUploadPathChanged = true;
						break;
					}
				}
			}
		}
		
		return isUploadPathChanged;
	}
	
	private View.OnClickListener actionMenuEvent = new View.OnClickListener(){
	    @Override
	    public void onClick(View v)
	    {
	    	// Any exception while building the chooser is logged, and the activity finishes.
	    	try{
	    		showActionMenu();
	    	}catch (Exception e) {
	    		DebugLog.log(e);
	    		DownloadCenterActivity.this.finish();
			}
	    }	
	};
	
	/**
	 * Unlike showStartAllConfirmDB, the confirmed action here calls
	 * startAllIncompletedTasksForce3G straight away, with no download-folder check.
	 */
	protected void showStartAllForce3GConfirm(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(DownloadCenterActivity.this);
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_dialog_message_use_3G);

		startalldialog.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try {
					new Thread(new Runnable() {	
						@Override
						public void run() {
							if (mService != null){
								mService.startAllIncompletedTasksForce3G(TypeCode.TYPE_DOWNLOAD);	
							}

						}
					}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1){}
		});
		startalldialog.show();		
	}
	

	protected void showOverwriteAllSkippedConfirmDB(){
		AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(DownloadCenterActivity.this);
		overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
		overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);		
		overwriteAlldialog.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try {
					new Thread(new Runnable() {	
						@Override
						public void run() {
							if (mService != null){
								mService.startAllOverwriteSkippedTasks(TypeCode.TYPE_DOWNLOAD);									
							}
						}
					}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}
			}
		});
		overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1){}
		});
		overwriteAlldialog.show();
	}
	
	protected void showStopAllConfirmDB(){
		AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(DownloadCenterActivity.this);
		StopAlldialog.setTitle(R.string.str_stop_all);
		StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);		
		StopAlldialog.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try {
					new Thread(new Runnable() {	
						@Override
						public void run() {
							if (mService != null){
								// All download tasks are stopped, with null as the second
								// argument.
								mService.stopAllTasks(TypeCode.TYPE_DOWNLOAD, null);									
							}

						}
					}).start();
					
				}catch (Exception e){
					DebugLog.log(e);
				}
			}
		});
		StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){}
		});
		StopAlldialog.show();
	}
	
	protected void showRemoveAllConfirmDB(final boolean removeItemFromDB){
		AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(DownloadCenterActivity.this);
		RemoveAlldialog.setTitle(R.string.str_remove_all);
		RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);		
		RemoveAlldialog.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try {
					new Thread(new Runnable() {	
						@Override
						public void run() {
							if (mService != null){
								mService.removeAllTasks(TypeCode.TYPE_DOWNLOAD,removeItemFromDB);									
							}

						}
					}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}
			}
		});
		RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){}
		});
		RemoveAlldialog.show();		
	}
	
	protected void showRemoveCompleteConfirmDB(final boolean removeItemFromDB){
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(DownloadCenterActivity.this);
		RemoveCompletedialog.setTitle(R.string.str_remove_completed);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);		
		RemoveCompletedialog.setPositiveButton(R.string.str_ok,  new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				try {
					new Thread(new Runnable() {	
						@Override
						public void run() {
							if (mService != null){
								mService.removeAllCompletedTasks(TypeCode.TYPE_DOWNLOAD,removeItemFromDB);									
							}	
						}
					}).start();
				}catch (Exception e){
					DebugLog.log(e);
				}
			}
		});
		RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){}
		});
		RemoveCompletedialog.show();
	}

	/**
	 * Does nothing unless called on the main thread. Each index in the click switch must match the
	 * order of the choices array: 0 start, 1 overwrite skipped, 2 stop, 3 remove all, 4 remove
	 * completed. Choice 0 repeats the wifi-only mobile check from onOptionsItemSelected.
	 */
	private void showActionMenu(){
		if( Looper.myLooper()==Looper.getMainLooper()) {
			CharSequence[] choices = new CharSequence[]{
					getResources().getString(R.string.str_start_all_incomplete),
					getResources().getString(R.string.str_overwrite_all_skipped),
					getResources().getString(R.string.str_stop_all),
					getResources().getString(R.string.str_remove_all),
					getResources().getString(R.string.str_remove_completed)
					};
			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int item){
					dialogInterface.dismiss();
					switch(item) {
						case 0:
							if(QCL_NetworkCheck.networkIsAvailable(DownloadCenterActivity.this)&&QCL_NetworkCheck.getConnectiveType()==QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE && DownloadCenterActivity.this.getSharedPreferences("qsync_preferences",Context.MODE_PRIVATE).getInt("wifi_only",0)==1){
								DownloadCenterActivity.this.showStartAllForce3GConfirm();
							}
							else{
							 	DownloadCenterActivity.this.showStartAllConfirmDB();
							}
							break;
						case 1:
							DownloadCenterActivity.this.showOverwriteAllSkippedConfirmDB();
							break;
						case 2:
							DownloadCenterActivity.this.showStopAllConfirmDB();
							break;
						case 3:
							DownloadCenterActivity.this.showRemoveAllConfirmDB(true);
							break;
						case 4:
							DownloadCenterActivity.this.showRemoveCompleteConfirmDB(true);
							break;
					}
				}
	    	});
			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();
		}
	}
	
	/**
	 * Registers the listener (true), then refreshes the total once. The text and menu are then
	 * correct before the first status callback arrives.
	 */
	public void startUpdateProgress(){

		if(null != mTransferManager){
			mTransferManager.setOnTransferStatusListener(mTransferStatusListener,true);
		}
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Passing false for the same listener object removes the registration made in
	 * startUpdateProgress.
	 */
	public void stopUpdateProgress(){
		if(null != mTransferManager){
			mTransferManager.setOnTransferStatusListener(mTransferStatusListener,false);
		}
	}
	
	/**
	 * Created while the activity is constructed, so it handles messages on that thread's looper.
	 * Status callbacks therefore reach the views through it rather than touching them directly.
	 * The text is str_total_task plus comma plus the download count. Invalidating the menu makes
	 * onPrepareOptionsMenu show or hide the items again.
	 */
	private Handler mUpdateTotalHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) { 
			if(null != mTextViewTotal){
				String strTmp = new String();
				strTmp = getString(R.string.str_total_task);
				strTmp += getString(R.string.comma) + mTransferManager.getTransferTotalCount(TypeCode.TYPE_DOWNLOAD);
				mTextViewTotal.setText(strTmp);
			}
			ActivityCompat.invalidateOptionsMenu(DownloadCenterActivity.this);
		}
	};
	
	/**
	 * Reads the download list from the database into the adapter. onResume sends here, and so
	 * does the adapter after it removes a row.
	 */
	private Handler mUpdateListFromDb = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A two-element array goes to the database query and is then handed, with the returned
			// list, to the adapter.
			int[] count = new int[2];
			mAdapter.setAllViewList(mTransferManager.getDBTransferStatusList(SelServer, TypeCode.TYPE_DOWNLOAD, count, null), count);
			mAdapter.notifyDataSetChanged();
		}
	};
	
	private boolean mStopUpdateProgress = false;

	/**
	 * Only download totals matter here: each TYPE_DOWNLOAD status triggers a total refresh, and
	 * upload statuses are ignored. The per-item callbacks do nothing, and onItemProgressChanged
	 * always returns false.
	 */
	private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {
		
		@Override
		public void onTransferStatus(TypeCode typeCode , int totalCount, int doingCount, int completedCount, int pendingCount, float progressValueTotal) {
			
			switch (typeCode) {
			case TYPE_UPLOAD:
				break;
			case TYPE_DOWNLOAD:
				mUpdateTotalHandler.sendEmptyMessage(0);
				break;
			}
		}

		@Override
		public boolean onItemProgressChanged(TypeCode typeCode, QCL_FileItem fileItem, String destPath, int progressValuePercent, float progressValueTotal, long transferredSize, long totalSize) {
			return false;
		}

		@Override
		public void onItemStart(TypeCode typeCode, QCL_FileItem fileItem) {
		}

		@Override
		public void onItemInserted(TypeCode typeCode) {
			
		}

		@Override
		public void onItemStatusChanged(TypeCode typeCode, QCL_FileItem fileItem, int statusType) {

		}
	
	};
	
	/**
	 * Receives progress from the download-path change started in showStartAllConfirmDB. A progress
	 * dialog is shown on start and closed on failure, completion or cancel.
	 */
	private ItemProcessListenerInterface mProcessListener = new ItemProcessListenerInterface() {
		
		@Override
		public void onProcessingStarted() {
			showProgressDialog(true,false,true, null);
		}
		
		@Override
		public void onProcessingFailed(FailedReason failedReason) {
			showProgressDialog(false,false,true, null);
		}
		
		@Override
		public void onProcessingComplete() {
			showProgressDialog(false,false,true, null);
		}
		
		@Override
		public void onProcessingCancelled() {
			// After a cancel, all incomplete downloads still start, with their current paths. This
			// happens on the UI thread and only if a service is present.
			showProgressDialog(false,false,true, null);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (mService != null) 
						mService.startAllIncompletedTasks(TypeCode.TYPE_DOWNLOAD);
				}
			});
		}
	}		;
	
	/**
	 * Paired with setItemsCanFocus(true) in onResume. When the selection moves, the row that had
	 * focus gives it up and the newly selected row takes it, so key navigation stays on the
	 * selected row.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {

	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position,
	            long id) {
	          DebugLog.log("serverListOnItemSelected - view tag: " + view.getTag() + " position: " + position);
	                if(parent.getFocusedChild() != null)
	                    parent.getFocusedChild().setFocusable(false);
	                if(view != null)
	                {
	                    view.setFocusable(true);
	                    view.requestFocus();
	                }
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	};
}
