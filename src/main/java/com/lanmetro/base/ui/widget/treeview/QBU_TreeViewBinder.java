/*
 * Subclasses create a holder for a row view with provideViewHolder, then bindView fills that
 * holder for one tree node at a given position.
 */
package com.lanmetro.base.ui.widget.treeview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the nodes whose layout is getLayoutId().
 */
public abstract class QBU_TreeViewBinder<VH extends QBU_TreeViewBinder.ViewHolder> implements QBU_LayoutItem {
    public abstract VH provideViewHolder(View itemView);

    public abstract void bindView(VH holder, int position, QBU_TreeNode node);

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * A generic lookup inside the row, so callers get a typed view without a cast.
         */
        public <T extends View> T findViewById(int id) {
            return itemView.findViewById(id);
        }
    }
}
