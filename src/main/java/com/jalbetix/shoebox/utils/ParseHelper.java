package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.util.Log;

import com.jalbetix.shoebox.data.Upload;

import retrofit.RetrofitError;

/**
 * Stands in front of an analytics backend that records logins, uploads and API errors. No such
 * service is reachable here, so it logs what it is given.
 */
public class ParseHelper {
	private static final String TAG = "ParseHelper";

	public static void recordLogin(Context context) {
		Log.i(TAG, "Login");
	}

	public static void recordUpload(Upload upload, Context context) {
		Log.i(TAG, "Upload " + upload.getId() + " to tree " + upload.getTreeId());
	}

	public static void recordAPIError(String url, String method, RetrofitError error, String body) {
		Log.i(TAG, "API error at " + url.split("\\?")[0] + ": " + error.getMessage() + " " + body);
	}
}
