/*
 * Binds a list of apps to rows that show an icon, a label and a status image chosen by each app's
 * selected flag. Tapping a row flips that flag, reports the choice to EventTracker and Logger,
 * passes the new state to NotifyBoxEngine and rebinds that one row. The list is held by reference
 * and shared by binding, counting and click handling. A holder learns which app it shows only
 * through the position stored during binding.
 */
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
 * Extends the raw Adapter type, so each holder passed to onBindViewHolder is cast back to
 * SearchResultViewHolder.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Read directly by getItemCount, binding and the click listener, so an app's flag changed here
     * is what the next bind shows.
     */
    private List<AppInfo> apps;

    public SearchResultAdapter(Context context, List<AppInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_manual_mgr_item, parent, false);
        return new SearchResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SearchResultViewHolder holder = (SearchResultViewHolder) viewHolder;
        // The click listener is created once per holder, so the position is stored on each bind
        // for the listener to use with whatever app the recycled row shows now.
        holder.position = position;
        AppInfo app = apps.get(position);
        // The icon comes from the shared icon cache by package name, not from the AppInfo itself.
        holder.iconView.setImageDrawable(AppIconCache.getInstance().getIcon(app.getPackageName()));
        holder.nameView.setText(app.getLabel());
        // A selected app gets status_allow and any other app gets status_lanjie.
        if (app.isSelected()) {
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

        /**
         * Rewritten on every bind and read at click time, both to pick the app and to choose the
         * row to refresh.
         */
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

            // The listener reads the position field when clicked instead of capturing a value,
            // because the holder is reused for other rows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppInfo app = apps.get(position);
                    // The event is named by the state the app moves into. For example, a selected
                    // app logs application_don't_disturb, its flag becomes false, and the engine
                    // receives false for its package.
                    if (app.isSelected()) {
                        EventTracker.newEvent("application_don't_disturb").addParam("from", "search").addParam("name", app.getLabel() + " ; " + app.getPackageName()).send();
                        Logger.logEvent("application_don't_disturb , from = search , name = " + app.getLabel() + " , " + app.getPackageName());
                    }else {
                        EventTracker.newEvent("application_allow").addParam("from", "search").addParam("name", app.getLabel() + " ; " + app.getPackageName()).send();
                        Logger.logEvent("application_allow , from = search , name = " + app.getLabel() + " , " + app.getPackageName());

                    }
                    Logger.debugTrace("SearchResultAdapter onClick appName = = " + app.getLabel());
                    // The flag is flipped before the engine call so the engine receives the new
                    // value.
                    app.setSelected(!app.isSelected());
                    NotifyBoxEngine.getInstance().setPkgEnabled(app.getPackageName(), app.isSelected());
                    // Only this row is rebound, which swaps its status image to match the flipped
                    // flag.
                    notifyItemChanged(SearchResultViewHolder.this.position);
                }
            });
        }
    }
}
