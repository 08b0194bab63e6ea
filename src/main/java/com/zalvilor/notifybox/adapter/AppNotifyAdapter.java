/*
 * Shows pending notifications grouped by app, from one flat list in which each group header is
 * followed either by its notification rows or by a single placeholder row when its app is
 * selected. refresh() rebuilds that list from NotifyBoxEngine's controller. getItemViewType then
 * works out each row's layout from the row before it, and createHolder inflates that layout id
 * directly. Taps, swipes, the header checkbox and the header's clear action change the controller
 * and edit the list in place under a lock on rows, then notify exact ranges and report through
 * changeListener and emptyListener. Swipe state lives in adapter fields, so only one gesture is
 * tracked at a time.
 */
package com.zalvilor.notifybox.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.callback.Dismissable;
import com.zalvilor.notifybox.callback.LifecycleListener;
import com.zalvilor.notifybox.callback.ToggleListener;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotificationGroup;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotificationItem;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class AppNotifyAdapter extends RecyclerView.Adapter {
    /**
     * Raw X at ACTION_DOWN; swipe distance is measured from it.
     */
    float downX = 0.0F;
    /**
     * Horizontal travel in pixels at which a released swipe dismisses the notification.
     */
    int deleteThreshold = 500;
    /**
     * Set once a move passes touchSlop and left true after release, so the click listener can
     * swallow the click of the same gesture.
     */
    boolean swiping;
    /**
     * True while the current swipe is at or past deleteThreshold; on release it decides between
     * dismissing and springing back.
     */
    boolean swipeDeleting;
    int touchSlop = 10;
    private Context context;
    private LifecycleListener changeListener;
    private Dismissable emptyListener;
    /**
     * Each group's item list, keyed by group label. It is kept while a group's rows are replaced
     * by a placeholder, so unchecking can put them back.
     */
    private HashMap<String, LinkedList<NotificationItem>> childrenByGroup = new HashMap<>();
    /**
     * Flat display list of NotificationGroup headers, NotificationItem rows and plain Object
     * placeholders; every structural edit locks on this list.
     */
    private LinkedList<Object> rows = new LinkedList<>();
    /**
     * Package names added or removed as header checkboxes change; rebuildRows does not fill it.
     */
    private ArrayList<String> blockedPackages = new ArrayList<>();
    private ToggleListener swipeListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((AppNotifyAdapter.AppNotifyHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    /**
     * Clears and refills rows and childrenByGroup from the controller's groups. A group whose
     * AppInfo is missing gets no rows but still gets a map entry. Example: groups A (unselected,
     * two items) and B (selected) give rows [A, a1, a2, B, placeholder].
     */
    private void rebuildRows() {
        synchronized(this.rows) {
            this.rows.clear();
            this.childrenByGroup.clear();
            Iterator<NotificationGroup> groupIterator = NotifyBoxEngine.getController().getGroups().iterator();

            while(groupIterator.hasNext()) {
                NotificationGroup group = groupIterator.next();
                AppInfo appInfo = NotifyBoxEngine.getInstance().getAppInfo(group.getLabel());
                if (appInfo != null) {
                    this.rows.add(group);
                    if (!appInfo.isSelected()) {
                        Iterator<NotificationItem> itemIterator = group.items.iterator();

                        while(itemIterator.hasNext()) {
                            NotificationItem item = itemIterator.next();
                            this.rows.add(item);
                        }
                    } else {
                        // placeholder row for a blocked app
                        Object placeholder = new Object();
                        this.rows.add(placeholder);
                    }
                }

                this.childrenByGroup.put(group.getLabel(), group.items);
            }

            this.notifyDataSetChanged();
            return;
        }
    }

    public AppNotifyAdapter(Context context, LifecycleListener changeListener, Dismissable emptyListener) {
        this.context = context;
        this.changeListener = changeListener;
        this.emptyListener = emptyListener;
    }

    public AppNotifyAdapter.AppNotifyHolder createHolder(ViewGroup parent, int viewType) {
        // viewType is the layout resource id returned by getItemViewType, so it can be inflated as
        // it is.
        View view = View.inflate(this.context, viewType, null);
        return new AppNotifyAdapter.AppNotifyHolder(view, viewType);
    }

    public void bindHolder(final AppNotifyAdapter.AppNotifyHolder holder, final int position) {
        switch(holder.layoutType) {
            case R.layout.list_item_app_child_layout: {
                // A recycled row is blanked first, so a row whose notification is gone keeps no
                // text or listener of the row it showed before.
                holder.titleView.setText(null);
                holder.contentView.setText(null);
                holder.timeView.setText(null);
                holder.touchView.setOnClickListener(null);
                holder.touchView.setOnTouchListener(null);
                final NotificationItem item = (NotificationItem)this.rows.get(position);
                if (item != null) {
                    // Details are looked up in the controller by the item's name; with no match
                    // the row stays blank and has no listeners.
                    final NotificationInfo info = NotifyBoxEngine.getController().getNotify(item.getName());
                    if (info != null) {
                        holder.titleView.setText(info.getTitle());
                        holder.contentView.setText(info.getText());
                        holder.timeView.setText(AppUtils.formatRelativeDate(this.context, info.getPostTime()));
                        // The first item under a header hides its divider.
                        if (position > 0 && this.rows.get(position - 1) instanceof NotificationGroup) {
                            holder.dividerView.setVisibility(View.GONE);
                        } else {
                            holder.dividerView.setVisibility(View.VISIBLE);
                        }

                        // Listeners keep the position of this bind. The notifyItemRangeChanged
                        // calls after each removal rebind the later rows, so their captured
                        // positions follow the shift.
                        holder.touchView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // A click that ends a swipe only clears the flag, so swiping a row
                                // does not also open it.
                                if (AppNotifyAdapter.this.swiping) {
                                    AppNotifyAdapter.this.swiping = false;
                                } else {
                                    NotifyBoxEngine.getController().clickNotify(info.getUniqueKey());
                                    AppNotifyAdapter.this.removeChildRow(position, info, item);
                                }

                            }
                        });
                        // Returning false lets the view still handle each event itself, which is
                        // why a click can arrive after a swipe.
                        holder.touchView.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View v, MotionEvent event) {
                                // Down falls through to the default break.
                                switch(event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        AppNotifyAdapter.this.downX = event.getRawX();
                                        AppNotifyAdapter.this.swiping = false;
                                        AppNotifyAdapter.this.swipeDeleting = false;
                                    default:
                                        break;
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        if (AppNotifyAdapter.this.swiping) {
                                            // Released past the threshold: dismiss in the
                                            // controller, end the swipe for the listener, then
                                            // drop the row. Otherwise the row springs back to its
                                            // place at full opacity.
                                            if (AppNotifyAdapter.this.swipeDeleting) {
                                                NotifyBoxEngine.getController().dismissNotify(info.getUniqueKey());
                                                AppNotifyAdapter.this.swipeListener.onToggle(false);
                                                AppNotifyAdapter.this.removeChildRow(position, info, item);
                                            } else {
                                                AppNotifyAdapter.this.swipeListener.onToggle(false);
                                                v.setTranslationX(0.0F);
                                                v.setAlpha(1.0F);
                                            }
                                        }
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        // A swipe starts only after the finger travels more than
                                        // touchSlop (10 px) in either direction, and swipeListener
                                        // is told once, at that moment.
                                        if (!AppNotifyAdapter.this.swiping && Math.abs(event.getRawX() - AppNotifyAdapter.this.downX) > AppNotifyAdapter.this.touchSlop) {
                                            AppNotifyAdapter.this.swiping = true;
                                            AppNotifyAdapter.this.swipeListener.onToggle(true);
                                        }

                                        if (AppNotifyAdapter.this.swiping) {
                                            // The row follows at a quarter of the finger's travel.
                                            // Example: 200 px of travel moves it 50 px and sets
                                            // alpha to (500 - 200) / 500 = 0.6. At 500 px or more,
                                            // alpha is 0 and release will dismiss.
                                            v.setTranslationX((event.getRawX() - AppNotifyAdapter.this.downX) / 4.0F);
                                            if (Math.abs(event.getRawX() - AppNotifyAdapter.this.downX) < AppNotifyAdapter.this.deleteThreshold) {
                                                v.setAlpha(Math.abs((AppNotifyAdapter.this.deleteThreshold - Math.abs(event.getRawX() - AppNotifyAdapter.this.downX)) / AppNotifyAdapter.this.deleteThreshold));
                                                AppNotifyAdapter.this.swipeDeleting = false;
                                            } else {
                                                AppNotifyAdapter.this.swipeDeleting = true;
                                                v.setAlpha(0.0F);
                                            }
                                        }
                                }

                                return false;
                            }
                        });
                        // A recycled row may still carry an earlier swipe's offset and fade.
                        holder.touchView.setTranslationX(0.0F);
                        holder.touchView.setAlpha(1.0F);
                    }
                }
                break;
            }
            case R.layout.list_item_app_group_layout: {
                // A recycled header is blanked first, so a header whose app is gone keeps no label
                // or listener of the header it showed before.
                holder.labelView.setText(null);
                holder.iconView.setImageDrawable(null);
                holder.blockCheck.setOnCheckedChangeListener(null);
                holder.blockLayout.setOnClickListener(null);
                holder.deleteLayout.setOnClickListener(null);
                final NotificationGroup group = (NotificationGroup)this.rows.get(position);
                if (group != null) {
                    final AppInfo appInfo = NotifyBoxEngine.getInstance().getAppInfo(group.getLabel());
                    if (appInfo != null) {
                        holder.labelView.setText(appInfo.getLabel());
                        holder.iconView.setImageDrawable(appInfo.getIcon());
                        holder.blockCheck.setOnCheckedChangeListener(null);
                        // The checked state is set while no listener is attached, so binding a
                        // recycled header does not run the toggle logic.
                        holder.blockCheck.setChecked(appInfo.isSelected());
                        // 防打扰关闭按钮监听
                        holder.blockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                appInfo.setSelected(isChecked);
                                final LinkedList<NotificationItem> children = AppNotifyAdapter.this.childrenByGroup.get(group.getLabel());
                                if (children != null) {
                                    synchronized(AppNotifyAdapter.this.rows) {
                                        // Unchecking brings the stored children back in place of
                                        // the placeholder; checking replaces the children with one
                                        // placeholder.
                                        if (!isChecked) {
                                            AppNotifyAdapter.this.blockedPackages.remove(appInfo.getPackageName());
                                            // Removes the placeholder under the header before the
                                            // children are put back in its slot.
                                            AppNotifyAdapter.this.rows.remove(position + 1);
                                            if (children.size() > 0) {
                                                AppNotifyAdapter.this.rows.addAll(position + 1, children);
                                                AppNotifyAdapter.this.notifyDataSetChanged();
                                            } else {
                                                // With no children, the header is left with no row
                                                // below it.
                                                AppNotifyAdapter.this.notifyItemRemoved(position + 1);
                                                AppNotifyAdapter.this.notifyItemRangeChanged(position + 1, AppNotifyAdapter.this.getItemCount() - position - 1);
                                            }
                                        } else {
                                            AppNotifyAdapter.this.blockedPackages.add(appInfo.getPackageName());
                                            if (children.size() > 0) {
                                                AppNotifyAdapter.this.rows.removeAll(children);
                                                AppNotifyAdapter.this.rows.add(position + 1, new Object());
                                                // n child rows become one placeholder, so n - 1 rows
                                                // are reported removed. Example: 3 children give 2
                                                // removals, and the placeholder fills the first
                                                // slot.
                                                AppNotifyAdapter.this.notifyItemRangeRemoved(position + 1, children.size() - 1);
                                            } else {
                                                AppNotifyAdapter.this.rows.add(position + 1, new Object());
                                                // With no children, the placeholder is a new row.
                                                AppNotifyAdapter.this.notifyItemInserted(position + 1);
                                            }

                                            // Rebinds every row after the header so their
                                            // listeners pick up the new positions.
                                            AppNotifyAdapter.this.notifyItemRangeChanged(position + 1, AppNotifyAdapter.this.getItemCount() - position - 1);
                                        }
                                        // The controller learns the new state only after the list
                                        // has changed, still under the lock.
                                        NotifyBoxEngine.getController().setGroupEnabled(appInfo.getPackageName(), isChecked);
                                    }
                                }

                            }
                        });
                        holder.blockLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // performClick toggles the checkbox, which runs its listener
                                // above.
                                holder.blockCheck.performClick();
                            }
                        });
                        //清除所有按钮监听
                        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                synchronized(AppNotifyAdapter.this.rows) {
                                    // Removes the app's notifications in the controller, then the
                                    // header and whatever follows it.
                                    NotifyBoxEngine.getController().removeNotifiesOfPkg(appInfo.getPackageName());
                                    AppNotifyAdapter.this.rows.remove(position);
                                    // Once the header is removed, the next row shifts into
                                    // position. A checked header has one placeholder there, so two
                                    // rows go in total.
                                    if (holder.blockCheck.isChecked()) {
                                        AppNotifyAdapter.this.rows.remove(position);
                                        AppNotifyAdapter.this.notifyItemRangeRemoved(position, 2);
                                    } else {
                                        // Children are removed by value; the count reported is the
                                        // number of children plus the header.
                                        AppNotifyAdapter.this.rows.removeAll(AppNotifyAdapter.this.childrenByGroup.get(appInfo.getPackageName()));
                                        AppNotifyAdapter.this.notifyItemRangeRemoved(position, AppNotifyAdapter.this.childrenByGroup.get(appInfo.getPackageName()).size() + 1);
                                    }

                                    AppNotifyAdapter.this.notifyItemRangeChanged(position, AppNotifyAdapter.this.getItemCount() - position);
                                }

                                // Listeners are called after the lock is released; emptyListener
                                // fires only when no rows remain.
                                AppNotifyAdapter.this.changeListener.onDataLoaded();
                                if (AppNotifyAdapter.this.getItemCount() == 0) {
                                    AppNotifyAdapter.this.emptyListener.onDismiss();
                                }

                            }
                        });
                        // Setting a listener, even an empty one, makes the header's touch area
                        // clickable, so taps on it have no effect.
                        holder.touchLayout.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                            }
                        });
                    }
                }
                break;
            }
            case R.layout.app_noti_disable_layout:
            default:
                break;
        }

    }

    /**
     * Removes one notification row after it is opened or dismissed. If it is the group's last
     * child, the header at position - 1 goes too. The higher index is removed first so the lower
     * one still points at the header. Example: rows [G, i] with position 1 remove index 1, then
     * index 0.
     */
    private void removeChildRow(final int position, final NotificationInfo info, NotificationItem item) {
        synchronized(this.rows) {
            if (this.childrenByGroup.get(info.getPackageName()).size() == 1) {
                this.rows.remove(position);
                this.rows.remove(position - 1);
                this.childrenByGroup.remove(info.getPackageName());
                // If rows remain, everything from the old header slot onward is rebound; if none
                // remain, emptyListener is told.
                if (this.getItemCount() > 0) {
                    this.notifyItemRangeRemoved(position - 1, 2);
                    this.notifyItemRangeChanged(position - 1, this.getItemCount() - position + 1);
                } else {
                    this.notifyItemRangeRemoved(0, 2);
                    this.emptyListener.onDismiss();
                }
            } else {
                this.rows.remove(position);
                // Also removes the item from the group's stored list, so a later uncheck does not
                // bring it back.
                this.childrenByGroup.get(info.getPackageName()).remove(item);
                this.notifyItemRangeRemoved(position, 1);
                this.notifyItemRangeChanged(position, this.getItemCount() - position);
            }
        }

        // Called after every removal, outside the lock.
        this.changeListener.onDataLoaded();
    }

    @Override
    public int getItemCount() {
        return this.rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A header always uses the group layout. A row directly after a header uses the disable
        // layout when that app is selected, otherwise the child layout. Example: [A, a1, B
        // (selected), placeholder] gives group, child, group, disable.
        if (this.rows.get(position) instanceof NotificationGroup) {
            return R.layout.list_item_app_group_layout;
        } else if (position > 0 && this.rows.get(position - 1) instanceof NotificationGroup) {
            NotificationGroup group = (NotificationGroup)this.rows.get(position - 1);
            if (group != null) {
                AppInfo appInfo = NotifyBoxEngine.getInstance().getAppInfo(group.getLabel());
                if (appInfo != null && appInfo.isSelected()) {
                    return R.layout.app_noti_disable_layout;
                }
            }

            return R.layout.list_item_app_child_layout;
        } else {
            return R.layout.list_item_app_child_layout;
        }
    }

    public ArrayList<String> getBlockedPackages() {
        // Returns the adapter's own list, so callers see later checkbox changes.
        return this.blockedPackages;
    }

    public void refresh() {
        this.rebuildRows();
    }

    /**
     * Only rows are emptied; childrenByGroup and blockedPackages are kept.
     */
    public void clear() {
        synchronized(this.rows) {
            this.rows.clear();
            this.notifyDataSetChanged();
        }
    }

    public void setSwipeListener(ToggleListener s) {
        // Has to be set before any swipe; the touch listener calls it directly.
        this.swipeListener = s;
    }

    public static class AppNotifyHolder extends RecyclerView.ViewHolder {
        public TextView contentView;
        public TextView timeView;
        public TextView dividerView;
        public TextView titleView;
        public TextView labelView;
        public ImageView clearButton;
        public ImageView iconView;
        public CheckBox blockCheck;
        public RelativeLayout touchView;
        public LinearLayout touchLayout;
        public LinearLayout deleteLayout;
        public LinearLayout blockLayout;
        public int layoutType;

        public AppNotifyHolder(View view, int layoutType) {
            super(view);
            // bindHolder switches on this layout id, and only the views of that layout are looked
            // up.
            this.layoutType = layoutType;
            switch(layoutType) {
                // The disable layout needs no view references.
                case R.layout.app_noti_disable_layout:
                default:
                    break;
                case R.layout.list_item_app_child_layout:
                    this.contentView = (TextView)view.findViewById(R.id.notiContent);
                    this.titleView = (TextView)view.findViewById(R.id.notiTitle);
                    this.timeView = (TextView)view.findViewById(R.id.notiTime);
                    this.dividerView = (TextView)view.findViewById(R.id.divide);
                    this.touchView = (RelativeLayout)view.findViewById(R.id.touchView);
                    break;
                case R.layout.list_item_app_group_layout:
                    this.iconView = (ImageView)view.findViewById(R.id.app_icon);
                    this.labelView = (TextView)view.findViewById(R.id.app_lable);
                    this.blockCheck = (CheckBox)view.findViewById(R.id.app_block);
                    this.clearButton = (ImageView)view.findViewById(R.id.app_clear);
                    this.touchLayout = (LinearLayout)view.findViewById(R.id.touchView);
                    this.deleteLayout = (LinearLayout)view.findViewById(R.id.delete_layout);
                    this.blockLayout = (LinearLayout)view.findViewById(R.id.block_layout);
            }

        }
    }
}
