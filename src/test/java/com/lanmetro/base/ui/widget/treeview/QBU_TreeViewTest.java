/*
 * Builds a four node tree, with a root folder holding a branch folder and two files, and both
 * folders open. The tests check how the tree view's adapter lists, checks and toggles these nodes.
 * setUp wires a recycler view and an interface whose only active callback counts open requests in
 * opened. Every test reads state through the adapter the tree view sets on the recycler view.
 */
package com.lanmetro.base.ui.widget.treeview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QBU_TreeViewTest {
    private QBU_TreeView treeView;
    private RecyclerView recyclerView;
    private QBU_TreeNode root;
    private QBU_TreeNode branch;
    private QBU_TreeNode fileA;
    private QBU_TreeNode fileB;
    /**
     * Counts toggleClickOpen calls; it starts at 0 in each test because JUnit builds a new
     * instance for each test method.
     */
    private int opened = 0;

    @Before
    public void setUp() {
        recyclerView = new RecyclerView(RuntimeEnvironment.getApplication());
        treeView = new QBU_TreeView(recyclerView, RuntimeEnvironment.getApplication(), new QBU_TreeViewInterface() {
            @Override
            public void toggleClickOpen(QBU_TreeViewBinder.ViewHolder holder, View v, QBU_TreeNode node) {
                opened++;
            }

            @Override
            public void toggled(QBU_TreeViewBinder.ViewHolder holder, View v, boolean expanded, QBU_TreeNode node) {
            }

            @Override
            public void checked(QBU_TreeViewBinder.ViewHolder holder, View v, boolean checked, QBU_TreeNode node) {
            }

            @Override
            public void itemClick(QBU_TreeViewBinder.ViewHolder holder, View v, QBU_TreeNode node) {
            }

            @Override
            public void onRefresh() {
            }
        });
        root = treeView.createRootNode("Public", "share");
        branch = treeView.createBranchNode("Photos", "photos");
        fileA = treeView.createLeafNode("a.jpg");
        fileB = treeView.createLeafNode("b.jpg");
        root.addChild(branch);
        branch.addChild(fileA);
        branch.addChild(fileB);
        // Both folders are opened before the root is added, so all four nodes are listed from the
        // start.
        root.open();
        branch.open();
        treeView.addTreeNode(root);
        treeView.notifyDataSetChanged();
    }

    private QBU_TreeViewAdapter adapter() {
        // The tree view installs its own adapter on the recycler view, and the cast reaches its
        // check methods.
        return (QBU_TreeViewAdapter) recyclerView.getAdapter();
    }

    @Test
    public void openNodesShowTheirChildrenAndCheckingFollowsTheTree() {
        assertEquals(4, adapter().getItemCount());
        // A path joins the names from the root with "/" and ends in "/", even for a file.
        assertEquals("/Public/Photos/a.jpg/", fileA.getPath());

        // checking a branch checks its files; the root is checked when all its children are
        adapter().setNodeChecked(branch, true);
        assertTrue(fileA.isChecked() && fileB.isChecked() && root.isChecked());
        // With every child checked, only the topmost checked node's path is reported, not one path
        // per file.
        assertEquals(Arrays.asList("/Public/"), treeView.getItemPath(true));

        // unchecking one file unchecks its ancestors, the other file stays
        adapter().setNodeChecked(fileA, false);
        assertFalse(branch.isChecked() || root.isChecked());
        assertEquals(Arrays.asList("/Public/Photos/b.jpg/"), treeView.getItemPath(true));
        assertEquals(Arrays.<Object>asList("b.jpg"), treeView.getItemDataList(true));
    }

    @Test
    public void theArrowClosesAndReopensANode() {
        // A holder for position 1, the branch, is created and bound by hand so its arrow view gets
        // a click handler.
        QBU_TreeViewBinder.ViewHolder holder = (QBU_TreeViewBinder.ViewHolder) adapter().onCreateViewHolder(recyclerView, adapter().getItemViewType(1));
        adapter().onBindViewHolder(holder, 1);
        View arrow = holder.findViewById(com.lanmetro.base.ui.R.id.ivNode);

        arrow.performClick();
        assertFalse(branch.isExpanded());
        // Closing the branch hides its two files, leaving the root and the branch.
        assertEquals(2, adapter().getItemCount());
        assertEquals(0, opened);

        // opening asks the interface first, so it can add the children
        arrow.performClick();
        assertEquals(1, opened);
        assertTrue(branch.isExpanded());
        assertEquals(4, adapter().getItemCount());
        // The arrow of an open node is rotated by 90 degrees.
        assertEquals(90f, arrow.getRotation(), 0f);
    }
}
