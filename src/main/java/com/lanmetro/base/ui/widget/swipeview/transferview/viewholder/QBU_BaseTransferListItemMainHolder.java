/*
 * Gives transfer row front holders their views, looked up once in the constructor by the ids of
 * the standard main layout. Subclasses fill them with data; mParentSwipeView links the holder to
 * the row that holds it.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_BaseViewHolder;
import com.lanmetro.base.ui.widget.swipeview.QBU_SwipeView;
import com.lanmetro.base.ui.widget.swipeview.R;

/**
 * Views of the front part of a transfer row (R.layout.qbu_transfer_list_item_main); any of them
 * may be missing from a custom layout. mParentSwipeView is the row's swipe view, set by the list.
 */
public abstract class QBU_BaseTransferListItemMainHolder extends QBU_BaseViewHolder {
    /**
     * Stays null until the list sets it right after the holder is created, so the constructor of a
     * subclass cannot use it.
     */
    public QBU_SwipeView mParentSwipeView = null;
    protected ImageView iconMain;
    protected View iconMore;
    /**
     * Holds the qbu_transfer_slave_info view, while targetPath holds qbu_transfer_main_info.
     */
    protected TextView tittle;
    protected TextView targetPath;
    protected TextView nasName;
    protected TextView startTime;
    protected TextView transferStatus;
    protected TextView transferCurrentSize;
    protected TextView transferTotalSize;
    protected TextView transferTextViewSlash;
    protected TextView transferAverageSpeed;
    protected ProgressBar progressBar;

    /**
     * findViewById gives null for an id that the inflated layout lacks, so subclasses must check
     * each view before use.
     */
    public QBU_BaseTransferListItemMainHolder(View itemView) {
        super(itemView);
        iconMain = itemView.findViewById(R.id.qbu_transfer_item_icon);
        iconMore = itemView.findViewById(R.id.qbu_transfer_more_icon_layout);
        tittle = itemView.findViewById(R.id.qbu_transfer_slave_info);
        targetPath = itemView.findViewById(R.id.qbu_transfer_main_info);
        nasName = itemView.findViewById(R.id.qbu_transfer_nas_name);
        startTime = itemView.findViewById(R.id.qbu_transfer_start_time);
        transferStatus = itemView.findViewById(R.id.qbu_transfer_status);
        transferCurrentSize = itemView.findViewById(R.id.qbu_transfer_size);
        transferTotalSize = itemView.findViewById(R.id.qbu_transfer_total_size);
        transferTextViewSlash = itemView.findViewById(R.id.qbu_transfer_slash);
        transferAverageSpeed = itemView.findViewById(R.id.qbu_transfer_average_speed);
        progressBar = itemView.findViewById(R.id.qbu_transfer_progress_bar);
    }
}
