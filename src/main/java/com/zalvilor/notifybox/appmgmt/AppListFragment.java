/*
 * Shows a RecyclerView of AppNotifyAdapter rows, with an empty-state image when the adapter has no
 * items. finishLoad wraps adapter.refresh between callback.onDataLoading and
 * callback.onDataLoaded, and is skipped while the clear animation runs. startEntryAnimation queues
 * one handler message per visible row; each message slides its row off to the right. After the
 * last visible row, the controller's notifications are cleared, the adapter is emptied and the
 * list reloads. onStop cuts a running animation short with the same clearing steps and passes the
 * adapter's blocked packages to the controller. setCallbacks must run before onStart, because
 * callback and filter are used without null checks.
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
import com.zalvilor.notifybox.adapter.AppNotifyAdapter;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.callback.Dismissable;
import com.zalvilor.notifybox.callback.Enableable;
import com.zalvilor.notifybox.callback.LifecycleListener;
import com.zalvilor.notifybox.callback.ToggleListener;
import com.zalvilor.notifybox.common.fragment.PlaceholderFragment;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.WeakHandler;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

/**
 * 软件消息列表
 *
 */

public class AppListFragment extends PlaceholderFragment
        implements Dismissable, LifecycleListener {

    private AppNotifyAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView emptyView;
    /**
     * Shared instance handed out by getInstance; onDestroy clears it.
     */
    private static AppListFragment instance;
    /**
     * True from startEntryAnimation until onAnimationsFinished or onStop; while it is set,
     * finishLoad and startEntryAnimation return at once.
     */
    private boolean animating;
    private LinearLayoutManager layoutManager;
    /**
     * Each message carries a row index in what; handleMessage works on the fragment's fields, not
     * on the weak reference.
     */
    private ItemAnimHandler animHandler = new ItemAnimHandler(getActivity());
    /**
     * Receives the loading events forwarded by finishLoad, onDataLoading and onDataLoaded.
     */
    private LifecycleListener callback;
    /**
     * Decides in onStart whether the list reloads.
     */
    private Enableable filter;

    /**
     * Creates the fragment on first call and then returns the same object until onDestroy resets
     * the field.
     */
    public static AppListFragment getInstance() {
        if (instance == null) {
            instance = new AppListFragment();
        }
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate so the adapter exists before onViewCreated attaches it to the
        // RecyclerView.
        ensureAdapter();
    }

    public void setCallbacks(LifecycleListener callback, Enableable filter) {
        this.callback = callback;
        this.filter = filter;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When the filter is disabled, onStart leaves the list as it was.
        if (filter.isEnabled()) {
            finishLoad();
        }
    }

    public void finishLoad() {
        // A refresh mid-animation would change the rows that the queued messages look up by index
        // with getChildAt.
        if (animating) {
            return;
        }
        callback.onDataLoading();
        adapter.refresh();
        // Runs after refresh so the empty image reflects the new item count.
        updateEmptyView();
        callback.onDataLoaded();
    }

    /**
     * The key, package and situation are ignored; any change reloads the whole list.
     */
    public void onChanged(String key, String packageName, int situation) {
        finishLoad();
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
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Inserted and removed rows animate over 300 ms each.
        recyclerView.getItemAnimator().setAddDuration(300);
        recyclerView.getItemAnimator().setRemoveDuration(300);

        // Freezing layout during a swipe keeps rows from moving under the finger; this is skipped
        // when recyclerView.isComputingLayout() is true.
        adapter.setSwipeListener(new ToggleListener() {
                @Override
                public void onToggle(boolean swiping) {
                    if (!recyclerView.isComputingLayout()) {
                        recyclerView.setLayoutFrozen(swiping);
                    }
                }
        });

        emptyView = (ImageView) view.findViewById(R.id.empty);
    }

    /**
     * Keeps an existing adapter if onCreate runs again on the shared instance.
     */
    private void ensureAdapter() {
        if (adapter == null) {
            // Passes this fragment twice; it implements both Dismissable and LifecycleListener.
            adapter = new AppNotifyAdapter(getContext(), this, this);
        }
    }

    /**
     * Queues one message per index below layoutManager.getChildCount(), using the index as what and spacing
     * them 40 ms apart. For example, index 5 starts at 200 ms.
     */
    public void startEntryAnimation() {
        // Repeated calls during a running animation queue nothing extra.
        if (animating) {
            return;
        }
        // With no visible rows, nothing is queued, animating stays false and nothing is cleared.
        if (layoutManager.getChildCount() > 0) {
            animating = true;
            if (!recyclerView.isComputingLayout()) {
                recyclerView.setLayoutFrozen(true);
            }
            // The count is of attached row views, not of adapter items, so only rows on screen
            // animate.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                animHandler.sendEmptyMessageDelayed(i, i * 40);
            }
        }
    }

    class ItemAnimHandler extends WeakHandler<Context> {

        public ItemAnimHandler(Context reference) {
            super(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            // The row index that was queued as what by startEntryAnimation.
            final int i = msg.what;
            View view = recyclerView.getChildAt(i);
            if (view == null) {
                return;
            }

            final RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder == null) {
                return;
            }

            if (((AppNotifyAdapter.AppNotifyHolder) holder).layoutType ==
                    R.layout.list_item_app_group_layout) {
                // 分行布局View不需要动画，如果是最后一个View，则表示动画结束了
                if (i + 1 == layoutManager.getChildCount()) {
                    onAnimationsFinished();
                }
            } else {
                // Slides the row right by its own width; a 1080 px row moves from offset 0 to 1080
                // in 100 ms, and fill-after keeps it off screen until the adapter is cleared.
                final TranslateAnimation anim = new TranslateAnimation(0, view.getWidth(), 0, 0);
                anim.setDuration(100);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Only the last visible row ends the sequence; with 5 rows, row 4 starts
                        // at 160 ms and finishes about 100 ms later.
                        if (i + 1 == layoutManager.getChildCount()) {
                            onAnimationsFinished();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(anim);
            }
        }
    }

    /**
     * animating is reset before finishLoad, because finishLoad returns early while it is still
     * true.
     */
    private void onAnimationsFinished() {
        NotifyBoxEngine.getController().clearAll();
        recyclerView.setLayoutFrozen(false);
        adapter.clear();
        animating = false;
        finishLoad();
    }

    private void updateEmptyView() {
        // The image is visible only when the adapter holds zero items.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStop() {
        if (animating) {
            // Removes what values 0 to childCount-1, the same values startEntryAnimation queued.
            for (int i = 0; i < layoutManager.getChildCount(); i++) {
                animHandler.removeMessages(i);
            }
            // Applies the same clearing as onAnimationsFinished but does not reload, since the
            // fragment is stopping.
            NotifyBoxEngine.getController().clearAll();
            recyclerView.setLayoutFrozen(false);
            adapter.clear();
            animating = false;
        }

        // The blocked packages are saved and then emptied so the same set is not saved again.
        if (adapter != null && adapter.getBlockedPackages().size() > 0) {
            NotifyBoxEngine.getController().removeNotifiesByPkgs(adapter.getBlockedPackages());
            adapter.getBlockedPackages().clear();
        }
        super.onStop();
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
    public void onDetach() {
        // 自定义日志
        EventTracker
                .newEvent("application_don't_disturb")
                .addParam("from", "homepage")
                .addParam("number",
                        ""
                                + NotifyBoxEngine.getController().getBlockedApps()
                                        .size()).send();

        Logger.logEvent("application_don't_disturb ,from = homepage , number = "
                + NotifyBoxEngine.getController().getBlockedApps()
                .size());
        super.onDetach();
    }

    @Override
    public void onDismiss() {
        // Shows the empty image without checking the adapter's item count.
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDataLoaded() {
        // Passes the adapter's loading events through to the owner set in setCallbacks.
        callback.onDataLoaded();
    }

    @Override
    public void onDataLoading() {
        callback.onDataLoading();
    }
}
