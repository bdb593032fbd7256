/*
 * Builds the transfer row's views in code: a 48dp thumbnail, a weighted vertical column of texts
 * and a horizontal progress bar, and five icon buttons in a horizontal LinearLayout. A caller
 * binds the row with setData, fills the text and size setters, then calls one show...Status
 * method, which sets the bar's visibility and the button set and rebuilds the size line. All five
 * buttons share one click handler that picks the registered action listener by button identity and
 * reports the stored status and position. A tap elsewhere on the row goes to the selected
 * listener. The size line depends on whether the bar is visible, so it is rebuilt after every
 * state change as well as after every size or speed setter.
 */
package com.zendavel.qsync.transferstatus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

/**
 * One row of the transfer list (layout hd_widget_listitem_transfer, filled by
 * TransferListItemAdapter.showTask): thumbnail, name, target folder, NAS name, status, progress,
 * sizes, time and the action buttons.
 * Each show...Status call sets which of progress bar and buttons are visible for that state. Its
 * boolean says whether the row offers actions at all: sync modes pass false, as their items are
 * driven by the sync and not by the user. A button reports to its listener with the row's
 * position.
 */
public class TransferListItem extends LinearLayout {

    /**
     * Item bound by setData; it stays null until then, so getData on an unbound row returns null.
     */
    private QCL_FileItem mData = null;
    /**
     * Stays -1 until setData, so a button tapped on an unbound row reports position -1.
     */
    private int mPosition = -1;
    /**
     * Never read by this view itself; it is passed unchanged as the first argument of
     * actionExecuted.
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
    private ImageButton mOpenButton;
    private ImageButton mPauseButton;
    private ImageButton mPlayButton;
    private ImageButton mRetryButton;
    private ImageButton mRemoveButton;

    /**
     * These three values are cached so updateSizeText can rebuild the whole line when any one
     * changes, since each setter replaces only its own value.
     */
    private long mTransferedSize = 0;
    private long mTotalSize = 0;
    private float mAverageSpeed = 0;

    /**
     * Each listener may stay null; the click handlers check for null and then do nothing.
     */
    private SelectedListener mSelectedListener = null;
    private TransferItemActionNotifyListener mOpenListener = null;
    private TransferItemActionNotifyListener mPauseListener = null;
    private TransferItemActionNotifyListener mPlayListener = null;
    private TransferItemActionNotifyListener mRetryListener = null;
    private TransferItemActionNotifyListener mRemoveListener = null;

    public TransferListItem(Context context) {
        super(context);
        init(context);
    }

