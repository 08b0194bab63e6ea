/*
 * Pairs an Integer id with a list of AppInfo; the list starts as an empty ArrayList, and getApps
 * returns the live list.
 */
package com.zalvilor.notifybox.core;

import java.util.ArrayList;
import java.util.List;

public class AppGroup {

    private Integer id;
    private List<AppInfo> apps = new ArrayList<>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }
}
