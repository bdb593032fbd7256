/*
 * Displays one transfer entry as a swipeable row, binds its child views lazily and routes button
 * taps to listeners. The constructors only delegate to QBU_SwipeView. The first setter that finds
 * its view field null calls init, which looks up every child by ID and wires the buttons, so the
 * row must already contain those children. The show*Status presets set button, progress and size
 * visibility as a group, and most also set the status colour. setData stores the item and
 * position, and each action callback reports that position; taps on the swipe-revealed buttons
 * close the panel first, then notify the matching listener with an ACTION_ constant.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.util.QCL_FileSizeConvert;

public class QBU_TransferSwipeView extends QBU_SwipeView {
    /**
     * Action codes passed to QBU_TransferActionNotifyListener.actionExecuted; the pause button
     * reports ACTION_CANCEL, and ACTION_OPEN is sent only by ButtonOpenOnClickListener.
     */
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_REMOVE = 2;
    public static final int ACTION_RETRY = 3;
    public static final int ACTION_OPEN = 4;
    public static final int ACTION_PLAY = 5;
    private final int ANIMATION_DELAY = 100;

    /**
     * Public, unlike the other view fields, but like them it stays null until init runs.
     */
    public ImageView itemImage;
    private TextView textViewNASName;
    private TextView textViewFolderPathInfo;
    private TextView textViewFileNameInfo;
    private TextView textViewTransferSize;
    private TextView textViewAverageSpeed;
    private TextView textViewTotalSize;
    private TextView textViewSlash;
    private TextView textViewStartTime;
    private TextView textViewItemStatus;
    private ProgressBar progressBar;
    private View layoutTransferSize;

    /**
     * Position given to setData and sent with every action callback; it is 0 until setData is
     * called.
     */
    private int position;
    private QCL_FileItem data;
    /**
     * Must be set before a closed row is tapped, because onClick calls it without a null check.
     */
    private QBU_TransferItemSelectedListener selectedListener;
    private QBU_TransferActionNotifyListener actionNotifyListener;
    /**
     * Each button has its own listener, and a null listener makes that button's tap only close the
     * swipe panel.
     */
    private QBU_TransferActionNotifyListener removeItemActionNotifyListener;
    private QBU_TransferActionNotifyListener retryItemActionNotifyListener;
    private QBU_TransferActionNotifyListener openItemActionNotifyListener;
    private QBU_TransferActionNotifyListener pauseItemActionNotifyListener;
    private QBU_TransferActionNotifyListener playItemActionNotifyListener;

    private View previousTouchItemView;

    /**
     * Mirrors the last value given to showTransferSize: true after the presets that show the size
     * block, false after the rest.
     */
    private boolean isTransfering = false;

    public QBU_TransferSwipeView(Context context) {
        super(context);
    }

    public QBU_TransferSwipeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QBU_TransferSwipeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Setters call this only while their own field is null, so it normally runs once; it must run
     * after the row's children exist, because every lookup is by ID.
     */
    private void init() {
        // Uses the platform's long animation duration for swipe open and close.
        setSwipeAnimationTime(getResources().getInteger(android.R.integer.config_longAnimTime));

        itemImage = findViewById(R.id.qbu_transfer_item_icon);
        textViewNASName = findViewById(R.id.qbu_transfer_nas_name);
        textViewAverageSpeed = findViewById(R.id.qbu_transfer_average_speed);
        textViewFolderPathInfo = findViewById(R.id.qbu_transfer_main_info);
        textViewFileNameInfo = findViewById(R.id.qbu_transfer_slave_info);

        textViewTransferSize = findViewById(R.id.qbu_transfer_size);
        // Both size fields start at the converted value of 0, so a row shows a zero size before
        // its first size update.
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), 0L));

        textViewTotalSize = findViewById(R.id.qbu_transfer_total_size);
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), 0L));

        textViewStartTime = findViewById(R.id.qbu_transfer_start_time);
        textViewItemStatus = findViewById(R.id.qbu_transfer_status);
        textViewSlash = (TextView) findViewById(R.id.qbu_transfer_slash);

        progressBar = findViewById(R.id.qbu_transfer_progress_bar);
        layoutTransferSize = findViewById(R.id.qbu_transfer_size_layout);

        // The more icon toggles the swipe panel; each right-hand button gets a listener that
        // closes the panel before notifying.
        View buttonMore = findViewById(R.id.qbu_transfer_more_icon_layout);
        buttonMore.setOnClickListener(new ButtonMoreOnClickListener());
        findViewById(R.id.qbu_transfer_right_retry_button).setOnClickListener(new ButtonRetryOnClickListener());
        findViewById(R.id.qbu_transfer_right_retry_button).setOnClickListener(new ButtonRetryOnClickListener());
        findViewById(R.id.qbu_transfer_right_pause_button).setOnClickListener(new ButtonPauseOnClickListener());
        findViewById(R.id.qbu_transfer_right_resume_button).setOnClickListener(new ButtonPlayOnClickListener());
        findViewById(R.id.qbu_transfer_right_delete_button).setOnClickListener(new ButtonRemoveOnClickListener());

        // Forward clicks on the item to the swipe view's own click handling
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((QBU_TransferSwipeView) v).onClick(v);
            }
        });
    }

    /**
     * Returns true to mark the tap handled; an open panel is only closed, and the selection
     * listener hears only taps on a closed row.
     */
    public boolean onClick(View v) {
        if (isSwipeViewOpened()) {
            smoothCloseSwipeView();
        } else {
            selectedListener.notifyItemSelected(this);
        }
        return true;
    }

    public void setNasName(String nasNAME) {
        if (textViewNASName == null)
            init();
        textViewNASName.setText(nasNAME);
    }

    /**
     * The float speed is truncated to a long before conversion, for example 1536.9 becomes 1536,
     * and the result is wrapped as "(size/s)".
     */
    public void setAverageSpeed(float speed) {
        if (textViewAverageSpeed == null)
            init();
        textViewAverageSpeed.setText("(" + QCL_FileSizeConvert.convertToStringRepresentation(getContext(), (long) speed) + "/s)");
    }

    public void setImage(Drawable drawable) {
        if (itemImage == null)
            init();
        itemImage.setImageDrawable(drawable);
    }

    public void setFileName(String fileName) {
        if (textViewFileNameInfo == null)
            init();
        textViewFileNameInfo.setText(fileName);
    }

    /**
     * INVISIBLE rather than GONE keeps the space the bar occupies in the layout.
     */
    public void showProgress(boolean isShow) {
        if (progressBar == null)
            init();
        if (isShow) {
            progressBar.setVisibility(ProgressBar.VISIBLE);
        } else {
            progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    public void setProgress(int progress) {
        if (progressBar == null)
            init();
        progressBar.setProgress(progress);
    }

    // Assigns the textview with the transferred size
    public void setTextTransferedSize(long transferedSize) {
        if (textViewTransferSize == null)
            init();
        textViewTransferSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), transferedSize));
    }

    // Assigns the textview with the total size
    public void setTextTotalSize(long totalSize) {
        if (textViewTotalSize == null)
            init();
        textViewTotalSize.setText(QCL_FileSizeConvert.convertToStringRepresentation(getContext(), totalSize));
    }

    // Assigns the textview with the start time
    public void setTextStartTime(String startTime) {
        if (textViewStartTime == null)
            init();
        textViewStartTime.setText(startTime);
    }

    public void setTextTargetPath(String targetPath) {
        if (textViewFolderPathInfo == null)
            init();
        textViewFolderPathInfo.setText(targetPath);
    }

    /**
     * A 0 ID, which the helper returns for unmapped statuses, cannot be resolved as a resource;
     * the CharSequence overload accepts the helper's empty-string result instead.
     */
    public void setTextStatus(int resId) {
        if (textViewItemStatus == null)
            init();
        textViewItemStatus.setText(resId);
    }

    public void setTextStatus(CharSequence charSequence) {
        if (textViewItemStatus == null)
            init();
        textViewItemStatus.setText(charSequence);
    }

    /**
     * resId is a colour resource, for example from getStatusColorByStatus, and it is resolved to a
     * colour value here, so 0 cannot be resolved.
     */
    public void setTextStatusColor(int resId) {
        if (textViewItemStatus == null)
            init();
        textViewItemStatus.setTextColor(getResources().getColor(resId));
    }

    /**
     * Resets the row: all action buttons and the progress bar are hidden, the size, slash and
     * speed are shown, and the status colour is left as it was.
     */
    public void showDefaultButtonStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(false);
        showProgress(false);
        showSlashText(true);
        showAverageSpeed(true);
        showTransferSize(true);

    }

    /**
     * Unlike the default preset, waiting leaves the slash and speed visibility untouched and hides
     * the size block, so isTransfering becomes false.
     */
    public void showWaitingStatus() {
        showPlayButton(false);
        showPauseButton(true);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_waitting);

    }

    /**
     * The only preset that shows the progress bar, and besides showDefaultButtonStatus the only
     * one that leaves isTransfering true.
     */
    public void showTransferringStatus() {
        showPlayButton(false);
        showPauseButton(true);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(true);
        showTransferSize(true);
        setTextStatusColor(R.color.qbu_color_transfer_status_transfering);

    }

    /**
     * The upload and download success presets are identical: only the remove button stays
     * available.
     */
    public void showUploadSuccessStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_completed);
    }

    public void showDownloadSuccessStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_completed);
    }

    // Displays the paused status of background tasks
    public void showTransferPausedStatus() {
        // Sets no status colour, so the label keeps whatever colour the previous preset applied.
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
    }

    // Displays the stopped status of background tasks
    public void showTransferStoppedStatus() {
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_stopped);
    }

    // Displays the skipped status of background tasks
    public void showTransferSkippedStatus() {
        // Matches the stopped preset exactly, including its colour.
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_stopped);
    }

    /**
     * Shows pause together with retry and remove, while the Wi-Fi-only failure offers resume
     * instead.
     */
    public void showTransferFailedStatus() {
        showPlayButton(false);
        showPauseButton(true);
        showOpenButton(false);
        showRetryButton(true);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_failed);
    }

    public void showTransferFailedWifiOnlyStatus() {
        showPlayButton(true);
        showPauseButton(false);
        showOpenButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showProgress(false);
        showTransferSize(false);
        setTextStatusColor(R.color.qbu_color_transfer_status_failed);
    }

    /**
     * Has no effect; the presets call it, but no open button is looked up.
     */
    public void showOpenButton(boolean isShow) {
        //nothing to do
    }

    /**
     * The button lookups run on every call and skip a missing view, so these methods do not depend
     * on init.
     */
    public void showPauseButton(boolean isShow) {
        View pauseButtonView = findViewById(R.id.qbu_transfer_right_pause_button);
        if (pauseButtonView != null) {
            pauseButtonView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void showPlayButton(boolean isShow) {
        View pauseButtonView = findViewById(R.id.qbu_transfer_right_resume_button);
        if (pauseButtonView != null) {
            pauseButtonView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void showRetryButton(boolean isShow) {
        View retryButtonView = findViewById(R.id.qbu_transfer_right_retry_button);
        if (retryButtonView != null) {
            retryButtonView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void showRemoveButton(boolean isShow) {
        View removeButtonView = findViewById(R.id.qbu_transfer_right_delete_button);
        if (removeButtonView != null) {
            removeButtonView.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void showSlashText(boolean isShow) {

        if (textViewSlash == null)
            init();
        textViewSlash.setVisibility(isShow ? TextView.VISIBLE : TextView.GONE);
    }

    public void showAverageSpeed(boolean isShow) {

        if (textViewAverageSpeed == null)
            init();
        textViewAverageSpeed.setVisibility(isShow ? TextView.VISIBLE : TextView.GONE);
    }

    /**
     * Also records isShow in isTransfering, which isTransfering() reports.
     */
    public void showTransferSize(boolean isShow) {
        if (layoutTransferSize == null)
            init();
        isTransfering = isShow;
        layoutTransferSize.setVisibility(isShow ? TextView.VISIBLE : TextView.GONE);
    }

    /**
     * Binds the views if needed, then stores the item and position that action listeners later
     * receive; it does not update any text.
     */
    public void setData(QCL_FileItem fileItem, int position, int itemViewType) {
        if (textViewFolderPathInfo == null)
            init();
        data = fileItem;
        this.position = position;
    }

    public QCL_FileItem getData() {
        return data;
    }

    public int getPosition() {
        return position;
    }

    public void setTransferItemActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        actionNotifyListener = listener;
    }

    public void setTransferItemRemoveActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        removeItemActionNotifyListener = listener;
    }

    public void setTransferItemRetryActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        retryItemActionNotifyListener = listener;
    }

    public void setTransferItemOpenActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        openItemActionNotifyListener = listener;
    }

    public void setTransferItemPauseActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        pauseItemActionNotifyListener = listener;
    }

    public void setTransferItemPlayActionNotifyListener(QBU_TransferActionNotifyListener listener) {
        playItemActionNotifyListener = listener;
    }

    public void setSelectedListener(QBU_TransferItemSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public boolean isTransfering() {
        return isTransfering;
    }

    /**
     * Notifies the selection listener only when one is set.
     */
    class ItemOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (selectedListener != null) {
                selectedListener.notifyItemSelected(QBU_TransferSwipeView.this);
            }
        }
    }

    class ButtonRetryOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Closes the panel immediately, not with smoothCloseSwipeView, before notifying the
            // listener.
            if (isSwipeViewOpened())
                closeSwipeView();
            if (retryItemActionNotifyListener != null) {
                retryItemActionNotifyListener.actionExecuted(ACTION_RETRY, position, QBU_TransferSwipeView.this);
            }
        }

    }

    /**
     * Reports ACTION_OPEN without touching the swipe panel.
     */
    class ButtonOpenOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (openItemActionNotifyListener != null) {
                openItemActionNotifyListener.actionExecuted(ACTION_OPEN, position, QBU_TransferSwipeView.this);
            }
        }

    }

    class ButtonPlayOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened())
                closeSwipeView();
            if (playItemActionNotifyListener != null) {
                playItemActionNotifyListener.actionExecuted(ACTION_PLAY, position, QBU_TransferSwipeView.this);
            }
        }

    }

    class ButtonPauseOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened())
                closeSwipeView();
            if (pauseItemActionNotifyListener != null) {
                // A pause tap is reported to its listener as ACTION_CANCEL.
                pauseItemActionNotifyListener.actionExecuted(ACTION_CANCEL, position, QBU_TransferSwipeView.this);
            }
        }

    }

    class ButtonRemoveOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened())
                closeSwipeView();
            if (removeItemActionNotifyListener != null) {
                removeItemActionNotifyListener.actionExecuted(ACTION_REMOVE, position, QBU_TransferSwipeView.this);
            }
        }

    }

    class ButtonMoreOnClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            if (isSwipeViewOpened()) {
                smoothCloseSwipeView();
            } else {
                // Opens the panel through smoothOpenSwipeView with the argument 2.
                smoothOpenSwipeView(2);
            }
        }

    }

}
