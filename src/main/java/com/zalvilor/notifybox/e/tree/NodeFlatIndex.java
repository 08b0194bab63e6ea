package com.zalvilor.notifybox.e.tree;

import java.util.LinkedList;
import java.util.List;

/**
 * Flat lists of the subtree under root. allNodes holds every node in pre-order (self, leading,
 * children, trailing). visibleNodes holds the shown ones in the same order and is built on the
 * first getView. Positions are found by linear indexOf.
 */
public class NodeFlatIndex {

    private List<TreeNode> visibleNodes;

    private boolean invalidated = false;
    /**
     * When set, the view skips the root while it is first in the list.
     */
    private boolean rootHidden = false;

    private List<TreeNode> allNodes = new LinkedList<TreeNode>();

    private TreeNode root;
    private FlatView view = new FlatView();

    /**
     * Only allNodes is filled here; visibleNodes stays null until getView.
     */
    NodeFlatIndex(TreeNode root) {
        this.root = root;
        addNodeToIndex(null, null, root);
    }

    /**
     * The first call builds the visible list from the tree as it is now. Later changes are applied
     * incrementally.
     */
    public FlatView getView() {
        if (invalidated) {
            throw new RuntimeException("NodeFlatIndex is invalidated !!!");
        }

        if (visibleNodes == null) {
            visibleNodes = new LinkedList<TreeNode>();
            if (root.isVisible()) insertVisibleChildren(0, root, true);
        }

        return view;
    }

    public void setRootHidden(boolean rootHidden) {
        this.rootHidden = rootHidden;
    }

    void addNodeToIndex(TreeNode oldSibling, TreeNode visibleSibling, TreeNode newChild) {
        int entryIndex = computeEntryIndex(oldSibling, newChild);
        int flatIndex = computeFlatIndex(visibleSibling, newChild);
        // Not shown when the visible list is unbuilt, the node is hidden, or its parent is not in
        // the list or hides its children.
        boolean visible = visibleNodes != null && newChild.isVisible() && flatIndex >= 0;

        insertSubtree(entryIndex, flatIndex, newChild, visible);
    }

    /**
     * Removed drops the node's descendants but keeps the node; otherwise they are inserted right
     * after it. Nothing is done before getView, because the list is built fresh then, nor while
     * the node is not in the list.
     */
    void updateNodeVisibility(TreeNode node, boolean removed) {
        if (visibleNodes == null || !node.isVisible() || visibleNodes.indexOf(node) < 0) return;

        if (removed) {
            removeNodeFromIndex(node, false);
        } else {
            int index = visibleNodes.indexOf(node);
            assert index >= 0;
            insertVisibleChildren(index + 1, node, false);
        }

    }

    /**
     * Relies on the descendants being contiguous after the node, and on visibleSize still holding
     * the pre-change count. Example: node at 5 with visibleSize 3 removes positions 6 to 8.
     */
    private void removeNodeFromIndex(TreeNode node, boolean removeSelf) {
        int flatIndex = visibleNodes.indexOf(node);
        assert flatIndex >= 0;
        int dt = node.getVisibleSize();
        if (removeSelf) dt++; else flatIndex++;
        for (int i = 0; i < dt; i++) {
            visibleNodes.remove(flatIndex);
        }
    }

    /**
     * -1 when the list is unbuilt, or the parent is not shown or hides its children. Otherwise
     * right after the parent with no visible sibling, else the position just past the visible
     * sibling's block: sibling at 4 with visible count 3 gives 7.
     */
    private int computeFlatIndex(TreeNode visibleSibling, TreeNode newNode) {
        int flatIndex;

        // Compute the visible index
        TreeNode parent = newNode.getParent();
        if (parent == null) {
            // He must be ROOT node
            assert visibleSibling == null;
            flatIndex = 0;
        } else {
            if (visibleNodes == null || parent.isCollapsed() || visibleNodes.indexOf(parent) < 0) {
                flatIndex = -1;
            } else if (visibleSibling == null) {
                flatIndex = visibleNodes.indexOf(parent) + 1;
            } else {
                assert visibleNodes.indexOf(visibleSibling) >= 0;
                flatIndex = visibleNodes.indexOf(visibleSibling) +
                        visibleSibling.getVisibleCount();
            }
        }

        return flatIndex;
    }

