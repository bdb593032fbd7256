/*
 * Fills the always-visible part of a swipeable transfer-list row and turns taps on it into
 * actions. Setter methods write text, colors and progress into whichever of its views the
 * superclass found, skipping absent ones. Of the status methods only the transferring one shows
 * the progress bar; the rest hide it. A tap on the row, or a short touch recognized by onTouch,
 * either closes an opened swipe view or reports action 7 with the bound data to the listener. The
 * more icon opens or closes the swipe view.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.viewholder;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorInt;

import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeViewHelper;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionResponseInterface;

public class QBU_TransferListItemMainHolder extends QBU_BaseTransferListItemMainHolder implements QBU_TransferActionResponseInterface, View.OnTouchListener, View.OnClickListener {
    /**
     * A press counts as a tap in onTouch only if it lasts under this many milliseconds and moves
     * less than MAX_CLICK_DISTANCE in event coordinates.
     */
    private static final int MAX_CLICK_DURATION = 1000;
    private static final int MAX_CLICK_DISTANCE = 15;
    /**
     * Set on ACTION_DOWN and read on the following ACTION_UP; if an UP arrives without a DOWN, the
     * previous press's values are used.
     */
    private long pressStartTime;
    private float pressedX;
    private float pressedY;
    protected QBU_TransferActionNotifyListenerV2 transferActionNotifyListener;
    protected Object data = null;


    public QBU_TransferListItemMainHolder(View itemView) {
        super(itemView);
        // The more icon is optional in the layout; when present it toggles this row's swipe view,
        // and with no parent swipe view its click does nothing.
        if (iconMore != null) {
            iconMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mParentSwipeView != null) {
                        if (mParentSwipeView.isSwipeViewOpened()) {
                            mParentSwipeView.smoothCloseSwipeView();
                        }
                        else {
                            // Other swipe views opened in the same parent are closed before this
                            // one opens, keeping a second row from staying open beside it.
                            if (null != mParentSwipeView.getParent()) {
                                QBU_SwipeViewHelper.closeAllSwipeView((ViewGroup) mParentSwipeView.getParent());
                            }
                            mParentSwipeView.smoothOpenSwipeView(2);
                        }
                    }
                }
            });
        }
        // The whole row reports taps through onClick below.
        itemView.setOnClickListener(this);
    }

    @Override
    public QBU_BaseViewHolder createNewHolder(View itemView) {
        return null;
    }

    /**
     * A null argument keeps the previously bound object, which later actions then report.
     */
    @Override
    public void extraDataBind(Object data) {
        if (data != null) {
            this.data = data;
        }
    }

    protected void setPath(String path) {
        if (targetPath != null) {
            targetPath.setText(path);
        }
    }

    protected void setFileName(String name) {
        if (tittle != null) {
            tittle.setText(name);
        }
    }

    protected void setTextStatus(int resId) {
        if (transferStatus != null) {
            transferStatus.setText(resId);
        }
    }

    protected void setTextStatus(String text) {
        if (transferStatus != null) {
            transferStatus.setText(text);
        }
    }

    protected void showIconMore(boolean visible) {
        if (iconMore != null) {
            iconMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    protected void setTextStatusColor(@ColorInt int color){
        if (transferStatus != null) {
            transferStatus.setTextColor(color);
        }
    }

    protected void setNasName(String name){
        if (nasName != null){
            nasName.setText(name);
        }
    }

    protected void setAverageSpeed(String speed){
        if (transferAverageSpeed != null){
            transferAverageSpeed.setText(speed);
        }
    }

    /**
     * Shows or hides speed, current size, total size and the slash between them as one group, each
     * only if it was found.
     */
    protected void showTransferSummary(boolean visible){
        if (transferAverageSpeed != null){
            transferAverageSpeed.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if (transferCurrentSize != null){
            transferCurrentSize.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if (transferTotalSize != null){
            transferTotalSize.setVisibility(visible?View.VISIBLE:View.GONE);
        }
        if (transferTextViewSlash != null){
            transferTextViewSlash.setVisibility(visible?View.VISIBLE:View.GONE);
        }
    }

    /**
     * Hiding uses INVISIBLE rather than GONE, so the bar keeps its space and the row layout does
     * not shift when it toggles.
     */
    protected void showProgress(boolean visible) {
        if (progressBar == null){
            return;
        }
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        }
        else {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    protected void setTextTotalSize(String size){
        if (transferTotalSize != null){
            transferTotalSize.setText(size);
        }
    }

    protected void setTextStartTime(String time){
        if (startTime != null){
            startTime.setText(time);
        }
    }

    protected void setTextTransferedSize(String size){
        if (transferCurrentSize != null){
            transferCurrentSize.setText(size);
        }
    }

    protected void setProgress(int progress){
        if (progressBar != null){
            progressBar.setProgress(progress);
        }
    }

    public void showDefaultButtonStatus() {
        showProgress(false);
    }

    public void showWaitingStatus() {
        showProgress(false);
    }

    public void showTransferringStatus() {
        showProgress(true);
    }


    public void showUploadSuccessStatus() {
        showProgress(false);
    }

    public void showDownloadSuccessStatus() {
        showProgress(false);
    }

    public void showTransferPausedStatus() {
        showProgress(false);
    }

    public void showTransferStoppedStatus() {
        showProgress(false);
    }

    public void showTransferSkippedStatus() {
        showProgress(false);
    }

    public void showTransferFailedStatus() {
        showProgress(false);
    }

    public void showTransferFailedWifiOnlyStatus() {
        showProgress(false);
    }

    @Override
    public void setTransferActionListener(QBU_TransferActionNotifyListenerV2 listener) {
        transferActionNotifyListener = listener;
    }

    /**
     * Returns false so the event is not consumed and the view's own touch handling still runs;
     * MOVE and CANCEL events are ignored.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                pressStartTime = System.currentTimeMillis();
                pressedX = event.getX();
                pressedY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                long pressDuration = System.currentTimeMillis() - pressStartTime;
                // Example: DOWN at (10, 10) and UP 300 ms later at (19, 22) gives dx = -9, dy =
                // -12 and distance 15, which is not below 15, so no tap is reported; ending at
                // (18, 21) gives about 13.6 and would count.
                if (pressDuration < MAX_CLICK_DURATION && distance(pressedX, pressedY, event.getX(), event.getY()) < MAX_CLICK_DISTANCE) {
                    if (mParentSwipeView != null) {
                        // An open swipe view absorbs the tap by closing, so only a tap on a closed
                        // row reaches the listener; with no parent swipe view nothing happens.
                        if (mParentSwipeView.isSwipeViewOpened()) {
                            mParentSwipeView.smoothCloseSwipeView();
                        }
                        else {
                            if (transferActionNotifyListener != null) {
                                transferActionNotifyListener.actionExecuted(7, data);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    /**
     * Straight-line distance between the DOWN and UP points.
     */
    private static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Applies the same close-or-report rule as the tap branch of onTouch, without any duration or
     * distance check; with no parent swipe view, nothing is reported even if a listener is set.
     */
    @Override
    public void onClick(View v) {
        if (mParentSwipeView != null) {
            if (mParentSwipeView.isSwipeViewOpened()) {
                mParentSwipeView.smoothCloseSwipeView();
            }
            else {
                if (transferActionNotifyListener != null) {
                    transferActionNotifyListener.actionExecuted(7, data);
                }
            }
        }
    }
}
