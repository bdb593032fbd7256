package com.lanmetro.base.ui.widget.treeview;

/**
 * Content of a tree node; its layout picks the binder that draws it.
 */
public interface QBU_LayoutItem {
    int getLayoutId();
}
