/*
 * Both queries read the active network from ConnectivityManager on every call, with no caching.
 * The one shared input is the static context, which init must set before the answers reflect the
 * device.
 */
package com.mivorio.dev653890.app649150;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online and whether it is on an unmetered (Wi-Fi or Ethernet) network.
 * Before init the device counts as online and not on Wi-Fi.
 */
public class NetworkChecker
{
	private static Context context;

	/**
	 * Keeps the application context; called from AudioApplication.
	 */
	public static void init(final Context c)
	{
		// Keeping the application context stops the static field from holding on to an activity.
		context = c.getApplicationContext();
	}

	public static boolean isOnline()
	{
		if (context == null)
		{
			// Before init, callers go ahead as if online.
			return true;
		}
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isOnWifi()
	{
		if (context == null)
		{
			return false;
		}
		NetworkInfo info = getActiveNetworkInfo();
		// A connected mobile network gives false. Only Wi-Fi and Ethernet count as unmetered here.
		return info != null && info.isConnected() &&
				(info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	private static NetworkInfo getActiveNetworkInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
