package com.jalbetix.shoebox.utils;

import android.util.Log;

import com.jalbetix.shoebox.data.Upload;

import org.json.JSONObject;

/**
 * Stands in front of an analytics service that counts events. No such service is reachable here,
 * so it logs what it is given.
 */
public class Metrics {
	private static final String TAG = "Metrics";

	public static void track(String event) {
		Log.i(TAG, event);
	}

	public static void track(String event, JSONObject properties) {
		Log.i(TAG, event + " " + properties);
	}

	public static void track(Class<?> source, String event) {
		track(source.getSimpleName() + " " + event);
	}

	public static void track(Class<?> source, String event, JSONObject properties) {
		track(source.getSimpleName() + " " + event, properties);
	}

	public static void track(Class<?> source, String event, String properties) {
		track(source.getSimpleName() + " " + event + " " + properties);
	}

	public static void trackUpload(Upload upload) {
		track("Upload completed: tree " + upload.getTreeId() + ", " + upload.getTags().size() + " tags");
	}
}
