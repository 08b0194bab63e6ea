/*
 * Answers whether a mobile or Wi-Fi connection is up, counting one that is still connecting as up.
 */
package com.zalvilor.notifybox.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {


	public static boolean isNetworkConnected(Context context) {
		if (context == null) {
			return false;
		}

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}

		// Mobile is checked first and Wi-Fi second; either one in the CONNECTED or CONNECTING
		// state returns true. Other network types are not checked, so a device online only over
		// Ethernet gets false.
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			if (mobileInfo.getState() == NetworkInfo.State.CONNECTED ||mobileInfo.getState() == NetworkInfo.State.CONNECTING) {
				return true;
			}
		}

		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null) {
			if (wifiInfo.getState() == NetworkInfo.State.CONNECTED ||wifiInfo.getState() == NetworkInfo.State.CONNECTING) {
				return true;
			}
		}

		return false;
	}

	public static boolean isWifiConnected(Context context) {
		// Unlike isNetworkConnected, this method has no null check on the context, so callers must
		// pass a non-null one.
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return false;
		}
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo.State states = wifiInfo.getState();
		if (states == NetworkInfo.State.CONNECTED || states == NetworkInfo.State.CONNECTING) {
			return true;
		}
		return false;
	}




}
