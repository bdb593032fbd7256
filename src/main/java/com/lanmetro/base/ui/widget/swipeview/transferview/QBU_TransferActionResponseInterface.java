package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * A row holder that reports its commands to a QBU_TransferActionNotifyListenerV2.
 */
public interface QBU_TransferActionResponseInterface {
    void setTransferActionListener(QBU_TransferActionNotifyListenerV2 listener);
}
