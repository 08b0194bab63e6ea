/*
 * Holds intercepted notifications in a singleton box and mirrors every change to a database
 * through NotificationStore. Each notification sits in notifyMap under its unique key, and that
 * key also appears in entries, a flat list, and in one per-package group inside groups, which is
 * ordered by latest time, newest first; the add, restore, dismiss and remove methods must keep all
 * three in step. pkgMap holds an AppInfo per installed package, built by loadPkgs from the package
 * list and the colon-delimited allowed string kept through AppUtils. loadPkgs then hands loading
 * of the stored rows to the worker thread. parseNotification decides which status bar
 * notifications are captured, and several changes end in updateNotification, which rebuilds the
 * ongoing summary notification passed to NotificationMonitor.
 */
package com.zalvilor.notifybox.core;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.widget.RemoteViews;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.api.NotifyBase;
import com.zalvilor.notifybox.api.NotifyController;
import com.zalvilor.notifybox.common.utils.AppUtils;
import com.zalvilor.notifybox.common.utils.Logger;
import com.zalvilor.notifybox.provider.db.NotificationStore;
import com.zalvilor.notifybox.receiver.AutoStartReceiver;
import com.zalvilor.notifybox.service.NotificationMonitor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements both NotifyController and NotifyBase; getInstance and getController hand out the same
 * lazily built instance, typed as either interface.
 */
public class NotifyBoxEngine implements NotifyController,NotifyBase {

    /**
     * Set by init. checkInit throws while it is null, so init must run before any accessor or
     * instance method that calls checkInit.
     */
    private static Context appContext;

    /**
     * Shared by getInstance and getController; created under the class lock on first use.
     */
    private static NotifyBoxEngine INSTANCE;

    /**
     * Only written by setEnabled and read by isEnabled.
     */
    private boolean enabled;
    // 所有的通知，在这个map里面
    private HashMap<String, NotificationInfo> notifyMap = new HashMap<>();

    /**
     * One NotificationGroup per package label. It is ordered by latest time, newest first, except
     * where restoreNotify or moveGroupToTop puts a group at the head.
     */
    private LinkedList<NotificationGroup> groups = new LinkedList<>();
    /**
     * One NotificationItem per notification key. insertEntrySorted keeps it newest first,
     * restoreNotify puts its item at the head, and loadFromCursor appends rows in cursor order.
     * Its size is the count shown in the summary notification.
     */
    private LinkedList<NotificationItem> entries = new LinkedList<>();

    /**
     * Maps a package name to its AppInfo, whose selected flag follows whether ":name:" appears in
     * the allowed-package string.
     */
    private HashMap<String, AppInfo> pkgMap = new HashMap<>();

    /**
     * addListener is synchronized, but removeListener, notifyListeners and notifyListenersChanged
     * touch this list without the engine lock.
     */
    private LinkedList<NotifyListener> listeners = new LinkedList<>();
    /**
     * True until loadFromDb first runs. It makes the stored rows load only once, and it holds back
     * the immediate onRefresh in addListener until then.
     */
    private boolean initialLoad = true;
    /**
     * Started by the constructor; its Looper thread runs loadFromDb when loadPkgs posts message 0.
     */
    private WorkerThread worker = new WorkerThread();

    /**
     * Stays null until loadPkgs finds installed packages; getPkgNames returns it as is, without a
     * copy.
     */
    private ArrayList<String> pkgNames;
    /**
     * Set true at construction; expandStatusBar acts only while it is true and clears it.
     */
    private boolean panelOpened;

    /**
     * Private: instances come only from getInstance or getController, which run it under the class
     * lock.
     */
    private NotifyBoxEngine() {
        worker.start();
        // loadPkgs posts to the worker's handler, which run() assigns; wait until it exists.
        while (worker.handler == null) {
            // Busy-waits by yielding; handler is volatile, so the assignment made in run() becomes
            // visible to this loop.
            Thread.yield();
        }
        panelOpened = true;
    }

    /**
     * Throws NullPointerException with a message when init has not stored a context yet.
     */
    private static void checkInit() {
        if (appContext == null) {
            throw new NullPointerException("NtMgrEngine must init in Application onCreate");
        }
    }

    /**
     * Guard used by methods that read pkgMap before they touch it.
     */
    private void checkPkgData() {
        if (pkgMap == null) {
            throw new NullPointerException("initPkgData must be called before you use it");
        }
    }

    /**
     * Null-safe: a null info gives a null key, which HashMap accepts as an ordinary key.
     */
    private String keyOf( NotificationInfo ni) {
        if (ni != null) {
            return ni.getUniqueKey();
        } else {
            return null;
        }
    }
    /**
     * A null application leaves any earlier context in place; the application context is stored
     * rather than the Application passed in.
     */
    public static void init(Application application) {
        if (application != null) {
            appContext = application.getApplicationContext();
        }
    }

    /**
     * Throws through checkInit when init has not run.
     */
    public static Context getContext() {
        checkInit();
        return appContext;
    }

    /**
     * Runs its own Looper. handler and looper are assigned inside run(); the engine's constructor
     * waits for handler. Message 0 runs loadFromDb on this thread; other messages are only
     * logged. loadFromDb and the methods that read or change the box are synchronized, so calls
     * from the main thread wait while the stored rows load.
     */
    class WorkerThread extends Thread{
        /**
         * Null until run() creates the Handler; the constructor spins on this field.
         */
        public volatile Handler handler;
        public  Looper looper;

