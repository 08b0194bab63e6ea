/*
 * On a broadcast received while a network is connected, starts an UpgradeCheckThread. When its
 * result asks for an upgrade, posts a sticky UpgradeEvent of type 3 on the default EventBus. A
 * shown count and a yyyyMMdd date stored through AppUtils limit how often this happens. The first
 * qualifying result posts and records count 1, and a result on a later day posts again and records
 * count 2. At count 2 nothing further is posted.
 */
package com.zalvilor.notifybox.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.NetworkUtils;
import com.zalvilor.notifybox.net.upgrade.event.UpgradeEvent;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;
import com.zalvilor.notifybox.net.upgrade.task.UpgradeCheckThread;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Checks for an upgrade when a network is connected and posts an upgrade event.
 */
public class UpgradeAndAuxiliaryReceiver extends BroadcastReceiver {
    private int upgradeMode;

    @Override
    public void onReceive(final Context context, Intent intent) {

        // A null context returns before the intent is read, so no check starts.
        if (context == null) {
            return;
        }

        upgradeMode = intent.getIntExtra("upgrade_mode", 1);

        // Without a connection no thread is started, and the stored count and date stay unchanged.
        if (NetworkUtils.isNetworkConnected(context)) {
            syncUpgrade(context);
        }

    }

    private void syncUpgrade(final Context context) {
        Logger.debugTrace("UpgradeAndAuxiliaryReceiver onReceive sync .... ");
        // The anonymous subclass captures the final context, so its callback can read and write
        // the stored count and date.
        UpgradeCheckThread upgradeCheckThread = new UpgradeCheckThread(context) {

            @Override
            protected void onUpgradeResult(UpgradeInfo upgradeInfo) {

                // A null result, or one that does not need an upgrade, posts nothing and leaves
                // the stored state unchanged.
                if (upgradeInfo == null) {
                    return;
                }

                if (!upgradeInfo.needsUpgrade()) {
                    return;
                }

                // Post the event on the first check and once more on a later day
                long date = AppUtils.getShowUpdateDialogDate(context);
                int times = AppUtils.getShowUpdateDialogTimes(context);

                // Today in the default time zone as year, month and day. March 5, 2024 gives
                // "20240305", stored as 20240305.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                String stringDate = simpleDateFormat.format(new Date());

                Logger.debugTrace("showTimes = " + times);
                // Count 0 means nothing has been posted yet, so today is recorded with count 1 and
                // the event is posted whatever the stored date is.
                if (times == 0) {
                    Logger.errorTrace("show show show 11111");
                    // The event below is posted even when this branch is skipped and nothing is
                    // stored.
                    if (!TextUtils.isEmpty(stringDate)) {
                        Logger.errorTrace("setShowUpdateDialogTimes 1 ");
                        AppUtils.setShowUpdateDialogDate(context, Long.parseLong(stringDate));
                        AppUtils.setShowUpdateDialogTimes(context, 1);
                    }

                    // postSticky keeps the latest event of this type on the bus, so a subscriber
                    // that registers later still receives it.
                    UpgradeEvent versionInfoEvent = new UpgradeEvent(3);
                    versionInfoEvent.setUpgradeInfo(upgradeInfo);
                    EventBus.getDefault().postSticky(versionInfoEvent);
                } else if (times == 1) {
                    // Any later day posts: 20240306 > 20240305, and 20250102 > 20241230. At times 2
                    // or more nothing is posted again.
                    if (Long.parseLong(stringDate) > date) {
                        Logger.errorTrace("show show show  22222");
                        Logger.errorTrace("setShowUpdateDialogTimes 2 ");
                        AppUtils.setShowUpdateDialogDate(context, Long.parseLong(stringDate));
                        AppUtils.setShowUpdateDialogTimes(context, 2);
                        UpgradeEvent versionInfoEvent = new UpgradeEvent(3);
                        versionInfoEvent.setUpgradeInfo(upgradeInfo);
                        EventBus.getDefault().postSticky(versionInfoEvent);
                    }

                }
            }
        };
        // start runs the check on a new thread, so onReceive does not wait for the result.
        upgradeCheckThread.start();
    }
}
