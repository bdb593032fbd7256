/*
 * Builds one upload row in code: a 48 dp thumbnail, a column of text lines with a percent bar, and
 * four icon buttons on the right edge. The adapter first calls setData with the task, position and
 * list status, then the text setters, then exactly one show...Status method. That method decides
 * which of the bar and buttons can be seen and redraws the size line. A button tap looks up the
 * listener for that button and passes it the stored status and position together with the row
 * itself. Sizes and speed are kept in fields, so the size line can be rebuilt whenever any one of
 * them changes.
 */
package com.zendavel.qsync.common.uicomponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.qsync.qsync.QsyncUploadTask;
import com.zendavel.qsync.transferstatus.QsyncTransferItemActionNotifyListener;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * One row of the photo auto-upload list (layout hd_widget_listitem_qsynctransfer, filled by
 * QsyncTransferListItemAdapter.showTask): thumbnail, name, target folder, NAS name, status,
 * progress, sizes, start time and the action buttons.
 * Each show...Status call sets which of progress bar and buttons are visible for that state: a
 * waiting or running upload can be paused, a stopped or Wi-Fi-only one resumed, a failed one
 * retried, and every one but a running one removed. A button reports to its listener with the
 * row's position.
 */
public class QsyncTransferListItem extends LinearLayout {

    private QsyncUploadTask mData = null;
    private int mPosition = -1;
    /**
     * Stays 0 until setData runs; it is sent unchanged to every button listener.
     */
    private int mStatus = 0;

    private ImageView mThumbnail;
    private TextView mFileName;
    private TextView mTargetPath;
    private TextView mNasName;
    private TextView mStatusText;
    private ProgressBar mProgressBar;
    private TextView mSizeText;
    private TextView mTimeText;
    private ImageButton mPauseButton;
    private ImageButton mPlayButton;
    private ImageButton mRetryButton;
    private ImageButton mRemoveButton;

    /**
     * Keeping these three values lets each of the size and speed setters rebuild the whole line
     * without needing the other two values passed again.
     */
    private long mTransferedSize = 0;
    private long mTotalSize = 0;
    private float mAverageSpeed = 0;

    private QsyncTransferItemActionNotifyListener mPauseListener = null;
    private QsyncTransferItemActionNotifyListener mPlayListener = null;
    private QsyncTransferItemActionNotifyListener mRetryListener = null;
    private QsyncTransferItemActionNotifyListener mRemoveListener = null;

    public QsyncTransferListItem(Context context) {
        super(context);
        init(context);
    }

