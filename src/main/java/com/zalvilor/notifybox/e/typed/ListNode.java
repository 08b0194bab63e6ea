/*
 * Typed tree node whose value is a whole list of AppGroup.
 */
package com.zalvilor.notifybox.e.typed;

import com.zalvilor.notifybox.core.AppGroup;

import java.util.List;

public class ListNode extends TypedTreeNode<List<AppGroup>> {

    public ListNode() {
        super();
    }

}
