package com.lanmetro.base.ui.widget.treeview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmetro.base.ui.R;

/**
 * Default row of a leaf node: indent by level, check box and name.
 */
public class QBU_LeafViewBinder extends QBU_TreeViewBinder<QBU_LeafViewBinder.ViewHolder> {
    @Override
    public int getLayoutId() {
        return R.layout.qbu_tree_leaf_item;
    }

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, QBU_TreeNode node) {
        holder.itemView.setPaddingRelative(node.getLevel() * holder.itemView.getResources().getDimensionPixelSize(R.dimen.qbu_tree_indent), 0, 0, 0);
        // a file has nothing to open
        holder.findViewById(R.id.ivNode).setVisibility(View.INVISIBLE);
        ((TextView) holder.findViewById(R.id.qbu_tree_node_name)).setText(node.getNodeName());
        ((CheckBox) holder.findViewById(R.id.qbu_tree_node_check)).setChecked(node.isChecked());
    }

    public static class ViewHolder extends QBU_TreeViewBinder.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
