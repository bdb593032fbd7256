/*
 * Receives the QBU_TransferSwipeView whose transfer row item was selected.
 */
package com.lanmetro.base.ui.widget.swipeview.transferview;

public interface QBU_TransferItemSelectedListener {
    void notifyItemSelected(QBU_TransferSwipeView view);
}
