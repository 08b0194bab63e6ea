/*
 * Main notification list screen. A checkbox switch chooses between AppListFragment (checked, tag
 * "appList") and NotificationListFragment (unchecked, tag "timeList"), both singletons, and
 * AppUtils stores the choice as the sort style. While started, the activity is a NotifyBoxEngine
 * listener and routes each engine callback to whichever fragment the switch selects. UI work from
 * callbacks and from the sticky upgrade event goes through MessageHandler by code: 0 shows the
 * count, 1 shows the spinner, 2 dismisses the tips popup, 3 shows it, and 4 opens the upgrade
 * dialog. onStart registers the receiver and the engine listener and onStop removes them, while
 * the EventBus registration spans onCreate to onDestroy.
 */
package com.zalvilor.notifybox.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.appmgmt.AppListFragment;
import com.zalvilor.notifybox.appmgmt.NotificationListFragment;
import com.zalvilor.notifybox.common.activity.BaseActivity;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.StatusBarUtils;
import com.zalvilor.notifybox.common.utils.WeakHandler;
import com.zalvilor.notifybox.core.NotifyBoxEngine;
import com.zalvilor.notifybox.core.NotifyListener;
import com.zalvilor.notifybox.callback.Enableable;
import com.zalvilor.notifybox.callback.LifecycleListener;
import com.zalvilor.notifybox.net.UpgradeDialog;
import com.zalvilor.notifybox.net.upgrade.event.UpgradeEvent;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;

import de.greenrobot.event.ThreadMode;
import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;

public class NotificationListActivity extends BaseActivity implements NotifyListener,Enableable,LifecycleListener{
    private TextView secondTitle;
    private CheckBox switchList;
    private FragmentManager fragmentManager;
    private ImageView settingButton ,clearAllButton;
    private BroadcastReceiver receiver;
    private ProgressBar loadingView;
    /**
     * Becomes true on the first onRefresh and is never set back, so isEnabled reports whether the
     * engine has refreshed this screen at least once.
     */
    private boolean enabled;
    private Context context;
    private TextView tipsView;
    private PopupWindow tipsPopup;
    /**
     * Carries UI updates as numbered messages. Pending tips messages are removed in onStop, and
     * the pending upgrade message in onDestroy.
     */
    private MessageHandler handler = new MessageHandler(this);
    private class MessageHandler extends WeakHandler<NotificationListActivity>{

