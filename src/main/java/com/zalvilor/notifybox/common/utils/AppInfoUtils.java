/*
 * Looks up the user-visible label of an installed package by package name through the
 * PackageManager.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppInfoUtils {


    public static String getAppName(final Context mContext, String pkg) {
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo;
        String appName = "";
        try {
            // An unknown package throws NameNotFoundException, which is caught and logged, so the
            // method then returns the empty string instead of failing.
            packageInfo = packageManager.getPackageInfo(pkg, PackageManager.GET_GIDS);
            appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.debugTrace("getAppNameByPkg e ：" + e.getMessage());
        }

        return appName;
    }
}
