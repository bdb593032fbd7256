/*
 * Connects a RecyclerView to a tree adapter and builds the nodes that the adapter shows. The
 * top-level node list is given to the adapter at construction and later filled by addTreeNode, but
 * the screen changes only after notifyDataSetChanged. Three view binders, defaulting to the
 * built-in root, branch and leaf ones, supply the layout ids that the create methods put on new
 * node values. The adapter's click, toggle and check callbacks are forwarded to an optional
 * interface.
 */
package com.lanmetro.base.ui.widget.treeview;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmetro.base.ui.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class QBU_TreeView {
    /**
     * The same list object is passed to the adapter in initAdapter. It is cleared in place and
     * never replaced.
     */
    private List<QBU_TreeNode> list = new ArrayList<>();
    private QBU_TreeViewAdapter adapter;
    private RecyclerView recyclerView;
    private QBU_TreeViewInterface treeViewInterface;

    /**
     * Stays -1 until initAdapter copies each binder's id. A binder id of -1 makes the matching
     * create method skip setLayoutId.
     */
    private int rootNodeLayoutId = -1;
    private int branchNodeLayoutId = -1;
    private int leafNodeLayoutId = -1;

    public QBU_TreeView(RecyclerView recyclerView, Context context,  QBU_TreeViewInterface treeViewInterface) {
        this.recyclerView = recyclerView;
        this.treeViewInterface = treeViewInterface;
        initAdapter(context, null, null, null);
    }

    public QBU_TreeView(RecyclerView recyclerView, Context context,  QBU_TreeViewInterface treeViewInterface,
                        QBU_TreeViewBinder<QBU_RootViewBinder.ViewHolder> rootViewBinder,
                        QBU_TreeViewBinder<QBU_BranchViewBinder.ViewHolder> branchViewBinder,
                        QBU_TreeViewBinder<QBU_LeafViewBinder.ViewHolder> leafViewBinder) {
        this.recyclerView = recyclerView;
        this.treeViewInterface = treeViewInterface;
        initAdapter(context, rootViewBinder, branchViewBinder, leafViewBinder);
    }

    private void initAdapter(Context context,
                             QBU_TreeViewBinder<QBU_RootViewBinder.ViewHolder> rootViewBinder,
                             QBU_TreeViewBinder<QBU_BranchViewBinder.ViewHolder> branchViewBinder,
                             QBU_TreeViewBinder<QBU_LeafViewBinder.ViewHolder> leafViewBinder){
        // Missing binders fall back to the built-in ones, so the adapter always receives three
        // binders, in root, branch, leaf order.
        if ( rootViewBinder == null) rootViewBinder = new QBU_RootViewBinder();
        if ( branchViewBinder == null) branchViewBinder = new QBU_BranchViewBinder();
        if ( leafViewBinder == null) leafViewBinder = new QBU_LeafViewBinder();
        rootNodeLayoutId = rootViewBinder.getLayoutId();
        branchNodeLayoutId = branchViewBinder.getLayoutId();
        leafNodeLayoutId = leafViewBinder.getLayoutId();

        // The overrides call back through the adapter field. This statement assigns that field
        // before any click can reach them.
        adapter = new QBU_TreeViewAdapter(list, Arrays.asList(rootViewBinder, branchViewBinder, leafViewBinder)) {
            @Override
            public void toggleClick(QBU_TreeViewBinder.ViewHolder holder, View v, boolean expanded, QBU_TreeNode node) {
                // The interface hears only about opening, but lastToggleClickToggle runs after
                // both an open and a close.
                if (expanded){
                    if ( treeViewInterface != null)
                        treeViewInterface.toggleClickOpen(holder, v, node);
                }
                adapter.lastToggleClickToggle();
            }

            @Override
            public void toggled(QBU_TreeViewBinder.ViewHolder holder, View v, boolean expanded, QBU_TreeNode node) {
                // Every node layout needs a view with id ivNode, because the result is rotated
                // without a null check: 90 degrees when expanded, 0 when collapsed.
                View iv = holder.findViewById(R.id.ivNode);
                iv.setRotation(expanded ? 90 : 0);
                if ( treeViewInterface != null) treeViewInterface.toggled(holder, v, expanded, node);
            }

            @Override
            public void checked(QBU_TreeViewBinder.ViewHolder holder, View v, boolean checked, QBU_TreeNode node) {
                if ( treeViewInterface != null) treeViewInterface.checked(holder, v, checked, node);
            }

            @Override
            public void itemClick(QBU_TreeViewBinder.ViewHolder holder, View v, QBU_TreeNode node) {
                if ( treeViewInterface != null) treeViewInterface.itemClick(holder, v, node);
            }
        };

        // With a null RecyclerView the adapter still answers data queries, but no layout manager
        // is set and the parent-check links are not switched on here.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(adapter);

            // 連動父子 check 狀態
            setChangeParentCheck(true);
            setChangeParentCheckWhenChecked(true);
        }
    }

    //设置当子节点全部选中时，是否改变父节点点选中状态。
    public void setChangeParentCheck(boolean changeParentCheck) {
        if (adapter != null) adapter.setChangeParentCheck(changeParentCheck);
    }
    public void setChangeParentCheckWhenChecked(boolean changeParentCheckWhenChecked){
        if ( adapter != null) adapter.setChangeParentCheckWhenChecked(changeParentCheckWhenChecked);
    }

    //通知外部刷新
    public void notifyDataSetChangedAtThread() {
        // Only asks the interface to refresh. It does not touch the adapter or the list.
        if ( treeViewInterface != null) treeViewInterface.onRefresh();
    }

    //调用该方法刷新UI
    public void notifyDataSetChanged() {
        // Passes the shared list back to the adapter. Nodes added with addTreeNode appear only
        // after this call.
        if (adapter != null) adapter.notifyData(list);
    }

    public QBU_TreeNode<QBU_RootNode> createRootNode(String folderName, Object value){
        QBU_RootNode node = new QBU_RootNode(folderName, value);
        // Each create method builds the value, applies the recorded binder layout id, and wraps
        // the value in a node that has no parent and is at level 0.
        if ( rootNodeLayoutId != -1 ) {
            node.setLayoutId(rootNodeLayoutId);
        }
        return new QBU_TreeNode<>(node);
    }

    public QBU_TreeNode<QBU_BranchNode> createBranchNode(String folderName, Object value){
        QBU_BranchNode node = new QBU_BranchNode(folderName, value);
        if ( branchNodeLayoutId != -1 ) {
            node.setLayoutId(branchNodeLayoutId);
        }

        return new QBU_TreeNode<>(node);
    }

    public QBU_TreeNode<QBU_LeafNode> createLeafNode(String fileName){
        QBU_LeafNode node = new QBU_LeafNode(fileName);
        if ( leafNodeLayoutId != -1 ) {
            node.setLayoutId(leafNodeLayoutId);
        }

        return new QBU_TreeNode<>(node);
    }

    /**
     * 添加node
     */
    public void addTreeNode(QBU_TreeNode node) {
        // Only appends to the top-level list. No parent is set and the adapter is not told.
        if ( list != null) {
            list.add(node);
        }
    }

    /**
     * 移除所有节点
     */
    public void removeAllTreeNode() {
        // The adapter is cleared before the shared list is.
        adapter.removeAllNodes();
        if ( list != null)
            list.clear();
    }

    /**
     * 获取节点 path list
     */
    public ArrayList<String> getItemPath(boolean isCheckedOnly) {
       // These three queries pass isCheckedOnly straight to the adapter.
       return adapter.getItemPath(isCheckedOnly);
    }

    public ArrayList<QBU_TreeNode> getItemList(boolean isCheckedOnly) {
        return adapter.getItemList(isCheckedOnly);
    }

    public ArrayList<Object> getItemDataList(boolean isCheckedOnly) {
        return adapter.getItemDataList(isCheckedOnly);
    }
}
