package com.lanmetro.base.ui.widget.treeview;

import com.lanmetro.base.ui.R;

/**
 * Default row of a root node: as a branch row (indent by level, arrow, check box and name), in the
 * root row layout.
 */
public class QBU_RootViewBinder extends QBU_BranchViewBinder {
    @Override
    public int getLayoutId() {
        return R.layout.qbu_tree_root_item;
    }
}
