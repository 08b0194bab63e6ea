/*
 * A notification listener that moves other apps' notifications into this app's own list. Each
 * posted notification is parsed, cancelled from the status bar and handed to the controller as an
 * add or an update, while this app's own posts only schedule a refresh of its summary
 * notification. Work runs through MonitorHandler by message code: 1 syncs all active
 * notifications, 2 stores one parsed notification, 3 moves one package's notifications, 4
 * refreshes the summary and 8 reports a batch of user clears. Binding starts a delayed sync that
 * retries until it completes and then enables the controller, and unbinding disables the
 * controller. Removals from enabled packages are counted in stored preferences to tell single
 * clears from clear-all sweeps.
 */
package com.zalvilor.notifybox.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.utils.AppInfoUtils;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.WeakHandler;
import com.zalvilor.notifybox.core.NotificationInfo;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

public class NotificationMonitor extends NotificationListenerService {
    /**
     * Both statics are set in onCreate; until then, and after onDestroy, updateForeground does
     * nothing.
     */
    private static MonitorHandler handler;
    private static NotificationMonitor instance;

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.verbose("service onUnbind called");
        // Disabling first makes onNotificationPosted and requestRemoval ignore events while the
        // service is unbound. If the listener permission is still granted, the app is restarted
        // through AppUtils.restartApp.
        NotifyBoxEngine.getController().setEnabled(false);
        if (AppUtils.isNotificationListenerEnabled(NotifyBoxEngine.getContext())) {
            AppUtils.restartApp(NotifyBoxEngine.getContext());
        }
        return super.onUnbind(intent);
    }


    private void removeNotification(NotificationInfo info) {
        // Before API 21 a notification is cancelled by package, tag and id; from API 21 on it is
        // cancelled by the key the parsed info carries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cancelNotification(info.getPackageName(), info.getTag(), info.getId());
        } else {
            cancelNotification(info.getKey());
        }
    }

    /**
     * When sticky, content is shown as the foreground notification with R.string.app_name as its
     * id; otherwise foreground state ends and that notification is removed.
     */
    public static void updateForeground(boolean isSticky, Notification content) {
        if (instance != null) {
            if (!isSticky) {
                instance.stopForeground(true);
            } else {
                instance.startForeground(R.string.app_name, content);
            }
        }
    }

    public static void requestRemoval(String pkg) {
        // The request is queued as message 3 only while the controller is enabled, so calls made
        // before the first completed sync are dropped. The work then runs in removeByPackage on
        // the handler's thread.
        if (NotifyBoxEngine.getController().isEnabled()) {
            Message msg = new Message();
            //按包名移除通知
            msg.what = 3;
            msg.obj = pkg;
            handler.sendMessage(msg);
        }

    }

    private void removeByPackage(String pkg) {
        StatusBarNotification[] currentNotifications = getActiveNotifications();
        if (currentNotifications != null && currentNotifications.length > 0) {
            NotificationInfo parsed;
            for (int i = 0; i < currentNotifications.length; i++) {
                parsed = NotifyBoxEngine.getController().parseNotification(currentNotifications[i]);
                // This is the same add-or-update pass as syncActiveNotifications, limited to
                // notifications whose parsed package equals pkg.
                if (parsed != null && parsed.getPackageName().equals(pkg)) {
                    if (NotifyBoxEngine.getController().isKeyFree(parsed.getUniqueKey())) {
                        //添加
                        NotifyBoxEngine.getController().addNotify(parsed);
                    } else {
                        //修改
                        NotifyBoxEngine.getController().restoreNotify(parsed);
                    }
                    // The status bar copy is cancelled only after the controller has stored it.
                    removeNotification(parsed);
                }
            }
            // Listeners and the summary are updated once after the whole pass, and not at all when
            // there are no active notifications.
            NotifyBoxEngine.getController().notifyListenersChanged();
            NotifyBoxEngine.getController().updateNotification();
        }
    }

    private void syncActiveNotifications() {
        // Any exception in the pass reposts message 1 after 500 ms, so the sync repeats until one
        // pass completes without an exception.
        try {
            StatusBarNotification[] currentNotifications = getActiveNotifications();
            if (currentNotifications != null && currentNotifications.length > 0) {
                NotificationInfo parsed;
                for (int i = 0; i < currentNotifications.length; i++) {
                    parsed = NotifyBoxEngine.getController().parseNotification(currentNotifications[i]);
                    if (parsed != null) {
                        if (NotifyBoxEngine.getController().isKeyFree(parsed.getUniqueKey())) {
                            //添加
                            NotifyBoxEngine.getController().addNotify(parsed);
                        } else {
                            //修改
                            NotifyBoxEngine.getController().restoreNotify(parsed);
                        }
                        removeNotification(parsed);
                    }
                }
            }
            // The controller is enabled only after a full pass, even one with nothing to copy, so
            // live posts are handled only once the existing notifications are stored.
            NotifyBoxEngine.getController().setEnabled(true);
            NotifyBoxEngine.getController().notifyListenersChanged();
            NotifyBoxEngine.getController().updateNotification();
        } catch (Exception e) {
            //失败后延迟重新同步
            handler.sendEmptyMessageDelayed(1, 500);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose("service onBind called");
        AppUtils.openNotificationList(this);
        //延迟同步当前通知
        handler.sendEmptyMessageDelayed(1, 500);
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.v("NotificationMonitor", "onRebind");
    }

    @Override
    public void onDestroy() {
        // stopForeground(false) leaves the last foreground notification showing. Clearing instance
        // makes later updateForeground calls do nothing, and removing all queued messages stops
        // pending syncs, adds and clear reports.
        stopForeground(false);
        instance = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Log.v("NotificationMonitor", "onDestroy");
    }

    @Override
    public void onCreate() {
        Log.d("NotificationMonitor", "onCreate");
        super.onCreate();
        // Both statics are set before any bind arrives, so onBind, requestRemoval and
        // updateForeground find them.
        instance = this;
        handler = new MonitorHandler(this);
        NotifyBoxEngine.getController().updateNotification();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (NotifyBoxEngine.getController().isEnabled()) {
            // Posts are ignored until a completed sync enables the controller. A notification from
            // another app is cancelled at once and then stored through message 2 on the handler.
            if (!sbn.getPackageName().equals(NotifyBoxEngine.getContext().getPackageName())) {
                NotificationInfo parsed = NotifyBoxEngine.getController().parseNotification(sbn);
                if (parsed != null) {
                    removeNotification(parsed);
                    Message msg = new Message();
                    //添加通知
                    msg.what = 2;
                    msg.obj = parsed;
                    // A pending summary refresh is dropped because handling message 2 refreshes
                    // the summary itself.
                    handler.removeMessages(4);
                    handler.sendMessage(msg);
                }
            } else {
                // For this app's own post, foreground state and its notification are dropped
                // unless the local notification flag is set.
                if (!AppUtils.getLocalNtFlag(this)) {
                    stopForeground(true);
                }
                //延迟更新通知栏
                handler.removeMessages(4);
                // The refresh is pushed to 30000 ms after the latest own post, so a burst of own
                // posts yields a single refresh.
                handler.sendEmptyMessageDelayed(4, 30 * 1000);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        long postTime = sbn.getPostTime();
        long curTime = System.currentTimeMillis();

        Logger.debugTrace("postTime = " + postTime + " ; curTime = " + curTime + ", interval = " + ((curTime - postTime) / 1000));

        final String pkg = sbn.getPackageName();

        // Clear tracking runs for every removal from an enabled package, whether or not the
        // controller is enabled.
        if (NotifyBoxEngine.getInstance().isPkgEnabled(pkg)) {

            String name = AppInfoUtils.getAppName(this, pkg);

            int lastId = AppUtils.getSendLocalNtId(this);
            int curId = sbn.getId();
            long lastTime = AppUtils.getSendLocalNtLastTime(this);

            int lastCount = AppUtils.getSendLocalNtCount(this);

            // A zero count means no batch is open. Message 8 is scheduled 500 ms ahead to close
            // the batch: it reports the count if it grew past 1, then resets it to 0.
            if (lastCount == 0) {
                Message msg = Message.obtain();
                //延迟上报一次清除的通知数
                msg.what = 8;
                handler.sendMessageDelayed(msg, 500);
            }

            Logger.debugTrace("lastId = " + lastId + "; curId = " + sbn.getId() + " ; lastTime = " + lastTime + "; two = " + (curTime - lastTime) + " ; lastCount = " + lastCount);

            // Only a removal whose id differs from the stored last id is counted. lastTime was
            // read before being overwritten, so the gap is measured from the previous counted
            // removal.
            if (lastId != curId) {
                AppUtils.setSendLocalNtId(this, curId);
                AppUtils.setSendLocalNtLastTime(this, curTime);
                // Example: distinct ids removed at 0, 200 and 350 ms after a quiet spell give one
                // single-clear event, then counts 1, 2 and 3; at 500 ms message 8 reports 3 and
                // resets. A lone removal leaves count 1, which message 8 only resets.
                if ((curTime - lastTime) < 500) {
                    // Within 500 ms of the previous counted removal, the batch count grows and a
                    // clean-all event naming this app is sent.
                    AppUtils.setSendLocalNtCount(this, lastCount + 1);
                    //多个通知，一击删除
                    EventTracker.newEvent("system_clean_all")
                            .addParam("name", name + " , " + pkg)
                            .send();

                    Logger.logEvent("system_clean_all , name = " + name + " , " + pkg);

                    Logger.errorTrace("SYSTEM_CLEAN_ALL----- saveCount = " + AppUtils.getSendLocalNtCount(this));
                } else {
                    //仅仅针对每轮的第一个notify
                    if (lastCount == 0) {
                        // With a gap of 500 ms or more, a single-clear event is sent only when no
                        // batch is open; otherwise nothing is sent or counted. time_interval is
                        // the seconds the notification was shown, set to 0 if the post time is not
                        // earlier than now; for example, a notification posted 65000 ms before
                        // removal gives 65.
                        AppUtils.setSendLocalNtCount(this, 1);
                        //单个通知，一击删除
                        EventTracker.newEvent("system_clean_single")
                                .addParam("time_interval", (curTime > postTime ? ((curTime - postTime) / 1000) : 0) + "")
                                .addParam("name", name + " , " + pkg)
                                .send();

                        Logger.logEvent("system_clean_single , time_interval = " + (curTime > postTime ? ((curTime - postTime) / 1000) : 0) + " , name = " + name + " , " + pkg);

                        Logger.errorTrace("SYSTEM_CLEAN_SINGLE ");
                    }
                }
            }
        }
    }

    /**
     * Messages are dropped once getReference no longer yields the service.
     */
    private class MonitorHandler extends WeakHandler<NotificationMonitor> {

        public MonitorHandler(NotificationMonitor monitor) {
            super(monitor);
        }

        @Override
        public void handleMessage(Message msg) {
            final NotificationMonitor monitor = getReference().get();
            if (monitor == null) {
                return;
            }
            int newStateCode;
            NotificationInfo info;
            switch (msg.what) {
                case 4:
                    //更新通知栏
                    NotifyBoxEngine.getController().updateNotification();
                    break;
                case 1:
                    //同步当前通知
                    syncActiveNotifications();
                    break;
                case 2:
                    //添加通知
                    info = (NotificationInfo) msg.obj;
                    // For a new key, newStateCode is whatever addNotify returns; for a key already
                    // stored it is 3. Listeners receive it together with the key and package.
                    if (NotifyBoxEngine.getController().isKeyFree(info.getUniqueKey())) {
                        //添加
                        newStateCode = NotifyBoxEngine.getController().addNotify(info);

                    } else {
                        //修改
                        NotifyBoxEngine.getController().restoreNotify(info);
                        newStateCode = 3;
                    }
                    NotifyBoxEngine.getController().notifyListeners(info.getUniqueKey(), info.getPackageName(), newStateCode);
                    NotifyBoxEngine.getController().updateNotification();
                    break;
                case 3:
                    //按包名移除通知
                    removeByPackage((String) msg.obj);
                    break;
                case 8:
                    //上报清除的通知数
                    if (AppUtils.getSendLocalNtCount(monitor) > 1) {
                        EventTracker.newEvent("system_clean_all")
                                .addParam("notification_number", AppUtils.getSendLocalNtCount(monitor) + "")
                                .send();

                        Logger.logEvent("system_clean_all , notification_number = " + AppUtils.getSendLocalNtCount(monitor));

                        Logger.errorTrace("handleMessage  SYSTEM_CLEAN_ALL  sendNumber = " + AppUtils.getSendLocalNtCount(monitor));
                    }
                    AppUtils.setSendLocalNtCount(monitor, 0);
                    break;
                default:
                    break;
            }
        }
    }
}
