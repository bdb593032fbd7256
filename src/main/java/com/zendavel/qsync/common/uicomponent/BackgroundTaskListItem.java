/*
 * Builds one row of the background task list in code, with no layout file: a 48 dp icon on the
 * left and a column of text lines with a percent bar beside it. The row only displays what it is
 * given, because each setter writes straight into its own view and keeps no copy. The source
 * folder, destination folder and bar start hidden, and a caller must pass true to showFrom, showTo
 * or showProgress for them to appear. The row reads nothing from its own data, so the caller sets
 * every line itself each time the row is bound.
 */
package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsync.common.backgroundtask.impl.BackgroundZipTask;

/**
 * One row of the background task list, filled by a task's BackgroundTaskItemDrawer (e.g.
 * BackgroundZipTaskItemDrawer.draw): icon, task type, NAS name, source and destination folders,
 * start time, status text and a percent bar. Source, destination and bar are hidden until the
 * drawer asks for them.
 */
public class BackgroundTaskListItem extends LinearLayout {

    private BackgroundZipTask mData = null;

    private ImageView mImage;
    private TextView mTaskType;
    private TextView mNasName;
    private TextView mFrom;
    private TextView mTo;
    private TextView mStartTime;
    private TextView mStatus;
    private ProgressBar mProgressBar;

    public BackgroundTaskListItem(Context context) {
        super(context);
        init(context);
    }

    public BackgroundTaskListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The dp values are turned into pixels by the screen density, so 8 dp becomes 16 px on a
        // density of 2.0 and 12 px on 1.5; the cast truncates any fraction.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        mImage = new ImageView(context);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(mImage, new LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, 0, 0);
        mTaskType = new TextView(context);
        mNasName = new TextView(context);
        mFrom = new TextView(context);
        mTo = new TextView(context);
        mStartTime = new TextView(context);
        mStatus = new TextView(context);
        // Only the horizontal style draws a determinate bar; with a maximum of 100, the value
        // passed to setProgress is the percent itself.
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        texts.addView(mTaskType);
        texts.addView(mNasName);
        texts.addView(mFrom);
        texts.addView(mTo);
        texts.addView(mStartTime);
        texts.addView(mStatus);
        texts.addView(mProgressBar);
        // A width of 0 with weight 1 lets the text column take all the width left after the icon,
        // however long its lines are.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // These are hidden once at build time, so a row stays compact unless the task's drawer
        // asks for these lines.
        showFrom(false);
        showTo(false);
        showProgress(false);
    }

    public void setData(BackgroundZipTask task) {
        mData = task;
    }

    public void setImage(Drawable drawable) {
        mImage.setImageDrawable(drawable);
    }

    public void setTaskType(String taskType) {
        mTaskType.setText(taskType);
    }

    public void setNasName(String nasName) {
        mNasName.setText(nasName);
    }

    public void setFrom(String from) {
        mFrom.setText(from);
    }

    public void setTo(String to) {
        mTo.setText(to);
    }

    public void showFrom(boolean show) {
        mFrom.setVisibility(show ? VISIBLE : GONE);
    }

    public void showTo(boolean show) {
        mTo.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTextStartTime(CharSequence startTime) {
        mStartTime.setText(startTime);
    }

    public void setTextStatus(String status) {
        mStatus.setText(status);
    }

    public void setProgress(int percent) {
        mProgressBar.setProgress(percent);
    }

    public void showProgress(boolean show) {
        mProgressBar.setVisibility(show ? VISIBLE : GONE);
    }
}