    /**
     * With no old sibling, directly after the parent. Otherwise past the sibling's whole subtree:
     * sibling at 2 with total count 4 gives 6.
     */
    private int computeEntryIndex(TreeNode oldSibling, TreeNode newNode) {
        int entryIndex;

        // Compute the insert index on list
        TreeNode parent = newNode.getParent();

        if (oldSibling == null) {
            if (newNode == root) {
                // He must be ROOT node
                assert allNodes.size() == 0;
                entryIndex = 0;
            } else {
                entryIndex = allNodes.indexOf(newNode.getParent());
                assert entryIndex >= 0;
                entryIndex++;
            }
        } else {
            entryIndex = allNodes.indexOf(oldSibling) + oldSibling.getTotalCount();
        }

        return entryIndex;
    }

    /**
     * With self false the parent is already listed and only its shown descendants are added.
     */
    private void insertVisibleChildren(int flatIndex, TreeNode parent, boolean self) {
        int index = flatIndex;
        if (self) {
            visibleNodes.add(index++, parent);
        }

        // Children are walked only while the collapsed flag is false.
        boolean expand = !parent.isCollapsed();
        for (int i = 0; i < parent.getLeadingCount(); i++) {
            TreeNode child = parent.getLeadingChild(i);
            if (expand && child.isVisible()) {
                insertVisibleChildren(index, child, true);
                // Skipping the child's whole block lands the next sibling after it.
                index += child.getVisibleCount();
            }
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode child = parent.getChild(i);
            if (expand && child.isVisible()) {
                insertVisibleChildren(index, child, true);
                index += child.getVisibleCount();
            }
        }

        for (int i = 0; i < parent.getTrailingCount(); i++) {
            TreeNode child = parent.getTrailingChild(i);
            if (expand && child.isVisible()) {
                insertVisibleChildren(index, child, true);
                index += child.getVisibleCount();
            }
        }
    }

    // Adds the subtree to the full list, and to the visible list where shown
    private void insertSubtree(int entry, int index, TreeNode t, boolean visible) {
        allNodes.add(entry, t);
        // Entry advances by each child's total count; index advances only when the child is shown.
        entry++;

        if (visible) {
            visibleNodes.add(index, t);
            index++;
        }

        boolean expand = visible && !t.isCollapsed();
        for (int i = 0; i < t.getLeadingCount(); i++) {
            TreeNode child = t.getLeadingChild(i);
            boolean v = expand && child.isVisible();
            insertSubtree(entry, index, child, v);
            entry += child.getTotalCount();
            if (v) index += child.getVisibleCount();
        }

        for (int i = 0; i < t.getChildCount(); i++) {
            TreeNode child = t.getChild(i);
            boolean v = expand && child.isVisible();
            insertSubtree(entry, index, child, v);
            entry += child.getTotalCount();
            if (v) index += child.getVisibleCount();
        }

        for (int i = 0; i < t.getTrailingCount(); i++) {
            TreeNode child = t.getTrailingChild(i);
            boolean v = expand && child.isVisible();
            insertSubtree(entry, index, child, v);
            entry += child.getTotalCount();
            if (v) index += child.getVisibleCount();
        }

    }

    /**
     * Reads the outer lists live. Only reachable through getView, so visibleNodes is always built
     * here. With the root hidden, index 0 maps to the node after it.
     */
    public class FlatView {
        private FlatView() {}

        public TreeNode getNode(int index) {
            if (rootHidden && visibleNodes.get(0) == root) {
                return visibleNodes.get(index + 1);
            }

            return visibleNodes.get(index);
        }

        public int size () {
            if (rootHidden && visibleNodes.get(0) == root) {
                return visibleNodes.size() - 1;
            }

            return visibleNodes.size();
        }
    }

}
