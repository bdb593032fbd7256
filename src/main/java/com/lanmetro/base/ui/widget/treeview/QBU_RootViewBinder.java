package com.lanmetro.base.ui.widget.treeview;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanmetro.base.ui.R;

/**
 * Default row of a root node: indent by level, arrow, check box and name.
 */
public class QBU_RootViewBinder extends QBU_TreeViewBinder<QBU_RootViewBinder.ViewHolder> {
    @Override
    public int getLayoutId() {
        return R.layout.qbu_tree_root_item;
    }

    @Override
    public ViewHolder provideViewHolder(View itemView) {
        return new ViewHolder(itemView);
    }

    @Override
    public void bindView(ViewHolder holder, int position, QBU_TreeNode node) {
        holder.itemView.setPaddingRelative(node.getLevel() * holder.itemView.getResources().getDimensionPixelSize(R.dimen.qbu_tree_indent), 0, 0, 0);
        holder.findViewById(R.id.ivNode).setRotation(node.isExpanded() ? 90 : 0);
        ((TextView) holder.findViewById(R.id.qbu_tree_node_name)).setText(node.getNodeName());
        ((CheckBox) holder.findViewById(R.id.qbu_tree_node_check)).setChecked(node.isChecked());
    }

    public static class ViewHolder extends QBU_TreeViewBinder.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
