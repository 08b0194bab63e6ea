package com.zalvilor.notifybox.api;

import com.zalvilor.notifybox.core.AppInfo;
import com.zalvilor.notifybox.core.NotifyListener;

import java.util.ArrayList;

/**
 * Installed packages, their allowed flags and box listeners, as callers reach them through
 * NotifyBoxEngine.getInstance().
 */
public interface NotifyBase {
    ArrayList<String> getPkgNames();

    AppInfo getAppInfo(String pkg);

    boolean setPkgEnabled(String pkg, boolean enabled);

    boolean isPkgEnabled(String pkg);

    void loadPkgs();

    void removePkg(String pkg);

    void addPkg(String pkg);

    void removeListener(NotifyListener listener);

    void addListener(NotifyListener listener);

    int getCount();

    void setNotifyBoxEnabled(boolean enabled);
}
