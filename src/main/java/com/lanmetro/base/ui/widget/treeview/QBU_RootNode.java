package com.lanmetro.base.ui.widget.treeview;

import com.lanmetro.base.ui.R;

/**
 * A root folder of the tree: its name and the object it stands for.
 */
public class QBU_RootNode implements QBU_LayoutItem {
    private String name;
    private Object value;
    private int layoutId = R.layout.qbu_tree_root_item;

    public QBU_RootNode(String name, Object value) {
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
