/*
 * Typed tree node whose value is one AppGroup.
 */
package com.zalvilor.notifybox.e.typed;

import com.zalvilor.notifybox.core.AppGroup;

public class ItemNode extends TypedTreeNode<AppGroup> {

    public ItemNode() {
        super();
    }

}
