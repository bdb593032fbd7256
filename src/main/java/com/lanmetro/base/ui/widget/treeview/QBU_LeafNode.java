/*
 * A tree leaf holds only its name; its layout id picks the binder that draws it.
 */
package com.lanmetro.base.ui.widget.treeview;

import com.lanmetro.base.ui.R;

/**
 * A file of the tree.
 */
public class QBU_LeafNode implements QBU_LayoutItem {
    private String name;
    /**
     * Also the adapter's view type, so a different id needs a binder with that layout.
     */
    private int layoutId = R.layout.qbu_tree_leaf_item;

    public QBU_LeafNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }
}
