/*
 * Renders a BackgroundZipTask as a list row and as a detail dialog. setContext and setView must be
 * called before draw, which returns null until context, task and view are all set; setContext also
 * loads the icon shared by all instances. draw fills the row from the task's files, paths, start
 * time and polled state. drawDetail inflates its own layout, lists every file, shows the dialog
 * itself and returns null.
 */
package com.zendavel.qsync.common.backgroundtask.impl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.backgroundtask.BackgroundTaskItemDrawer;
import com.zendavel.qsync.common.uicomponent.BackgroundTaskListItem;

import java.util.ArrayList;

public class BackgroundZipTaskItemDrawer implements BackgroundTaskItemDrawer {
	
	private Context mContext = null;
	private BackgroundZipTask mTask = null;
	private BackgroundTaskListItem mView = null;
    /**
     * Static, so it is loaded once from the first context given and shared by every drawer of this
     * class.
     */
    private static Drawable mDrawable = null;
	
	public BackgroundZipTaskItemDrawer(BackgroundZipTask task){
		this.mTask = task;
	}
	@Override
	public void setContext(Context context) {
		this.mContext = context;

		if (mDrawable == null) {
			mDrawable = context.getResources().getDrawable(R.drawable.icon_zip_task);
		}
	}

	@Override
	public void setView(View view) {
		this.mView = (BackgroundTaskListItem)view;
	}

	@Override
	public View draw() {
		if(mContext == null)
			return null;
		if(mTask == null)
			return null;
		if(mView == null)
			return null;
		mView.setImage(mDrawable);
		mView.setData(mTask);
		mView.setNasName(mTask.getSession().getServer().getName());
		String str = "";
		ArrayList<String> tmp = null;
		tmp = mTask.getFiles();
		// The task-type label is set only when there are files: with 3 files it reads the compress
		// string, " 3 ", then the items string; with none the row keeps whatever label it had.
		if(tmp != null && tmp.size() > 0){
			str = mContext.getResources().getString(R.string.str_compress) + " " + mTask.getFiles().size() +" "+ mContext.getResources().getString(R.string.str_items_with_parenthesis);
			mView.setTaskType(str);
		}
		mView.setFrom(mTask.getSource());
		mView.setTo(mTask.getDestination());
		// The paths are set on the row but hidden there; the detail dialog shows them.
		mView.showFrom(false);
		mView.showTo(false);
		mView.setTextStartTime(mTask.getStartTime());
		mView.showProgress(false);
		// Status text is chosen in order: status -1 shows loading, a processing state shows
		// compressing plus a visible percent bar, otherwise hasCompleted picks succeeded or
		// failed.
		if (mTask.getState().getStatus() == -1) {
			mView.setTextStatus(mContext.getResources().getString(R.string.loading));
		}else if (mTask.getState().isProcessing() == true) {
			mView.setTextStatus(mContext.getResources().getString(R.string.str_compressing));
			mView.setProgress(mTask.getState().getPercent());
			mView.showProgress(true);
		}else{
			if (mTask.hasCompleted()) {
				mView.setTextStatus(mContext.getResources().getString(R.string.str_message_succeeded));
			}else{
				mView.setTextStatus(mContext.getResources().getString(R.string.str_message_failed));
			}
		}
		return mView;
	}

	@Override
	public View drawDetail() {
		if(mContext == null)
			return null;
		if(this.mTask == null)
			return null;
		View customView = View.inflate(mContext, R.layout.widget_background_task_detail, null);
		if(customView == null)
			return null;

		ImageView imageViewIcon = (ImageView)customView.findViewById(R.id.imageView_ListItem_Icon);
		TextView textViewTaskType = (TextView)customView.findViewById(R.id.textView_TaskType);
		TextView textViewNas = (TextView)customView.findViewById(R.id.textView_NASName);
		TextView textViewStartTime = (TextView)customView.findViewById(R.id.textView_StartTime);
		TextView textViewSourceFolderTitle = (TextView)customView.findViewById(R.id.textView_SourceFolderTitle);
		TextView textViewSource = (TextView)customView.findViewById(R.id.textView_SourceFolder);
		TextView textViewDestFolderTitle = (TextView)customView.findViewById(R.id.textView_DestinationFolderTitle);
		TextView textViewDest = (TextView)customView.findViewById(R.id.textView_DestinationFolder);
		LinearLayout layout = (LinearLayout)customView.findViewById(R.id.linearLayout_DetailInfo);
		imageViewIcon.setImageDrawable(mDrawable);
		// Same label as the row, built from the file count and the two string resources.
		textViewTaskType.setText(mContext.getResources().getString(R.string.str_compress) + " " + mTask.getFiles().size()+" "+mContext.getResources().getString(R.string.str_items_with_parenthesis));
		textViewNas.setText(mTask.getSession().getServer().getName());
		textViewStartTime.setText(mTask.getStartTime());
		textViewSource.setText(mTask.getSource());
		textViewDest.setText(mTask.getDestination());
		ArrayList<String> tmp = mTask.getFiles();

        // Each file name becomes one black TextView appended to the detail layout, in list order.
        for(String str:tmp){
            TextView textView = new TextView(mContext);
            textView.setTextColor(Color.BLACK);
            textView.setText(str);
            layout.addView(textView);
        }
        // The dialog is shown here and closes on back or a tap outside; callers get null rather
        // than a view.
        Dialog dialog = new Dialog(mContext, R.style.TransparentBackgroundDialogTheme);
        dialog.setContentView(customView);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        return null;
	}

}
