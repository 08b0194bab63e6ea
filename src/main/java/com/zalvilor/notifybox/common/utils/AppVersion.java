/*
 * Looks up this package's own PackageInfo every time a value is asked for, using the application
 * context that NotifyBoxEngine holds. When the lookup throws, the getters fall back to 0 or an
 * empty name.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.pm.PackageInfo;

import com.zalvilor.notifybox.core.NotifyBoxEngine;

/**
 * This app's version code and name, as its manifest declares them. The build number is the version
 * code.
 */
public class AppVersion {

    private static PackageInfo packageInfo() {
        // Flags 0 asks for no extra fields. Every exception, including a missing context, is
        // printed and turned into null, so the getters below never throw.
        try {
            return NotifyBoxEngine.getContext().getPackageManager()
                    .getPackageInfo(NotifyBoxEngine.getContext().getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : "";
    }

    public static String getBuildNumber() {
        return String.valueOf(getVersionCode());
    }
}
