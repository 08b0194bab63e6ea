/*
 * Handles two broadcast actions as a chain. The first action relays the second as an ordered
 * broadcast and sends a notification_tool_click analytics event at most once per calendar day. The
 * second action starts the notification list activity. The daily limit compares today's date
 * string with the one saved by AppUtils.setSendLocalNtTimes, and saves today's date after sending.
 */
package com.zalvilor.notifybox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvilor.notifybox.activity.NotificationListActivity;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AutoStartReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && intent.getAction() != null) {

            if (intent.getAction().equals("android.tcl.receiver.notification")) {
                //发送第二个排序广播

                Intent relayIntent = new Intent();
                relayIntent.setAction("android.tcl.receiver.notification1");
                // The relay goes out before the daily check, so it does not depend on whether the
                // event is sent.
                context.sendOrderedBroadcast(relayIntent, null);

                Date curDate = new Date();
                // The date is formatted in the default time zone, so a new day begins at the
                // device's local midnight.
                String sCurDate = new SimpleDateFormat("yyyy-MM-dd").format(curDate);
                String sLastDate = AppUtils.getSendLocalNtTimes(context);

                Logger.errorTrace("AutoStartReceiver curDate = " + sCurDate + " ; lastDate = " + sLastDate);

                // On the first action of a day the strings differ, so the event is sent and
                // today's date is stored; later actions that day match and send nothing. A null
                // stored date also differs.
                if (!sCurDate.equals(sLastDate)) {
                    //每天发送一次通知栏工具点击事件

                    EventTracker.newEvent("notification_tool_click")
                            .addParam("number", "1")
                            .send();

                    Logger.logEvent("notification_tool_click , number = 1");

                    Logger.errorTrace("send  Event NOTIFICATION_TOOL_CLICK");

                    AppUtils.setSendLocalNtTimes(context, sCurDate);
                }

            } else if (intent.getAction().equals("android.tcl.receiver.notification1")) {
                //在这里启动notificationlistActivity
                Intent listIntent = new Intent(context, NotificationListActivity.class);
                // NEW_TASK is required to start an activity from a receiver's context, and
                // CLEAR_TOP finishes any activities above an existing list activity so that
                // instance comes forward.
                listIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(listIntent);
            }
        }
    }
}
