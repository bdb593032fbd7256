/*
 * Mirrors the open parts of the tree in displayNodes, while rootNodes keeps the whole tree for
 * check state and results. Each row's view type is its node content's layout id, and binderFor
 * picks the first binder with that layout to create and bind the row. Check state lives in the
 * nodes themselves, together with a count of checked children that setNodeChecked keeps up to
 * date.
 */
package com.lanmetro.base.ui.widget.treeview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the tree as a flat list: the root nodes and, under each open node, its children. A click
 * on the arrow (R.id.ivNode) asks toggleClick() first; the node opens or closes when
 * lastToggleClickToggle() is called, so children can be added in between. The check box
 * (R.id.qbu_tree_node_check) checks a node with all its descendants and updates the parents'
 * counts; with changeParentCheck a parent loses its check when a child is unchecked, with
 * changeParentCheckWhenChecked it gets it when all its children are checked.
 */
public abstract class QBU_TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows on screen in order; an adapter position indexes this list.
     */
    private final List<QBU_TreeNode> displayNodes = new ArrayList<>();
    /**
     * Only roots are kept here; the tree below them is reached through getChildNodes.
     */
    private final List<QBU_TreeNode> rootNodes = new ArrayList<>();
    /**
     * Matched by layout id; when two binders share one, the first wins.
     */
    private final List<? extends QBU_TreeViewBinder> viewBinders;
    private boolean changeParentCheck = false;
    private boolean changeParentCheckWhenChecked = false;

    /**
     * These three are set by an arrow click and read by lastToggleClickToggle, which clears the
     * node so that a second call does nothing.
     */
    private QBU_TreeViewBinder.ViewHolder lastToggleHolder = null;
    private View lastToggleView = null;
    private QBU_TreeNode lastToggleNode = null;

    public QBU_TreeViewAdapter(List<QBU_TreeNode> nodes, List<? extends QBU_TreeViewBinder> viewBinders) {
        this.viewBinders = viewBinders;
        notifyData(nodes);
    }

    /**
     * expanded is the state the node would get, the opposite of its current one; nothing changes
     * until lastToggleClickToggle.
     */
    public abstract void toggleClick(QBU_TreeViewBinder.ViewHolder holder, View v, boolean expanded, QBU_TreeNode node);

    /**
     * Called after the change, with the node's new open state.
     */
    public abstract void toggled(QBU_TreeViewBinder.ViewHolder holder, View v, boolean expanded, QBU_TreeNode node);

    public abstract void checked(QBU_TreeViewBinder.ViewHolder holder, View v, boolean checked, QBU_TreeNode node);

    public abstract void itemClick(QBU_TreeViewBinder.ViewHolder holder, View v, QBU_TreeNode node);

    public void setChangeParentCheck(boolean changeParentCheck) {
        this.changeParentCheck = changeParentCheck;
    }

    public void setChangeParentCheckWhenChecked(boolean changeParentCheckWhenChecked) {
        this.changeParentCheckWhenChecked = changeParentCheckWhenChecked;
    }

    /**
     * Shows nodes (the root nodes) again, opening what is marked open.
     */
    public void notifyData(List<QBU_TreeNode> nodes) {
        // null counts as empty, and the copy keeps later changes to the caller's list out of
        // rootNodes.
        List<QBU_TreeNode> roots = new ArrayList<>(nodes != null ? nodes : new ArrayList<QBU_TreeNode>());
        rootNodes.clear();
        rootNodes.addAll(roots);
        displayNodes.clear();
        for (QBU_TreeNode node : rootNodes) {
            displayNodes.add(node);
            if (node.isExpanded()) {
                displayNodes.addAll(visibleDescendants(node));
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Also drops a pending toggle, so a later lastToggleClickToggle does nothing.
     */
    public void removeAllNodes() {
        rootNodes.clear();
        displayNodes.clear();
        lastToggleNode = null;
        notifyDataSetChanged();
    }

    /**
     * Walks depth first in display order and skips closed subtrees; e.g. open A with children B
     * (closed, child C) and D gives B, D.
     */
    private List<QBU_TreeNode> visibleDescendants(QBU_TreeNode node) {
        List<QBU_TreeNode> result = new ArrayList<>();
        for (Object o : node.getChildNodes()) {
            QBU_TreeNode child = (QBU_TreeNode) o;
            result.add(child);
            if (child.isExpanded()) {
                result.addAll(visibleDescendants(child));
            }
        }
        return result;
    }

    /**
     * Opens or closes the node whose arrow was clicked last.
     */
    public void lastToggleClickToggle() {
        QBU_TreeNode node = lastToggleNode;
        if (node == null) {
            return;
        }
        lastToggleNode = null;
        // The node may have left the list since the click, through notifyData or removeAllNodes;
        // nothing happens then.
        int position = displayNodes.indexOf(node);
        if (position < 0) {
            return;
        }
        if (node.isExpanded()) {
            // closing: drop what is shown under the node
            List<QBU_TreeNode> shown = visibleDescendants(node);
            node.close();
            displayNodes.removeAll(shown);
            // The shown descendants sat right after the node, so the removed range starts at
            // position + 1; e.g. a node at 3 with two shown rows frees 4 and 5.
            notifyItemRangeRemoved(position + 1, shown.size());
        } else {
            node.open();
            List<QBU_TreeNode> shown = visibleDescendants(node);
            // Inserted right after the node, in depth-first order.
            displayNodes.addAll(position + 1, shown);
            notifyItemRangeInserted(position + 1, shown.size());
        }
        // Rebinds the node's own row, so its arrow rotation follows the new state.
        notifyItemChanged(position);
        // Holder and view are those of the last arrow click.
        toggled(lastToggleHolder, lastToggleView, node.isExpanded(), node);
    }

    //============================================================
    // checking
    //============================================================
    /**
     * Checks or unchecks node and its descendants, then updates its ancestors.
     */
    public void setNodeChecked(QBU_TreeNode node, boolean checked) {
        // No change means no walk up the tree and no refresh.
        if (node.isChecked() == checked) {
            return;
        }
        setCheckedWithDescendants(node, checked);
        QBU_TreeNode child = node;
        QBU_TreeNode parent = node.getParentNode();
        boolean childChecked = checked;
        // Each ancestor adjusts its count by one for the child whose state changed; the walk stops
        // at the first ancestor whose own state stays the same, since only a change passes upward.
        // E.g. with changeParentCheck, unchecking a child of checked P lowers P's count, unchecks
        // P, then lowers P's parent's count.
        while (parent != null) {
            if (childChecked) {
                parent.addChildCheckCount(1);
            } else {
                parent.minusChildCheckCount(1);
            }
            boolean parentChecked = parent.isChecked();
            if (!childChecked && parentChecked && changeParentCheck) {
                parent.setChecked(false);
            } else if (childChecked && !parentChecked && changeParentCheckWhenChecked
                    && parent.getChildNodes().size() > 0 && allChildrenChecked(parent)) {
                parent.setChecked(true);
            }
            if (parent.isChecked() == parentChecked) {
                break;
            }
            childChecked = parent.isChecked();
            child = parent;
            parent = child.getParentNode();
        }
        // Any number of rows may have changed, so everything is redrawn.
        notifyDataSetChanged();
    }

    private static boolean allChildrenChecked(QBU_TreeNode node) {
        for (Object o : node.getChildNodes()) {
            if (!((QBU_TreeNode) o).isChecked()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Children already in the target state are skipped with their subtrees; the count ends at the
     * number of children when checking and at 0 when unchecking.
     */
    private static void setCheckedWithDescendants(QBU_TreeNode node, boolean checked) {
        node.setChecked(checked);
        int count = 0;
        for (Object o : node.getChildNodes()) {
            QBU_TreeNode child = (QBU_TreeNode) o;
            if (child.isChecked() != checked) {
                setCheckedWithDescendants(child, checked);
            }
            count += checked ? 1 : 0;
        }
        node.setChildCheckCount(count);
    }

    //============================================================
    // results
    //============================================================
    public ArrayList<QBU_TreeNode> getItemList(boolean isCheckedOnly) {
        ArrayList<QBU_TreeNode> result = new ArrayList<>();
        for (QBU_TreeNode node : rootNodes) {
            collect(node, isCheckedOnly, result);
        }
        return result;
    }

    /**
     * A checked node stands for its checked descendants, so only the topmost checked nodes are
     * listed when isCheckedOnly is true.
     */
    private static void collect(QBU_TreeNode node, boolean isCheckedOnly, ArrayList<QBU_TreeNode> result) {
        // Without isCheckedOnly every node is listed in depth-first order, closed parts included;
        // with it, a checked node ends its branch.
        if (!isCheckedOnly || node.isChecked()) {
            result.add(node);
            if (isCheckedOnly) {
                return;
            }
        }
        for (Object o : node.getChildNodes()) {
            collect((QBU_TreeNode) o, isCheckedOnly, result);
        }
    }

    /**
     * Paths in the same order as getItemList.
     */
    public ArrayList<String> getItemPath(boolean isCheckedOnly) {
        ArrayList<String> result = new ArrayList<>();
        for (QBU_TreeNode node : getItemList(isCheckedOnly)) {
            result.add(node.getPath());
        }
        return result;
    }

    /**
     * The object of each root or branch node, the name of each leaf.
     */
    public ArrayList<Object> getItemDataList(boolean isCheckedOnly) {
        ArrayList<Object> result = new ArrayList<>();
        for (QBU_TreeNode node : getItemList(isCheckedOnly)) {
            // QBU_RootNode extends QBU_BranchNode, so roots give their object too; any other
            // content gives the node name.
            Object value = node.getValue();
            if (value instanceof QBU_BranchNode) {
                result.add(((QBU_BranchNode) value).getValue());
            } else {
                result.add(node.getNodeName());
            }
        }
        return result;
    }

    //============================================================
    // RecyclerView.Adapter
    //============================================================
    @Override
    public int getItemCount() {
        return displayNodes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The layout id is used as the view type, and onCreateViewHolder inflates it directly.
        return displayNodes.get(position).getValue().getLayoutId();
    }

    private QBU_TreeViewBinder binderFor(int layoutId) {
        for (QBU_TreeViewBinder binder : viewBinders) {
            if (binder.getLayoutId() == layoutId) {
                return binder;
            }
        }
        // Reached when a node's layout has no binder; the row cannot be shown.
        throw new IllegalStateException("QBU_TreeViewAdapter: no binder for layout " + layoutId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for correct layout params, but not attached; RecyclerView
        // attaches it.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return binderFor(viewType).provideViewHolder(itemView);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final QBU_TreeViewBinder.ViewHolder holder = (QBU_TreeViewBinder.ViewHolder) viewHolder;
        final QBU_TreeNode node = displayNodes.get(position);
        // The listeners are set again on every bind, so each one captures the node shown now, not
        // one from an earlier use of the holder.
        binderFor(getItemViewType(position)).bindView(holder, position, node);

        View arrow = holder.findViewById(R.id.ivNode);
        if (arrow != null) {
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recorded before toggleClick so that toggleClick may call
                    // lastToggleClickToggle at once or later.
                    lastToggleHolder = holder;
                    lastToggleView = v;
                    lastToggleNode = node;
                    toggleClick(holder, v, !node.isExpanded(), node);
                }
            });
        }
        final CheckBox check = holder.findViewById(R.id.qbu_tree_node_check);
        if (check != null) {
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The CheckBox has already flipped its state by the time the click arrives, so
                    // its new value is the target.
                    setNodeChecked(node, check.isChecked());
                    // Reports the node's state after setNodeChecked and any parent changes.
                    checked(holder, v, node.isChecked(), node);
                }
            });
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick(holder, v, node);
            }
        });
    }
}
