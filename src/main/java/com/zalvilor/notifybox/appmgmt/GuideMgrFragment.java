/*
 * Builds a two-group list of apps, allowed and refused, for ManualMgrAdapter. onStart starts a
 * worker thread that runs loadData. loadData reads the engine's package names, splits their
 * AppInfo objects by isSelected into two name-sorted lists, and wraps them as groups with ids 1
 * and 2. The thread then posts to a LoadHandler on the main looper, whose finishLoad hides the
 * LoadingView and attaches the adapter and layout manager. onDetach sends list-size events tagged
 * by mFlag and drops pending handler messages. mFlag is static, so the value from the latest
 * newInstance call applies to every instance.
 */
package com.zalvilor.notifybox.appmgmt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.adapter.ManualMgrAdapter;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.fragment.PlaceholderFragment;
import com.zalvilor.notifybox.common.utils.AppInfoUtils;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.SortUtils;
import com.zalvilor.notifybox.common.utils.WeakHandler;
import com.zalvilor.notifybox.common.view.LinearLayoutManagerWrapper;
import com.zalvilor.notifybox.common.view.LoadingView;
import com.zalvilor.notifybox.core.AppGroup;
import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import java.util.ArrayList;
import java.util.List;

public class GuideMgrFragment extends PlaceholderFragment
{
    /** 被允许发送通知的应用列表 **/
    private ArrayList<AppInfo> mAllowPkgs = new ArrayList<AppInfo>();
  
    /** 设置列表中的应用分组 **/
    private List<AppGroup> groups;
    
    private RecyclerView mRvAppMgr;

    private ManualMgrAdapter mAdapter;
    
    /**
     * Set by newInstance and read by finishLoad and onDetach; 1 tags the events "recommend", and
     * any other value tags them "settings".
     */
    private static int mFlag = 0;
    
    private LoadingView mLoadingView;
    
    /**
     * Apps whose AppInfo is not selected; onDetach reports this list's size.
     */
    private ArrayList<AppInfo> mRefusePkgs = new ArrayList<AppInfo>();
    
    /**
     * Created in each onStart and set to null in onDetach, which tells the worker thread not to
     * post.
     */
    private LoadHandler mLoadHandler;
    