        public MessageHandler(NotificationListActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 0:{
                    Logger.debug("count:"+NotifyBoxEngine.getInstance().getCount());
                    // Reads the current item count from the engine to build the title text.
                    int count = NotifyBoxEngine.getInstance().getCount();
                    String title = getString(R.string.noti_count_title);
                    SpannableString builder = SpannableString.valueOf(title + " " +
                            String.format(getString(R.string.noti_count_content), count));
                    // Colors as many characters as count has digits, starting just past the title
                    // and its space. With a 5-character title and count 12, that is indexes 6 and
                    // 7. The span flags are passed as 0.
                    builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FF9CDD78")), title.length() + 1, title.length() + 1+(String.valueOf(count).length()), 0);
                    secondTitle.setText(builder);
                    loadingView.setVisibility(View.GONE);
                    break;
                }
                case 1:{
                    loadingView.setVisibility(View.VISIBLE);
                    break;
                }
                case 2:{
                    // This message is queued five seconds after showTips, so the popup may already
                    // be closed; any error from dismiss is printed and ignored.
                    if(tipsPopup!=null&&tipsPopup.isShowing()){
                        try {
                            tipsPopup.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 3:{
                    showTips();
                    break;
                }
                case 4:{// show the upgrade dialog
                    // msg.obj carries the UpgradeInfo queued by checkUpdate.
                    UpgradeInfo update= (UpgradeInfo) (msg.obj);

                    UpgradeDialog.create(NotificationListActivity.this).showUpgradeDialog(update);
                    break;
                }
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the views and restores the stored sort style into the switch. When AppUtils reports a
     * guide is needed, it clears that flag and, if notification access is off, shows the
     * permission window once. Last, it attaches the fragment that matches the stored style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_notificationlist);
        secondTitle = (TextView) findViewById(R.id.second_title);
        switchList = (CheckBox) findViewById(R.id.switchList);
        settingButton = (ImageView) findViewById(R.id.setting);
        // Paired with EventBus.getDefault().unregister(this) in onDestroy.
        EventBus.getDefault().register(this); // receive upgrade events
        fragmentManager = getSupportFragmentManager();
        // Set before the listener is attached, so restoring the saved state does not fire
        // onCheckedChanged, write the style back or send an event.
        switchList.setChecked(AppUtils.getSortStyle(this));
        switchList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the choice first, then points the chosen fragment's callbacks at this
                // activity before it replaces the list; analytics record which view was picked.
                AppUtils.setSortStyle(NotificationListActivity.this, isChecked);
                if(isChecked){
                    AppListFragment.getInstance().setCallbacks(NotificationListActivity.this, NotificationListActivity.this);
                    fragmentManager.beginTransaction().replace(R.id.fragmentList, AppListFragment.getInstance(), "appList").commit();
                    EventTracker.newEvent("notification_view_click").addParam("status", "apps").send();
                    Logger.logEvent("notification_view_click , status = apps ");
                }else{
                    NotificationListFragment.getInstance().setCallbacks(NotificationListActivity.this, NotificationListActivity.this);
                    fragmentManager.beginTransaction().replace(R.id.fragmentList, NotificationListFragment.getInstance(), "timeList").commit();
                    EventTracker.newEvent("notification_view_click").addParam("status", "time").send();
                    Logger.logEvent("notification_view_click , status = time ");
                }
            }
        });


        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NotificationListActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        clearAllButton = (ImageView) findViewById(R.id.clearAll);
        clearAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the icon for a frame animation and starts it, then asks the active
                // fragment to animate its items out. onDataLoaded afterwards refreshes the count
                // title and may schedule the tips.
                clearAllButton.setImageResource(R.drawable.clean_anim);
                AnimationDrawable animationDrawable = (AnimationDrawable) clearAllButton.getDrawable();
                animationDrawable.start();
                if(switchList.isChecked()){
                    AppListFragment.getInstance().startEntryAnimation();
                }else{
                    NotificationListFragment.getInstance().slideOutItems();
                }
                EventTracker.newEvent("notification_clean_all").send();
                Logger.logEvent("notification_clean_all");
                onDataLoaded();
            }
        });

        tipsView = (TextView) findViewById(R.id.tips);
        tipsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showPermitWindow(NotificationListActivity.this);
            }
        });
        loadingView= (ProgressBar) findViewById(R.id.loading);
        if(AppUtils.getNeedGuide(this)){
            AppUtils.setNeedGuide(this,false);
            if(!AppUtils.isNotificationListenerEnabled(this)){
                AppUtils.showPermitWindow(this);
            }
        }

        // Same branching as the switch listener, keyed by the stored style, without storing
        // anything or sending analytics.
        if(AppUtils.getSortStyle(this)){
            AppListFragment.getInstance().setCallbacks(this,this);
            fragmentManager.beginTransaction().replace(R.id.fragmentList,AppListFragment.getInstance(),"appList").commit();
        }else{
            NotificationListFragment.getInstance().setCallbacks(this,this);
            fragmentManager.beginTransaction().replace(R.id.fragmentList,NotificationListFragment.getInstance(),"timeList").commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new receiver is made on every start and unregistered in onStop. With top priority in
        // its filter, it calls abortBroadcast, so an ordered broadcast with that action goes no
        // further while this screen is started.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                abortBroadcast();
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.tcl.receiver.notification1");
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver,intentFilter);
        //register a  listener to update the list of Notifications
        NotifyBoxEngine.getInstance().addListener(this);
       // ==>Notification Box permission
        tipsView.setVisibility(AppUtils.isNotificationListenerEnabled(this)?View.GONE:View.VISIBLE);
        // This analytics event is sent on every start while notification access is off.
        if(!AppUtils.isNotificationListenerEnabled(this)){
            EventTracker.newEvent("permission_be_off").send();
            Logger.logEvent("permission_be_off");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Pops a tip bubble under the list switch and queues its auto-dismiss (message 2) five seconds
     * later. A call while the bubble is already showing does nothing.
     */
    private void showTips(){
        if(tipsPopup != null && tipsPopup.isShowing()){
            return ;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.tips_layout,null,true);
        final ImageView corner = (ImageView) view.findViewById(R.id.corner);
        final TextView textView=(TextView) view.findViewById(R.id.text);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);

        // measure(0,0) passes unspecified specs, giving each view its natural size before layout
        // has placed it.
        switchList.measure(0,0);
       textView.measure(0,0);
        corner.measure(0,0);

        // place the corner arrow of the tips under the switch
        layoutParams.setMargins((int)(textView.getMeasuredWidth()-dm.widthPixels+switchList.getX()+switchList.getMeasuredWidth()/2+dm.density*11-corner.getMeasuredWidth()/2),0,0,0);
        // The left margin computed above lines the arrow up with the switch: textWidth -
        // screenWidth + switchX + switchWidth/2 + 11dp - cornerWidth/2. Example: text 300, screen
        // 1080, switch at x 900 and 100 wide, density 3 (33) and corner 30 give
        // 300-1080+900+50+33-15 = 188 px.
        corner.setLayoutParams(layoutParams);

        // The popup is created focusable and then set non-focusable before it is shown. Tapping
        // its text dismisses it and cancels the pending auto-dismiss.
        tipsPopup = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,true);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(tipsPopup.isShowing()){
                    tipsPopup.dismiss();
                    handler.removeMessages(2);
                }
            }
        });
        tipsPopup.setFocusable(false);

        tipsPopup.showAsDropDown(switchList,(int)switchList.getX(),(int)switchList.getY()-StatusBarUtils.dpToPx(16.0F));
        AppUtils.hideTips(this);
        handler.sendEmptyMessageDelayed(2,5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Undoes onStart: stops engine callbacks and the receiver, and drops pending tip show and
        // dismiss messages. A pending upgrade message stays until onDestroy.
        NotifyBoxEngine.getInstance().removeListener(this);
        if(receiver!=null) unregisterReceiver(receiver);
        handler.removeMessages(2);
        handler.removeMessages(3);
        Logger.errorTrace( "NotificationListActivity  onstop " );
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Logger.errorTrace("NotificationListActivity  onDestroy ");
       handler.removeMessages(4);    // remove the message 4 when the current activity is destroyed
        // The tips popup's auto-dismiss was dropped at stop, so a popup still showing goes here.
        if(tipsPopup!=null&&tipsPopup.isShowing()){
            tipsPopup.dismiss();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onItemUpdated(String key,String packageName,int situation) {
        if(!switchList.isChecked()){
           NotificationListFragment.getInstance().onDataChanged(key,packageName,situation);
        }else{
            AppListFragment.getInstance().onChanged(key, packageName, situation);
        }
    }

    @Override
    public void onRefresh() {
        enabled = true;
        if(!switchList.isChecked()){
            NotificationListFragment.getInstance().refresh();
        }else{
            AppListFragment.getInstance().finishLoad();
        }
    }

    /**
     * Tips are scheduled only when AppUtils allows them and the engine holds at least 10 items.
     * For example, 9 items schedule nothing, while 10 post message 3 after 200 ms.
     */
    private void scheduleTips(){
        if(AppUtils.getShowTips(this)){
            if(NotifyBoxEngine.getInstance().getCount()>=10){
                handler.sendEmptyMessageDelayed(3,200);
            }
        }
    }

    @Override
    public void onDataLoaded() {
        // The count update goes through the handler as message 0, which also hides the spinner.
        handler.sendEmptyMessage(0);
        scheduleTips();
    }

    @Override
    public void onDataLoading() {
        handler.sendEmptyMessage(1);
    }

    /**
     * A sticky subscription delivered on the main thread, so an upgrade event posted before the
     * registration in onCreate still arrives. Only type 3 with non-null data is handled: the
     * dialog is queued 1500 ms later as message 4, and then all sticky events are cleared so the
     * next registration does not see this one.
     */
    @Subscribe(sticky=true,threadMode= ThreadMode.MainThread)
    public void checkUpdate(UpgradeEvent event){
        Logger.errorTrace("MessageEvent.AUTO_UPGRADE");
        UpgradeInfo update;
        switch (event.getType()) {
            case 3:
                // check upgrade
                if(event.getData() == null) {
                    return;
                }
                update=event.getData();    //update info
                Logger.errorTrace("checkUpdate update = " + update);
                Message message=Message.obtain();
                message.obj=update;
                message.what=4;
                Logger.errorTrace("checkUpdate mHandler = " + handler);
                if(handler != null)
                {
                    handler.sendMessageDelayed(message,1500);
                }
                EventBus.getDefault().removeAllStickyEvents();
                break;
        }
    }
}
