/*
 * Shows a two-button upgrade prompt for an UpgradeInfo on the given Activity and records which
 * button is tapped. create builds a fresh instance and stores it in a static field.
 * showUpgradeDialog builds, shows and colours the AlertDialog only when this instance holds none.
 * Either button sends an analytics event, and the update button also opens the info's download
 * URL. Both buttons then dismiss the dialog and clear the held reference, so a later call can
 * build a new one.
 */
package com.zalvilor.notifybox.net;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.utils.DownloadUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.common.utils.NetworkUtils;
import com.zalvilor.notifybox.net.upgrade.model.UpgradeInfo;

public class UpgradeDialog {
    private AlertDialog dialog;
    private Activity activity;
    private static UpgradeDialog instance;

    private UpgradeDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call returns a new instance with no dialog held, so it does not share dialog state with
     * earlier instances.
     */
    public static UpgradeDialog create(Activity activity) {
        instance = new UpgradeDialog(activity);
        return instance;
    }

    public void showUpgradeDialog(final UpgradeInfo info) {
        // While a dialog is held, a second call shows nothing new, and the buttons keep the info
        // from the first call.
        if (dialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.dialog_update_title));
            builder.setMessage(activity.getString(R.string.dialog_update_content));
            builder.setNegativeButton(activity.getResources().getString(R.string.upgrade_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    EventTracker.newEvent("update_auto_click")
                            .addParam("status", "cancel")
                            .send();
                    Logger.logEvent("update_auto_click , status = cancel ");
                    dismissDialog();
                }
            });

            builder.setPositiveButton(activity.getResources().getString(R.string.upgrade_dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    EventTracker.newEvent("update_auto_click")
                            .addParam("status", "update")
                            .send();
                    Logger.logEvent("update_auto_click , status = update ");

                    Logger.errorTrace("upgrade  click positive ");
                    if (NetworkUtils.isWifiConnected(activity)) {
                        Logger.debug("测试 goDownloadOnGpByUrl url = " + info.getUrl());
                        Logger.errorTrace("wife ok goDownloadOnGpByUrl=  " + info.getUrl());
                        DownloadUtils.openDownload(activity, info.getUrl());
                    } else {
                        DownloadUtils.openDownload(activity, info.getUrl());
                    }

                    dismissDialog();
                }
            });

            dialog = builder.create();

            // Touches outside the dialog do not cancel it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            // The buttons are fetched after show because the AlertDialog creates them when it is
            // shown. The null checks skip colouring a button that is absent.
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTextColor(activity.getResources().getColor(R.color.dialog_positive));
            }

            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setTextColor(activity.getResources().getColor(R.color.dialog_negative));
            }
        } else {
            if (dialog.isShowing()) {
            }
        }

    }

    private void dismissDialog() {
        // Clearing the field lets the next showUpgradeDialog build a fresh dialog with the new
        // info.
        dialog.dismiss();
        dialog = null;
    }
}
