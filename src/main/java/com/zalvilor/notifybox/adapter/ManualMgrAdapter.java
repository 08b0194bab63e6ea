/*
 * Lists apps for manual management in collapsible groups. The AppGroup list is turned into a tree
 * by TreeBuilder once, in the constructor. The tree's flat index, with the root hidden, gives the
 * visible rows, so positions, counts and view types all come from that view. ItemNode rows are
 * group headers that flip their own collapsed state when tapped. EntryNode rows are apps; a tap
 * flips AppInfo's selected flag, passes it to NotifyBoxEngine and, depending on source, logs an
 * analytics event.
 */
package com.zalvilor.notifybox.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.core.AppGroup;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.e.tree.NodeFlatIndex;
import com.zalvilor.notifybox.e.tree.TreeBuilder;
import com.zalvilor.notifybox.e.tree.TreeNode;
import com.zalvilor.notifybox.e.typed.EntryNode;
import com.zalvilor.notifybox.e.typed.ItemNode;
import com.zalvilor.notifybox.e.typed.ListNode;

import java.util.List;

public class ManualMgrAdapter extends RecyclerView.Adapter {
    private List<AppGroup> appList;
    private Context context;
    private PackageManager packageManager;
    /**
     * Root of the tree; its flat index yields treeData.
     */
    private ListNode rootNode;
    /**
     * Visible rows in order; null when the constructor got a null or empty list.
     */
    private NodeFlatIndex.FlatView treeData;
    /**
     * Screen the adapter was opened from; 1 and 2 tag analytics events, and any other value sends
     * none.
     */
    private int source;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ManualMgrAdapter(Context context, List<AppGroup> appList, int source) {
        this.context = context;
        this.appList = appList;
        this.packageManager = context.getPackageManager();
        this.source = source;
        loadData();
    }

    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id from getItemViewType, inflated against parent without attaching
        // it.
        final View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        BaseHolder holder;
        switch (viewType) {
            case R.layout.layout_manual_mgr_group:
                holder = new ManualGroupHolder(view);
                break;
            case R.layout.layout_manual_mgr_item:
                holder = new ManualItemHolder(view);
                break;
            default:
                // Only the two layouts returned by getItemViewType are expected here.
                throw new IllegalStateException("unchecked view type");
        }
        return holder;
    }

    public void bindHolder(BaseHolder holder, int position) {
        holder.bind(treeData.getNode(position), position);
    }

    @Override
    public int getItemViewType(int position) {
        TreeNode node = treeData.getNode(position);
        if (node instanceof ItemNode) {
            // ItemNode rows are the group headers and EntryNode rows the app entries.
            return R.layout.layout_manual_mgr_group;
        } else if (node instanceof EntryNode) {
            return R.layout.layout_manual_mgr_item;
        } else {
            throw new IllegalStateException("unchecked data type");
        }

    }

    @Override
    public int getItemCount() {
        // treeData stays null when loadData returned early, which counts as zero rows.
        return treeData == null? 0: treeData.size();
    }

    private void loadData() {
        // With nothing to show, no tree is built and treeData stays null.
        if (appList == null || appList.size() <= 0) {
            return;
        }
        rootNode = TreeBuilder.buildListNode(appList);
        NodeFlatIndex index = rootNode.getFlatIndex();
        index.setRootHidden(true);
        treeData = index.getView();
    }

    /**
    * 通用的ViewHolder
    */
    public abstract class BaseHolder<D> extends RecyclerView.ViewHolder {
        private D data;

        public BaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * Stores the node with an unchecked cast to D, then hands it to bindData; getData returns
         * it later to click listeners.
         */
        public BaseHolder bind(Object data, int position){
            this.data = (D) data;
            bindData(this.data, position);
            return this;
        }

        public D getData(){
            return data;
        }

        protected abstract void bindData(final D data, int position);
    }

    /**
     * 组Holder
     */
    private class ManualGroupHolder extends BaseHolder<ItemNode> {
        private TextView titleView;
        private RelativeLayout groupLayout;
        /**
         * Position of the last bind, used only in debug traces.
         */
        private int position;

        public ManualGroupHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_group_title);
            groupLayout = (RelativeLayout) itemView.findViewById(R.id.rl_group);
            groupLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debugTrace("groupRL  onClick " + "groupPosi = " + position);
                    TreeNode node = getData();
                    // The collapsed state is stored on the tree node itself, so it survives
                    // rebinding. The whole list is redrawn afterwards.
                    node.setCollapsed(!node.isCollapsed());
                    notifyDataSetChanged();
                }
            });

        }

        @Override
        protected void bindData(final ItemNode data, int position) {
            bindGroup(data, position);
        }

        protected void bindGroup(final ItemNode data, int position) {
            this.position = position;
            Logger.debugTrace("groupPosi = " + position);
            int id = data.getValue().getId();
            // Group ids 1 and 2 choose the title; any other id leaves the text as it was.
            if (id == 1) {
                titleView.setText(context.getResources().getString(R.string.manual_group_title_allow));
            } else if (id == 2) {
                titleView.setText(context.getResources().getString(R.string.manual_group_title_disturb));
            }
        }
    }

    /**
     * 子项Holder
     */
    private class ManualItemHolder extends BaseHolder<EntryNode> {
        private ImageView iconView;
        private TextView nameView;
        private ImageView statusView;
        private RelativeLayout itemLayout;
        /**
         * Last bound position; the click listener uses it to rebind just this row.
         */
        public int position;

        public ManualItemHolder(View itemView) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(R.id.iv_listItemIcon);
            nameView = (TextView)itemView.findViewById(R.id.tv_listItemName);
            statusView = (ImageView)itemView.findViewById(R.id.cb_listItemStatus);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.rl_item_manualMgr);
        }

        @Override
        protected void bindData(final EntryNode data, int position) {
            bindItem(data, position);
        }

        protected void bindItem(final EntryNode data, int position) {
            this.position = position;
            final AppInfo appInfo = data.getValue();
            // With no icon, the row shows none, also when the view is recycled.
            if (appInfo.getIcon() != null) {
                iconView.setImageDrawable(appInfo.getIcon());
            } else {
                iconView.setImageDrawable(null);
            }
            nameView.setText(appInfo.getLabel());
            // A selected app shows status_allow, an unselected one status_lanjie.
            if (appInfo.isSelected()) {
                statusView.setBackgroundResource(R.drawable.status_allow);
            } else {
                statusView.setBackgroundResource(R.drawable.status_lanjie);
            }
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event name reflects the state before the toggle: selected sends the
                    // don't-disturb event, unselected the allow event. Source 1 tags it recommend
                    // and source 2 settings.
                    if (source == 1) {
                        if (appInfo.isSelected()) {
                            EventTracker.newEvent("application_don't_disturb")
                                    .addParam("from", "recommend")
                                    .addParam("name", appInfo.getLabel() + " ; " + appInfo.getPackageName())
                                    .send();
                            Logger.logEvent("application_don't_disturb , from = recommend , name = "
                                    + appInfo.getLabel() + " , " + appInfo.getPackageName());
                        } else {
                            EventTracker.newEvent("application_allow")
                                    .addParam("from", "recommend")
                                    .addParam("name", appInfo.getLabel() + " ; " + appInfo.getPackageName())
                                    .send();
                            Logger.logEvent("application_allow , from = recommend , name = "
                                    + appInfo.getLabel() + " , " + appInfo.getPackageName());
                        }
                    } else if (source == 2) {
                        if (appInfo.isSelected()) {
                            EventTracker.newEvent("application_don't_disturb")
                                    .addParam("from", "settings")
                                    .addParam("name", appInfo.getLabel() + " ; " + appInfo.getPackageName())
                                    .send();
                            Logger.logEvent("application_don't_disturb  , from = settings , name = "
                                    + appInfo.getLabel() + " , " + appInfo.getPackageName());
                        } else {
                            EventTracker.newEvent("application_allow")
                                    .addParam("from", "settings")
                                    .addParam("name", appInfo.getLabel() + " ; " + appInfo.getPackageName())
                                    .send();
                            Logger.logEvent("application_allow , from = settings , name = "
                                    + appInfo.getLabel() + " , " + appInfo.getPackageName());
                        }
                    }
                    // Flips the flag, then sends the new value to the engine and redraws only this
                    // row.
                    appInfo.setSelected(!appInfo.isSelected());
                    NotifyBoxEngine.getInstance().setPkgEnabled(appInfo.getPackageName(), appInfo.isSelected());
                    Logger.debugTrace("item click, " + appInfo.getLabel() + ", status = "+ appInfo.isSelected());
                    notifyItemChanged(ManualItemHolder.this.position);
                }
            });
        }
    }
}
