/*
 * Static helpers, most of them thin reads and writes of SharedPreferences. The "global_setting"
 * file holds guide, tip, sort, update-dialog, download and local-notification values, while
 * "nt_pkg_list" holds the allowed-package string. Other helpers check whether this package is an
 * enabled notification listener, decide which packages count as allowed, build launch
 * PendingIntents and format timestamps relative to today. showPermitWindow and
 * openNotificationList share the static permitWindowShown flag, so the list opens only after the
 * permit window was shown, and only once per showing. Most accessors return a default or do
 * nothing for a null context; the sort-style and tip accessors and restartApp expect a non-null
 * one.
 */
package com.zalvilor.notifybox.common.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.zalvilor.notifybox.R;
import com.zalvilor.notifybox.activity.NotificationListActivity;
import com.zalvilor.notifybox.common.view.PermitWindowManager;
import com.zalvilor.notifybox.core.NotifyBoxEngine;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AppUtils {

    /**
     * Set by showPermitWindow and cleared by openNotificationList; being static, it is shared by
     * every caller in the process and lost when the process ends.
     */
    private static boolean permitWindowShown = false;

    /**
     * Reads the secure setting that lists enabled notification listeners as colon-separated
     * flattened component names, and returns true if any entry belongs to this app's package,
     * whatever its component class.
     */
    public static boolean isNotificationListenerEnabled(Context context) {
        boolean result = false;
        if (context != null) {
            String pkgName = context.getPackageName();
            final String flat = Settings.Secure.getString(context.getContentResolver(),
                    "enabled_notification_listeners");
            // An unset or empty setting leaves the result false.
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (int i = 0; i < names.length; i++) {
                    final ComponentName cn = ComponentName
                            .unflattenFromString(names[i]);
                    // Entries that unflattenFromString cannot parse come back as null and are
                    // skipped.
                    if (cn != null) {
                        if (pkgName.equals(cn.getPackageName())) {
                            result = true;
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * Defaults to true both for a null context and when "need_guide" was never written, so the
     * guide counts as needed until setNeedGuide stores false.
     */
    public static boolean getNeedGuide(Context context) {
        boolean needGuide = true;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            needGuide = pres.getBoolean("need_guide", true);
        }
        return needGuide;
    }

    /**
     * commit() writes synchronously and its boolean is returned, so false means either a null
     * context or a failed write.
     */
    public static boolean setNeedGuide(Context context, boolean guide) {
        boolean result = false;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putBoolean("need_guide", guide);
            result = editor.commit();
        }
        return result;
    }

    /**
     * Marks the permit window as shown before anything else, so openNotificationList acts on its
     * next call even if the overlay below fails to appear.
     */
    public static void showPermitWindow(Context context) {
        if (context != null) {
            permitWindowShown = true;

            Logger.errorTrace(" showPermitWindow ");


            // Any exception from showing the overlay is only printed, so the settings screen still
            // opens.
            try {
                PermitWindowManager.getInstance(context).show();
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Opens the system notification-access settings; the flags keep that screen out of
            // recents and skip its transition animation.
            Intent mIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(mIntent);
        }


    }

    /**
     * Does nothing unless showPermitWindow ran since the last call. Otherwise it refreshes
     * notifications through the engine controller, clears the flag, starts
     * NotificationListActivity and asks the controller to expand the status bar.
     */
    public static void openNotificationList(Context context) {
        if (context != null && permitWindowShown) {
            NotifyBoxEngine.getController().updateNotification();

            // Clearing the flag here makes a second call before the next showPermitWindow a no-op.
            permitWindowShown = false;
            Intent mIntent = new Intent(context, NotificationListActivity.class);
            // NEW_TASK lets a non-activity context start the list, and CLEAR_TOP finishes
            // activities above an existing instance instead of stacking another.
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
            NotifyBoxEngine.getController().expandStatusBar(1);
        }
    }


    /**
     * Returns null for a null context and the empty string when nothing was saved yet; the format
     * of the string is whatever setAllowedPackages was given.
     */
    public static String getAllowedPackages(Context context) {
        String result = null;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("nt_pkg_list", Context.MODE_PRIVATE);
            result = pres.getString("nt_allow_pkgs", "");
        }
        return result;
    }

    /**
     * Same commit-and-return pattern as setNeedGuide; getLocalNtFlag reads the value back with
     * true as its default.
     */
    public static boolean setLocalNtFlag(Context context, boolean flag) {
        boolean result = false;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putBoolean("local_nt_flag", flag);
            result = editor.commit();
        }
        return result;

    }

    public static boolean getLocalNtFlag(Context context) {
        boolean result = true;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getBoolean("local_nt_flag", true);
        }
        return result;
    }

    /**
     * A null packages string is refused: the method returns false without touching the stored
     * value.
     */
    public static boolean setAllowedPackages(Context context, String packages) {
        boolean result = false;
        if (context != null && packages != null) {
            SharedPreferences pres = context.getSharedPreferences("nt_pkg_list", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putString("nt_allow_pkgs", packages);
            result = editor.commit();
        }
        return result;
    }


    /**
     * Returns true for three hard-coded system packages. Any other installed package is allowed
     * unless it is a system app with no launch intent. Null or empty names, a null context and
     * packages the PackageManager cannot find all give false.
     */
    public static boolean isPackageAllowed(Context context, String pkg) {
        boolean result = false;
        if (context != null && !TextUtils.isEmpty(pkg)) {

            if (pkg.equals("android") || pkg.equals("com.android.systemui") || pkg.equals("com.xiaomi.xmsf")) {
                result = true;
            } else {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    try {
                        // getApplicationInfo throws for packages that are not installed; the catch
                        // below turns that into false.
                        ApplicationInfo app = packageManager.getApplicationInfo(pkg, 0);
                        if (app != null) {
                            // system apps without a launcher entry are not allowed
                            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0 && packageManager.getLaunchIntentForPackage(pkg) == null) {
                                result = false;
                            } else {
                                // Example: a user-installed app is allowed whether or not it has a
                                // launcher entry, since only the FLAG_SYSTEM case looks at the
                                // launch intent.
                                result = true;
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return result;
    }

    /**
     * Takes a raw List so any element type can be passed; null and size zero both count as empty.
     */
    public static boolean isListEmpty(List mList) {
        if (mList == null || mList.size() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the context is null or the package has no launch intent, so callers must
     * handle a missing PendingIntent.
     */
    public static PendingIntent createLaunchPendingIntent(Context context, String pkg) {
        PendingIntent pIntent = null;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                Intent appIntent = packageManager.getLaunchIntentForPackage(pkg);
                if (appIntent != null) {
                    appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // Using uptime as the request code gives each call a distinct PendingIntent
                    // instead of updating one from an earlier call; the int cast truncates the
                    // millisecond count.
                    pIntent = PendingIntent.getActivity(context, (int) SystemClock.uptimeMillis(), appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        }
        return pIntent;
    }

    /**
     * Formats the age of a timestamp. An hour or more ago gives the clock time as HH:mm. A minute
     * or less, including future times where the difference is negative, gives the time_format
     * string with 1. Anything in between gives it with a minute count in steps of five.
     */
    public static String formatRelativeTime(Context context, long when) {
        final long timeDiff = System.currentTimeMillis() - when;
        String formatTime = "";
        if (timeDiff >= DateUtils.HOUR_IN_MILLIS) {
            // SimpleDateFormat uses the default locale and time zone, so the same timestamp can
            // show different clock times on different devices.
            formatTime = new SimpleDateFormat("HH:mm").format(new Date(when));
        } else {
            if (timeDiff <= 60 * 1000) {
                formatTime = String.format(context.getString(R.string.time_format), 1);
            } else {
                // minutes rounded up to the next multiple of five
                long min = timeDiff / 1000 / 60;
                // Example: 12 minutes gives 12/5+1 = 3, shown as 15; exactly 10 minutes gives
                // 10/5+1 = 3, also 15; and 61 seconds gives 1 minute, 0+1 = 1, shown as 5.
                long times = min / 5 + 1;
                formatTime = String.format(context.getString(R.string.time_format), times * 5);
            }
        }
        return formatTime;
    }

    /**
     * Today's timestamps go through formatRelativeTime, yesterday's become the literal
     * "Yesterday", and older ones are shown as yy/MM/dd.
     */
    public static String formatRelativeDate(Context context, long when) {
        String formatTime = "";
        if (AppUtils.isSameDay(new Date(System.currentTimeMillis()), new Date(when))) {
            formatTime = formatRelativeTime(context, when);
        } else {
            // Adding one day and comparing with today detects yesterday: a time at 23:00 yesterday
            // becomes 23:00 today.
            if (AppUtils.isSameDay(new Date(System.currentTimeMillis()), new Date(when + DateUtils.DAY_IN_MILLIS))) {
                formatTime = "Yesterday";
            } else {
                formatTime = new SimpleDateFormat("yy/MM/dd").format(new Date(when));
            }
        }
        return formatTime;
    }

    /**
     * Same day classification as formatRelativeDate, except that today yields the literal "Today"
     * rather than a relative time.
     */
    public static String formatDateLabel(Context context, long when) {
        String formatTime = "";
        if (AppUtils.isSameDay(new Date(System.currentTimeMillis()), new Date(when))) {
            formatTime = "Today";
        } else {
            if (AppUtils.isSameDay(new Date(System.currentTimeMillis()), new Date(when + DateUtils.DAY_IN_MILLIS))) {
                formatTime = "Yesterday";
            } else {
                formatTime = new SimpleDateFormat("yy/MM/dd").format(new Date(when));
            }
        }
        return formatTime;
    }

    /**
     * Compares year, month and day of month through the deprecated Date getters, which work in the
     * default time zone; the time of day is ignored.
     */
    public static boolean isSameDay(Date date1, Date date2) {
        return date1.getYear() == date2.getYear() && date1.getMonth() == date2.getMonth() && date1.getDate() == date2.getDate();
    }

    // disables and re-enables the own package
    public static void restartApp(Context context){
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive through both state changes, and the enable
        // call comes last, so the package ends up enabled.
        pm.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        pm.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
    




    /**
     * Unlike the boolean setters, this and the int, long and string setters below ignore
     * commit()'s result and only log when the context is null.
     */
    public static void setLastUpdateVersion(Context context, int version) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putInt("last_update_version", version);
            editor.commit();
        } else {
            Logger.errorTrace("setLastUpdateVersion  mContext = null");
        }
    }

   /**
    * Defaults to 0 both for a null context and when no version was stored.
    */
   public static int getLastUpdateVersion(Context context) {
        int result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getInt("last_update_version", 0);
        }
        return result;
    }


    /**
     * The update-dialog count and date getters and the download-id getter below also default to 0,
     * whether the key is unset or the context is null.
     */
    public static int getShowUpdateDialogTimes(Context context) {
        int result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getInt("show_update_dialog_times", 0);
        }
        return result;
    }

    public static void setShowUpdateDialogTimes(Context context, int times) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putInt("show_update_dialog_times", times);
            editor.commit();
        } else {
            Logger.errorTrace("setShowUpdateDialogTimes  mContext = null");
        }
    }

    public static long getShowUpdateDialogDate(Context context) {
        long result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getLong("show_update_dialog_date", 0);
        }
        return result;
    }



    public static void setShowUpdateDialogDate(Context context, long date) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putLong("show_update_dialog_date", date);
            editor.commit();
        } else {
            Logger.errorTrace("setShowUpdateDialogDate  mContext = null");
        }
    }

    public static void setDownloadId(Context context, long id) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putLong("download_id", id);
            editor.commit();
        } else {
            Logger.errorTrace("setShowUpdateDialogDate  mContext = null");
        }
    }

    public static long getDownloadId(Context context) {
        long result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getLong("download_id", 0);
        }
        return result;
    }

    public static void setSendLocalNtTimes(Context context, String time) {
            if (context != null) {
                SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pres.edit();
                editor.putString("send_local_Nt_times", time);
                editor.commit();
            } else {
                Logger.errorTrace("setSendLocalNtTimes  mContext = null");
            }
    }

    /**
     * Starts from the empty string for a null context, but an unset key returns null because null
     * is the getString default, so callers must handle both.
     */
    public static String getSendLocalNtTimes(Context context) {
        String result = "";
                if (context != null) {
                    SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
                    result = pres.getString("send_local_Nt_times", null);
                }
       return result;
    }

    /**
     * The id, last-time and count pairs below follow the same pattern, each getter defaulting to
     * 0.
     */
    public static void setSendLocalNtId(Context context, int id) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putInt("send_local_Nt_id", id);
            editor.commit();
        } else {
            Logger.errorTrace("setSendLocalNtTimes  mContext = null");
        }
    }

    public static int getSendLocalNtId(Context context) {
        int result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getInt("send_local_Nt_id", 0);
        }
        return result;
    }

    public static void setSendLocalNtLastTime(Context context, long times) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putLong("send_local_Nt_last_time", times);
            editor.commit();
        } else {
            Logger.errorTrace("setSendLocalNtTimes  mContext = null");
        }
    }

    public static long getSendLocalNtLastTime(Context context) {
        long result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getLong("send_local_Nt_last_time", 0);
        }
        return result;
    }

    public static void setSendLocalNtCount(Context context, int count) {
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            editor.putInt("send_local_Nt_count", count);
            editor.commit();
        } else {
            Logger.errorTrace("setSendLocalNtTimes  mContext = null");
        }
    }

    public static int getSendLocalNtCount(Context context) {
        int result = 0;
        if (context != null) {
            SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
            result = pres.getInt("send_local_Nt_count", 0);
        }
        return result;
    }

    /**
     * These four sort-style and tip accessors have no null check, so the context must be non-null;
     * sort_style defaults to false.
     */
    public static boolean getSortStyle(Context context) {
        SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
        return pres.getBoolean("sort_style", false);
    }

    public static void setSortStyle(Context context, boolean sort) {
        SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
        // commit() runs synchronously on the calling thread and its result is dropped.
        pres.edit().putBoolean("sort_style", sort).commit();
    }

    /**
     * Tips show by default until hideTips stores false; no method here sets them back to true.
     */
    public static boolean getShowTips(Context context) {
        SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
        return pres.getBoolean("show_tips", true);
    }

    public static void hideTips(Context context) {
        SharedPreferences pres = context.getSharedPreferences("global_setting", Context.MODE_PRIVATE);
        pres.edit().putBoolean("show_tips", false).commit();
    }


}
