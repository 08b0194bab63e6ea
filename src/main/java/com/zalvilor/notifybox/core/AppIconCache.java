/*
 * Caches app icons by package name in a process-wide singleton, holding each drawable through a
 * SoftReference so the garbage collector may reclaim it under memory pressure. init must be called
 * first, because loadIcon reads the PackageManager from the stored application context. getIcon
 * returns a cached drawable or calls loadIcon, which falls back to a default icon kept under a
 * reserved cache key. On OutOfMemoryError, loadIcon clears the cache, keeps only the default, and
 * retries the load once.
 */
package com.zalvilor.notifybox.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.zalvilor.notifybox.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class AppIconCache {

    private HashMap<String, SoftReference<Drawable>> iconCache = new HashMap<>();
    private static AppIconCache instance;

    private AppIconCache() {

    }

    /**
     * Only the application context is stored, so the static field does not hold an activity.
     */
    private static Context appContext;

    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    public static AppIconCache getInstance() {
        if (instance == null) {
            synchronized (AppIconCache.class) {
                if (instance == null) {
                    instance = new AppIconCache();
                }
            }
        }
        return instance;
    }

    public Drawable getIcon(String packageName) {
        Drawable icon = null;
        // If the reference was cleared by the collector, icon stays null and loadIcon overwrites
        // the entry. An entry mapped to null is removed.
        if (iconCache.containsKey(packageName)) {
            if (iconCache.get(packageName) != null) {
                icon = iconCache.get(packageName).get();
            } else {
                iconCache.remove(packageName);
            }
        }
        return icon == null ? loadIcon(packageName) : icon;
    }

    private Drawable loadIcon(String packageName) {
        Drawable icon = null;
        PackageManager pm = appContext.getPackageManager();
        if (pm != null) {
            try {
                icon = pm.getApplicationIcon(packageName);
                iconCache.put(packageName, new SoftReference<>(icon));
            } catch (Throwable th) {
                th.printStackTrace();
                // The cached default icon is the first fallback when the package icon cannot be
                // loaded.
                if (iconCache.get("defaultIcon") != null) {
                    icon = iconCache.get("defaultIcon").get();
                }
                // After an OutOfMemoryError, the cache is emptied except for the default icon and
                // the load is tried once more; if that succeeds, it returns early.
                if (th instanceof OutOfMemoryError) {
                    iconCache.clear();
                    if (icon != null) {
                        iconCache.put("defaultIcon", new SoftReference<>(icon));
                    }
                    try {
                        icon = pm.getApplicationIcon(packageName);
                        iconCache.put(packageName, new SoftReference<>(icon));
                        return icon;
                    } catch (Throwable th2) {
                        th2.printStackTrace();
                    }
                }
                // With no cached default, the bundled default drawable is loaded.
                // Context.getDrawable is used from API 21 on, Resources.getDrawable before that,
                // and the result is cached as the new default.
                if (icon == null) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            icon = appContext.getDrawable(R.drawable.ic_default);// 用默认的
                        } else {
                            icon = appContext.getResources().getDrawable(R.drawable.ic_default);
                        }
                        if (icon != null) {
                            iconCache.put("defaultIcon", new SoftReference<>(icon));
                        }
                    } catch (Throwable th3) {
                        th3.printStackTrace();
                    }
                }
            }
        }
        return icon;
    }
}
