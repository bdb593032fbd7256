package com.lanmetro.base.ui.widget.treeview;

import com.lanmetro.base.ui.R;

/**
 * A root folder of the tree: its name and the object it stands for, as a branch has them, in the
 * root row layout.
 */
public class QBU_RootNode extends QBU_BranchNode {

    public QBU_RootNode(String name, Object value) {
        super(name, value);
        setLayoutId(R.layout.qbu_tree_root_item);
    }
}
