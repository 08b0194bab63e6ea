package com.zalvilor.notifybox.store;

import com.zalvilor.notifybox.core.AppInfo;

import java.util.ArrayList;

/**
 * Key-based persistence of flags, per-package AppInfo config and a stored key list.
 */
public interface NotifyBase {
    boolean readFlag(String key, boolean defaultValue);

    AppInfo getConfig(String packageName);

    boolean hasKey(String key);

    ArrayList<String> getKeys();

    void removeKeyEntry(String key);

    void commit();

    void addKey(String key);
}
