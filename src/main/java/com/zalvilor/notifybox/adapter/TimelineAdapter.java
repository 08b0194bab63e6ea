/*
 * Flattens the controller's date groups into one list in which each group header (a SwitchState
 * holding the group's time) is followed by that group's notification items, and renders the two
 * kinds with separate layouts. A map from header time to child list lets a header tap collapse or
 * re-expand its group, and lets a removal find the group a child belongs to. A child row can be
 * tapped to open the notification or dragged sideways to dismiss it. Both paths go through
 * removeChild, which updates the list and the map, dismisses the notification in the controller,
 * notifies the lifecycle callback, and calls the empty listener when no rows remain. Swipe
 * tracking lives in adapter fields shared by every row, and list changes are made under a lock on
 * the items list.
 */
package com.zalvilor.notifybox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.callback.Dismissable;
import com.zalvilor.notifybox.callback.LifecycleListener;
import com.zalvilor.notifybox.callback.ToggleListener;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotificationBucket;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotificationItem;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.core.SwitchState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class TimelineAdapter extends RecyclerView.Adapter {

    /**
     * The rows in display order. A header is followed by its children while the group is expanded.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Keyed by a header's time. Holds each group's children so a collapsed group can be inserted
     * again and removeChild can drop a child from its group.
     */
    private HashMap<Long, ArrayList<NotificationItem>> groupedItems =
            new HashMap<Long, ArrayList<NotificationItem>>();
    private Context context;
    private LifecycleListener callback;
    private Dismissable emptyListener;
    private ToggleListener swipeListener;

    /**
     * State of the current drag, shared by all rows: where the finger went down, whether it has
     * moved far enough to count as a swipe, and whether it has passed dismissDistance.
     */
    float downX = 0;
    boolean swiping;
    /**
     * Both thresholds are compared with raw x travel of the finger in screen pixels. A swipe
     * starts past 10 and arms deletion at 500 or more.
     */
    int dismissDistance = 500;
    int touchSlop = 10;
    boolean deleteArmed;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder only ever creates TimelineViewHolder.
        bindItem((TimelineViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public TimelineAdapter(Context context, LifecycleListener callback, Dismissable listener) {
        this.context = context;
        this.callback = callback;
        this.emptyListener = listener;
    }

    /**
     * Rebuilds both structures from the controller. Two buckets with 2 and 1 items give the rows
     * [H1, a, b, H2, c] and two map entries.
     */
    public void reload() {
        synchronized (items) {
            items.clear();
            groupedItems.clear();
            Collection<NotificationBucket> buckets = NotifyBoxEngine.getController().getDateGroups();
            for (NotificationBucket bucket : buckets) {
                SwitchState groupItem = new SwitchState();
                groupItem.setTime(bucket.getTimestamp());
                items.add(groupItem);
                String name = null;
                for (NotificationItem item : bucket.getItems()) {
                    items.add(item);
                    name = name == null ? NotifyBoxEngine.getController().getNotify(item.getName()).getPackageName() : name;
                }
                // The header's time is the key that header taps and removeChild use to reach this
                // group's children.
                groupedItems.put(groupItem.getTime(), bucket.getItems());
            }
        }

        // Called after the lock is released, once both structures are rebuilt.
        notifyDataSetChanged();

    }

    /**
     * Empties only the rows. groupedItems keeps its entries until the next reload.
     */
    public void clearItems() {
        synchronized (items) {
            items.clear();
            notifyDataSetChanged();
        }
    }

    public void setSwipeListener(ToggleListener listener) {
        this.swipeListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The layout resource id doubles as the view type, so inflateViewHolder can inflate straight
     * from it and the holder can pick its views.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof SwitchState) {
            return R.layout.list_item_time_group_layout;
        } else {
            return R.layout.list_item_time_child_layout ;
        }

    }

    public TimelineViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, from this adapter's context.
        return new TimelineViewHolder(View.inflate(context, viewType, null), viewType);
    }

    public void bindItem(final TimelineViewHolder holder, final int position) {
        switch (holder.viewType) {
            case R.layout.list_item_time_child_layout: {

                // The divider shows only when the next row is another child. In [H1, a, b, H2],
                // row a shows it, and b, being followed by a header, hides it.
                if (position != getItemCount() -1 && !(items.get(position + 1) instanceof SwitchState)) {
                    holder.divider.setVisibility(View.VISIBLE);
                } else {
                    holder.divider.setVisibility(View.GONE);
                }
                // A recycled row is blanked first, so a row whose notification or app is gone keeps
                // no text or listener of the row it showed before.
                holder.appIcon.setImageDrawable(null);
                holder.appLabel.setText(null);
                holder.appTime.setText(null);
                holder.notiTitle.setText(null);
                holder.notiContent.setText(null);
                holder.touchView.setOnClickListener(null);
                holder.touchView.setOnTouchListener(null);
                // The cast is safe because this view type is only returned for rows that are not
                // SwitchState.
                final NotificationItem item = (NotificationItem) items.get(position);
                if (item != null) {
                    // The item carries only a name, and the title, text and package come from the
                    // controller. If either lookup returns null, the row stays blank.
                    final NotificationInfo info = NotifyBoxEngine.getController().getNotify(item.getName());
                    if (info != null) {
                        AppInfo appInfo = NotifyBoxEngine.getInstance().getAppInfo(info.getPackageName());
                        if (appInfo != null) {
                            holder.appIcon.setImageDrawable(appInfo.getIcon());
                            holder.appLabel.setText(appInfo.getLabel());
                            holder.appTime.setText(AppUtils.formatRelativeTime(context, item.getTime()));
                            holder.notiTitle.setText(info.getTitle());
                            holder.notiContent.setText(info.getText());
                            holder.touchView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // A drag that ends in ACTION_UP can still produce a click. The
                                    // swiping flag left true by that gesture is what suppresses
                                    // it.
                                    if (!swiping) {
                                        // 处理点击事件
                                        NotifyBoxEngine.getController().clickNotify(info.getUniqueKey());
                                        // Uses the position captured at bind time, which is why
                                        // other code rebinds the rows after the current one
                                        // whenever rows shift.
                                        removeChild(item, position);
                                    }
                                }
                            });
                            holder.touchView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    switch (motionEvent.getAction()) {
                                        case MotionEvent.ACTION_DOWN:
                                            // Each new gesture starts unswiped and unarmed.
                                            downX = motionEvent.getRawX();
                                            swiping = false;
                                            deleteArmed = false;
                                            break;
                                        case MotionEvent.ACTION_UP:
                                        case MotionEvent.ACTION_CANCEL:
                                            // A release or cancel after a swipe always ends it
                                            // through swipeListener, so that listener must be set
                                            // before any swipe. The row is then deleted if armed,
                                            // or slid back and made opaque if not.
                                            if (swiping) {
                                                if (deleteArmed) {
                                                    // 处理删除事件
                                                    swipeListener.onToggle(false);
                                                    removeChild(item, position);
                                                } else {
                                                    // 处理放弃删除事件
                                                    swipeListener.onToggle(false);
                                                    holder.dataView.setTranslationX(0);
                                                    holder.dataView.setAlpha(1);
                                                }
                                            }
                                            break;
                                        case MotionEvent.ACTION_MOVE:
                                            if (!swiping) {
                                                // Crossing the slop starts the swipe once per
                                                // gesture, and onToggle(true) fires only at that
                                                // moment.
                                                if (Math.abs(motionEvent.getRawX() - downX) > touchSlop) {
                                                    swiping = true;
                                                    swipeListener.onToggle(true);
                                                }
                                            }
                                            if (swiping) {
                                                // The row moves a quarter of the finger's travel, so
                                                // a 200 px drag shifts it 50 px.
                                                holder.dataView.setTranslationX((motionEvent.getRawX() - downX) / 4);
                                                if (Math.abs(motionEvent.getRawX() - downX) < dismissDistance) {
                                                    // Opacity falls linearly with travel: 250 px of 500
                                                    // gives (500 - 250) / 500 = 0.5. From 500 px the row
                                                    // is fully transparent and deletion is armed, and
                                                    // moving back under 500 disarms it.
                                                    holder.dataView.setAlpha(Math.abs((dismissDistance - Math.abs(motionEvent.getRawX() - downX)) / dismissDistance));
                                                    deleteArmed = false;
                                                } else {
                                                    deleteArmed = true;
                                                    holder.dataView.setAlpha(0);

                                                }
                                            }
                                            break;
                                    }
                                    // Returning false leaves the event to the view's own handling,
                                    // which is what still delivers clicks.
                                    return false;
                                }
                            });
                            // A recycled row may still be shifted or faded from an earlier drag,
                            // so every bind resets it.
                            holder.dataView.setTranslationX(0);
                            holder.dataView.setAlpha(1);
                        }
                    }
                }

                break;
            }
            case R.layout.list_item_time_group_layout: {
                final SwitchState groupItem = (SwitchState) items.get(position);
                if (groupItem != null) {
                    // The header's label is a date formatted from its time.
                    holder.groupTime.setText(AppUtils.formatDateLabel(context, groupItem.getTime()));
                    holder.dataView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // When the flag is set the tap removes this group's children,
                            // otherwise it inserts them after the header. The flag is flipped
                            // afterwards either way.
                            if (groupItem.isEnabled()) {
                                synchronized (items) {
                                    // removeAll matches by equality anywhere in the list, and the
                                    // removal is reported as a range right after the header.
                                    items.removeAll(groupedItems.get(groupItem.getTime()));
                                    notifyItemRangeRemoved(position+1, groupedItems.get(groupItem.getTime()).size());
                                }
                            } else {
                                synchronized (items) {
                                    // A header in the last row has its children appended.
                                    // Otherwise they are inserted after it, so a header at 3 with
                                    // two children puts them at rows 4 and 5.
                                    if (position == items.size() - 1) {
                                        items.addAll(groupedItems.get(groupItem.getTime()));
                                    } else {
                                        items.addAll(position+1, groupedItems.get(groupItem.getTime()));
                                    }
                                    notifyItemRangeInserted(position + 1, groupedItems.get(groupItem.getTime()).size());
                                }
                            }
                            groupItem.setEnabled(!groupItem.isEnabled());
                            // Rebinds every row after the header so that dividers, time line
                            // visibility and the positions captured by listeners match the shifted
                            // rows.
                            notifyItemRangeChanged(position + 1, getItemCount() - position - 1);
                        }
                    });
                    // The time line view is hidden, keeping its space, only on the top row.
                    if (position == 0) {
                        holder.timeLine.setVisibility(View.INVISIBLE);
                    } else {
                        holder.timeLine.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
        }

    }

    /**
     * Only the views of the holder's own layout are looked up, and the fields of the other layout
     * stay null.
     */
    public static class TimelineViewHolder extends RecyclerView.ViewHolder {
        public View dataView;
        public View timeLine;
        public int viewType;

        public ImageView appIcon;
        public TextView appLabel;
        public TextView appTime;
        public TextView notiTitle;
        public TextView notiContent;

        public TextView groupTime;

        public TextView divider;

        public RelativeLayout touchView;

        public TimelineViewHolder(View view, int viewType) {
            super(view);
            this.viewType = viewType;
            switch (viewType) {
                case R.layout.list_item_time_child_layout: {
                    appIcon = (ImageView) view.findViewById(R.id.app_icon);
                    appLabel = (TextView) view.findViewById(R.id.app_lable);
                    appTime = (TextView) view.findViewById(R.id.app_time);
                    notiTitle = (TextView) view.findViewById(R.id.app_noti_title);
                    notiContent = (TextView) view.findViewById(R.id.app_noti_content);
                    dataView = view.findViewById(R.id.dataView);
                    touchView = (RelativeLayout) view.findViewById(R.id.touchView);
                    divider = (TextView) view.findViewById(R.id.divide);
                    break;
                }
                case R.layout.list_item_time_group_layout: {
                    groupTime = (TextView) view.findViewById(R.id.group_time);
                    // For a header, the whole row is dataView, so its click listener covers the
                    // full row.
                    dataView = view;
                    timeLine = view.findViewById(R.id.time_line);
                    break;
                }
            }
        }
    }

    /**
     * The group key is the first header time on the same day as the item, as judged by
     * AppUtils.isSameDay. It stays 0 if no header time matches.
     */
    private void removeChild(NotificationItem item, int index) {
        Date theDate = new Date(item.getTime());
        Long theGroupTime = 0L;
        for (long groupTime : groupedItems.keySet()) {
            Date groupDate = new Date(groupTime);
            if (AppUtils.isSameDay(groupDate, theDate)) {
                theGroupTime = groupTime;
                break;
            }
        }
        synchronized (items) {
            // Four cases follow, split by whether the row is last and by its neighbours. A child
            // that sits last with a header just above it is its group's only child.
            if (index == getItemCount() - 1) {
                if (items.get(index - 1) instanceof SwitchState) {
                    // The higher index is removed first so the lower index still points at the
                    // header. In [H1, a, H2, b], removing b at 3 drops rows 3 and 2.
                    items.remove(index);
                    items.remove(index - 1);
                    groupedItems.remove(theGroupTime);
                    notifyItemRangeRemoved(index - 1, 2);
                } else {
                    items.remove(index);
                    groupedItems.get(theGroupTime).remove(item);
                    notifyItemRemoved(index);
                    // The previous child is now the last row, so it is rebound to drop its divider.
                    notifyItemChanged(index - 1);
                }
            } else {
                // A child with a header on both sides is the only child of its group, so the
                // header and the map entry go too.
                if (items.get(index + 1) instanceof SwitchState && items.get(index - 1) instanceof SwitchState) {
                    items.remove(index);
                    items.remove(index - 1);
                    groupedItems.remove(theGroupTime);
                    notifyItemRangeRemoved(index - 1, 2);
                    if (getItemCount() > 0) {
                        // Rebinds from two rows above the removed child to the end. Removing b at
                        // 3 from [H1, a, H2, b, H3, c] leaves [H1, a, H3, c] and rebinds rows 1 to
                        // 3.
                        notifyItemRangeChanged(index - 2, getItemCount() - index + 2);
                    }
                } else {
                    items.remove(index);
                    groupedItems.get(theGroupTime).remove(item);
                    notifyItemRemoved(index);
                    if (getItemCount() > 0) {
                        // Rebinds from the previous row to the end. Removing a at 1 from [H1, a,
                        // b, H2] leaves [H1, b, H2] and rebinds rows 0 to 2.
                        notifyItemRangeChanged(index - 1, getItemCount() - index + 1);
                    }
                }
            }
        }
        // The controller and the callback are told only after the adapter's own rows are updated.
        NotifyBoxEngine.getController().dismissNotify(item.getName());
        callback.onDataLoaded();

        // Removing the last remaining row hands control to the empty listener.
        if (getItemCount() == 0) {
            emptyListener.onDismiss();
        }
    }
}
