package com.lanmetro.base.ui.widget.treeview;

import com.lanmetro.base.ui.R;

/**
 * A branch folder of the tree: its name and the object it stands for.
 */
public class QBU_BranchNode implements QBU_LayoutItem {
    private String name;
    private Object value;
    private int layoutId = R.layout.qbu_tree_branch_item;

    public QBU_BranchNode(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }
}
