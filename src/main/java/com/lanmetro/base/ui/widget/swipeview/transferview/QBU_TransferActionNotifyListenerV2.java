package com.lanmetro.base.ui.widget.swipeview.transferview;

/**
 * Commands of a transfer list row, with the row's attached object. actionDelayExecuted repeats
 * the last command shortly after, once the row's panel has closed.
 */
public interface QBU_TransferActionNotifyListenerV2 {
    void actionExecuted(int action, Object attachedData);

    void actionDelayExecuted(int action, Object attachedData);
}
