package com.lanmetro.base.ui.widget.treeview;

import android.view.View;

/**
 * Events of QBU_TreeView. toggleClickOpen comes before a node opens, so its children can be
 * added to it first.
 */
public interface QBU_TreeViewInterface {
    void toggleClickOpen(QBU_TreeViewBinder.ViewHolder holder, View v, QBU_TreeNode node);

    void toggled(QBU_TreeViewBinder.ViewHolder holder, View v, boolean expanded, QBU_TreeNode node);

    void checked(QBU_TreeViewBinder.ViewHolder holder, View v, boolean checked, QBU_TreeNode node);

    void itemClick(QBU_TreeViewBinder.ViewHolder holder, View v, QBU_TreeNode node);

    void onRefresh();
}
