/*
 * Shows notifications as a timeline in a RecyclerView, switching between the list and an empty
 * image. refresh reloads the TimelineAdapter, shows the list or the empty image, and brackets the
 * reload with listener.onDataLoading and onDataLoaded; onStart refreshes only when dataProvider is
 * enabled. slideOutItems freezes the layout and posts one delayed message per visible child, 40 ms
 * apart, so SlideHandler slides each row off to the right. When the last child finishes, reset
 * clears the engine's data and the adapter, then refreshes. The animating flag blocks refreshes
 * and new slide-outs meanwhile, and onStop clears up a slide-out that was cut short.
 */
package com.zalvilor.notifybox.appmgmt;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.adapter.TimelineAdapter;
import com.zalvilor.notifybox.callback.Dismissable;
import com.zalvilor.notifybox.callback.Enableable;
import com.zalvilor.notifybox.callback.LifecycleListener;
import com.zalvilor.notifybox.callback.ToggleListener;
import com.zalvilor.notifybox.common.fragment.PlaceholderFragment;
import com.zalvilor.notifybox.common.utils.WeakHandler;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

/**
 * Single shared instance from getInstance. setCallbacks must run before refresh, onStart or the
 * lifecycle callbacks, because listener and dataProvider are used without null checks.
 */
public class NotificationListFragment extends PlaceholderFragment implements Dismissable,
        LifecycleListener {

    /**
     * Held by getInstance and cleared in onDestroy, so every caller reaches the same live
     * fragment.
     */
    private static NotificationListFragment instance;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private TimelineAdapter adapter;
    private ImageView emptyView;
    private View timeLineView;
    private LifecycleListener listener;
    private Enableable dataProvider;
    /**
     * Set by slideOutItems and cleared by reset or onStop; while it is true, refresh does nothing
     * and a second slide-out cannot start.
     */
    private boolean animating;
    /**
     * Messages use the child position as msg.what, so onStop can cancel pending slides with
     * removeMessages(i).
     */
    private SlideHandler slideHandler = new SlideHandler(getActivity());

    /**
     * Runs once the last visible child has slid out. The list is unfrozen before the adapter is
     * emptied so the change can be laid out, and animating is cleared before refresh, which would
     * otherwise return at once without reloading.
     */
    private void reset() {
        NotifyBoxEngine.getController().clearAll();
        recyclerView.setLayoutFrozen(false);
        adapter.clearItems();
        animating = false;
        refresh();
    }

    /**
     * Created on first call; later calls return the same fragment until it is destroyed.
     */
    public static NotificationListFragment getInstance() {
        if (instance == null) {
            instance = new NotificationListFragment();
        }
        return instance;
    }

    public void setCallbacks(LifecycleListener listener, Enableable dataProvider) {
        this.listener = listener;
        this.dataProvider = dataProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed fragment is shared no more, so its views and adapter keep no activity alive.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // dataProvider must already be set through setCallbacks, or this line throws.
        if (dataProvider.isEnabled()) {
            refresh();
        }
    }

    @Override
    public void onStop() {
        // If a slide-out was cut short, reset would never be reached through the last item.
        // Pending messages are dropped, the list unfrozen and the data cleared here instead.
        if (animating) {
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                slideHandler.removeMessages(i);
            }
            NotifyBoxEngine.getController().clearAll();
            recyclerView.setLayoutFrozen(false);
            adapter.clearItems();
            animating = false;
        }
        super.onStop();
    }

    /**
     * Skipped during a slide-out so the adapter is not reloaded under running animations. When the
     * reload yields no items, onDismiss shows the empty image instead of the timeline.
     */
    public void refresh() {
        if (!animating) {
            listener.onDataLoading();
            adapter.reload();
            if (adapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
                timeLineView.setVisibility(View.VISIBLE);
            } else {
                onDismiss();
            }
            listener.onDataLoaded();
        }
    }

    /**
     * The key, package and situation are not used; any change reloads the whole list.
     */
    public void onDataChanged(String key, String packageName, int situation) {
        refresh();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.app_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.notification_list);
        initAdapter();
        recyclerView.setAdapter(adapter);
        // Created with the views, so onStop and slideOutItems count only the children this manager
        // currently lays out.
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Added and removed rows animate over 300 ms.
        recyclerView.getItemAnimator().setAddDuration(300L);
        recyclerView.getItemAnimator().setRemoveDuration(300L);
        adapter.setSwipeListener(new ToggleListener() {
            @Override
            public void onToggle(boolean swiping) {
                // Layout freezing follows the swipe status, behind the same isComputingLayout() check used in
                // slideOutItems.
                if (!recyclerView.isComputingLayout()) {
                    recyclerView.setLayoutFrozen(swiping);
                }
            }
        });

        emptyView = (ImageView) view.findViewById(R.id.empty);
        timeLineView = view.findViewById(R.id.time_line);
    }

    /**
     * Built only once; because the fragment is shared, a later view reuses the same adapter and
     * its items. This fragment is passed for both callback parameters.
     */
    private void initAdapter() {
        if (adapter == null) {
            adapter = new TimelineAdapter(getContext(), this, this);
        }
    }

    /**
     * Starts only when no slide-out is running and some rows are on screen. With 5 children,
     * messages 0 to 4 are posted after 0, 40, 80, 120 and 160 ms, so the rows leave one after
     * another.
     */
    public void slideOutItems() {
        if (!animating && layoutManager.getChildCount() > 0) {
            animating = true;
            if (!recyclerView.isComputingLayout()) {
                recyclerView.setLayoutFrozen(true);
            }
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                slideHandler.sendEmptyMessageDelayed(i, 40 * i);
            }
        }
    }

    // 逐个把列表项滑出屏幕，最后一项处理完后清空列表
    class SlideHandler extends WeakHandler<Context> {

        public SlideHandler(Context ref) {
            super(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            // The child index posted by slideOutItems.
            final int position = msg.what;
            View view = recyclerView.getChildAt(position);
            if (view != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                if (viewHolder != null) {
                    TimelineAdapter.TimelineViewHolder holder = (TimelineAdapter.TimelineViewHolder) viewHolder;
                    // Group header rows are not animated; if a header is the last child, reset
                    // runs right away.
                    if (holder.viewType == R.layout.list_item_time_group_layout) {
                        if (position + 1 == layoutManager.getChildCount()) {
                            reset();
                        }
                    } else {
                        // Moves the row by its own width to the right, so it ends fully off
                        // screen.
                        TranslateAnimation animation = new TranslateAnimation(0, view.getWidth(),
                                0, 0);
                        animation.setDuration(100);
                        // Fill-after keeps each row off screen until reset empties the adapter.
                        animation.setFillAfter(true);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Only the last child triggers reset; with 5 children that is
                                // position 4. The count is read again here, when the animation
                                // ends.
                                if (position + 1 == layoutManager.getChildCount()) {
                                    reset();
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // Only the holder's dataView slides; the rest of the row stays in place.
                        holder.dataView.startAnimation(animation);

                    }
                }
            }
        }
    }

    /**
     * Also reached from refresh when the adapter has no items.
     */
    @Override
    public void onDismiss() {
        emptyView.setVisibility(View.VISIBLE);
        timeLineView.setVisibility(View.GONE);
    }

    @Override
    public void onDataLoaded() {
        // Forwards the adapter's loading callbacks to the listener given in setCallbacks.
        listener.onDataLoaded();
    }

    @Override
    public void onDataLoading() {
        listener.onDataLoading();
    }

}
