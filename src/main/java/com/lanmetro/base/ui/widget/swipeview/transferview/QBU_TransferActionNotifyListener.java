package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * A button of a QBU_TransferSwipeView row was pressed: action is its ACTION_* code.
 */
public interface QBU_TransferActionNotifyListener {
    void actionExecuted(int action, int position, QBU_TransferSwipeView view);
}
