package com.zalvilor.notifybox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.core.AppIconCache;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import java.util.List;

/**
 * Lists apps for search results. Each row shows the app's icon, its label, and an allow or block
 * status that a tap toggles.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    private Context context;

    private List<AppInfo> apps;

    public SearchResultAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_manual_mgr_item, viewGroup, false);
        SearchResultViewHolder viewHolder = new SearchResultViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        SearchResultViewHolder holder = (SearchResultViewHolder) viewHolder;
        // The bound position is kept on the holder so the click listener knows which app it
        // belongs to.
        holder.position = i;
        AppInfo app = apps.get(i);
        holder.iconView.setImageDrawable(AppIconCache.getInstance().getIcon(app.getPackageName()));
        holder.nameView.setText(app.getLabel());
        if (app.isSelected()) {
            // A selected app is shown as allowed, an unselected one as blocked.
            holder.statusView.setBackgroundResource(R.drawable.status_allow);
        } else {
            holder.statusView.setBackgroundResource(R.drawable.status_lanjie);
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    class SearchResultViewHolder extends RecyclerView.ViewHolder {

        public int position;
        public ImageView iconView;
        public TextView nameView;
        public ImageView statusView;
        public RelativeLayout rowView;

        public SearchResultViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.iv_listItemIcon);
            nameView = (TextView) itemView.findViewById(R.id.tv_listItemName);
            statusView = (ImageView) itemView.findViewById(R.id.cb_listItemStatus);
            rowView = (RelativeLayout) itemView.findViewById(R.id.rl_item_manualMgr);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event name describes the change about to happen. A selected app is being
                    // switched to don't-disturb, an unselected one to allowed.
                    AppInfo app = (AppInfo) apps.get(position);
                    if (app.isSelected()) {
                        EventTracker.newEvent("application_don't_disturb").addParam("from", "search").addParam("name", new StringBuilder().append(app.getLabel()).append(" ; ").append(app.getPackageName()).toString()).send();
                        Logger.logEvent(new StringBuilder().append("application_don't_disturb ").append(", from = search , name = ").append(app.getLabel()).append(" , ").append(app.getPackageName()).toString());
                    }else {
                        EventTracker.newEvent("application_allow").addParam("from", "search").addParam("name", new StringBuilder().append(app.getLabel()).append(" ; ").append(app.getPackageName()).toString()).send();
                        Logger.logEvent(new StringBuilder().append("application_allow ").append(", from = search , name = ").append(app.getLabel()).append(" , ").append(app.getPackageName()).toString());

                    }
                    Logger.debugTrace("SearchResultAdapter onClick appName = = " + app.getLabel());
                    app.setSelected(!app.isSelected());
                    // The new selection is passed to the engine, and the row is rebound to swap
                    // its status drawable.
                    NotifyBoxEngine.getInstance().setPkgEnabled(app.getPackageName(), app.isSelected());
                    notifyItemChanged(SearchResultViewHolder.this.position);
                }
            });
        }
    }
}
