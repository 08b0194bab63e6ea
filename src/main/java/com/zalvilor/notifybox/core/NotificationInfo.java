/*
 * Captures a posted StatusBarNotification as plain fields: package, id, tag, key, post time,
 * ongoing flag, title and text from the extras, content view and content intent. enabled starts
 * true in both constructors. For notifications posted by one relaying package, the constructor
 * uses reflection to read the real target package and stores it as the package name. getUniqueKey
 * joins the package and id.
 */
package com.zalvilor.notifybox.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.Objects;

public class NotificationInfo {

    private String packageName;
    private String title;
    private String tag;
    private String text;
    /**
     * Filled from StatusBarNotification.getKey only on API 21 and later; on older versions it
     * stays null unless setKey is called.
     */
    private String key;
    private long postTime;
    private int id;
    private RemoteViews contentView;
    private PendingIntent contentIntent;
    private boolean enabled;
    private boolean ongoing;

    public NotificationInfo() {
        enabled = true;
    }

    /**
     * Reads all values once, so later changes to the StatusBarNotification are not seen.
     */
    public NotificationInfo(StatusBarNotification statusBarNotification) {
        Bundle extras = statusBarNotification.getNotification().extras;
        id = statusBarNotification.getId();
        packageName = statusBarNotification.getPackageName();
        // 来自 com.xiaomi.xmsf 的通知：通过反射读取 MiuiNotification 的 targetPkg 作为包名
        if ("com.xiaomi.xmsf".equals(packageName)) {
            try {
                // The runtime class of the notification is resolved by name, and getField also
                // finds inherited public fields.
                Field field =
                        Class.forName(statusBarNotification.getNotification().getClass().getName())
                                .getField("extraNotification");
                field.setAccessible(true);
                Object extraNotification = field.get(statusBarNotification.getNotification());
                Field targetPkgField = Class.forName("android.app.MiuiNotification")
                        .getDeclaredField("targetPkg");
                targetPkgField.setAccessible(true);
                String pkg = (String) targetPkgField.get(extraNotification);
                // An empty or missing target package keeps the relaying package. Any reflection
                // error is caught and logged, with the same result.
                if (!TextUtils.isEmpty(pkg)) {
                    packageName = pkg;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.ongoing = statusBarNotification.isOngoing();
        postTime = statusBarNotification.getPostTime();
        enabled = true;
        // Styled char sequences are read as their plain text; title and text are null when the
        // extra is absent.
        title = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
        text = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);
        // Kept so the notification's tap action can be fired later.
        contentIntent = statusBarNotification.getNotification().contentIntent;
        tag = statusBarNotification.getTag();
        contentView = statusBarNotification.getNotification().contentView;
        // getKey exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            key = statusBarNotification.getKey();
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // packageName:id
    public String getUniqueKey() {
        // For package "com.example.app" and id 7 this gives "com.example.app:7". The tag is not
        // part of it, so two notifications with the same id and different tags share the key.
        return packageName + ":" + id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getPostTime() {
        return postTime;
    }

    public void setPostTime(long postTime) {
        this.postTime = postTime;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
