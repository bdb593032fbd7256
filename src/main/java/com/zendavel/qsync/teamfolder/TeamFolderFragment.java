/*
 * Shows a paged list of team folder share events for one event type and lets the user accept,
 * deny, leave, unshare or remove each entry. Every list request and row action builds a
 * TeamFolderOperationTaskParam and runs a TeamFolderOperationAsyncTask, which reports back through
 * mOperationTaskCallback. A new task starts only when the stored one is not running. The callback
 * merges results into mTeamFolderList and mTotalCount through setFileList, which drives the
 * adapter and the item counter. Scrolling to the end of the list asks for the next page, while
 * onStart and the refresh menu item reload from page one.
 */
package com.zendavel.qsync.teamfolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.Interface.IServer;
import com.zendavel.qsync.R;
import com.zendavel.qsync.common.dialogFrag.DialogUtil;
import com.zendavel.qsync.filestation.QtsFileStationDefineValue;
import com.zendavel.qsync.jsonTypeRef.qbox_team_folder;
import com.zendavel.qsync.nasfilelist.BaseFileListFragment;
import com.zendavel.qsync.operation.OperationTaskInitInfo;
import com.lanmetro.base.ui.widget.dialogFrag.QBU_DialogManagerV2;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.util.QCL_HelperUtil;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements the row button listener, so the adapter's buttons call back here. The host activity
 * receives edit clicks and must also provide the server.
 */
public class TeamFolderFragment extends BaseFileListFragment implements TeamFolderItemBtnClickListener {
    private Activity mActivity = null;
    private TeamFolderAdapter mAdapter = null;
    private StickyListHeadersListView mStickyList = null;
    private View mRootView = null;
    private QCL_Server mServer = null;
    /**
     * Rows currently shown, and the list handed to the adapter. setFileList either replaces it or
     * appends a page to it. Null until the first load returns.
     */
    private ArrayList<qbox_team_folder.TeamFolderItem> mTeamFolderList = null; 
    /**
     * Last task started. Every do*Operation method checks its status, so only one request runs at
     * a time and any request made while it runs is dropped.
     */
    private TeamFolderOperationAsyncTask mOperationTask = null;
    private OperationTaskInitInfo mTaskInitInfo = null;
    /**
     * Handler for the waiting dialog; the task callback posts show and dismiss messages to it.
     */
    private Handler mLoadingHandler = null;
    private QtsFileStationDefineValue.EventType mEventType = QtsFileStationDefineValue.EventType.ALL;
    private OnEditBtnSelectedListener mEditBtnListener = null;
    
    // Getting data ui component
	private TextView mEmptyNotice = null;
	private TextView mNumberOfItems = null;
	
	/**
	 * List position restored in onResume; INVALID_POSITION means scroll to the top.
	 */
	private int mResumePosition = AdapterView.INVALID_POSITION;
	/**
	 * Total reported by the server, raised to the number of rows held if it is lower, and lowered
	 * by one when a row is removed.
	 */
	private int mTotalCount = 0;
	/**
	 * Page counter for paging. A refresh resets it to 0, each non-empty result adds one, and a
	 * next-page request asks for this value plus one.
	 */
	private int mCurrentPage = 1;
	private int mPageSize = 100;
	/**
	 * These three scroll metrics are recorded in onScroll and read when scrolling stops, to decide
	 * whether to page.
	 */
	private int mFirstVisibleItem = 0;
	private int mVisibleItemCount = 0;
	private int mListViewTotalItemCount = 0;
	/**
	 * False until the first onStart; tells onStart whether it must re-bind the views and cached
	 * rows.
	 */
	private boolean mInit = false;
	/**
	 * Whether the running list request is a next-page load. The callback reads it to choose
	 * between appending and replacing.
	 */
	private boolean mGetMoreData = false;
	
    /**
     * Selects which event list is requested and which unique ID is reported. It must be set before
     * onStart issues the first request.
     */
    public void setEventType(QtsFileStationDefineValue.EventType eventType) {
    	mEventType = eventType;
    }
    
