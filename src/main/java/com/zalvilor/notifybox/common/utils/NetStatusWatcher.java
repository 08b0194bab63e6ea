/*
 * Broadcast receiver that classifies the current connection and passes the result to listeners
 * kept in a static list. Listeners register through addNetStatusListener and receive
 * onNetworkChanged with the NetworkType computed for each broadcast. The list is shared by all
 * receiver instances in the process. detectNetworkType maps the active network to no connection,
 * Wi-Fi, a mobile generation chosen by radio subtype, or unknown, and can also be called directly
 * without any broadcast.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class NetStatusWatcher extends BroadcastReceiver {
    public static enum NetworkType {
        _NONE, _UNKNOWN, _WIFI, _2G, _3G,_4G;

        /**
         * Constant names carry a leading underscore because Java identifiers cannot start with a
         * digit; the substring drops it, so _2G displays as "2G" and _WIFI as "WIFI".
         */
        public String getDisplayName() {
            String str = this.name();
            return str.substring(1, str.length());
        }
    }

    public interface NetStatusListener {
        public void onNetworkChanged(NetworkType networkType);
    }
    /**
     * An unsynchronized ArrayList that allows duplicates: a listener added twice is called twice
     * per broadcast and needs two removals.
     */
    private static List<NetStatusListener> listeners = new ArrayList<NetStatusListener>();

    public static void addNetStatusListener(NetStatusListener listener) {
        listeners.add(listener);
    }

    public static void removeNetStatusListener(NetStatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkType netType = currentNetworkType(context);
        // A listener must not add or remove listeners from inside onNetworkChanged, since changing
        // the ArrayList during this for-each makes the iterator throw
        // ConcurrentModificationException.
        for (NetStatusListener listener : listeners) {
            listener.onNetworkChanged(netType);
        }
    }

    public static NetworkType currentNetworkType(Context context) {
            return detectNetworkType(context);
    }

    public static NetworkType detectNetworkType(Context context) {
        // Starts as _NONE and stays there when there is no active network, or when it is neither
        // connected nor connecting.
        NetworkType networkType = NetworkType._NONE;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting())
        {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                {
                    // Example: the LTE subtype gives _4G, HSPAP gives _3G and EDGE gives _2G; any
                    // subtype not listed falls to _UNKNOWN.
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: {
                            networkType = NetworkType._2G;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA: {
                            networkType = NetworkType._3G;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE: {
                            networkType = NetworkType._4G;
                            break;
                        }
                        default: {
                            networkType = NetworkType._UNKNOWN;
                        }
                    }
                    break;
                }
                case ConnectivityManager.TYPE_WIFI:
                {
                    networkType = NetworkType._WIFI;
                    break;
                }
                // Active networks of other types, such as Ethernet, report _UNKNOWN rather than
                // _NONE.
                default: {
                    networkType = NetworkType._UNKNOWN;
                    break;
                }
            }
        }
        return networkType;
    }
}
