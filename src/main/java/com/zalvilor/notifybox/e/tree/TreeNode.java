package com.zalvilor.notifybox.e.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree node with three ordered child lists, flattened as leading, then children, then trailing.
 * When collapsed is true, the node's descendants are hidden from the visible counts and from flat
 * views. Every ancestor's counts and flat index are kept in step on insert and on collapse change.
 */
public class TreeNode<S> {
    protected S value;

    private TreeNode parent;

    protected boolean visible = true;
    protected boolean collapsed = false;

    protected List<TreeNode> leadingChildren = new ArrayList<TreeNode>();
    protected List<TreeNode> children = new ArrayList<TreeNode>();
    protected List<TreeNode> trailingChildren = new ArrayList<TreeNode>();

    /**
     * Counts descendants only, not this node. A node with two leaf children has totalSize 2 and
     * getTotalCount 3.
     */
    private int totalSize = 0;
    /**
     * Counts descendants reached through visible, non-collapsed nodes, whatever this node's own
     * flags are. getVisibleCount applies those flags.
     */
    private int visibleSize = 0;

    private NodeFlatIndex flatIndex;

    public TreeNode() {
        if (flatIndex != null) {
            flatIndex = null;
        }
    }

    private void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public S getValue() {
        return value;
    }

    public void setValue(S value) {
        this.value = value;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * Appends to the regular list, so in flat order it lands after existing children and before
     * trailing ones.
     */
    public final void addChild(TreeNode child) {
        insertChild(children.size(), child);
    }

    /**
     * The index is into the regular list only and must be 0..size. The parent is set before the
     * add because the sibling lookup reads it. The child may carry its own subtree, which is
     * counted as a whole.
     */
    public final void insertChild(int index, TreeNode child) {
        child.setParent(this);
        children.add(index, child);
        // Runs after the add so the child is found in the combined list.
        notifyInserted(child, 2);
    }

    /**
     * Subclass hook, called after every ancestor's counts and flat index include the node.
     */
    protected void onNodeInserted(TreeNode node, int childType) {
        // Do nothing
    }

    public final int getTotalCount() {
        return totalSize + 1;
    }

    // A collapsed node counts only itself, otherwise itself plus its visible descendants
    public final int getVisibleCount() {
        // A hidden node contributes 0 whatever its descendants.
        return visible ? (collapsed ? 1 : visibleSize + 1) : 0;
    }

    public final int getVisibleSize() {
        return visibleSize;
    }

    public int getLeadingCount() {
        return leadingChildren.size();
    }

    public TreeNode getLeadingChild(int index) {
        return leadingChildren.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public TreeNode getChild(int index) {
        return children.get(index);
    }

    public int getTrailingCount() {
        return trailingChildren.size();
    }

    public TreeNode getTrailingChild(int index) {
        return trailingChildren.get(index);
    }

    public final boolean isVisible() {
        return visible;
    }

    public final boolean isCollapsed() {
        return collapsed;
    }

    /**
     * Collapsed true drops this node's visible descendants from every ancestor and flat index that
     * shows this node; false restores them. Own visibleSize stays, so it can be added back.
     * Example: visibleSize 3 under a root at 4 leaves the root at 1.
     */
    public final void setCollapsed(boolean collapsed) {
        if (this.collapsed != collapsed) {
            this.collapsed = collapsed;
            updateAncestors(this, collapsed);
        }
    }

    /**
     * Walks up from this node with the same node. The node's own count is not touched; each
     * ancestor subtracts or adds it. The walk ends at a hidden node or a collapsed ancestor,
     * whose visible count stays the same.
     */
    private void updateAncestors(TreeNode node, boolean removed) {
        if (node != this) {
            // Subtract or add that node's visible count
            if (removed) visibleSize -= node.visibleSize;
            else visibleSize += node.visibleSize;
        }

        // Update flat if exists
        if (flatIndex != null) {
            flatIndex.updateNodeVisibility(node, removed);
        }

        // Propagate to parent while this node's visible count changed
        if (parent != null && visible && (node == this || !collapsed)) {
            parent.updateAncestors(node, removed);
        }
    }

    /**
     * Created lazily. Its constructor indexes the current subtree, and later inserts below this
     * node reach it through updateFlatIndex.
     */
    public NodeFlatIndex getFlatIndex() {
        if (flatIndex == null) {
            flatIndex = new NodeFlatIndex(this);
        }
        return flatIndex;
    }

    private void notifyInserted(TreeNode node, int childType) {
        // Find previous child before update, we will need it
        List<TreeNode> newChildren = new ArrayList<TreeNode>();
        newChildren.addAll(leadingChildren);
        newChildren.addAll(children);
        newChildren.addAll(trailingChildren);

        // The immediately previous sibling, visible or not, places the node in the full list. The
        // previous visible sibling places it in the visible list.
        int index = newChildren.indexOf(node);
        TreeNode prevVisible = findPreviousVisibleSibling(node);
        if (index == 0) {
            // First in combined order: the node goes directly after its parent.
            updateFlatIndex(null, null, node, true);
        } else {
            updateFlatIndex(newChildren.get(index - 1), prevVisible, node, true);
        }

        // Notify subclasses
        onNodeInserted(node, childType);
    }

    /**
     * Nearest earlier sibling across all three lists whose visible flag is set, or null. The
     * assert only runs with assertions enabled.
     */
    private TreeNode findPreviousVisibleSibling(TreeNode node) {
        // Must have a parent to concat
        TreeNode parent = node.getParent();
        assert parent != null;

        // We need to find previous node which is not thisNode
        List<TreeNode> childrenOfParent = new ArrayList<TreeNode>();
        childrenOfParent.addAll(parent.leadingChildren);
        childrenOfParent.addAll(parent.children);
        childrenOfParent.addAll(parent.trailingChildren);

        // Get the index of this node and start search from the node before him
        int index = childrenOfParent.indexOf(node);
        for (int i = index - 1; i >= 0; i--) {
            TreeNode guess = childrenOfParent.get(i);
            if (guess.isVisible()) return guess;
        }

        return null;
    }

    /**
     * Repeats at every ancestor up to the root. The whole subtree is added to each total count.
     */
    private void updateFlatIndex(TreeNode prevOldSibling, TreeNode prevSibling,
                                 TreeNode node, boolean hasNewVisible) {
        totalSize += node.getTotalCount();
        if (hasNewVisible) {
            visibleSize += node.getVisibleCount();
        }

        if (parent != null) {
            // Past a hidden or collapsed ancestor, the new nodes are no longer counted as visible
            // higher up. Example: a leaf under a collapsed A raises A's visibleSize but not the
            // root's.
            hasNewVisible = hasNewVisible && visible && !collapsed;
            parent.updateFlatIndex(prevOldSibling, prevSibling, node, hasNewVisible);
        }

        if (flatIndex != null) {
            // Each ancestor holding an index receives the node too, since its subtree grew.
            flatIndex.addNodeToIndex(prevOldSibling, prevSibling, node);
        }

    }

}
