/*
 * Typed tree node whose value is a single AppInfo.
 */
package com.zalvilor.notifybox.e.typed;

import com.zalvilor.notifybox.core.AppInfo;

public class EntryNode extends TypedTreeNode<AppInfo> {

    public EntryNode() {
        super();
    }

}
