/*
 * Generic TreeNode subclass that only calls the base constructor.
 */
package com.zalvilor.notifybox.e.typed;

import com.zalvilor.notifybox.e.tree.TreeNode;

public class TypedTreeNode<S> extends TreeNode<S> {

    public TypedTreeNode() {
        super();
    }

}
