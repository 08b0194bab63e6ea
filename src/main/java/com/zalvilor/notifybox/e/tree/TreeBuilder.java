/*
 * Builds a three-level typed tree from app data: a list node with one item node per group, and
 * under each item one entry node per app. Each node's value is set first, and then its children
 * are appended in input order.
 */
package com.zalvilor.notifybox.e.tree;

import com.zalvilor.notifybox.core.AppGroup;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.e.typed.EntryNode;
import com.zalvilor.notifybox.e.typed.ItemNode;
import com.zalvilor.notifybox.e.typed.ListNode;

import java.util.List;

public class TreeBuilder {

    public static EntryNode buildEntryNode(AppInfo appInfo) {
        EntryNode entry = new EntryNode();
        entry.setValue(appInfo);

        return entry;
    }

    public static ItemNode buildItemNode(AppGroup appGroup) {
        ItemNode item = new ItemNode();
        item.setValue(appGroup);

        // addChild appends each entry to the plain children list, so the entries keep the order
        // that getApps returns.
        for (AppInfo app : appGroup.getApps()) {
            item.addChild(buildEntryNode(app));
        }

        return item;
    }

    public static ListNode buildListNode(List<AppGroup> appGroups) {
        ListNode list = new ListNode();
        list.setValue(appGroups);

        for (AppGroup appGroup : appGroups) {
            list.addChild(buildItemNode(appGroup));
        }

        return list;
    }

}
