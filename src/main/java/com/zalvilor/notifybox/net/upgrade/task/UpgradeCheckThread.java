/*
 * Asks the server for the latest release info on a background thread and passes it to the subclass
 * through onUpgradeResult, flagged with whether it is newer than the installed version. A response
 * with data and a network failure are each logged and tracked as an analytics event with success
 * or fail status. A failure or a response without data is reported as null.
 */
package com.zalvilor.notifybox.net.upgrade.task;

import android.content.Context;

import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.utils.AppVersion;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.net.http.NetError;
import com.zalvilor.notifybox.net.http.Response;
import com.zalvilor.notifybox.net.http.ResponseCallback;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;
import com.zalvilor.notifybox.net.upgrade.data.UpgradeRequest;

public abstract class UpgradeCheckThread extends Thread {
    private Context context;

    public UpgradeCheckThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        UpgradeRequest.send(context, new ResponseCallback<Response<UpgradeInfo>>() {
            @Override
            public void onSuccess(Response<UpgradeInfo> upgradeResponse) {
                if (upgradeResponse != null && upgradeResponse.getData() != null) {
                    int serverLatestVersion = upgradeResponse.getData().getVersionCode();
                    EventTracker.newEvent("update_connect_result")
                            .addParam("status", "success")
                            .send();
                    Logger.logEvent("update_connect_result , status = success ");
                    Logger.errorTrace("Request onSuccess:  UpgradeNetRequest serverLatestVersion = " + serverLatestVersion
                            + ",currentVersion = " + AppVersion.getVersionCode() + " , URL = " + upgradeResponse.getData().getUrl());
                    // Example: installed 10, server 12, last stored 11. In that case 12 is saved
                    // and the dialog date and show count reset to 0. A later check still returning
                    // 12 leaves them untouched, so the counters apply per advertised version.
                    if (serverLatestVersion > AppVersion.getVersionCode()) {
                        int lastVersion = AppUtils.getLastUpdateVersion(context);
                        if (lastVersion != serverLatestVersion) {
                            AppUtils.setLastUpdateVersion(context, serverLatestVersion);
                            AppUtils.setShowUpdateDialogDate(context, 0L);
                            AppUtils.setShowUpdateDialogTimes(context, 0);
                        }
                        Logger.errorTrace("setUpdate true ");
                        // The flag is set on the received object itself, so the subclass reads it
                        // from the same UpgradeInfo it is handed.
                        upgradeResponse.getData().setUpdate(true);
                        onUpgradeResult(upgradeResponse.getData());
                    } else {
                        Logger.errorTrace("setUpdate  false ");
                        upgradeResponse.getData().setUpdate(false);
                        onUpgradeResult(upgradeResponse.getData());
                    }
                } else {
                    // A null response or one without data is reported as null and, unlike the
                    // paths above, sends no analytics event.
                    onUpgradeResult(null);
                }
            }

            @Override
            public void onFailure(NetError netError) {
                Logger.error("UpgradeNetRequest failed : " + netError.getErrorMessage());
                EventTracker.newEvent("update_connect_result")
                        .addParam("status", "fail")
                        .send();
                Logger.logEvent("update_connect_result , status = fail ");
                onUpgradeResult(null);
            }
        });
    }

    protected abstract void onUpgradeResult(UpgradeInfo upgradeInfo);
}
