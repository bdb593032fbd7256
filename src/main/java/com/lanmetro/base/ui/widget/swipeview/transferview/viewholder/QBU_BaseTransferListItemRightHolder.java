/*
 * Gives the holder of a transfer row's swipe panel its five button views, looked up once in the
 * constructor. Subclasses attach the clicks.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.viewholder;

import android.view.View;

import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;

/**
 * Buttons of the swipe panel of a transfer row (R.layout.qbu_transfer_list_item_right).
 * mParentSwipeView is the row's swipe view, set by the list.
 */
public abstract class QBU_BaseTransferListItemRightHolder extends QBU_BaseViewHolder {
    /**
     * Set by the list after construction; null until then.
     */
    public QBU_SwipeView mParentSwipeView = null;
    protected View pauseBtn;
    protected View resumeBtn;
    protected View retryBtn;
    protected View deleteBtn;
    protected View infoBtn;

    /**
     * Any button absent from a custom layout stays null.
     */
    public QBU_BaseTransferListItemRightHolder(View itemView) {
        super(itemView);
        pauseBtn = itemView.findViewById(R.id.qbu_transfer_right_pause_button);
        resumeBtn = itemView.findViewById(R.id.qbu_transfer_right_resume_button);
        retryBtn = itemView.findViewById(R.id.qbu_transfer_right_retry_button);
        deleteBtn = itemView.findViewById(R.id.qbu_transfer_right_delete_button);
        infoBtn = itemView.findViewById(R.id.qbu_transfer_right_info_button);
    }
}