    public QsyncTransferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        mThumbnail = new ImageView(context);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        addView(mThumbnail, new LayoutParams(size, size));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(pad, 0, pad, 0);
        mFileName = new TextView(context);
        mFileName.setSingleLine(true);
        mTargetPath = new TextView(context);
        mTargetPath.setSingleLine(true);
        mNasName = new TextView(context);
        mStatusText = new TextView(context);
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(100);
        mSizeText = new TextView(context);
        mTimeText = new TextView(context);
        texts.addView(mFileName);
        texts.addView(mTargetPath);
        texts.addView(mNasName);
        texts.addView(mStatusText);
        texts.addView(mProgressBar);
        texts.addView(mSizeText);
        texts.addView(mTimeText);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The buttons are added after the text column in the order pause, play, retry, remove, so
        // they line up on the right edge in that order.
        mPauseButton = addButton(context, android.R.drawable.ic_media_pause);
        mPlayButton = addButton(context, android.R.drawable.ic_media_play);
        mRetryButton = addButton(context, android.R.drawable.ic_menu_rotate);
        mRemoveButton = addButton(context, android.R.drawable.ic_menu_close_clear_cancel);
        // All four buttons start hidden, so a row shows none of them until a show...Status method
        // runs.
        showButtons(false, false, false, false);
    }

    private ImageButton addButton(Context context, int iconResId) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconResId);
        button.setBackgroundColor(0);
        // A focusable child in a list row would take the focus away from the row and stop the
        // list's item click, so the buttons are made unfocusable.
        button.setFocusable(false);
        // mButtonClickListener already exists here because field initializers run right after
        // super() and before init is called from the constructor body.
        button.setOnClickListener(mButtonClickListener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * One listener serves all four buttons and tells them apart by comparing the clicked view's
     * identity.
     */
    private OnClickListener mButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            QsyncTransferItemActionNotifyListener listener = null;
            if (v == mPauseButton) {
                listener = mPauseListener;
            } else if (v == mPlayButton) {
                listener = mPlayListener;
            } else if (v == mRetryButton) {
                listener = mRetryListener;
            } else if (v == mRemoveButton) {
                listener = mRemoveListener;
            }
            // If no listener is set for the tapped button, the tap does nothing.
            if (listener != null) {
                listener.actionExecuted(mStatus, mPosition, QsyncTransferListItem.this);
            }
        }
    };

    private void showButtons(boolean pause, boolean play, boolean retry, boolean remove) {
        mPauseButton.setVisibility(pause ? VISIBLE : GONE);
        mPlayButton.setVisibility(play ? VISIBLE : GONE);
        mRetryButton.setVisibility(retry ? VISIBLE : GONE);
        mRemoveButton.setVisibility(remove ? VISIBLE : GONE);
    }

    /**
     * @param position row position, reported back by the buttons
     * @param status   the adapter's list status, reported back as the action value
     */
    public void setData(QsyncUploadTask task, int position, int status) {
        mData = task;
        mPosition = position;
        mStatus = status;
    }

    public QsyncUploadTask getData() {
        return mData;
    }

    public ImageView getItemImageView() {
        return mThumbnail;
    }

    public void setFileName(String name) {
        // The task holds the full local path; the row shows the file name.
        if (name != null && name.lastIndexOf('/') >= 0) {
            // For example "/sdcard/DCIM/a.jpg" becomes "a.jpg". A name with no slash is shown as
            // it is, and a trailing slash leaves an empty name.
            name = name.substring(name.lastIndexOf('/') + 1);
        }
        mFileName.setText(name);
    }

    public void setTextTargetPath(String path) {
        mTargetPath.setText(path);
    }

    public void setNasName(String nasName) {
        mNasName.setText(nasName);
        // A null or empty NAS name removes the line entirely, so the row does not keep an empty
        // gap.
        mNasName.setVisibility(nasName != null && nasName.length() > 0 ? VISIBLE : GONE);
    }

    public void setTextStatus(int resId) {
        mStatusText.setText(resId);
    }

    public void setProgress(int progress) {
        // Negative values are raised to 0, so -1 shows an empty bar; the bar's maximum of 100 caps
        // large values.
        mProgressBar.setProgress(progress < 0 ? 0 : progress);
    }

    public void setAverageSpeed(float bytesPerSecond) {
        mAverageSpeed = bytesPerSecond;
        updateSizeText();
    }

    public void setTextTotalSize(long size) {
        mTotalSize = size;
        updateSizeText();
    }

    public void setTextTransferedSize(long size) {
        mTransferedSize = size;
        updateSizeText();
    }

    /**
     * "transferred / total", followed by the speed while the bar shows a running upload.
     */
    private void updateSizeText() {
        Context context = getContext();
        // Negative sizes are shown as 0. For example, 1024 transferred of 4096 total gives both
        // sizes in converted form joined by " / ".
        String text = QCL_FileSizeConvert.convertToStringRepresentation(context, mTransferedSize < 0 ? 0 : mTransferedSize)
                + " / " + QCL_FileSizeConvert.convertToStringRepresentation(context, mTotalSize < 0 ? 0 : mTotalSize);
        // The speed is added only while the bar is visible, which is after showTransferringStatus.
        // A speed of 0 or below is left out, and the cast to long drops any fraction of a byte.
        if (mProgressBar.getVisibility() == VISIBLE && mAverageSpeed > 0) {
            text += "  " + QCL_FileSizeConvert.convertToStringRepresentation(context, (long) mAverageSpeed) + "/s";
        }
        mSizeText.setText(text);
    }

    public void setTextStartTime(String time) {
        mTimeText.setText(time);
    }

    public void setTransferItemPauseActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mPauseListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mPlayListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mRetryListener = listener;
    }

    public void setTransferItemRemoveActionNotifyListener(QsyncTransferItemActionNotifyListener listener) {
        mRemoveListener = listener;
    }

    /**
     * Waiting: the upload can be paused or removed, and no bar is shown.
     */
    public void showWaitingStatus() {
        mProgressBar.setVisibility(GONE);
        showButtons(true, false, false, true);
        updateSizeText();
    }

    /**
     * Running: the upload can only be paused; the remove button stays hidden while bytes are
     * moving.
     */
    public void showTransferringStatus() {
        mProgressBar.setVisibility(VISIBLE);
        showButtons(true, false, false, false);
        updateSizeText();
    }

    /**
     * Stopped: the upload can be resumed with play, or removed.
     */
    public void showTransferStoppedStatus() {
        mProgressBar.setVisibility(GONE);
        showButtons(false, true, false, true);
        updateSizeText();
    }

    /**
     * Skipped: the only action left is removing the row.
     */
    public void showTransferSkippedStatus() {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, false, true);
        updateSizeText();
    }

    /**
     * Failed: the upload can be retried or removed, and retry is shown only in this state.
     */
    public void showTransferFailedStatus() {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, true, true);
        updateSizeText();
    }

    /**
     * Waiting for Wi-Fi shows the same buttons as stopped, so the user resumes it with play rather
     * than retry.
     */
    public void showTransferFailedWifiOnlyStatus() {
        mProgressBar.setVisibility(GONE);
        showButtons(false, true, false, true);
        updateSizeText();
    }

    /**
     * Done: the only action left is removing the row.
     */
    public void showTransferSuccessStatus() {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, false, true);
        updateSizeText();
    }
}
