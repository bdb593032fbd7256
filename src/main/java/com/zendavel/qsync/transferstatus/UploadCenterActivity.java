/*
 * Screen that lists upload transfers and offers bulk actions on them: start all incomplete,
 * overwrite all skipped, stop all, remove all and remove completed. onResume fetches the transfer
 * manager and service, builds the list adapter, and asks mUpdateListFromDb to load the upload rows
 * from the database. Upload status events from the manager go to mUpdateTotalHandler, which
 * rewrites the total label and invalidates the options menu so onPrepareOptionsMenu can hide every
 * action while the count is zero. Each bulk action asks for confirmation in a dialog, then runs
 * the service call on a new thread. onPause unregisters the status listener and stops adapter
 * updates; onResume registers them again.
 */
package com.zendavel.qsync.transferstatus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.zendavel.qsync.transferstatus.TransferStatusDefineValue.TypeCode;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

@Deprecated
public class UploadCenterActivity extends CommonActionBarActivity {
	private ListView mListView = null;
	private TransferListItemAdapter mAdapter = null;
	/**
	 * Set from getInstance in initMainFrameControl; onResume falls back to initialize only if that
	 * returned null.
	 */
	private TransferManager mTransferManager = null;
	/**
	 * Refreshed on every resume. The confirmation threads read it when they run, and skip their
	 * call if it is null.
	 */
	private TransferService mService = null;
	private TextView mTextViewTotal = null;
	/**
	 * onKeyDown is given a null event; if that throws NullPointerException, the activity just
	 * finishes.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException e) {
				finish();
			}
		}
	};
	/**
	 * Any failure while building the action menu is logged and closes the activity rather than
	 * leaving it half-shown.
	 */
	private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				showActionMenu();
			} catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}
	};
	/**
	 * The transfer status listener and the adapter both post here instead of touching views
	 * directly, so the label and menu are updated on the thread that owns this handler. With a
	 * count string of "5", the label reads the total-task text, then the comma text, then 5.
	 */
	private Handler mUpdateTotalHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mTextViewTotal != null) {
				String totalInfo = getString(R.string.str_total_task)+getString(R.string.comma)+mTransferManager.getTransferTotalCount(TypeCode.TYPE_UPLOAD);
				mTextViewTotal.setText(totalInfo);
			}
			// Forces onPrepareOptionsMenu to run again, so action visibility follows the new
			// count.
			ActivityCompat.invalidateOptionsMenu(UploadCenterActivity.this);
		}
	};
	/**
	 * Reads the upload list from the database into the adapter. onResume sends here, and so does
	 * the adapter after it removes a row.
	 */
	private Handler mUpdateListFromDb = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The same two-slot array is passed to the manager call and then to the adapter
			// together with the list.
			int[] count = new int[2];
			mAdapter.setAllViewList(mTransferManager.getDBTransferStatusList(SelServer, TypeCode.TYPE_UPLOAD, count, null), count);
			mAdapter.notifyDataSetChanged();
		}
	};
	private boolean mStopUpdateProgress = false;
	/**
	 * Only the summary callback for uploads does anything: it posts to mUpdateTotalHandler.
	 * Download events and all per-item callbacks are ignored here.
	 */
	private OnTransferStatusListener mTransferStatusListener = new OnTransferStatusListener() {		
		@Override
		public void onTransferStatus(TypeCode type, int total, int completed, int failed, int incomplete, float rate) {
			switch(type){
			case TYPE_UPLOAD:
				mUpdateTotalHandler.sendEmptyMessage(0);
				break;
			case TYPE_DOWNLOAD:
			default: break;
			}
		}
		
		@Override
		public boolean onItemProgressChanged(TypeCode type, QCL_FileItem item, String title, int progress, float rate, long upload, long total) { 
			return false;
		}

		@Override
		public void onItemStart(TypeCode type, QCL_FileItem item) {
		}
		
		@Override
		public void onItemInserted(TypeCode type) { 
		}
		
		@Override
		public void onItemStatusChanged(TypeCode type, QCL_FileItem item, int status){ 
		}
	};

	/**
	 * Moves focus to the newly selected row by making the previously focused child unfocusable.
	 * Together with setItemsCanFocus(true) in onResume, this keeps only the selected row focused.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			DebugLog.log("serverListOnItemSelected" + " - view tag: " + (view != null ? view.getTag() : null) + " position: " + position);
			if (parent.getFocusedChild() != null) {
				parent.getFocusedChild().setFocusable(false);
			}
			if (view != null) {
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) { 

		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
	}

	@Override
	protected boolean initMainFrameControl(Bundle savedInstanceState) {
		super.initMainFrameControl(savedInstanceState);
		mListView = (ListView) findViewById(R.id.listView_commonlist);
		
        mTransferManager = TransferManager.getInstance();

        mTextViewTotal = (TextView)findViewById(R.id.textView_Total);
        
        mListView.setFastScrollEnabled(true);
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.upload_center);
		}
		
		return true;
	}

	@Override
	protected void onPause(){
		// Adapter updates stop first, then the status listener is unregistered, both before the
		// base class pauses.
		if(mAdapter != null)
			mAdapter.stopUpdateProgress();
		stopUpdateProgress();
		super.onPause();
	}

	@Override
	protected void onResume(){
		if( mTransferManager == null){
			// mActivity and SelServer come from the base class; SelServer also selects which
			// server's rows the adapter and the database query use.
			mTransferManager = TransferManager.initialize(mActivity, SelServer);
		}
		mService = mTransferManager.getTransferService();
		// Without a service or list view no adapter is built, but startUpdateProgress below still
		// registers the listener and refreshes the total.
		if((mService != null )&&(mListView != null)){
			if(mAdapter == null){
				mAdapter = new TransferListItemAdapter(mActivity, SelServer, TransferListItemAdapter.MODE_UPLOAD, mUpdateTotalHandler, mUpdateListFromDb);
			}
			if(mAdapter != null){
				// The adapter drops every list load while stopped, so its updates run again on
				// every resume; onPause stops them.
				mAdapter.startUpdateProgress();
				mListView.setOnItemSelectedListener(serverListOnItemSelected);
				mListView.setItemsCanFocus( true );
				mListView.setAdapter(mAdapter);
				// Sent after setAdapter so the database rows load into the adapter the list now
				// shows.
				mUpdateListFromDb.sendEmptyMessage(0);
				if(mService != null) {
					// Whenever the service reports at least one upload in progress, the list
					// selects position 1.
					if (mService.getTransferProcessList(TypeCode.TYPE_UPLOAD).size() > 0){
						mListView.setSelection(1);
					}
				}
			}
			mListView.setFastScrollEnabled(true);
		}
		startUpdateProgress();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate( R.menu.activity_upload_center_actions, menu );
		
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean isListExist = true;
		// The count is compared as a string: null or "0" hides every action, and a value such as
		// "3" shows them all.
		String count = mTransferManager.getTransferTotalCount(TypeCode.TYPE_UPLOAD);
		if((count == null) || ("0".equals(count))){	
			isListExist = false;
		}
		for( int i=0; i<menu.size(); i++ ){
			MenuItem item = menu.getItem( i );
			item.setVisible( isListExist );
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch( item.getItemId() ){
		case R.id.action_start_all_incomplete:{
			// The force-3G dialog appears only on a mobile connection when the stored wifi_only
			// setting is 1. A missing setting counts as 0, and no network, Wi-Fi or mobile with 0
			// all get the plain confirmation.
			if(QCL_NetworkCheck.networkIsAvailable(UploadCenterActivity.this)){
				// connective type 3: mobile network
				if(QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE){
					SharedPreferences settings = getSharedPreferences("qsync_preferences", MODE_PRIVATE);
					int isWifi_only = settings.getInt("wifi_only", 0);				
					if(isWifi_only == 1)
						showStartAllForce3GConfirm();
					else
						showStartAllConfirmDB();
				} else {
					showStartAllConfirmDB();
				}
			} else {
				showStartAllConfirmDB();
			}
			break;
		}
		case R.id.action_stop_all:{
			showStopAllConfirmDB();
			break;
		}
		case R.id.action_remove_all:{			
			// Passes true as removeItemFromDB, which the service call receives unchanged.
			showRemoveAllConfirmDB(true);
			break;
		}
		case R.id.action_remove_completed:{			
			showRemoveCompleteConfirmDB(true);
			break;
		}
		case R.id.action_overwrite_all_skipped:{	
			showOverwriteAllSkippedConfirmDB();
			break;
		}
		default:{
			return super.onOptionsItemSelected(item);
		}
		}
		
		return true;
	}
	
	@Override
	protected int getIdMainContentLayout(){
		return R.layout.activity_upload_center;
	}
	
	@Override
	protected boolean processBackPressed(){
		return false;
	}
	
	/**
	 * The positive button starts a new thread so the service call runs off the UI thread. The
	 * surrounding catch covers only creating and starting that thread, not the work inside run.
	 * Cancel closes the dialog with no action.
	 */
	protected void showStartAllConfirmDB(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(UploadCenterActivity.this);
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mService != null)
								mService.startAllIncompletedTasks(TypeCode.TYPE_UPLOAD);
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which){}});
		startalldialog.show();						
	}
	/**
	 * Same flow as showStartAllConfirmDB, but it shows the mobile-data message and calls the
	 * force-3G variant of start-all.
	 */
	protected void showStartAllForce3GConfirm(){
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(UploadCenterActivity.this);
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_dialog_message_use_3G);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mService != null)
								mService.startAllIncompletedTasksForce3G(TypeCode.TYPE_UPLOAD);
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which){}});
		startalldialog.show();						
	}
	/**
	 * Same confirm-then-thread pattern; the service call is startAllOverwriteSkippedTasks for
	 * uploads.
	 */
	protected void showOverwriteAllSkippedConfirmDB(){
		AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(UploadCenterActivity.this);
		overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
		overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
		overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mService != null)
								mService.startAllOverwriteSkippedTasks(TypeCode.TYPE_UPLOAD);
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){public void onClick(DialogInterface dialog, int which){}});
		overwriteAlldialog.show();
	}
	/**
	 * Same confirm-then-thread pattern; stopAllTasks is passed null as its second argument.
	 */
	protected void showStopAllConfirmDB(){
		AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(UploadCenterActivity.this);
		StopAlldialog.setTitle(R.string.str_stop_all);
		StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mService != null)
								mService.stopAllTasks(TypeCode.TYPE_UPLOAD, null);
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		StopAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
		StopAlldialog.show();		
	}	
	/**
	 * removeItemFromDB is final so the anonymous thread can capture it.
	 */
	protected void showRemoveAllConfirmDB(final boolean removeItemFromDB){
		AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(UploadCenterActivity.this);
		RemoveAlldialog.setTitle(R.string.str_remove_all);
		RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mService != null)
								mService.removeAllTasks(TypeCode.TYPE_UPLOAD, removeItemFromDB);
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		RemoveAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
		RemoveAlldialog.show();
	}
	/**
	 * Same confirm-then-thread pattern as showRemoveAllConfirmDB, using the completed-only removal
	 * call.
	 */
	protected void showRemoveCompleteConfirmDB(final boolean removeItemFromDB){
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(UploadCenterActivity.this);
		RemoveCompletedialog.setTitle(R.string.str_remove_completed);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread(new Runnable() {
						@Override
						public void run() {
							if(mService != null)
								mService.removeAllCompletedTasks(TypeCode.TYPE_UPLOAD, removeItemFromDB);
						}
					}).start();
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		});
		RemoveCompletedialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {}});
		RemoveCompletedialog.show();
	}
	private void showActionMenu()
	{
		// Called off the main thread, this method does nothing at all, with no dialog and no
		// error.
		if(Looper.myLooper() == Looper.getMainLooper()){
			// The order of these labels fixes the item indices 0 to 4 handled in the switch below,
			// so reordering one requires reordering the other.
			CharSequence[] choices = new CharSequence[]{
				getResources().getString(R.string.str_start_all_incomplete),
				getResources().getString(R.string.str_overwrite_all_skipped),
				getResources().getString(R.string.str_stop_all),
				getResources().getString(R.string.str_remove_all),
				getResources().getString(R.string.str_remove_completed),					
				};

			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(UploadCenterActivity.this);
			choiceDialog.setItems(choices, new DialogInterface.OnClickListener(){
	            @Override
	            public void onClick(DialogInterface dialogInterface, int item) {           	
					// The choice dialog closes before any confirmation dialog opens, so the two
					// never stack.
					dialogInterface.dismiss();
					switch(item){
					case 0:{
						// Repeats the network and wifi_only decision from onOptionsItemSelected; a
						// change to one should be mirrored in the other.
						if(QCL_NetworkCheck.networkIsAvailable(UploadCenterActivity.this)){
							// connective type 3: mobile network
							if(QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE){
								SharedPreferences settings = getSharedPreferences("qsync_preferences", MODE_PRIVATE);
								int isWifi_only = settings.getInt("wifi_only", 0);				
								if(isWifi_only == 1)
									showStartAllForce3GConfirm();
								else
									showStartAllConfirmDB();
							} else {
								showStartAllConfirmDB();
							}
						} else {
							showStartAllConfirmDB();
						}
                        break;
					}
					case 1:{
						showOverwriteAllSkippedConfirmDB();
                        break;
					}
					case 2:{
						showStopAllConfirmDB();
                        break;
					}
					case 3:{
						showRemoveAllConfirmDB(true);
                        break;
					}
					case 4:{
						showRemoveCompleteConfirmDB(true);
                        break;
					}
					default : break;
					}
	            }
						
			});
			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();
		}
	}
	/**
	 * Registers the status listener, then posts an immediate update so the total and menu are
	 * correct before the first status event arrives.
	 */
	public void startUpdateProgress(){
		if( mTransferManager != null){
			mTransferManager.setOnTransferStatusListener(mTransferStatusListener, true);
		}
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	/**
	 * Passing false unregisters the same listener instance that startUpdateProgress registered.
	 */
	public void stopUpdateProgress(){
		if( mTransferManager != null){
			mTransferManager.setOnTransferStatusListener(mTransferStatusListener, false);
		}
	}
}
