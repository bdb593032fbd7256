/*
 * Drives the action buttons on the revealed side of a swipeable transfer-list row. Each transfer
 * status method picks which of the pause, resume, retry, delete and info buttons are visible. Each
 * button click closes the row's swipe view if it is open, then reports a numeric command with the
 * bound data to the listener. The listener comes from setTransferActionListener and the data from
 * extraDataBind; if no listener is set the click is dropped, and if no data was bound it carries
 * null. The info button's visibility follows the flag stored by showInfoMenu, which is read only
 * when a status method runs.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.viewholder;

import android.os.Handler;
import android.view.View;

import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionNotifyListenerV2;
import com.lanmetro.base.ui.widget.swipeview.transferview.QBU_TransferActionResponseInterface;

public class QBU_TransferItemRightHolder extends QBU_BaseTransferListItemRightHolder implements QBU_TransferActionResponseInterface {
    public static final int QBU_DELAY_TIME = 125;
    protected QBU_TransferActionNotifyListenerV2 transferActionNotifyListener;
    /**
     * Last non-null object passed to extraDataBind, handed to the listener with every command; it
     * stays null until the first non-null bind.
     */
    protected Object data = null;
    /**
     * Read by the status methods, not applied by showInfoMenu itself, so a change reaches the info
     * button only on the next status call.
     */
    protected boolean showInfoMenu = false;
    protected Handler nofityActionCommandDelay = null;


    /**
     * Listeners are attached without null checks, so the superclass must have bound all five
     * buttons before this body runs.
     */
    public QBU_TransferItemRightHolder(View itemView) {
        super(itemView);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing an opened row first makes the revealed buttons slide away before the
                // command is handled; with no parent swipe view the command is still sent.
                if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                    mParentSwipeView.smoothCloseSwipeView();
                }
                // The pause button reports 2; resume, retry, delete and info below report 3, 4, 5
                // and 8 through the same path.
                notifyCommand(2);
            }
        });
        resumeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                    mParentSwipeView.smoothCloseSwipeView();
                }
                notifyCommand(3);
            }
        });
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                    mParentSwipeView.smoothCloseSwipeView();
                }
                notifyCommand(4);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                    mParentSwipeView.smoothCloseSwipeView();
                }
                notifyCommand(5);
            }
        });
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mParentSwipeView != null && mParentSwipeView.isSwipeViewOpened()) {
                    mParentSwipeView.smoothCloseSwipeView();
                }
                notifyCommand(8);
            }
        });
    }

    @Override
    public QBU_BaseViewHolder createNewHolder(View itemView) {
        return null;
    }

    protected void notifyCommand(int command) {
        if (transferActionNotifyListener != null) {
            // Each command is reported to the listener with its own action code
            transferActionNotifyListener.actionExecuted(command, data);
        }
    }

    /**
     * Only stores the flag; call a status method afterwards to apply it to the info button.
     */
    public void showInfoMenu(boolean show) {
        showInfoMenu = show;
    }

    @Override
    public void extraDataBind(Object data) {
        // A null argument is ignored and the previously bound object stays attached, so rebinding
        // a recycled holder with null leaves the earlier item's data in place.
        if (data != null) {
            this.data = data;
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons give up their space and the remaining
     * ones close up; each show method also tolerates a missing button view.
     */
    public void showPauseButton(boolean visible) {
        if (pauseBtn != null) {
            pauseBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showPlayButton(boolean visible) {
        if (resumeBtn != null) {
            resumeBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showRetryButton(boolean visible) {
        if (retryBtn != null) {
            retryBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showRemoveButton(boolean visible) {
        if (deleteBtn != null) {
            deleteBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showInfoButton(boolean visible) {
        if (infoBtn != null) {
            infoBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides all five buttons, including info regardless of showInfoMenu; every other status method
     * below keeps the delete button visible.
     */
    public void showDefaultButtonStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(false);
        showInfoButton(false);
    }

    /**
     * Waiting and transferring share the same set: pause and delete, plus info when the flag is
     * on.
     */
    public void showWaitingStatus() {
        showPlayButton(false);
        showPauseButton(true);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    /**
     * Loading, background transfer, both success states, background failure and unable-to-retry
     * show only delete and the optional info button, offering no pause, resume or retry.
     */
    public void showLoadingStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showTransferringStatus() {
        showPlayButton(false);
        showPauseButton(true);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showBackgroundTransferringStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    /**
     * Delegates to showSuccessStatus, while showDownloadSuccessStatus repeats the same five calls
     * inline; change both together to keep them matching.
     */
    public void showUploadSuccessStatus() {
        showSuccessStatus();
    }

    public void showSuccessStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showDownloadSuccessStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    /**
     * Paused, stopped, skipped and Wi-Fi-only failure all offer resume instead of pause, along
     * with delete and optional info.
     */
    public void showTransferPausedStatus() {
        showPlayButton(true);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showTransferStoppedStatus() {
        showPlayButton(true);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showTransferSkippedStatus() {
        showPlayButton(true);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showBackgroundTransferFailedStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    /**
     * The only state that shows retry, and pause stays visible alongside it.
     */
    public void showTransferFailedStatus() {
        showPlayButton(false);
        showPauseButton(true);
        showRetryButton(true);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showTransferFailedUnableToRetryStatus() {
        showPlayButton(false);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    public void showTransferFailedWifiOnlyStatus() {
        showPlayButton(true);
        showPauseButton(false);
        showRetryButton(false);
        showRemoveButton(true);
        showInfoButton(showInfoMenu);
    }

    /**
     * Replaces any previous listener; passing null silences all button commands, since
     * notifyCommand skips a null listener.
     */
    @Override
    public void setTransferActionListener(QBU_TransferActionNotifyListenerV2 listener) {
        transferActionNotifyListener = listener;
    }
}
