/*
 * Exercises the node tree TreeBuilder makes from a list of AppGroup objects: a ListNode root
 * holding each group as an ItemNode with its apps as EntryNodes. NodeFlatIndex flattens the tree
 * into rows for a view, and the same FlatView object reflects every later change. That covers
 * hiding the root, folding and unfolding nodes, adding children before or after the rows are first
 * built, and nested folds. Visible and total counts are checked alongside.
 */
package com.zalvilor.notifybox.e;

import com.zalvilor.notifybox.core.AppGroup;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.e.tree.NodeFlatIndex;
import com.zalvilor.notifybox.e.tree.TreeBuilder;
import com.zalvilor.notifybox.e.tree.TreeNode;
import com.zalvilor.notifybox.e.typed.EntryNode;
import com.zalvilor.notifybox.e.typed.ItemNode;
import com.zalvilor.notifybox.e.typed.ListNode;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The tree behind the guide's and the app management's list: built from app groups, flattened
 * into rows, groups folded and unfolded.
 */
public class TreeTest {

    /**
     * Builds a group whose apps get package "pkg." plus the label. The last AppInfo flag is true
     * only in group 1.
     */
    private static AppGroup group(int id, String... labels) {
        AppGroup group = new AppGroup();
        group.setId(id);
        List<AppInfo> apps = new ArrayList<>();
        for (String label : labels) {
            apps.add(new AppInfo("pkg." + label, label, id == 1));
        }
        group.setApps(apps);
        return group;
    }