    /**
     * Implemented by the host activity, which onAttach enforces. Edit clicks are passed to it with
     * the row and its position.
     */
    public interface OnEditBtnSelectedListener{
        void onEditBtnSelected(qbox_team_folder.TeamFolderItem item, int position);
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * SHARE and SHARED map to fixed IDs; any other event type returns the initial value unchanged.
	 */
	@Override
	protected String getFragmentUniqueID() {
		String fragmentUniqueID = "";
		if (mEventType == QtsFileStationDefineValue.EventType.SHARE) {
			fragmentUniqueID = "ShareToFragment";
		} else if (mEventType == QtsFileStationDefineValue.EventType.SHARED) {
			fragmentUniqueID = "ShareWithYouFragment";
		}
		 
		return fragmentUniqueID;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement IServer, or the cast fails. The server and init info
        // are shared by every operation task this fragment starts.
        mActivity = getActivity(); 
        mServer = ((IServer) mActivity).getServer();		
        mTaskInitInfo = new OperationTaskInitInfo(mActivity, mServer);		
        // The waiting dialog is created not cancelable, and its key listener passes keys through.
        mLoadingHandler = QBU_DialogManagerV2.getWaitingDialogHandler(mActivity, mActivity.getResources().getString(R.string.loading), false, new LoadingHandlerKeyBackListener());
        setHasOptionsMenu(true);
    }

    /**
     * Returning false leaves every key event, Back included, to the dialog's default handling.
     */
    private class LoadingHandlerKeyBackListener implements DialogInterface.OnKeyListener{

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            return false;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mRootView = inflater.inflate(R.layout.fragment_team_folder_manager_tab_item, container, false);
        return mRootView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.team_folder_manager_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        // Drops queued show and dismiss messages, so none reaches the dialog after the view is
        // gone.
        mLoadingHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh menu item takes the same path as the refresh listener: it reloads page one
        // and scrolls to the top.
        if (item.getItemId() == R.id.action_refresh) {
        	enterRefreshEvent.onClick(null);
        }
        return super.onOptionsItemSelected(item);
    }

    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onResume() {
		super.onResume();
		// Relies on onStart having found mStickyList first. Restores the position saved while
		// scrolling, or goes to the top if that position is invalid or beyond the current row
		// count.
		setAdapterViewSelection(mResumePosition, mStickyList.getCount());
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// On the first start only the views are looked up. On later starts the views are new, so
		// the cached rows are re-applied and the adapter is reattached before the fresh request.
		if (mInit == false) {
			init();
		} else {
			initUI();
			setFileList(mTeamFolderList, mTotalCount, false);
			refreshListAdapter();
		}
		
		// Every start reloads from page one, so returning to the fragment always refreshes the
		// list.
		doGetTeamFolderListOperation(mEventType, false);
	}

    @Override
    public void onStop() {
        super.onStop();
    }

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
        try {
            // The host must implement OnEditBtnSelectedListener; the rethrow only adds a clearer
            // message.
            mEditBtnListener = (OnEditBtnSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnEditBtnSelectedListener");
        }
    }
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    // The old support library needed mChildFragmentManager cleared here by reflection;
	    // AndroidX's Fragment renews it itself after onDetach() and fails on a null one.
	}

