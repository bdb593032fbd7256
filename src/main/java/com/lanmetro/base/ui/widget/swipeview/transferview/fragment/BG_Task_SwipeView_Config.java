package com.lanmetro.base.ui.widget.swipeview.transferview.fragment;

import com.lanmetro.base.ui.widget.recycleview.viewholder.QBU_HolderLayoutPair;

/**
 * Layouts and holders of the child rows of a group: the front part and the right swipe panel.
 */
public class BG_Task_SwipeView_Config {
    final QBU_HolderLayoutPair mainHolderLayout;
    final QBU_HolderLayoutPair rightHolderLayout;

    public BG_Task_SwipeView_Config(QBU_HolderLayoutPair mainHolderLayout, QBU_HolderLayoutPair rightHolderLayout) {
        this.mainHolderLayout = mainHolderLayout;
        this.rightHolderLayout = rightHolderLayout;
    }
}
