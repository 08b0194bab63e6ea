/*
 * Holds one app's package name, label and selection flag; the icon is not stored but fetched from
 * AppIconCache on every getIcon call.
 */
package com.zalvilor.notifybox.core;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private String  packageName;
    private String  label;
    private boolean selected;

    public AppInfo(String pkg, String lab, boolean sel) {
        packageName = pkg;
        label = lab;
        selected = sel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean select) {
        selected = select;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return AppIconCache.getInstance().getIcon(packageName);
    }
}