        @Override
        public void run() {
            // Must come before the Handler is built, because the no-argument Handler constructor
            // binds to the calling thread's Looper and fails without one.
            Looper.prepare();
            looper =  Looper.myLooper();
            handler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch(msg.what){
                        case 0:{
                            // Runs on this worker thread, taking the engine's lock, so
                            // synchronized calls from other threads wait until the rows are in.
                            loadFromDb();
                            break;
                        }
                        default:{
                            Logger.verbose("thread receive the msg");
                            break;
                        }
                    }
                }
            };
            // Blocks here, dispatching messages to handleMessage until the Looper is quit.
            Looper.loop();
        }
    }

    /**
     * Double-checked creation on the class lock; callers get the same object as getController.
     */
    public static NotifyBase getInstance() {
        checkInit();
        if (INSTANCE == null) {
            synchronized (NotifyBoxEngine.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotifyBoxEngine();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Same lazy creation as getInstance, returning the shared instance as the controller
     * interface.
     */
    public static NotifyController getController() {
        checkInit();
        if (INSTANCE == null) {
            synchronized (NotifyBoxEngine.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NotifyBoxEngine();
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        checkInit();
        this.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        checkInit();
        return enabled;
    }

    @Override
    public synchronized boolean isKeyFree(String key) {
        checkInit();
        return !notifyMap.containsKey(key);
    }


    @Override
    public synchronized int addNotify(NotificationInfo nt){
        checkInit();
        notifyMap.put(keyOf(nt),nt);
        // Two separate NotificationItem objects are made, so entries and the group never share one
        // instance.
        insertEntrySorted(entries, new NotificationItem(nt.getUniqueKey(), nt.getPostTime()));
        int ret = addGroupEntry(nt.getPackageName(), new NotificationItem(nt.getUniqueKey(), nt.getPostTime()));

        // A new NotificationStore is built for each write.
        NotificationStore store=new NotificationStore(appContext);
        store.save(nt);

        return ret;
    }

    /**
     * Removes the first item with the same name, then puts item at the head whatever its time.
     * Example: names [b, a, c] with a inserted give [a, b, c].
     */
    private void insertEntryFirst(LinkedList<NotificationItem> items,
                                  NotificationItem item) {
        for(int idx=0;idx<items.size();idx++){
            if(items.get(idx).getName().equals(item.getName())){
                items.remove(idx);
                break;
            }
        }
        items.add(0, item);
    }

    /**
     * Inserts before the first item whose time is strictly smaller, so equal times go after the
     * items already there. Example: times [50, 40, 40, 30] with 40 inserted land at index 3; an
     * empty list, or one with no older item, takes it at the end.
     */
    private void insertEntrySorted(LinkedList<NotificationItem> items,
                             NotificationItem item) {
        boolean inserted = false;
        for (int i = 0; i < items.size(); i++) {
            NotificationItem current = items.get(i);
            if (current.getTime() < item.getTime()) {
                items.add(i, item);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            items.addLast(item);
        }
    }

    /**
     * Same placement rule as insertEntrySorted, keyed on each group's latest time; dismissNotify
     * uses it after a group's latest time drops.
     */
    private void insertGroup(NotificationGroup group) {
        boolean groupInserted = false;
        for (int i = 0; i < groups.size(); i++) {
            NotificationGroup g = groups.get(i);
            if (g.getLatestTime() < group.getLatestTime()) {
                groupInserted = true;
                groups.add(i, group);
                break;
            }

        }

        if (!groupInserted) {
            groups.addLast(group);
        }
    }

    /**
     * The group labelled pkg, or a new one when there is none, is put back at the head with entry
     * as its first item. An item with entry's key is replaced, and the group's latest time becomes
     * entry's time.
     */
    private void moveGroupToTop(String pkg, NotificationItem entry) {
        NotificationGroup group = null;
        for (int i = 0; i < groups.size(); i++) {
            NotificationGroup g = groups.get(i);

            if (g.getLabel().equals(pkg)) {
                group = groups.remove(i);
                break;
            }
        }

        // The group != null test skips this scan when no group had the label.
        for (int i = 0; group != null && i < group.items.size(); i++) {
            NotificationItem item = group.items.get(i);
            if (item.getName().equals(entry.getName())) {
                group.items.remove(i);
                break;
            }
        }
        if (group == null) {
            group = new NotificationGroup();
            group.setLabel(pkg);
        }
        group.setLatestTime(entry.getTime());
        group.items.add(0, entry);
        groups.add(0, group);
    }

    // returns 1 when an existing group was updated, 2 when a new group was created
    private int addGroupEntry(String pkg, NotificationItem item) {
        // groupInsertPos becomes the first group older than the item, and groupUpdatePos the group
        // labelled pkg.
        int groupInsertPos = -1;
        int groupUpdatePos = -1;
        for (int i = 0; i < groups.size(); i++) {
            NotificationGroup g = groups.get(i);
            // The == -1 test keeps the first older group found and ignores later ones.
            if (g.getLatestTime() < item.getTime() && groupInsertPos == -1) {
                groupInsertPos = i;
            }
            if (g.getLabel().equals(pkg)) {
                groupUpdatePos = i;
            }
            // Stops as soon as both positions are known; otherwise the loop scans every group.
            if (groupUpdatePos != -1 && groupInsertPos != -1) {
                break;
            }

        }

        int retCode = -1;
        if (groupUpdatePos != -1) {
            // No group is older than the item, so the item belongs no higher than its own group.
            // Example: A 50, C 30 and a new C item at 20 give insert -1, which becomes 1, and C
            // stays at 1.
            if (groupInsertPos == -1) {
                groupInsertPos = groupUpdatePos;
            }

            // Example: latest times A 50, B 40, C 30 and a new C item at 45 give insert 1 and
            // update 2, so C is taken out and put back at 1. An insert position after the group
            // means the group is already newer than the item, so it keeps its place.
            if (groupInsertPos > groupUpdatePos) {
                groupInsertPos = groupUpdatePos;
            }

            NotificationGroup group;
            // With equal positions the group is updated in place and never leaves the list.
            if (groupInsertPos == groupUpdatePos) {
                group = groups.get(groupInsertPos);
            } else {
                group = groups.remove(groupUpdatePos);
            }
            insertEntrySorted(group.items, item);
            // The head item is the newest after a sorted insert, so its time is the group's
            // latest.
            group.setLatestTime(group.items.get(0).getTime());
            if (groupInsertPos != groupUpdatePos) {
                // The insert position is smaller than the update position here, so removing the
                // group first leaves the insert index unchanged.
                groups.add(groupInsertPos, group);
            }

            retCode = 1;
        } else {
            // When no group is older, the new group goes last.
            if (groupInsertPos == -1) {
                // Appending uses the current size as the index.
                groupInsertPos = groups.size();
            }

            NotificationGroup group = new NotificationGroup();
            group.setLabel(pkg);
            group.setLatestTime(item.getTime());
            group.items.addLast(item);
            groups.add(groupInsertPos, group);

            retCode = 2;
        }
        return retCode;
    }

    @Override
    public ArrayList<String> getPkgNames() {
        checkInit();
        return pkgNames;
    }

    @Override
    public AppInfo getAppInfo(String pkg) {
        checkInit();
        checkPkgData();
        return !TextUtils.isEmpty(pkg) ? pkgMap.get(pkg) : null;
    }

    @Override
    public synchronized boolean setPkgEnabled(String pkg, boolean enabled) {
        checkInit();
        checkPkgData();

        boolean ret = enabled ? enablePkg(pkg) : disablePkg(pkg);
        if (enabled && ret) {
            removeNotifiesOfPkg(pkg);
            updateNotification();
        } else if(ret) {
            NotificationMonitor.requestRemoval(pkg);
        }
        return ret;
    }

    @Override
    public synchronized boolean setGroupEnabled(String pkg, boolean enabled) {
        checkInit();
        checkPkgData();

        boolean ret = enabled ? enablePkg(pkg) : disablePkg(pkg);
        if (enabled && ret) {
            applyGroupState(pkg, enabled);
        } else if(ret) {
            applyGroupState(pkg, enabled);
            NotificationMonitor.requestRemoval(pkg);
        }
        return ret;
    }

    /**
     * Sets every notification in pkg's group to the opposite of enabled. Enabling a package
     * therefore marks its notifications disabled, and removeNotifiesByPkgs later drops disabled
     * ones.
     */
    private void applyGroupState(String pkg, boolean enabled) {
        for (int i = 0; i < groups.size(); i++) {
            NotificationGroup group = groups.get(i);
            if(group.getLabel().equals(pkg)) {
                for (int j = 0; j < groups.get(i).items.size(); j++) {
                    NotificationItem item = groups.get(i).items.get(j);
                    NotificationInfo n = notifyMap.get(item.getName());
                    n.setEnabled(!enabled);
                }
                break;
            }
        }
    }

    /**
     * Each package is wrapped in colons and neighbours are separated by "::". Example: an empty
     * string gives "::b::", and "::a::" plus b gives "::a::b::". Returns true only when a new
     * string was saved.
     */
    private boolean enablePkg(String pkg) {
        boolean ret = false;
        if (!TextUtils.isEmpty(pkg)) {
            String old = AppUtils.getAllowedPackages(appContext);
            if (!TextUtils.isEmpty(old)) {
                // Already listed: nothing is written and the result stays false.
                if (!old.contains(":" + pkg + ":")) {
                    String updated = old + pkg + "::";
                    ret = AppUtils.setAllowedPackages(appContext, updated);
                }
            } else {
                ret =  AppUtils.setAllowedPackages(appContext, "::" + pkg + "::");
            }
            // pkgMap is only updated after the string was saved.
            if (ret) {
                updatePkg(pkg, true);
            }
        }
        return ret;
    }

    /**
     * Flips the flag of a known package. An unknown package is looked up through PackageManager
     * and added with its label; a failed lookup is printed and leaves the map unchanged.
     */
    private void updatePkg(String pkg, boolean selected) {
        if (pkgMap != null) {
            if (pkgMap.containsKey(pkg)) {
                pkgMap.get(pkg).setSelected(selected);
            } else {
                PackageManager pm = appContext.getPackageManager();
                if (pm != null) {
                    try {
                        ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                        if (ai != null) {
                            AppInfo info = new AppInfo(pkg,
                                    ai.loadLabel(pm).toString(), selected);
                            pkgMap.put(pkg, info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Removes every ":pkg:" occurrence. Example: "::a::b::" without b becomes "::a::", because the
     * colon shared with the neighbour survives. Returns false when the package was not listed or
     * the save failed.
     */
    private boolean disablePkg(String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            String old = AppUtils.getAllowedPackages(appContext);
            if (!TextUtils.isEmpty(old) && old
                    .contains(":" + pkg + ":")) {
                String updated = old.replace(":" + pkg + ":", "");
                boolean saved = AppUtils.setAllowedPackages(appContext, updated);
                if (saved) {
                    updatePkg(pkg, false);
                }
                return saved;
            }
        }
        return false;
    }

    @Override
    public synchronized boolean isPkgEnabled(String pkg) {
        checkInit();
        checkPkgData();
        boolean ret = false;
        if (pkgMap.containsKey(pkg)) {
            AppInfo info = pkgMap.get(pkg);
            ret =  info.isSelected();
        } else {
            updatePkg(pkg, false);
        }
        return ret;
    }

    @Override
    public synchronized void loadPkgs() {
        checkInit();
        // Fixed default package names. Each piece carries one colon on each side, with two at the
        // very start and end, so joined they form the "::"-separated string. Example: "::x:" +
        // ":y:" gives "::x::y:".
        String[] selectedList = new String[]{
                "::com.tencent.mm:",
                ":com.tencent.mobileqq:",
                ":com.immomo.momo:", // MoMo

                ":jp.naver.line.android:",// LINE
                ":com.kakao.talk:",// KaKao Talk
                ":com.facebook.orca:",    //FaceBook Message
                ":com.google.android.apps.messaging:",    //Message
                ":com.whatsapp:",//WhatsApp
                ":com.google.android.talk:",

                ":com.skype.raider:",   //Skype
                ":org.telegram.messenger:", //Telegram
                ":com.google.android.gm:",
                ":com.netease.mail:",
                ":com.netease.mobimail:",
                ":com.yahoo.mobile.client.android.mail:",
                ":com.outlook.Z7:",
                ":net.daum.android.solmail:",
                ":com.mailboxapp:",
                ":com.tencent.androidqqmail:",
                ":com.facebook.katana:",
                ":com.google.android.apps.plus:",
                ":com.tumblr:",
                ":com.twitter.android:",
                ":com.instagram.android:",
                ":com.snapchat.android:",
                ":com.linkedin.android::",
        };
        // Only while AppUtils reports that the guide is needed; otherwise the saved string is
        // kept.
        if (AppUtils.getNeedGuide(appContext)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < selectedList.length; i++) {
                sb.append(selectedList[i]);
            }
            String initlist = sb.toString();
            AppUtils.setAllowedPackages(appContext, initlist);
        }
        // Cleared before the rebuild, so packages no longer installed drop out.
        pkgMap.clear();
        String list = AppUtils.getAllowedPackages(appContext);
        PackageManager pm = appContext.getPackageManager();
        if (pm != null) {
            List<PackageInfo> pkgs = pm.getInstalledPackages(0);
            Logger.verbose("get pkgs " + pkgs.size());
            if (!AppUtils.isListEmpty(pkgs)) {
                // Replaced only when PackageManager returns packages; the capacity is the full
                // installed count.
                pkgNames = new ArrayList<>(pkgs.size());
                for (int i = 0; i < pkgs.size(); i++) {
                    ApplicationInfo ai = resolveAppInfo(pm, pkgs.get(i));
                    if (ai == null
                            || !AppUtils.isPackageAllowed(appContext, ai.packageName)) {
                        continue;
                    }
                    // 判断名字是不是自己
                    String pkgName = ai.packageName;
                    AppInfo appInfo = null;
                    if (!pkgName.equals(appContext.getPackageName())) {
                        pkgNames.add(pkgName);
                        AppIconCache.getInstance().getIcon(pkgName);
                        // The surrounding colons stop a name from matching inside a longer one,
                        // such as "a.b" inside ":a.bc:".
                        if (list.contains(":" + pkgName + ":")) {
                            appInfo = new AppInfo(pkgName,
                                    ai.loadLabel(pm).toString(),
                                    true);
                            pkgMap.put(pkgName, appInfo);
                        } else {
                            appInfo = new AppInfo(pkgName,
                                    ai.loadLabel(pm).toString(),
                                    false);
                            pkgMap.put(pkgName, appInfo);
                        }
                    }
                }
            }
        }

        // 执行初始化方法
        worker.handler.sendEmptyMessage(0);
    }

    /**
     * Prefers the ApplicationInfo already held by the PackageInfo, or else asks PackageManager.
     * Returns null for missing input or a failed lookup.
     */
    private ApplicationInfo resolveAppInfo(PackageManager pm, PackageInfo info) {
        ApplicationInfo ai = null;
        if (pm != null && info != null && !TextUtils.isEmpty(info.packageName)) {
            if (info.applicationInfo == null) {
                try {
                    ai = pm.getApplicationInfo(info.packageName, 0);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                ai = info.applicationInfo;
            }
        }
        return ai;
    }

    @Override
    public synchronized void removePkg(String pkg) {
        checkInit();
        if (pkgMap != null) {
            pkgMap.remove(pkg);
            pkgNames.remove(pkg);
            removeNotifiesOfPkg(pkg);
        }
    }

    @Override
    public void notifyListeners(String key, String pkg, int type) {
        for (int i = 0; i < listeners.size(); i++) {
            NotifyListener it =  listeners.get(i);
            if (it != null) {
                it.onItemUpdated(key, pkg, type);
            } else {
                listeners.remove(i);
                i--;
            }
        }
    }

    @Override
    public synchronized void addPkg(String pkg) {
        checkInit();
        String list = AppUtils.getAllowedPackages(appContext);
        PackageManager pm = appContext.getPackageManager();
        boolean selected = list.contains(":" + pkg + ":");
        if (pkgMap != null && pm != null) {
            try {
                List<PackageInfo> pkgs = pm.getInstalledPackages(0);
                ApplicationInfo ai = null;
                for(int i = 0;pkgs != null && i < pkgs.size();i++) {
                    if (pkgs.get(i).packageName.equals(pkg)) {
                        ai = resolveAppInfo(pm, pkgs.get(i));
                        break;
                    }
                }
                if (ai != null) {
                    AppInfo appInfo = new AppInfo(pkg,
                            ai.loadLabel(pm).toString(),
                            selected);
                    pkgMap.put(pkg, appInfo);
                    pkgNames.add(pkg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized NotificationInfo getNotify(String key) {
        checkInit();
        return notifyMap.size() > 0 ? notifyMap.get(key) : null;
    }

    @Override
    public synchronized void restoreNotify(NotificationInfo nt){
        checkInit();
        notifyMap.put(keyOf(nt),nt);
        insertEntryFirst(entries, new NotificationItem(nt.getUniqueKey(), nt.getPostTime()));
        moveGroupToTop(nt.getPackageName(), new NotificationItem(nt.getUniqueKey(), nt.getPostTime()));

        NotificationStore store=new NotificationStore(appContext);
        store.save(nt);
    }

    @Override
    public void removeListener(NotifyListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void addListener(NotifyListener listener) {
        if (listener != null) {
            listeners.addLast(listener);

            if (notifyMap.size() >= 0 && !initialLoad) {
                listener.onRefresh();
            }
        }
    }

    @Override
    public synchronized void dismissNotify(String key) {
        checkInit();
        int pkgCode = 0;
        String pkg = null;
        if (notifyMap.containsKey(key)) {
            NotificationInfo nt = notifyMap.get(key);
            pkg = nt.getPackageName();
            notifyMap.remove(key);

        }
        // entries and groups are searched only when the key was found in the map.
        if (!TextUtils.isEmpty(pkg)) {
            for (int idx=0;idx<entries.size();idx++) {
                if (entries.get(idx).getName().equals(key)) {
                    entries.remove(idx);
                    pkgCode++;
                }
                if (idx < groups.size()
                        && groups.get(idx).getLabel().equals(pkg)) {
                    for (int jdx=0; jdx<groups.get(idx).items.size();jdx++) {
                        NotificationItem item = groups.get(idx).items.get(jdx);
                        if (item.getName().equals(key)) {
                            // The group's only item is going, so the whole group is removed.
                            if(groups.get(idx).items.size() == 1) {
                                groups.remove(idx);
                                pkgCode++;
                                break;
                            }

                            NotificationItem it = groups.get(idx).items.remove(jdx);
                            pkgCode++;
                            // The removed item held the latest time, so the group is taken out,
                            // given the largest remaining time and put back by insertGroup.
                            // Example: items 50 and 30 lose 50, so the latest becomes 30 and the
                            // group moves below groups newer than 30.
                            if (it.getTime() == groups.get(idx).getLatestTime()) {
                                NotificationGroup group = groups.remove(idx);
                                // Starting at -1 lets any real post time replace it.
                                group.setLatestTime(-1L);
                                for (int kdx = 0; kdx < group.items.size(); kdx++) {
                                    if (group.items.get(kdx).getTime()
                                            > group.getLatestTime()) {
                                        group.setLatestTime(
                                                group.items.get(kdx).getTime());
                                    }
                                }
                                insertGroup(group);
                            }
                            break;
                        }
                    }
                }
                if (pkgCode > 1) {
                    break;
                }
            }
        }

        NotificationStore store=new NotificationStore(appContext);
        store.deleteByMapKey(key);

        updateNotification();
    }

    @Override
    public synchronized boolean clickNotify(String key) {
        NotificationInfo ni = notifyMap.get(key);
        if (ni != null) {
            PendingIntent intent = ni.getContentIntent();
            if (intent == null) {
                intent = AppUtils.
                        createLaunchPendingIntent(appContext, ni.getPackageName());
            }
            if (intent != null) {
                try {
                    intent.send();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        dismissNotify(key);
        return true;
    }

    @Override
    public NotificationInfo parseNotification(StatusBarNotification sbn){
        NotificationInfo result=null;

        boolean isReal=false;

        final String pkg = sbn.getPackageName();
        Notification notification = sbn.getNotification();
        // Title and text may be styled char sequences, which getString would give as null.
        String subject = Objects.toString(notification.extras
                .getCharSequence(Notification.EXTRA_TITLE), null);
        String message = Objects.toString(notification.extras
                .getCharSequence(Notification.EXTRA_TEXT), null);
        final RemoteViews contentView = notification.contentView;

        // do { } while(false) lets each test break straight to building the result.
        do {
            if(TextUtils.isEmpty(pkg)) {
                break;
            }
            if(sbn.isOngoing()) {
                break;
            }
            if (!AppUtils.isPackageAllowed(appContext, pkg) || isPkgEnabled(pkg)) {
                break;
            }

            if(!TextUtils.isEmpty(subject) || !TextUtils.isEmpty(message)) {
                // The || short-circuits, so getKey is called only above KITKAT_WATCH.
                isReal = Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH
                        || !TextUtils.isEmpty(sbn.getKey());
                break;
            }

            if(contentView == null) {
                break;
            }

            // neither title nor text in extras: read the texts set on the RemoteViews
            try {
                Class cls = Class.forName("android.widget.RemoteViews");
                // mActions is a private field of RemoteViews. The two branches below cover it
                // being a CopyOnWriteArrayList or an ArrayList.
                Field field = cls.getDeclaredField("mActions");
                field.setAccessible(true);
                if (field.get(contentView) instanceof CopyOnWriteArrayList) {
                    CopyOnWriteArrayList list = (CopyOnWriteArrayList) field
                            .get(contentView);
                    for (int i = 0; i < list.size(); i++) {
                        try {
                            // Each action is read as a ReflectionAction; an action of another
                            // class throws on the field read, is caught here, and the loop moves
                            // on.
                            Class viewclass = Class.forName(
                                    "android.widget.RemoteViews$ReflectionAction");
                            Field method = viewclass
                                    .getDeclaredField("methodName");
                            method.setAccessible(true);
                            String name = (String) method
                                    .get(list.get(i));
                            if (name.equals("setText")) {
                                Field value = viewclass
                                        .getDeclaredField("value");
                                value.setAccessible(true);
                                String s = value.get(list.get(i))
                                        .toString();
                                if (!TextUtils.isEmpty(s)) {
                                    // The first text becomes the subject. The second splits with
                                    // the first: the shorter becomes the subject and the longer
                                    // the message. Later texts shorter than the message but at
                                    // least as long as the subject replace the subject, and others
                                    // replace the message. Example: "Alice", "Hi", "See you at
                                    // noon" end as subject "Hi" and message "See you at noon".
                                    if (TextUtils.isEmpty(subject)) {
                                        subject = s;
                                    } else if (TextUtils.isEmpty(message)) {
                                        if (subject.length() > s.length()) {
                                            String temp = subject;
                                            subject = s;
                                            s = temp;
                                        }
                                        message = s;
                                    } else if (s.length() < message
                                            .length()) {
                                        if (s.length() >= subject.length()) {
                                            subject = s;
                                        }
                                    } else {
                                        message = s;
                                    }

                                }
                            }

                        }  catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Same text merging as above, for an ArrayList of actions.
                    ArrayList list = (ArrayList) field
                            .get(contentView);
                    for (int i = 0; i < list.size(); i++) {
                        try {
                            Class viewclass = Class.forName(
                                    "android.widget.RemoteViews$ReflectionAction");
                            Field method = viewclass
                                    .getDeclaredField("methodName");
                            method.setAccessible(true);
                            String name = (String) method
                                    .get(list.get(i));
                            if (name.equals("setText")) {
                                Field value = viewclass
                                        .getDeclaredField("value");
                                value.setAccessible(true);
                                String s = value.get(list.get(i))
                                        .toString();
                                if (!TextUtils.isEmpty(s)) {
                                    if (TextUtils.isEmpty(subject)) {
                                        subject = s;
                                    } else if (TextUtils.isEmpty(message)) {
                                        if (subject.length() > s.length()) {
                                            String temp = subject;
                                            subject = s;
                                            s = temp;
                                        }
                                        message = s;
                                    } else if (s.length() < message
                                            .length()) {
                                        if (s.length() >= subject.length()) {
                                            subject = s;
                                        }
                                    } else {
                                        message = s;
                                    }

                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only accepted when both a subject and a message came out of the views.
            isReal = !TextUtils.isEmpty(subject) && !TextUtils.isEmpty(message);
        } while(false);

        if(isReal){
            // The NotificationInfo built from sbn gets the title and text found above.
            result = new NotificationInfo(sbn);
            result.setTitle(subject);
            result.setText(message);
        }

        return result;
    }

    @Override
    public synchronized int getCount() {
        checkInit();
        return notifyMap.size();
    }

    @Override
    public synchronized void updateNotification(){
        checkInit();

        // Eleven icon slots: groups past the eleventh are not shown, and unused slots are cleared.
        int[] iconViews={
                R.id.img1,
                R.id.img2,
                R.id.img3,
                R.id.img4,
                R.id.img5,
                R.id.img6,
                R.id.img7,
                R.id.img8,
                R.id.img9,
                R.id.img10,
                R.id.img11
        };

        // group : 分组 entry： 每个条目
        //notificationgroup-》组的包名，时间，条目
        //notificationentry->NotificationInfo

        //entry的依据是key， group已经分好了

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        builder.setSmallIcon(R.drawable.ic_lancher_small);
        builder.setOngoing(true);
        builder.setPriority(Notification.PRIORITY_MIN);
        Intent intent = new Intent(appContext, AutoStartReceiver.class);
        // The extra carries the integer resource id of app_name, not its text.
        intent.putExtra("notify_id", R.string.app_name);
        intent.setAction("android.tcl.receiver.notification");
        // The request code comes from uptimeMillis, so each rebuild asks for a PendingIntent with
        // its own code.
        builder.setContentIntent(PendingIntent.getBroadcast(appContext,
                (int) SystemClock.uptimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        Notification noti;
        if (entries.size() != 0) {
            RemoteViews views = new RemoteViews(appContext.getPackageName(),
                    R.layout.notification_layout);
            for (int slot = 0; slot < iconViews.length; slot++) {
                if (slot < groups.size()) {
                    Bitmap bmp = null;
                    try {
                        Drawable drawable = AppIconCache.
                                getInstance().getIcon(groups.get(slot).getLabel());
                        // A BitmapDrawable gives its bitmap directly. A VectorDrawable is drawn
                        // onto a new ARGB bitmap at its intrinsic size, or 1x1 when it has none.
                        // Any other drawable, or an exception, falls back to the "defaultIcon"
                        // entry.
                        if (drawable instanceof BitmapDrawable) {
                             bmp = ((BitmapDrawable) drawable).getBitmap();
                        } else if (Build.VERSION.SDK_INT >=
                                Build.VERSION_CODES.LOLLIPOP
                                && drawable instanceof VectorDrawable) {
                            // vector to bitmap workaround
                            VectorDrawable vd = (VectorDrawable) drawable;
                            bmp = (vd.getIntrinsicHeight() > 0
                                    && vd.getIntrinsicWidth() > 0) ?
                                    Bitmap.createBitmap(vd.getIntrinsicWidth(),
                                            vd.getIntrinsicHeight(),
                                            Bitmap.Config.ARGB_8888) :
                                    Bitmap.createBitmap(1, 1,
                                            Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bmp);
                            vd.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            vd.draw(canvas);
                        } else {
                            bmp = ((BitmapDrawable) AppIconCache.getInstance()
                                    .getIcon("defaultIcon")).getBitmap();
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        bmp = ((BitmapDrawable) AppIconCache.getInstance()
                                .getIcon("defaultIcon")).getBitmap();
                    }
                    views.setImageViewBitmap(iconViews[slot], bmp);
                } else {
                    views.setImageViewBitmap(iconViews[slot], null);
                }
            }

            // "Notify Box manage " is 18 characters, so the count starts at index 18. Example:
            // count "7" gives style 0 on 0–18, style 1 on 18–19 and style 0 on " items".
            String count = String.valueOf(entries.size());
            String content = "Notify Box manage " + count + " items";
            SpannableString ss = new SpannableString(content);
            ss.setSpan(new TextAppearanceSpan(appContext,
                    R.style.textStyle0), 0, 18,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new TextAppearanceSpan(appContext,
                    R.style.textStyle1), 18, 18 + count.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new TextAppearanceSpan(appContext,
                            R.style.textStyle0), 18 + count.length(),
                    content.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            views.setTextViewText(R.id.noti_count, ss);
            // The head of entries supplies the time shown.
            views.setTextViewText(R.id.noti_time,
                    AppUtils.formatRelativeTime(appContext,entries.get(0).getTime()));
            noti = builder.build();
            noti.contentView = views;
        } else {
            RemoteViews views = new RemoteViews(appContext.getPackageName(),
                    R.layout.noti_empty_layout);
            noti = builder.build();
            noti.contentView = views;
        }
        NotificationMonitor.updateForeground(true, noti);
    }

    @Override
    public void expandStatusBar(int type) {
        // only the first call opens or closes the panel
        if (panelOpened) {
            // Cleared before the attempt, so a failed attempt is not retried.
            panelOpened = false;
            int SDKVersion = Build.VERSION.SDK_INT;
            // 展开通知栏
            Class<?> statusBarManager;
            try {
                Object service = appContext.getSystemService("statusbar");
                statusBarManager = Class.forName("android.app.StatusBarManager");
                Method method = null;
                if (service != null) {
                    if (SDKVersion <= Build.VERSION_CODES.JELLY_BEAN) {
                         method = statusBarManager.getMethod("expand");
                    } else {
                        if (type == 1) {
                            method = statusBarManager.getMethod(
                                    "expandNotificationsPanel");
                        } else if (type == 0) {
                            method = statusBarManager.getMethod("collapsePanels");
                        }
                    }
                    method.setAccessible(true);
                    method.invoke(service);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Loads each stored row once, guarded by initialLoad, and closes the cursor afterwards. It
     * runs on the worker after loadPkgs has rebuilt pkgMap, which loadFromCursor checks rows
     * against.
     */
    public synchronized void loadFromDb(){
        checkInit();
        checkPkgData();
        if (initialLoad) {
            initialLoad = false;
        } else {
            return;
        }

        NotificationStore store=new NotificationStore(appContext);
        Cursor c=store.queryAll();
        // A null or empty cursor loads nothing.
        if((c != null && c.moveToFirst())){
            // The first row is read after moveToFirst, then moveToNext reads the rest.
            NotificationInfo ni = new NotificationInfo();
            loadFromCursor(ni, c);
            while(c.moveToNext()){
                ni=new NotificationInfo();
                loadFromCursor(ni, c);
            }
        }

        if (c != null && !c.isClosed()) c.close();
    }

    /**
     * Rows whose package is not in pkgMap, or has no launch intent, are deleted from the store by
     * the key pkg + ":" + id, e.g. "a.b:7". Other rows fill ni, go into the map, are appended to
     * entries in cursor order and are placed into their group by time.
     */
    private void loadFromCursor(NotificationInfo ni, Cursor c) {
        String pkg=c.getString(c.getColumnIndex("nt_pkgName"));
        if(!pkgMap.containsKey(pkg) || AppUtils.createLaunchPendingIntent(appContext, pkg) == null){
            int id=c.getInt(c.getColumnIndex("nt_id"));
            NotificationStore store=new NotificationStore(appContext);
            store.deleteByMapKey(pkg + ":" + id);
        } else {
            ni.setId(c.getInt(c.getColumnIndex("nt_id")));
            ni.setPackageName(c.getString(c.getColumnIndex("nt_pkgName")));
            ni.setTitle(c.getString(c.getColumnIndex("nt_title")));
            ni.setText(c.getString(c.getColumnIndex("nt_text")));
            ni.setPostTime(c.getLong(c.getColumnIndex("nt_posttime")));
            ni.setTag(c.getString(c.getColumnIndex("nt_tag")));
            ni.setKey(c.getString(c.getColumnIndex("nt_key")));
            notifyMap.put(ni.getUniqueKey(),ni);
            entries.addLast(
                    new NotificationItem(ni.getUniqueKey(), ni.getPostTime()));
            addGroupEntry(ni.getPackageName(),
                    new NotificationItem(ni.getUniqueKey(),
                            ni.getPostTime()));
        }
    }


    @Override
    public void notifyListenersChanged() {
        for (int idx=0; listeners != null && idx < listeners.size(); idx++) {
            listeners.get(idx).onRefresh();
        }
    }

    @Override
    public synchronized LinkedList<NotificationGroup> getGroups(){
        checkInit();
        LinkedList<NotificationGroup> list = new LinkedList<>();
        if (AppUtils.isListEmpty(groups)) {
        } else {
            for (int i = 0; i < groups.size(); i++) {
               list.addLast(new NotificationGroup(groups.get(i)));
            }
        }
        return list;
    }

    @Override
    public synchronized LinkedList<NotificationBucket> getDateGroups() {
        checkInit();
        LinkedList<NotificationBucket> list = new LinkedList<>();
        if (AppUtils.isListEmpty(entries)) {
        } else {
            NotificationBucket bucket = new NotificationBucket();
            int cursor = 0;
            // One reused Date holds each item's time for the day comparison.
            Date current = new Date(0L);
            Date header = null;
            while(cursor < entries.size()) {
                NotificationItem item = new NotificationItem(
                        entries.get(cursor));
                if (header == null) {
                    header = new Date(item.getTime());
                    bucket.setTimestamp(item.getTime());
                }
                current.setTime(item.getTime());
                if (!AppUtils.isSameDay(header, current)) {
                    list.add(bucket);
                    // The header moves to the item that opened the new day.
                    header.setTime(item.getTime());
                    bucket = new NotificationBucket();
                    bucket.setTimestamp(item.getTime());
                }

                bucket.getItems().add(item);

                cursor ++;
            }
            list.add(bucket);
        }
        return list;
    }

    @Override
    public synchronized void clearAll() {
        checkInit();
        notifyMap.clear();
        groups.clear();
        entries.clear();
        NotificationStore store = new NotificationStore(appContext);
        store.deleteAll();
        updateNotification();
    }

    @Override
    public void setNotifyBoxEnabled(boolean enabled) {
        checkInit();
        AppUtils.setLocalNtFlag(appContext, enabled);
        if (!enabled) {
            NotificationMonitor.updateForeground(false, null);
        }
        updateNotification();
    }

    /**
     * The apps whose notifications the box holds back: those not selected in the allowed list.
     */
    @Override
    public ArrayList<AppInfo> getBlockedApps() {
        checkInit();
        ArrayList<AppInfo> blocked = new ArrayList<>();
        for (AppInfo info : pkgMap.values()) {
            if (!info.isSelected()) {
                blocked.add(info);
            }
        }
        return blocked;
    }

    @Override
    public synchronized void removeNotifiesOfPkg(String pkg) {
        checkInit();
        LinkedList<NotificationItem> items = null;
        for (int idx=0;idx<groups.size();idx++) {
            if (groups.get(idx).getLabel().equals(pkg)) {
                items = groups.get(idx).items;
                groups.remove(idx);
                break;
            }
        }
        if (!AppUtils.isListEmpty(items)) {
            for (int idx = 0;idx<entries.size();idx++) {
                for (int jdx = 0; jdx < items.size(); jdx++) {
                    if (entries.get(idx).getName()
                            .equals(items.get(jdx).getName())) {
                        notifyMap.remove(items.get(jdx).getName());
                        entries.remove(idx);
                        items.remove(jdx);
                        idx--;
                        break;
                    }
                }
            }
        }
        NotificationStore store = new NotificationStore(appContext);
        store.deleteByPackage(pkg);
        updateNotification();
    }

    @Override
    public synchronized void removeNotifiesByPkgs(ArrayList<String> blackList) {
        checkInit();
        checkPkgData();

        int groupIdx = 0;
        for (int i = 0; i < entries.size(); i++) {
            // An empty list ends the walk at once, leaving the box unchanged.
            if (AppUtils.isListEmpty(blackList)) {
                break;
            }

            if (!notifyMap.get(entries.get(i).getName()).isEnabled()) {
                notifyMap.remove(entries.get(i).getName());
                entries.remove(i);
                // Steps back so the entry that shifted into index i is checked next.
                i--;
            }
            if (groupIdx < groups.size()
                    && !AppUtils.isListEmpty(blackList)
                    && blackList.contains(groups.get(groupIdx).getLabel())) {
                groups.remove(groupIdx);
                // Steps back after a removal so the next pass checks the group that moved into the
                // same index.
                groupIdx--;
            }
            groupIdx++;
        }
        NotificationStore store = new NotificationStore(appContext);
        for (String pkg : blackList) {
            store.deleteByPackage(pkg);
        }
        updateNotification();
    }
}
