package com.lanmetro.base.ui.widget.treeview;

import android.view.View;

import com.lanmetro.base.ui.R;

/**
 * Default row of a leaf node: as a branch row (indent by level, check box and name), in the leaf
 * row layout and without the arrow.
 */
public class QBU_LeafViewBinder extends QBU_BranchViewBinder {
    @Override
    public int getLayoutId() {
        return R.layout.qbu_tree_leaf_item;
    }

    @Override
    public void bindView(ViewHolder holder, int position, QBU_TreeNode node) {
        super.bindView(holder, position, node);
        // a file has nothing to open
        holder.findViewById(R.id.ivNode).setVisibility(View.INVISIBLE);
    }
}