    /** The rows a view shows: "root", "G" and the group id, or the app's label. */
    private static List<String> rows(NodeFlatIndex.FlatView view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.size(); i++) {
            // A value that is neither an app nor a group is the root's list of groups, so it
            // prints as "root".
            Object value = view.getNode(i).getValue();
            rows.add(value instanceof AppInfo ? ((AppInfo) value).getLabel()
                    : value instanceof AppGroup ? "G" + ((AppGroup) value).getId() : "root");
        }
        return rows;
    }

    @Test
    public void groupsBuildIntoRowsOfGroupsThenTheirApps() {
        List<AppGroup> groups = Arrays.asList(group(1, "a", "b"), group(2, "c"), group(3));
        // The root's value is the very list passed in, not a copy.
        ListNode root = TreeBuilder.buildListNode(groups);
        assertSame(groups, root.getValue());
        assertTrue(root.getChild(1) instanceof ItemNode);
        assertTrue(root.getChild(0).getChild(1) instanceof EntryNode);
        // Seven nodes: the root, three groups and three apps; group 3 has no apps and adds only
        // its own row.
        assertEquals(7, root.getTotalCount());
        assertEquals(7, root.getVisibleCount());

        NodeFlatIndex index = root.getFlatIndex();
        // The view is fetched once and read again after setRootHidden, so it reads the index's
        // current rows rather than a snapshot.
        NodeFlatIndex.FlatView view = index.getView();
        assertEquals(Arrays.asList("root", "G1", "a", "b", "G2", "c", "G3"), rows(view));
        index.setRootHidden(true);
        assertEquals(Arrays.asList("G1", "a", "b", "G2", "c", "G3"), rows(view));

        // An empty list with its root hidden leaves no rows at all.
        NodeFlatIndex empty = TreeBuilder.buildListNode(new ArrayList<AppGroup>()).getFlatIndex();
        empty.setRootHidden(true);
        assertEquals(0, empty.getView().size());
    }

    @Test
    public void foldingHidesAGroupsAppsAndUnfoldingPutsThemBack() {
        ListNode root = TreeBuilder.buildListNode(Arrays.asList(group(1, "a", "b"), group(2, "c")));
        NodeFlatIndex index = root.getFlatIndex();
        index.setRootHidden(true);
        NodeFlatIndex.FlatView view = index.getView();
        TreeNode first = root.getChild(0);
        TreeNode last = root.getChild(1);

        // Collapsing a group hides its apps; collapsing it twice changes nothing.
        first.setCollapsed(true);
        // Folding an already folded node must not hide rows twice; the visible count drops from 6
        // to 4 only once.
        first.setCollapsed(true);
        assertEquals(Arrays.asList("G1", "G2", "c"), rows(view));
        assertEquals(4, root.getVisibleCount());
        last.setCollapsed(true);
        assertEquals(Arrays.asList("G1", "G2"), rows(view));
        first.setCollapsed(false);
        assertEquals(Arrays.asList("G1", "a", "b", "G2"), rows(view));
        last.setCollapsed(false);
        assertEquals(Arrays.asList("G1", "a", "b", "G2", "c"), rows(view));
        assertEquals(6, root.getVisibleCount());
        // Once everything is unfolded, visible and total counts agree again at six.
        assertEquals(6, root.getTotalCount());

        // A group folded before the rows are first built stays folded in them.
        ListNode other = TreeBuilder.buildListNode(Arrays.asList(group(1, "a", "b"), group(2, "c")));
        other.getChild(0).setCollapsed(true);
        assertEquals(Arrays.asList("root", "G1", "G2", "c"), rows(other.getFlatIndex().getView()));
    }

    private static EntryNode entry(String label) {
        // Wraps one app in an EntryNode with no parent, ready for addChild.
        return TreeBuilder.buildEntryNode(new AppInfo("pkg." + label, label, false));
    }

    @Test
    public void appsAddedToAnIndexedTreeLandInTheirRows() {
        ListNode root = TreeBuilder.buildListNode(Arrays.asList(group(1, "a"), group(2)));
        NodeFlatIndex index = root.getFlatIndex();
        TreeNode first = root.getChild(0);
        TreeNode empty = root.getChild(1);
        // Before the rows are first built.
        first.addChild(entry("b"));
        NodeFlatIndex.FlatView view = index.getView();
        // b added before the index was first read still appears right after a.
        assertEquals(Arrays.asList("root", "G1", "a", "b", "G2"), rows(view));

        // A shown group's first app, and an app in a folded group.
        empty.addChild(entry("c"));
        first.setCollapsed(true);
        // e goes into a folded group, so it stays out of the rows until G1 opens, then shows after
        // b.
        first.addChild(entry("e"));
        assertEquals(Arrays.asList("root", "G1", "G2", "c"), rows(view));
        first.setCollapsed(false);
        assertEquals(Arrays.asList("root", "G1", "a", "b", "e", "G2", "c"), rows(view));
        // root, two groups and four apps give 7.
        assertEquals(7, root.getVisibleCount());

        // The rows of one group alone.
        assertEquals(Arrays.asList("G2", "c"), rows(empty.getFlatIndex().getView()));
    }

    @Test
    public void foldingBelowAFoldedNodeLeavesTheRowsAndCountsAboveIt() {
        // root > G1 > (a, G2 > (c, d))
        ListNode root = TreeBuilder.buildListNode(Arrays.asList(group(1, "a")));
        TreeNode outer = root.getChild(0);
        // buildItemNode makes a nested group node, placed here as a child of another group.
        TreeNode inner = TreeBuilder.buildItemNode(group(2, "c", "d"));
        outer.addChild(inner);
        NodeFlatIndex.FlatView view = root.getFlatIndex().getView();

        outer.setCollapsed(true);
        inner.setCollapsed(true);
        assertEquals(Arrays.asList("root", "G1"), rows(view));
        assertEquals(2, root.getVisibleCount());
        // Opening the outer group shows G2 but not c and d, because the inner group keeps its own
        // fold: root, G1, a, G2 make 4.
        outer.setCollapsed(false);
        assertEquals(Arrays.asList("root", "G1", "a", "G2"), rows(view));
        assertEquals(4, root.getVisibleCount());

        // A folded node's own rows hold only itself meanwhile.
        root.setCollapsed(true);
        outer.setCollapsed(true);
        assertEquals(Arrays.asList("root"), rows(view));
        root.setCollapsed(false);
        // Opening the root shows G1 still folded, so each node's fold survives its parent's.
        assertEquals(Arrays.asList("root", "G1"), rows(view));
    }
}
