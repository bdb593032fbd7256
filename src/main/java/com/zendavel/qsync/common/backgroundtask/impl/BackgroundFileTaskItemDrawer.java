package com.zendavel.qsync.common.backgroundtask.impl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsync.common.uicomponent.BackgroundTaskListItem;

/**
 * Fills a BackgroundTaskListItem row and a detail dialog from a delete, copy or move task, the
 * same way BackgroundZipTaskItemDrawer does for a compress task. The task kind only changes the
 * icon and the two labels.
 */
public class BackgroundFileTaskItemDrawer implements BackgroundTaskItemDrawer {

	private Context mContext = null;
	private BackgroundTaskBase mTask = null;
	private BackgroundTaskListItem mView = null;
	private int mIconResId = 0;
	private int mTypeResId = 0;
	private int mRunningResId = 0;

	/**
	 * typeResId names the task ("Delete"), runningResId its progress text ("Deleting"). The source,
	 * destination and files are read from the task.
	 */
	public BackgroundFileTaskItemDrawer(BackgroundTaskBase task, int iconResId, int typeResId, int runningResId){
		this.mTask = task;
		this.mIconResId = iconResId;
		this.mTypeResId = typeResId;
		this.mRunningResId = runningResId;
	}

	@Override
	public void setContext(Context context) {
		this.mContext = context;
	}

	@Override
	public void setView(View view) {
		this.mView = (BackgroundTaskListItem)view;
	}

	@Override
	public View draw() {
		// Returns null until both setContext and setView have been called.
		if(mContext == null)
			return null;
		if(mTask == null)
			return null;
		if(mView == null)
			return null;
		mView.setImage(mContext.getResources().getDrawable(mIconResId));
		mView.setNasName(mTask.getSession().getServer().getName());
		mView.setTaskType(getTypeText());
		mView.setFrom(mTask.getSource());
		mView.setTo(mTask.getDestination());
		mView.showFrom(false);
		mView.showTo(false);
		mView.setTextStartTime(mTask.getStartTime());
		mView.showProgress(false);
		// Unknown status shows loading, a running task the percent bar, an ended one its result.
		if (mTask.getState().getStatus() == -1) {
			mView.setTextStatus(mContext.getResources().getString(R.string.loading));
		}else if (mTask.getState().isProcessing()) {
			mView.setTextStatus(mContext.getResources().getString(mRunningResId));
			mView.setProgress(Math.max(mTask.getState().getPercent(), 0));
			mView.showProgress(true);
		}else if (mTask.hasCompleted()) {
			mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
		}else{
			mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
		}
		return mView;
	}

	@Override
	public View drawDetail() {
		if(mContext == null)
			return null;
		if(mTask == null)
			return null;
		View customView = View.inflate(mContext, R.layout.widget_background_task_detail, null);
		if(customView == null)
			return null;

		ImageView imageViewIcon = (ImageView)customView.findViewById(R.id.imageView_ListItem_Icon);
		TextView textViewTaskType = (TextView)customView.findViewById(R.id.textView_TaskType);
		TextView textViewNas = (TextView)customView.findViewById(R.id.textView_NASName);
		TextView textViewStartTime = (TextView)customView.findViewById(R.id.textView_StartTime);
		TextView textViewSource = (TextView)customView.findViewById(R.id.textView_SourceFolder);
		TextView textViewDestFolderTitle = (TextView)customView.findViewById(R.id.textView_DestinationFolderTitle);
		TextView textViewDest = (TextView)customView.findViewById(R.id.textView_DestinationFolder);
		LinearLayout layout = (LinearLayout)customView.findViewById(R.id.linearLayout_DetailInfo);
		imageViewIcon.setImageDrawable(mContext.getResources().getDrawable(mIconResId));
		textViewTaskType.setText(getTypeText());
		textViewNas.setText(mTask.getSession().getServer().getName());
		textViewStartTime.setText(mTask.getStartTime());
		textViewSource.setText(mTask.getSource());
		// A delete has no destination, so its destination lines are hidden.
		if (mTask.getDestination().isEmpty()) {
			textViewDestFolderTitle.setVisibility(View.GONE);
			textViewDest.setVisibility(View.GONE);
		} else {
			textViewDest.setText(mTask.getDestination());
		}
		if (mTask.getFiles() != null) {
			for(String str:mTask.getFiles()){
				TextView textView = new TextView(mContext);
				textView.setTextColor(Color.BLACK);
				textView.setText(str);
				layout.addView(textView);
			}
		}
		Dialog dialog = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
		dialog.setContentView(customView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		// The detail is shown as a dialog rather than handed back as a view.
		return null;
	}

	/**
	 * Example: 3 files gives "Delete 3 (items)".
	 */
	private String getTypeText() {
		int count = mTask.getFiles() == null ? 0 : mTask.getFiles().size();
		return mContext.getResources().getString(mTypeResId) + " " + count + " "
				+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
	}
}