    public TransferListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Both constructors call this, so the whole view tree exists before any setter runs; the
     * AttributeSet is not read.
     */
    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 8dp to pixels; at density 2.0 this gives 16px on every side, and the same value
        // pads the sides of the text column.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        mThumbnail = new ImageView(context);
        // A 48dp square; at density 3.0 that is 144 by 144 pixels.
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
        // The horizontal style gives a determinate bar, and a max of 100 makes setProgress take a
        // percentage.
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
        // Width 0 with weight 1 gives the text column all the width left over by the thumbnail and
        // the visible buttons.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        // The order of these calls fixes the buttons' left-to-right order after the text column.
        mOpenButton = addButton(context, android.R.drawable.ic_menu_view);
        mPauseButton = addButton(context, android.R.drawable.ic_media_pause);
        mPlayButton = addButton(context, android.R.drawable.ic_media_play);
        mRetryButton = addButton(context, android.R.drawable.ic_menu_rotate);
        mRemoveButton = addButton(context, android.R.drawable.ic_menu_close_clear_cancel);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    mSelectedListener.notifyItemSelected(TransferListItem.this);
                }
            }
        });
        // Every button starts hidden, so a row shows no action until a show...Status call.
        showButtons(false, false, false, false, false);
    }

    /**
     * Each button gets the one shared click listener, so a new button also needs a branch in that
     * handler's identity chain.
     */
    private ImageButton addButton(Context context, int iconResId) {
        ImageButton button = new ImageButton(context);
        button.setImageResource(iconResId);
        button.setBackgroundColor(0);
        button.setFocusable(false);
        button.setOnClickListener(mButtonClickListener);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return button;
    }

    /**
     * Field initializers run before the constructor body, so this listener is already set when
     * init calls addButton. The action listener is read when the click happens, so a listener set
     * after binding still takes effect.
     */
    private OnClickListener mButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            TransferItemActionNotifyListener listener = null;
            if (v == mOpenButton) {
                listener = mOpenListener;
            } else if (v == mPauseButton) {
                listener = mPauseListener;
            } else if (v == mPlayButton) {
                listener = mPlayListener;
            } else if (v == mRetryButton) {
                listener = mRetryListener;
            } else if (v == mRemoveButton) {
                listener = mRemoveListener;
            }
            if (listener != null) {
                listener.actionExecuted(mStatus, mPosition, TransferListItem.this);
            }
        }
    };

    /**
     * GONE rather than INVISIBLE, so hidden buttons give their width back to the weighted text
     * column.
     */
    private void showButtons(boolean open, boolean pause, boolean play, boolean retry, boolean remove) {
        mOpenButton.setVisibility(open ? VISIBLE : GONE);
        mPauseButton.setVisibility(pause ? VISIBLE : GONE);
        mPlayButton.setVisibility(play ? VISIBLE : GONE);
        mRetryButton.setVisibility(retry ? VISIBLE : GONE);
        mRemoveButton.setVisibility(remove ? VISIBLE : GONE);
    }

    /**
     * @param position row position, reported back by the buttons
     * @param status   the adapter's list status, reported back as the action value
     */
    public void setData(QCL_FileItem item, int position, int status) {
        // Only stores the values; no view is updated here.
        mData = item;
        mPosition = position;
        mStatus = status;
    }

    public QCL_FileItem getData() {
        return mData;
    }

    public ImageView getThumbnailView() {
        return mThumbnail;
    }

    public void setImage(Drawable drawable) {
        mThumbnail.setImageDrawable(drawable);
    }

    public void setFileName(String name) {
        mFileName.setText(name);
    }

    public void setTextTargetPath(String path) {
        mTargetPath.setText(path);
    }

    public void setNasName(String nasName) {
        mNasName.setText(nasName);
        // A null or empty name hides the line, so the column does not keep a blank row.
        mNasName.setVisibility(nasName != null && nasName.length() > 0 ? VISIBLE : GONE);
    }

    public void setTextStatus(int resId) {
        mStatusText.setText(resId);
    }

    public void setProgress(int progress) {
        // Negative progress is clamped to 0; values above 100 are capped by the ProgressBar at its
        // max.
        mProgressBar.setProgress(progress < 0 ? 0 : progress);
    }

    /**
     * Stored in bytes per second; it is shown only while the bar is visible, as updateSizeText
     * decides.
     */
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
     * "transferred / total", followed by the speed while the bar shows a running transfer.
     */
    private void updateSizeText() {
        Context context = getContext();
        // Negative sizes are shown as 0; for example, transferred -1 and total 2048 are formatted
        // as 0 and 2048.
        String text = QCL_FileSizeConvert.convertToStringRepresentation(context, mTransferedSize < 0 ? 0 : mTransferedSize)
                + " / " + QCL_FileSizeConvert.convertToStringRepresentation(context, mTotalSize < 0 ? 0 : mTotalSize);
        // The speed is appended only after showTransferringStatus has made the bar visible and the
        // speed is positive. The cast to long drops the fraction, so 1536.7 is formatted as 1536.
        if (mProgressBar.getVisibility() == VISIBLE && mAverageSpeed > 0) {
            text += "  " + QCL_FileSizeConvert.convertToStringRepresentation(context, (long) mAverageSpeed) + "/s";
        }
        mSizeText.setText(text);
    }

    public void setTextStartTime(String time) {
        mTimeText.setText(time);
    }

    /**
     * Writes the same view as setTextStartTime, so whichever of the two is called last is what the
     * row shows.
     */
    public void setTextCompletedTime(String time) {
        mTimeText.setText(time);
    }

    public void setSelectedListener(SelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setTransferItemOpenActionNotifyListener(TransferItemActionNotifyListener listener) {
        mOpenListener = listener;
    }

    public void setTransferItemPauseActionNotifyListener(TransferItemActionNotifyListener listener) {
        mPauseListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(TransferItemActionNotifyListener listener) {
        mPlayListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(TransferItemActionNotifyListener listener) {
        mRetryListener = listener;
    }

    public void setTransferItemRemoveActionNotifyListener(TransferItemActionNotifyListener listener) {
        mRemoveListener = listener;
    }

    /**
     * Waiting offers pause and remove; the bar is hidden, so no speed is shown.
     */
    public void showWaitingStatus(boolean showAction) {
        mProgressBar.setVisibility(GONE);
        showButtons(false, showAction, false, false, showAction);
        updateSizeText();
    }

    /**
     * The only state that shows the bar, and so the only one whose size line can carry a speed.
     */
    public void showTransferringStatus(boolean showAction) {
        mProgressBar.setVisibility(VISIBLE);
        showButtons(false, showAction, false, false, showAction);
        updateSizeText();
    }

    /**
     * Stopped swaps pause for play, which resumes the task.
     */
    public void showTransferStoppedStatus(boolean showAction) {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, showAction, false, showAction);
        updateSizeText();
    }

    public void showTransferSkippedStatus(boolean showAction) {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, false, false, showAction);
        updateSizeText();
    }

    /**
     * Retry and remove are decided separately, so a caller can offer one without the other.
     */
    public void showTransferFailedStatus(boolean showRetry, boolean showRemove) {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, false, showRetry, showRemove);
        updateSizeText();
    }

    /**
     * Paused by the Wi-Fi only rule: play resumes it (the play listener asks about mobile data).
     */
    public void showTransferFailedWifiOnlyStatus(boolean showAction) {
        // Shows the same buttons as the stopped state; only the play listener tells the two apart.
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, showAction, false, showAction);
        updateSizeText();
    }

    /**
     * A finished upload can only be removed from the list.
     */
    public void showUploadSuccessStatus(boolean showAction) {
        mProgressBar.setVisibility(GONE);
        showButtons(false, false, false, false, showAction);
        updateSizeText();
    }

    /**
     * A finished download can also be opened.
     */
    public void showDownloadSuccessStatus(boolean showAction) {
        mProgressBar.setVisibility(GONE);
        showButtons(showAction, false, false, false, showAction);
        updateSizeText();
    }
}
