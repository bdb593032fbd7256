/*
 * Shows the sync-upload transfer list for the selected server and lets the user start, stop,
 * overwrite or remove all of those uploads, using the options menu or a chooser dialog. Each bulk
 * action first asks for confirmation, then runs the matching TransferService call on a new thread.
 * onResume gets the service from TransferManager, attaches a TransferListItemAdapter, reloads the
 * list from the database and registers a status listener; onPause undoes the listener and the
 * adapter updates. Status callbacks post to mUpdateTotalHandler, which refreshes the total label
 * and rebuilds the options menu. onPrepareOptionsMenu hides every action while the upload count is
 * null or "0".
 */
package com.zendavel.qsync.transferstatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.core.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_NetworkCheck;
import com.lanmetro.debugtools.DebugLog;

@Deprecated
public class OfflineUploadCenterActivity extends CommonActionBarActivity
{
	private ListView mListView = null; 	
	private TransferListItemAdapter mAdapter = null;		
    private TransferManager mTransferManager = null;    
    private TransferService mService = null;
    private TextView mTextViewTotal = null;
    /**
     * Holds this activity so anonymous listeners, handlers and dialogs can pass it as the Context.
     */
    private Activity mActivity = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * Sends a click through onKeyDown as a back key with a null KeyEvent; if that throws
     * NullPointerException, finish() closes the screen directly instead.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			try
			{
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			}
			catch(NullPointerException ne)
			{
				finish();
			}
		}
	};
    
    /**
     * Opens the bulk-action chooser; any exception is logged and the activity is closed.
     */
    private View.OnClickListener actionMenuEvent = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {		
			try
			{
				showActionMenu();					
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				finish();
			}			
		}
	};
    
    /**
     * Binds the list and total views and takes the TransferManager singleton, which onResume
     * initializes if it is still null. The action bar, when present, gets up navigation and the
     * offline-upload title.
     */
    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {   
        super.initMainFrameControl(savedInstanceState);
        mListView = (ListView) findViewById(R.id.listView_commonlist);         
        mTransferManager = TransferManager.getInstance();
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
        mListView.setFastScrollEnabled(true);
        if(mActionBar!=null){
				mActionBar.setDisplayHomeAsUpEnabled(true);
				mActionBar.setHomeButtonEnabled(true);
				mActionBar.setTitle(R.string.offline_upload_status);
        }
        return true;
    }
    
    /**
     * Both the adapter's progress updates and the status listener are stopped before
     * super.onPause, so no callbacks reach the paused screen.
     */
    @Override
    protected void onPause() {        
        if(mAdapter != null)
        {
            mAdapter.stopUpdateProgress();
        }
        stopUpdateProgress();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        if( mTransferManager == null )
        {
            // Falls back to initialize with the selected server when getInstance gave no manager.
            mTransferManager = TransferManager.initialize(mActivity, SelServer);
        }
        mService = mTransferManager.getTransferService();
        // The list is only wired when the service exists and initMainFrameControl has bound the
        // ListView; otherwise only the total refresh below runs.
        if( mService != null && mListView != null)
        {
        	if(mAdapter == null)
        	{
        		// Built once and reused across resumes; it gets both handlers so it can ask for a
        		// total refresh and a database reload itself.
        		mAdapter = new TransferListItemAdapter(mActivity, SelServer, TransferListItemAdapter.MODE_SYNC_UPLOAD, mUpdateTotalHandler, mUpdateListFromDb);
        	}
        	if(mAdapter != null)
        	{
	            // The adapter drops every list load while stopped, so its updates run again on
	            // every resume; onPause stops them.
	            mAdapter.startUpdateProgress();
	            mListView.setOnItemSelectedListener(serverListOnItemSelected);
	            mListView.setItemsCanFocus(true);
	            mListView.setAdapter(mAdapter);
	            // Loads the list from the database straight away instead of waiting for a transfer
	            // event.
	            mUpdateListFromDb.sendEmptyMessage(0);
	            // When at least one sync upload is in the service's process list, position 1 is
	            // selected, for example with 3 running uploads.
	            if(mService != null && mService.getTransferProcessList(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD).size()>0){            	
	            	mListView.setSelection(1);
	            }
        	}
            mListView.setFastScrollEnabled(true);
        }
        // Runs even when the service is null, so the total label is still refreshed.
        startUpdateProgress();
        super.onResume();   
    }
    
    @Override
    protected void onDestroy() {   
        super.onDestroy();
    }    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {    	
		MenuInflater inflater = getMenuInflater();		
		inflater.inflate(R.menu.activity_upload_center_actions, menu);	
		return super.onCreateOptionsMenu(menu);					
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The count is a string. For example, "0" or null hides every menu item, and "3" shows
		// them all.
		String count = mTransferManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
		boolean visible = false;
		if((count!=null) && !(("0").equals(count))){
			visible = true;
		}else{
			visible = false;
		}
		for(int i=0; i<menu.size(); i++)
		{
			MenuItem menuItem = menu.getItem(i);			
			menuItem.setVisible(visible);			
		}		
		
		return super.onPrepareOptionsMenu(menu);    	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean ret = true;
		// Each known action opens its confirmation dialog and returns true; any other id is left
		// to the base class.
		switch( item.getItemId() )
		{
			case R.id.action_start_all_incomplete:
				// On a mobile connection with "Wi-Fi only" set, ask before forcing the transfer
				if(QCL_NetworkCheck.networkIsAvailable(mActivity) && QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE)
				{
					SharedPreferences sharedpreferences2 = getSharedPreferences("qsync_preferences", 
							Context.MODE_PRIVATE);
					
					int wifi_only = sharedpreferences2.getInt("wifi_only", 0);
					// Only a stored value of 1 counts as Wi-Fi only. For example, on mobile data
					// with wifi_only 1 the forced mobile-data dialog opens; on Wi-Fi, or with the
					// default 0, the normal dialog opens.
					if(wifi_only==1){
						showStartAllForce3GConfirm();
					}else{
						showStartAllConfirmDB();	
					}		
						
				}
				else
				{
					showStartAllConfirmDB();
				}
				break;
				
			case R.id.action_stop_all:
				showStopAllConfirmDB();
				break;
				
			case R.id.action_remove_all:
				// Passes false as removeItemFromDB; the chooser dialog passes the same value.
				showRemoveAllConfirmDB(false);
				break;
				
			case R.id.action_remove_completed:
				showRemoveCompleteConfirmDB(false);
				break;
			case R.id.action_overwrite_all_skipped:
				showOverwriteAllSkippedConfirmDB();
				break;
				
			default:
				ret = super.onOptionsItemSelected(item);
				
		}
		
		return ret;
		
	}

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_upload_center;
    }      
    @Override
    protected boolean processBackPressed() {
        return false;
    }    
    
    /**
     * OK starts a thread that calls startAllIncompletedTasks for sync uploads, which keeps that
     * work off the UI thread. mService is checked inside the thread because it is read when the
     * thread runs, not when the dialog was built. Cancel only closes the dialog.
     */
    protected void showStartAllConfirmDB() 
	{
		AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
	
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_are_you_sure_you_want_to_start_all_incomplete_tasks);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
	
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					
					new Thread( new Runnable() {
		                @Override
		                public void run() 
		                {
		                    if( mService != null)
		                    {
		                    	mService.startAllIncompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);	
		                    }
		                }
		            }).start();
					
				}catch (Exception e) {
					DebugLog.log(e);}
			}
			
		});
	
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
	
		startalldialog.show();
		
	}
    
    /**
     * Same flow as showStartAllConfirmDB, but the message is about using mobile data and OK calls
     * the Force3G variant. It is reached only on a mobile connection with wifi_only set to 1.
     */
    protected void showStartAllForce3GConfirm(){
    	AlertDialog.Builder startalldialog = new AlertDialog.Builder(this);
		
		startalldialog.setTitle(R.string.str_start_all_incomplete);
		startalldialog.setMessage(R.string.str_dialog_message_use_3G);
		startalldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					new Thread( new Runnable() {
		                @Override
		                public void run() 
		                {
		                    if( mService != null)
		                    {
		                    	mService.startAllIncompletedTasksForce3G(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);	
		                    }
		                }
		            }).start();
				}catch (Exception e) {
					DebugLog.log(e);}
			}
			
		});
		
		startalldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
		
		startalldialog.show();

    }
    
    /**
     * OK calls startAllOverwriteSkippedTasks for sync uploads on a new thread, guarded by the same
     * null check on mService.
     */
    protected void showOverwriteAllSkippedConfirmDB() 
	{
		AlertDialog.Builder overwriteAlldialog = new AlertDialog.Builder(this);
	
		overwriteAlldialog.setTitle(R.string.str_overwrite_all_skipped);
		overwriteAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_overwrite_all_skipped_tasks);
		overwriteAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
	
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{
					
					new Thread( new Runnable() {
		                @Override
		                public void run() 
		                {
		                    if( mService != null)
		                    {
		                    	mService.startAllOverwriteSkippedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);	
		                    }
		                }
		            }).start();
				
				}catch (Exception e) {
					DebugLog.log(e);}
			}
			
		});
	
		overwriteAlldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		});
	
		overwriteAlldialog.show();
		
	}
    
    /**
     * OK stops every sync-upload task on a new thread, passing null as the second argument to
     * stopAllTasks.
     */
    protected void showStopAllConfirmDB() 
	{
	
		AlertDialog.Builder StopAlldialog = new AlertDialog.Builder(this);
	
		StopAlldialog.setTitle(R.string.str_stop_all);
		StopAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_stop_all_incomplete_tasks);
		StopAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{					
					new Thread( new Runnable() {
		                @Override
		                public void run() 
		                {
		                    if( mService != null)
		                    {
		                    	mService.stopAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, null);	
		                    }
		                }
		            }).start();				
				}catch (Exception e) {
					DebugLog.log(e);}
			}
			
		});
	
		StopAlldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
	
		StopAlldialog.show();
		
	}

    /**
     * removeItemFromDB is passed through unchanged to removeAllTasks; both callers here pass
     * false.
     */
    protected void showRemoveAllConfirmDB(final boolean removeItemFromDB) 
	{
	
		AlertDialog.Builder RemoveAlldialog = new AlertDialog.Builder(this);
	
		RemoveAlldialog.setTitle(R.string.str_remove_all);
		RemoveAlldialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_tasks);
		RemoveAlldialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{					
					new Thread( new Runnable() {
		                @Override
		                public void run() 
		                {
		                    if( mService != null)
		                    {
		                    	mService.removeAllTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, removeItemFromDB);	
		                    }
		                }
		            }).start();
				}catch (Exception e) {
					DebugLog.log(e);}
			}
			
		});
	
		RemoveAlldialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
	
		RemoveAlldialog.show();
		
	}
	 
    /**
     * OK removes only completed sync-upload tasks on a new thread, passing the removeItemFromDB
     * flag through.
     */
    protected void showRemoveCompleteConfirmDB(final boolean removeItemFromDB) 
	{
	
		AlertDialog.Builder RemoveCompletedialog = new AlertDialog.Builder(this);
	
		RemoveCompletedialog.setTitle(R.string.str_remove_completed);
		RemoveCompletedialog.setMessage(R.string.str_are_you_sure_you_want_to_remove_all_completed_tasks);
		RemoveCompletedialog.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try{					
					new Thread( new Runnable() {
		                @Override
		                public void run() 
		                {
		                    if( mService != null)
		                    {
		                    	mService.removeAllCompletedTasks(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, removeItemFromDB);	
		                    }
		                }
		            }).start();
				}catch (Exception e) {
					DebugLog.log(e);}
			}
			
		});
	
		RemoveCompletedialog.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
	
		RemoveCompletedialog.show();
		
    }
    
  	/**
  	 * Does nothing unless called on the main looper's thread. The position of each label in
  	 * choices is the case number in the switch below, so reordering the array means reordering the
  	 * cases.
  	 */
  	private void showActionMenu() 
	  {
	  	if(Looper.myLooper() == Looper.getMainLooper())
	  	{
		  	CharSequence[] choices =new CharSequence[] { 
		  											getResources().getString(R.string.str_start_all_incomplete),
		  											getResources().getString(R.string.str_overwrite_all_skipped), 
		  											getResources().getString(R.string.str_stop_all),
		  		                                    getResources().getString(R.string.str_remove_all),
		  		                                    getResources().getString(R.string.str_remove_completed) };		                           		                               
	        AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
	        choiceDialog.setItems(choices, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogInterface, int item) {
	            	// Closes the chooser before the next dialog opens, so only the confirmation
	            	// dialog stays on screen.
	            	dialogInterface.dismiss();
		        	switch( item )
		        	{
			        	case 0:
			        			// Repeats the mobile-data and wifi_only check from
			        			// onOptionsItemSelected, so both entry points pick the same start
			        			// dialog.
			        			if(QCL_NetworkCheck.networkIsAvailable(mActivity) && QCL_NetworkCheck.getConnectiveType() == QCL_NetworkCheck.CONNECTIVE_TYPE_MOBILE)
							{
								SharedPreferences sharedpreferences2 = getSharedPreferences("qsync_preferences", 
										Context.MODE_PRIVATE);
								
								int wifi_only = sharedpreferences2.getInt("wifi_only", 0);
								if(wifi_only==1){
									showStartAllForce3GConfirm();
								}else{
									showStartAllConfirmDB();	
								}		
									
							}else{
								showStartAllConfirmDB();	
							}
			        			break;
			        	case 1:
			        			showOverwriteAllSkippedConfirmDB();
			        			break;
			        	case 2:
			        		showStopAllConfirmDB();
			        		break;
			        	case 3:
			        		showRemoveAllConfirmDB(false);
			        		break;
			        	case 4:
			        		showRemoveCompleteConfirmDB(false);
			        		break;
		        	}
	            }
	        });
	
		    AlertDialog alertDlg = choiceDialog.create();
		    alertDlg.show();
	  	}
	  }
  	
  	/**
  	 * The no-argument Handler uses the looper of the thread that builds the activity, so view
  	 * updates run there. The label text is the total label, then the comma string, then the
  	 * manager's sync-upload count.
  	 */
  	private Handler mUpdateTotalHandler = new Handler()
    {
      	@Override
      	public void handleMessage(Message msg)
      	{
      		if( mTextViewTotal != null)
      		{
      			String totalInfo = getString(R.string.str_total_task) +
									getString(R.string.comma) +
									mTransferManager.getTransferTotalCount(TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD);
              		mTextViewTotal.setText(totalInfo);
      		}
      		// Rebuilds the options menu so onPrepareOptionsMenu checks the new count and shows or
      		// hides the actions.
      		ActivityCompat.invalidateOptionsMenu( mActivity );
       	}
    };
    
  	/**
  	 * Reads the sync-upload list from the database into the adapter. onResume sends here, and so
  	 * does the adapter after it removes a row.
  	 */
  	private Handler mUpdateListFromDb = new Handler()
    {
      	@Override
      	public void handleMessage(Message msg)
      	{
      		// getDBTransferStatusList fills this two-slot array, and the array goes to the adapter
      		// together with the list.
      		int[] count = new int[2];
      		// Uses mAdapter directly, so a message must arrive only after onResume has created the
      		// adapter.
      		mAdapter.setAllViewList(mTransferManager.getDBTransferStatusList(SelServer, TransferStatusDefineValue.TypeCode.TYPE_SYNC_UPLOAD, count, null), count);
      		mAdapter.notifyDataSetChanged();
       	}
    };
    
  	private boolean mStopUpdateProgress = false;
    
    /**
     * Ignores insert, start, progress and per-item status callbacks; onItemProgressChanged always
     * returns false. Only aggregate status for TYPE_SYNC_UPLOAD triggers a refresh.
     */
    private OnTransferStatusListener mTransferStatusListener =  new OnTransferStatusListener() 
    {
        @Override
        public void onItemInserted(TransferStatusDefineValue.TypeCode type) { }
        
        @Override
        public boolean onItemProgressChanged(TransferStatusDefineValue.TypeCode type, QCL_FileItem fileItem, String serverName,
                int progress, float transferRate, long transferredSize, long totalSize)
        {     
        	return false;
        }

        @Override
        public void onItemStart(TransferStatusDefineValue.TypeCode type, QCL_FileItem fileItem) { }

        @Override
        public void onItemStatusChanged(TransferStatusDefineValue.TypeCode type, QCL_FileItem fileItem, int resultCode) { }

		@Override
		public void onTransferStatus(TransferStatusDefineValue.TypeCode type, int total,
				int completed, int failed, int incomplete,float transferRate) {
			switch(type)
	    	{
				case TYPE_SYNC_UPLOAD:
				    // Posts to the handler instead of touching views here, so the label update
				    // runs on the handler's looper whatever thread delivers the callback.
				    mUpdateTotalHandler.sendEmptyMessage(0);
				    break;
	    		default:
	    			break;    		
	    	}
		}
    };
    
	/**
	 * Registers the listener with true, then sends one refresh so the total is shown before the
	 * first callback arrives.
	 */
	public void startUpdateProgress()
	{
		if(mTransferManager!=null){
			mTransferManager.setOnTransferStatusListener(mTransferStatusListener,true);
		}
		mUpdateTotalHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Unregisters the same listener instance by passing false, so it must be the object that was
	 * registered.
	 */
	public void stopUpdateProgress()
	{
		if(mTransferManager!=null){
			mTransferManager.setOnTransferStatusListener(mTransferStatusListener,false);
		}
	}

    
	/**
	 * Works with setItemsCanFocus(true): the row that had focus loses focusability, and the newly
	 * selected row becomes focusable and takes focus, so only one row holds focus.
	 */
	AdapterView.OnItemSelectedListener serverListOnItemSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			DebugLog.log("serverListOnItemSelected - view tag: "+(view != null ? view.getTag() : null)+" position: "+position);
			
			if(parent.getFocusedChild()!=null)
				parent.getFocusedChild().setFocusable(false);
			
			if(view!=null)
			{
				view.setFocusable(true);
				view.requestFocus();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
};
