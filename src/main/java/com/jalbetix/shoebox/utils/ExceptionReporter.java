package com.jalbetix.shoebox.utils;

import android.util.Log;

/**
 * Stands in front of a crash reporting service. No such service is reachable here, so it logs what
 * it is given.
 */
public class ExceptionReporter {
	private static final String TAG = "ExceptionReporter";

	public static void reportException(Throwable e) {
		Log.w(TAG, "Reported exception", e);
	}
}
