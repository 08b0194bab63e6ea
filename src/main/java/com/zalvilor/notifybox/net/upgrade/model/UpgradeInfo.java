/*
 * Holds the url and version code given at construction, plus an update flag that starts false.
 * needsUpgrade only returns that flag, so whoever compares versions must call setUpdate first.
 */
package com.zalvilor.notifybox.net.upgrade.model;

/**
 * The latest release the server knows: its download url and version code, and whether it is
 * newer than the installed app.
 */
public class UpgradeInfo {
    private String url;
    private int versionCode;
    private boolean update;

    public UpgradeInfo(String url, int versionCode) {
        this.url = url;
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public boolean needsUpgrade() {
        return update;
    }
}