	@Override
	public void OnEditBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
    	// Edit is handed to the host activity instead of being run as a task here.
    	mEditBtnListener.onEditBtnSelected(item, position);
	}
	
	@Override
	public void OnUnshareBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
		// Unshare starts at once, without the confirmation dialog that deny and leave use.
		if (item != null) {
			doUnshareOperation(item.getShare_id(), position);
		}
	}

	@Override
	public void OnAcceptBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
		if (item != null) {
			doAcceptOperation(item, position);
		}
	}

	@Override
	public void OnDenyBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
		if (item != null) {
			// Deny runs only after the user confirms with Yes. No has no listener and just closes
			// the dialog.
			QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.team_folder_manager), getString(R.string.reject_team_folder_message, item.getDisplayName()), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doDenyOperation(item, position);
				}
			}, null);
		}
	}

	@Override
	public void OnLeaveBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
		if (item != null) {
			// Leave is confirmed the same way. Item and position are captured for the dialog
			// callback, so the position sent is the one at tap time.
			QBU_DialogManagerV2.showMessageDialog(mActivity, getString(R.string.team_folder_manager), getString(R.string.leave_team_folder_message, item.getDisplayName()), false, "", null, R.string.str_yes, R.string.str_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doLeaveOperation(item, position);
				}
			}, null);
		}
	}

	@Override
	public void OnRemoveShareEventBtnClick(View v, int position, qbox_team_folder.TeamFolderItem item) {
		if (item != null) {
			doRemoveOperation(item, position);
		}
	}
	
	@Override
	protected void onListNotifyDataSetChanged() {
	}

	@Override
	protected void onListNotifyChanged(boolean isReset) {
	}
    
	/**
	 * Initialize the ui and reload the current list data.
	 */
	public void onRefreshUi(){
		// Same re-binding steps as a later onStart, but without a new server request.
		initUI();
		setFileList(mTeamFolderList, mTotalCount, false);
		refreshListAdapter();
	}

	private void init() {
		// Marks initialisation done before the views are looked up, so later starts take the
		// re-binding path.
		mInit = true;
		initUI();
	}

	/**
	 * Initialize the ui components.
	 */
	private void initUI() {
		// Re-finds the views from mRootView each time, since onCreateView may have inflated a new
		// root.
		mStickyList = (StickyListHeadersListView) mRootView.findViewById(R.id.listView_stickyListHeaders);
		mEmptyNotice = (TextView) mRootView.findViewById(R.id.textView_emptyNotice);
		mNumberOfItems = (TextView) mRootView.findViewById(R.id.textView_itemNumbers);
	}

	/**
	 * Set list view show or hide.
	 * 
	 * @param isShow true:Show, false: Hide
	 */
	private void setListViewShow(boolean isShow) {
		// Acts only on the main thread; on any other thread the call does nothing. Showing the
		// list attaches the scroll listener that triggers paging, and hiding it detaches that
		// listener, so an empty view never asks for more.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (isShow) {
				if (mStickyList != null) {
					mStickyList.setVisibility(View.VISIBLE);
				}
		
				if (mEmptyNotice != null) {
					mEmptyNotice.setVisibility(View.GONE);
				}
		
				mStickyList.setOnScrollListener(scrollEvent);
			} else {
				if (mStickyList != null) {
					mStickyList.setVisibility(View.GONE);
				}
		
				if (mEmptyNotice != null) {
					mEmptyNotice.setVisibility(View.VISIBLE);
				}
		
				mStickyList.setOnScrollListener(null);
			}
		}
	}
	
	private void initCancelledNoticeView() {
        // Hides the list and reuses the empty notice to show the cancel text.
        setListViewShow(false);
        if (mEmptyNotice != null) {
            mEmptyNotice.setText(R.string.cancel);
        } 
    }
	
	/**
	 * Sync The file list data with gotten data, and check to show the list or not. 
	 * 
	 * @param tmpTeamFolderList The data of gotten from server.
	 * @param totalCount Total count of the folder in the current location.
	 * @param getMore True: Get more datas, and append at the end of the list. False: Does not get more, and replace all list data by gotten list.
	 */
	private void setFileList(ArrayList<qbox_team_folder.TeamFolderItem> tmpTeamFolderList, int totalCount, boolean getMore) {
		try {
			if (getMore) {
				// Appending needs an existing list; the callback passes getMore only for next-page
				// results.
				mTeamFolderList.addAll(tmpTeamFolderList);
			} else {
				// Replacing keeps the caller's list as it is, null included.
				mTeamFolderList = tmpTeamFolderList;
			}

			// Example: with 120 rows held and a server total of 100, the count becomes 120; with
			// 40 rows and a total of 100, it stays 100. An empty or null list forces 0.
			if (mTeamFolderList == null || mTeamFolderList.size() <= 0) 
				mTotalCount = 0;
			else {			
				if (totalCount < mTeamFolderList.size()) mTotalCount = mTeamFolderList.size();
				else mTotalCount = totalCount;
			}
			
			// A zero count hides the list and shows the empty notice.
			setListViewShow( mTotalCount > 0 );

			updateListLayout();
		} catch (Exception e) {
			// Any exception is only logged, and the display keeps whatever state it had reached.
			DebugLog.log(e);
		}
	}

	/**
	 * Update or refresh the format of the list view. 
	 */
	private void updateListLayout() {
		// Main thread only, like setListViewShow. The adapter is built once, with the row-button
		// listener and headers set not to stick; later calls just swap in the current list and
		// notify.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			if (mStickyList == null) {
				return;
			}
			
			if (mTeamFolderList == null) {
				// A null list detaches the adapter and shows a count of 0/0.
				mStickyList.setAdapter(null);
				setNumberOfFilesText(0, 0, false);
			}else{
				if (mAdapter == null) {
					mAdapter = new TeamFolderAdapter(mActivity, mServer, mTeamFolderList);
					mAdapter.setTeamFolderItemBtnClickListener(this);
					mStickyList.setDrawingListUnderStickyHeader(false);
					mStickyList.setAreHeadersSticky(false);
					mStickyList.setAdapter(mAdapter);
				} else {
					mAdapter.setData(mTeamFolderList);
					mAdapter.notifyDataSetChanged();
				}
				
				// The counter shows rows held against the total, e.g. 100/250.
				setNumberOfFilesText(mTeamFolderList.size(), mTotalCount, false);
			}
		}
	}
	
	
	/**
	 * Update the team folder list after an operation: remove the item or update its status.
	 * 
	 * @param position The position of the team folder object in the list. 
	 * @param code The action code of this update operation.
	 */
	protected void updateTeamFolderListEventStatus(int position, TeamFolderOperationTaskDefineValue.ActionCode code) {
		// Ignores positions outside the list. Remove, unshare, leave and deny drop the row and
		// lower the total by one. Accept changes the status of the row's first receiver. Any other
		// code sets the row's own status.
		if (mTeamFolderList != null && mTeamFolderList.size() > position && position > -1) {
			if(code == TeamFolderOperationTaskDefineValue.ActionCode.REMOVE_LOG ||
					code == TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER ||
					code == TeamFolderOperationTaskDefineValue.ActionCode.LEAVE_TEAM_FOLDER ||
					code == TeamFolderOperationTaskDefineValue.ActionCode.DENY_TEAM_FOLDER) 
			{
				// A null entry is left in place, and the total is not changed.
				if(mTeamFolderList.get(position) != null) {
					mTeamFolderList.remove(position);
					if (mTotalCount > 0) mTotalCount--;
				}
				
			} else if (code == TeamFolderOperationTaskDefineValue.ActionCode.ACCEPT_TEAM_FOLDER) { 
				List<qbox_team_folder.Receiver>  receiverlist = mTeamFolderList.get(position).getreceiver();
				
				if(receiverlist != null && receiverlist.size() > 0) {
					// Only the first receiver is updated.
					receiverlist.get(0).setStatus(actionCodeToEventStatus(code)); 
				}
			} else {
				mTeamFolderList.get(position).setStatus(actionCodeToEventStatus(code));
			}						
		}		
	}
	
	/**
	 * Translate the ActionCode to EventStatus in team folder object, or translate to invalid value. 
	 * 
	 * @param code The type of the ActionCode.
	 * @return The status value in team folder object, or 0.
	 */
	private int actionCodeToEventStatus(TeamFolderOperationTaskDefineValue.ActionCode code) {
		// Only accept, deny and leave have status values; every other code yields 0.
		switch (code) {
		case ACCEPT_TEAM_FOLDER:
			return TeamFolderAdapter.STATUS_ACCEPTED;
		case DENY_TEAM_FOLDER:
			return TeamFolderAdapter.STATUS_DENIED;
		case LEAVE_TEAM_FOLDER:
			return TeamFolderAdapter.STATUS_LEFT;
		default:
			return 0;
		}
	}

	/**
	 * onPreparing shows the waiting dialog, and both onCompleted and onCancelled dismiss it.
	 */
	private TeamFolderOperationTaskCallback mOperationTaskCallback = new TeamFolderOperationTaskCallback() {
		@Override
		public void onPreparing() {
			mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_SHOW_WAITING_DIALOG);
		}
		
		@Override
		public void onCompleted(TeamFolderOperationTaskResult result) {
			
			try{
				TeamFolderOperationTaskDefineValue.ActionCode actionCode = result.getActionCode();
				
				// An accept whose return info carries status -6 or -3 is not treated as finished.
				// The user is asked for a new display name, and the accept is retried with it.
				if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.ACCEPT_TEAM_FOLDER && 
						result.getTeamFolderInfo() != null && result.getTeamFolderInfo().getAcceptReturnInfo() != null &&
						(result.getTeamFolderInfo().getAcceptReturnInfo().getStatus() == -6 ||result.getTeamFolderInfo().getAcceptReturnInfo().getStatus() == -3)) {

					int position = -1;
					if (result.getTeamFolderInfo() != null) {
						position = result.getTeamFolderInfo().getPosition();
					}
					// If the position is out of range, handling falls through to the generic path
					// below.
					if (mTeamFolderList != null && mTeamFolderList.size() > position && position > -1) {
						final qbox_team_folder.TeamFolderItem teamFolderItem = mTeamFolderList.get(position);
						final int teamFolderPosition = position;
						String name = teamFolderItem.getName();
						final EditText editText = new EditText(mActivity);
						editText.setInputType(InputType.TYPE_CLASS_TEXT);
						DialogUtil.showEditTextDialog2(mActivity, getString(R.string.rename) , getString(R.string.team_folder_name_exists, name), editText, name,
								null, getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The new name is written to the row itself before the
										// retry, so the retry sends it as the display name.
										teamFolderItem.setDisplayName(editText.getText().toString());
										doAcceptOperation(teamFolderItem, teamFolderPosition);
									}

								}, new DialogInterface.OnClickListener()  {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancelling the rename reports the accept as failed.
										showErrorMessage(actionCode, mTeamFolderList.get(teamFolderPosition));
									}

								});
						// Returning still runs the finally block, so the waiting dialog closes
						// while the rename dialog stays open.
						return;
					}
				}
				if (actionCode == TeamFolderOperationTaskDefineValue.ActionCode.GET_TEAM_FOLDER_LIST) {
					int tmpCount = 0;
					if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS) {
						TeamFolderInfo teamFolderInfo= result.getTeamFolderInfo();
						
						if(teamFolderInfo!=null) {
							tmpCount = teamFolderInfo.getTotalCounts();
							
							// A non-empty total means a page arrived, so the page counter
							// advances. A refresh reset it to 0, so the first result makes it 1.
							if (tmpCount > 0) mCurrentPage++;
							ArrayList<qbox_team_folder.TeamFolderItem> tfList = teamFolderInfo.getTeamFolderList();
							// mGetMoreData, set when the request started, chooses between append
							// and replace.
							setFileList(tfList, tmpCount, mGetMoreData);
							
						} else{
							// Missing info, or a failed request, clears the list and shows the
							// empty notice.
							setFileList(null, 0, false);
						}
					} else {
						setFileList(null, 0, false);
					}
				} else {
					int position = -1;
					if (result.getTeamFolderInfo() != null) {
						position = result.getTeamFolderInfo().getPosition();
					}
					
					// On success the row is updated or removed and the list re-rendered with the
					// adjusted total. On failure a toast names the folder, but only if the
					// position is still valid.
					if (result.getActionResult() == TeamFolderOperationTaskDefineValue.SUCCESS) {
						updateTeamFolderListEventStatus(position, actionCode);
						setFileList(mTeamFolderList, mTotalCount, false);
					} else if (mTeamFolderList != null && mTeamFolderList.size() > position && position > -1) {
						// Action failed.
						showErrorMessage(actionCode, mTeamFolderList.get(position));
					}
				}
			} finally {
				// Always dismisses the waiting dialog, even if the handling above throws.
				mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
			}
		}

		@Override
		public void onCancelled() {
			// Cancelling hides the list and shows the cancel notice.
			initCancelledNoticeView();
			mLoadingHandler.sendEmptyMessage(QBU_DialogManagerV2.MSG_DISMISS_WAITING_DIALOG);
		}
		
	};	


	/**
	 *  Show error message of the operation.
	 *  
	 *  @param actionCode The type of the operation.
	 * 	@param item The information of the target folder.
	 */
    private void showErrorMessage(TeamFolderOperationTaskDefineValue.ActionCode actionCode, qbox_team_folder.TeamFolderItem item) {
    	// A null item shows nothing.
    	if (item == null) {
    		return;
    	}
    	
    	String msg = "";
    	String objName = item.getName();
    	switch (actionCode) {
		case ACCEPT_TEAM_FOLDER:
			msg = String.format(mActivity.getString(R.string.accepting_team_folder_failed), objName);
			break;
		case DENY_TEAM_FOLDER:
			msg = String.format(mActivity.getString(R.string.rejecting_team_folder_failed), objName);
			break;
		case LEAVE_TEAM_FOLDER:
			msg = String.format(mActivity.getString(R.string.leaving_team_folder_failed), objName);
			break;
		case UNSHARE_TEAM_FOLDER:
			msg = String.format(mActivity.getString(R.string.failed_to_unshare_the_folder), objName);
			break;
		case GET_TEAM_FOLDER_LIST:
			break;
		default:
			break;
		}

    	// Codes without a message, such as the list request or remove, leave msg empty, so no
    	// toast appears.
    	if (msg.length() > 0) {
    		QCL_HelperUtil.toastMessage(mActivity, msg, Toast.LENGTH_SHORT);
    	}
    }
    
    private void doGetTeamFolderListOperation(QtsFileStationDefineValue.EventType tmpEventType, boolean getMore) {
    	// Dropped silently while another task runs. This also stops repeated scroll triggers from
    	// requesting the same page twice.
    	if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	int page = 0;
		mGetMoreData = getMore;
    	// Example: after two pages mCurrentPage is 2, so a next-page request asks for page 3. A
    	// refresh resets the counter to 0 and asks for page 1.
    	if (getMore) {
    		page = mCurrentPage + 1;
    	} else {
    		mCurrentPage = 0;
    		page = 1;
    	}
    	
    	// The page number is turned into lower and upper item bounds for the request.
    	int[] bound = TeamFolderDefineValue.getListItemBound(page, TeamFolderDefineValue.TEAM_FOLDER_LIST_ITEMS_PER_PAGE);
    	TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
    															.setEventType(tmpEventType)
    															.setLower(bound[0])
    															.setUpper(bound[1])
    															.build();
	    mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
	    mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.GET_TEAM_FOLDER_LIST);
    }
    
    
    /**
     * Create TeamFolderOperationAsyncTask and execute this asynchronous operation.
     * 
     * @param item The information of the target folder.
     * @param position The position of the folder in the list.
     */
    private void doAcceptOperation(qbox_team_folder.TeamFolderItem item, int position) {
    	if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	// The display name is sent as well, so a retry after a rename carries the new name.
    	TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
															.setEventId(String.valueOf(item.event_id))
															.setShareId(item.getShare_id())
															.setDisplayName(item.getDisplayName())
															.setPosition(position)
    														.build();
    	    	
	    // The position travels with the task and comes back in the result, so the callback can
	    // update the right row.
	    mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
	    mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.ACCEPT_TEAM_FOLDER);
    }
    
    
    /**
     * Create TeamFolderOperationAsyncTask and execute this asynchronous operation.
     * 
     * @param item The information of the target folder.
     * @param position The position of the folder in the list.
     */	
    private void doDenyOperation(qbox_team_folder.TeamFolderItem item, int position) {
    	if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	// Deny, leave and remove send the same event id, share id and position; only the action
    	// code differs.
    	TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
															.setEventId(String.valueOf(item.event_id))
															.setShareId(item.getShare_id())
															.setPosition(position)
    														.build();
    	    	
	    mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
	    mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.DENY_TEAM_FOLDER);
    }
    
    
    /**
     * Create TeamFolderOperationAsyncTask and execute this asynchronous operation.
     * 
     * @param item The information of the target folder.
     * @param position The position of the folder in the list.
     */	
    private void doLeaveOperation(qbox_team_folder.TeamFolderItem item, int position) {
    	if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
															.setEventId(String.valueOf(item.event_id))
															.setShareId(item.getShare_id())
															.setPosition(position)
    														.build();
    	    	
	    mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
	    mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.LEAVE_TEAM_FOLDER);
    }
    
    
    /**
     * Create TeamFolderOperationAsyncTask and execute this asynchronous operation.
     * 
     * @param item The information of the target folder.
     * @param position The position of the folder in the list.
     */
    private void doRemoveOperation(qbox_team_folder.TeamFolderItem item, int position) {
    	if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
															.setEventId(String.valueOf(item.event_id))
															.setShareId(item.getShare_id())
															.setPosition(position)
    														.build();
    	    	
	    mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
	    mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.REMOVE_LOG);
    }

    
    /**
     * Create TeamFolderOperationAsyncTask and execute this asynchronous operation.
     * 
     * @param shareId The share id of the target folder.
     * @param position The position of the folder in the list.
     */    
    private void doUnshareOperation(String shareId, int position) {
    	if (mOperationTask != null && mOperationTask.getStatus() == AsyncTask.Status.RUNNING) {
    		return;
    	}
    	
    	// Unshare sends only the share id and the position.
    	TeamFolderOperationTaskParam param = new TeamFolderOperationTaskParam.Builder()
															.setShareId(shareId)
															.setPosition(position)
    														.build();
    	    	
	    mOperationTask = new TeamFolderOperationAsyncTask(mTaskInitInfo, param, mOperationTaskCallback);
	    mOperationTask.execute(TeamFolderOperationTaskDefineValue.ActionCode.UNSHARE_TEAM_FOLDER);
    }
    
    /**
	 * Refresh the TextView of data count.
	 * 
	 * @param listSize The row count of the gotten data list.
	 * @param totalCount The total count of sync data from server.
	 * @param getMore True: Get more datas, and append at the end of the list. False: Does not get more, and replace all list data by gotten list.
	 */
	private void setNumberOfFilesText(int listSize, int totalCount, boolean getMore) {
		// Builds text such as "40/120 items", with the loading string appended while a next page
		// is being fetched.
		String strNumberOfFiles = listSize + "/" + totalCount + " " + mActivity.getResources().getString(R.string.items);
		
		if (getMore){
			strNumberOfFiles += " " + mActivity.getResources().getString(R.string.str_loading);
		}
		
		mNumberOfItems.setText(strNumberOfFiles);
	}
	
	private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Loads more when the list stops at its end. Example: 90 first visible, 10 visible
				// and 101 items gives 100 >= 100. An empty list never pages.
				if ((mFirstVisibleItem + mVisibleItemCount >= mListViewTotalItemCount - 1) && mTotalCount > 0) {
					moreEvent.onClick(null);
				}
				// When scrolling stops, the saved position becomes the first visible row itself,
				// replacing the value set in onScroll.
				mResumePosition = mFirstVisibleItem;
			}
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// While scrolling, a row past the top saves the index after the first visible one. At
			// the top it saves INVALID_POSITION, so onResume goes to the top.
			if (firstVisibleItem > 0) {
				mResumePosition = firstVisibleItem + 1;
			} else { 
				mResumePosition = AdapterView.INVALID_POSITION;
			}
			
			mFirstVisibleItem = firstVisibleItem;
			mVisibleItemCount = visibleItemCount;
			mListViewTotalItemCount = totalItemCount;
		}
	};

	private View.OnClickListener moreEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            int listSize = 0;
			
            if(mTeamFolderList != null) {
				listSize = mTeamFolderList.size();
			}
			
			// Shows the loading suffix on the counter before the next page is requested.
			setNumberOfFilesText(listSize, mTotalCount, true);
			doGetTeamFolderListOperation(mEventType, true);
		}
	};
	
	private View.OnClickListener enterRefreshEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reloads page one and jumps to the top; passing INVALID_POSITION for both arguments
			// forces position 0.
			doGetTeamFolderListOperation(mEventType, false);
			setAdapterViewSelection(AdapterView.INVALID_POSITION, AdapterView.INVALID_POSITION);
		}
	};
	
	/**
	 * Set the first list item selection.
	 * 
	 * @param position The position of the index that is wanted to set. 
	 * @param listSize The count of the all rows data.
	 */
	private void setAdapterViewSelection(int position, int listSize) {
		// Example: position 30 with 25 rows falls back to 0.
		if (position != AdapterView.INVALID_POSITION && position < listSize) {
			mStickyList.setSelection(position);
		} else {
			mStickyList.setSelection(0);
		}
	}

	private void refreshListAdapter() {
		// Reattaches the adapter to a newly found list view. A null adapter leaves the list empty
		// until the next result.
		mStickyList.setAdapter(mAdapter);
	}

	public void onViewPageSwitch() {
		if (mEventType != QtsFileStationDefineValue.EventType.SHARE)
		{
		}
	}
}
