/*
 * Searches installed apps by label. onViewCreated hides the loading view and title, then loads
 * package names from NotifyBoxEngine on a worker thread and posts message 0 to a main-looper
 * handler. That handler sets up the RecyclerView if the activity is still alive. onTextChanged
 * keeps apps whose label contains the query, ignoring case, orders them with
 * SortUtils.sortByPrefix, and shows them through one SearchResultAdapter bound to the results
 * list.
 */
package com.zalvilor.notifybox.appmgmt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.adapter.SearchResultAdapter;
import com.zalvilor.notifybox.callback.TextListener;
import com.zalvilor.notifybox.common.fragment.PlaceholderFragment;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.SortUtils;
import com.zalvilor.notifybox.common.utils.WeakHandler;
import com.zalvilor.notifybox.common.view.LoadingView;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import java.util.ArrayList;

public class SearchFragment extends PlaceholderFragment implements TextListener {

    private RecyclerView  recyclerView;             // RecyclerView
    private LoadingView   loadingView;
    private SearchHandler handler;
    /**
     * Written by the worker thread in loadPackageNames and read on the main thread in
     * onTextChanged.
     */
    private ArrayList<String> packageNames;         // 包名
    /**
     * The adapter holds this same list, so it is only cleared and refilled, never replaced.
     */
    private ArrayList<AppInfo> results = new ArrayList<>(); // 保存结果
    private SearchResultAdapter adapter;
    private View searchBackground;

    /**
     * The fragment is given an empty argument bundle.
     */
    public static SearchFragment newInstance() {
        Bundle args = new Bundle();
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_manu_mgr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_guideManualMgr);
        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        searchBackground = view.findViewById(R.id.search_bg);

        loadingView.setVisibility(View.GONE);
        searchBackground.setVisibility(View.VISIBLE);

        TextView title = (TextView) view.findViewById(R.id.mgr_title);
        title.setVisibility(View.GONE);
        Logger.debug("SearchFragment onViewCreated ");
        // Bound to the main looper, so setupRecyclerView runs on the UI thread even though the
        // message comes from the worker thread.
        handler = new SearchHandler(getActivity(), Looper.getMainLooper());
        // Package names are fetched off the UI thread, and the layout setup runs only after the
        // fetch returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 获取数据
                loadPackageNames();
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    private void loadPackageNames() {
        packageNames =
                NotifyBoxEngine.getInstance().getPkgNames();
    }

    @Override
    public void onTextChanged(String newText) {
        // results is cleared first, so empty text leaves the list empty. Either way the adapter is
        // updated. The adapter is created once around this same list, and later calls only refill
        // the list and call notifyDataSetChanged().
        results.clear();
        if (!AppUtils.isListEmpty(packageNames)) {
            Logger.debug("SearchFragment newText = " + newText);
            if (!TextUtils.isEmpty(newText)) {
                for (String pkgName : packageNames) {
                    // A case-insensitive substring match: the query "MA" matches the label
                    // "Gmail", because "gmail" contains "ma".
                    if (NotifyBoxEngine.getInstance().getAppInfo(pkgName).getLabel().toLowerCase()
                            .contains(newText.toLowerCase())) {
                        results.add(NotifyBoxEngine.getInstance().getAppInfo(pkgName));
                    }
                }
                // Only a non-empty query is sorted, with the query passed to SortUtils to set the
                // order.
                SortUtils.sortByPrefix(results, newText);
            }
            // The adapter is created on the first text change after the names have loaded; later
            // calls only notify it.
            if (adapter == null) {
                adapter = new SearchResultAdapter(getActivity(), results);
                recyclerView.setAdapter(adapter);
                Logger.debug("searchAdapter == null ; init it .");
            } else {
                Logger.debug("fragmentInit searchAdapter.notifyDataSetChanged");
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from SearchHandler after the package names load, giving the list a fixed size, a
     * vertical linear layout and default item animations.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    class SearchHandler extends WeakHandler<Activity> {

        public SearchHandler(Activity ref, Looper looper) {
            super(ref, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the activity only weakly, so the message is dropped once the
            // activity is gone or finishing.
            Activity activity = getReference().get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    // Message 0 is the one the loader thread sends when it is done.
                    case 0:
                        setupRecyclerView();
                        break;
                }
            }
        }
    }
}
