/*
 * Keeps the engine's package set in step with installs and uninstalls: an added package other than
 * this app goes to addPkg, and any removed package goes to removePkg.
 */
package com.zalvilor.notifybox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalvilor.notifybox.core.NotifyBoxEngine;

public class PkgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string is a package: URI, so stripping the scheme leaves the bare name;
                // for example, package:com.example.app becomes com.example.app.
                String pkgName = intent.getDataString().replace("package:", "");
                if (!TextUtils.isEmpty(pkgName) && !NotifyBoxEngine.getContext().getPackageName().equals(pkgName)) {
                    NotifyBoxEngine.getInstance().addPkg(pkgName);
                }
            } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) {
                String pkgName = intent.getDataString().replace("package:", "");
                if (!TextUtils.isEmpty(pkgName)) {
                    NotifyBoxEngine.getInstance().removePkg(pkgName);
                }
            }
        }
    }
}
