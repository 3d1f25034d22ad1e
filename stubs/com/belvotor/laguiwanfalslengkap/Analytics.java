package com.belvotor.laguiwanfalslengkap;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this app: it only logs each event.
 */
final class Analytics {
	private static final String TAG = "Analytics";

	private Analytics() {
	}

	static void trackEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