    /**
     * The flag goes into the static field, not into the arguments Bundle, which stays empty.
     */
    public static GuideMgrFragment newInstance(int flag) {
        Bundle args = new Bundle();
        GuideMgrFragment fragment = new GuideMgrFragment();
        fragment.setArguments(args);
        mFlag = flag;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_manu_mgr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRvAppMgr = (RecyclerView)view.findViewById(R.id.rv_guideManualMgr);
        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);
        // Stays visible until finishLoad hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        Logger.debugTrace("MgrFragment onViewCreated ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debugTrace("ManualMgrFragment onStart ............");
        // Bound to the main looper so that finishLoad touches the views on the UI thread, even
        // though the message is sent from the worker.
        mLoadHandler = new LoadHandler(getActivity(),Looper.getMainLooper());
        // Loading runs off the main thread. The field is read once afterwards, so nothing is
        // posted if onDetach has already cleared it.
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadData();
                LoadHandler handler = mLoadHandler;
                if (handler != null) {
                    // An empty message after 10 ms; its content is not read.
                    handler.sendMessageDelayed(Message.obtain(),10);
                }

            }
        }).start();
    }

    /**
     * 加载数据
     */
    private void loadData()
    {
        // Runs on the worker thread started in onStart.
        Logger.debugTrace("initData isGuide = " + AppUtils.getNeedGuide(getActivity()));
        ArrayList<String> pkgNames = NotifyBoxEngine.getInstance().getPkgNames();
        for(String pkg : pkgNames) {
            // Packages containing "com.android.vending" are only logged with their app name; they
            // are still grouped like any other.
            if(pkg.contains("com.android.vending")) {
                Logger.errorTrace("vending pkg = " + pkg +"; name = " + AppInfoUtils.getAppName(getActivity(), pkg));
            }
        }
        Logger.debugTrace("initData pkgNames size = " + pkgNames.size());
        // When no package names come back, the lists keep their earlier contents and groups keeps
        // its earlier value, which is null if no load has built it.
        if(!AppUtils.isListEmpty(pkgNames)){
            // Fresh lists on every load, so a second onStart does not append duplicates to the old
            // ones.
            mAllowPkgs = new ArrayList<AppInfo>();
            mRefusePkgs = new ArrayList<AppInfo>();
            groups = new ArrayList<>();
            for(String pkg : pkgNames){
                AppInfo appInfo = NotifyBoxEngine.getInstance().getAppInfo(pkg);
                // Selected apps go to the allowed group; all others go to the refused group.
                if(appInfo.isSelected()){
                    mAllowPkgs.add(appInfo);
                }else{
                    mRefusePkgs.add(appInfo);
                }
            }
            Logger.debugTrace("after initData ; mAllowPkgs size = " + mAllowPkgs.size());
            SortUtils.sortByName(mAllowPkgs);
            SortUtils.sortByName(mRefusePkgs);
            AppGroup allowGroup = new AppGroup();
            // Id 1 marks the allowed group and id 2 the refused group; they are added in that
            // order.
            allowGroup.setId(1);
            allowGroup.setApps(mAllowPkgs);
            
            AppGroup refuseGroup = new AppGroup();
            refuseGroup.setId(2);
            refuseGroup.setApps(mRefusePkgs);
            
            groups.add(allowGroup);
            groups.add(refuseGroup);
        }
    }

    @Override
    public void onDestroy() {
        Logger.debugTrace("MgrFragment onDestroy");
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread through LoadHandler and builds a new adapter and layout manager on
     * every load.
     */
    private void finishLoad()
    {
        Logger.debugTrace("finishLoad .................mFlag = " + mFlag);
        mLoadingView.setVisibility(View.GONE);
        mAdapter = new ManualMgrAdapter(getActivity(),groups, mFlag);
        mRvAppMgr.setHasFixedSize(true);
        // A vertical list that is not reversed.
        RecyclerView.LayoutManager mgr = new LinearLayoutManagerWrapper(getActivity(),
                LinearLayoutManager.VERTICAL, false);
        mRvAppMgr.setLayoutManager(mgr);
        mRvAppMgr.setItemAnimator(new DefaultItemAnimator());
        mRvAppMgr.setAdapter(mAdapter);
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // The sizes are those of the last loadData run, or 0 for the initial empty lists.
        Logger.debugTrace("MgrFragment  onDetach allow size = " + mAllowPkgs.size() + " ; mRefusePkgs size = " + mRefusePkgs.size());
        if(mFlag == 1) {
            // 自定义事件
            EventTracker.newEvent("application_allow").addParam("from", "recommend")
                    .addParam("number", "" + mAllowPkgs.size()).send();
            Logger.logEvent("application_allow , from = recommend , number = " + mAllowPkgs.size());
            // 自定义事件
            EventTracker.newEvent("application_don't_disturb").addParam("from", "recommend")
                    .addParam("number", "" + mRefusePkgs.size()).send();
            Logger.logEvent("application_don't_disturb , from = recommend , number = " + mRefusePkgs.size());
        } else {
            // 自定义事件
            EventTracker.newEvent("application_allow").addParam("from", "settings")
                    .addParam("number", "" + mAllowPkgs.size()).send();
            Logger.logEvent("application_allow , from = settings , number = " + mAllowPkgs.size());
            // 自定义事件
            EventTracker.newEvent("application_don't_disturb").addParam("from", "settings")
                    .addParam("number", "" + mRefusePkgs.size()).send();
            Logger.logEvent("application_don't_disturb , from = settings , number = " + mRefusePkgs.size());
        }
        // Drops a pending load message and clears the field, so a worker thread that finishes
        // later finds null and posts nothing.
        if(mLoadHandler != null) {
            mLoadHandler.removeCallbacksAndMessages(null);
            mLoadHandler = null;
        }
    }
    
    class LoadHandler extends WeakHandler<Activity> {
        
        public LoadHandler(Activity activity, Looper looper) {
            super(activity, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = getReference().get();
            // Skips finishLoad once the activity is gone or finishing, so no views are touched
            // after that.
            if(activity != null && !activity.isFinishing()) {
                finishLoad();
            }
        }
    };

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        Logger.debugTrace("GuideManaualMgrFragment  onDestroyOptionsMenu ");
    }
    
}
