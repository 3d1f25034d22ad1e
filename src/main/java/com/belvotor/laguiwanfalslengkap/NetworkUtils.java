/*
 * Reports whether the active network is connected, with no Context needed from the caller.
 */
package com.belvotor.laguiwanfalslengkap;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state, for callers that hold no Context: it asks through the application of this
 * process.
 */
public final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	public static boolean isConnected()
	{
		// Without an application object there is no way to reach the connectivity service, so this
		// counts as offline.
		Context context = ActivityThread.currentApplication();
		if (context == null)
			return false;

		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and a missing active network both end as false, so callers never see
		// null.
		NetworkInfo info = manager != null? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
