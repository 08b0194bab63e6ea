/*
 * At process start, before any activity is created, calls AppUtils.restartApp and initializes the
 * icon cache, status bar helper and engine with the application. It then has the engine load its
 * packages and runs initThirdParty, which also sets up event tracking.
 */
package com.zalvilor.notifybox;

import android.app.Application;

import com.zalvilor.notifybox.analytics.EventTracker;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.StatusBarUtils;
import com.zalvilor.notifybox.core.AppIconCache;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

public class NtApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppUtils.restartApp(this);
        AppIconCache.init(this);
        StatusBarUtils.init(this);
        NotifyBoxEngine.init(this);
        NotifyBoxEngine.getInstance().loadPkgs();

        initThirdParty();
    }

    private void initThirdParty() {
        a.a.a.a.c.a(this, new com.a.a.a_2());
        EventTracker.init(this);
    }
}
