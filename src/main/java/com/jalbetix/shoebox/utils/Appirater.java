package com.jalbetix.shoebox.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.jalbetix.shoebox.R;

/**
 * Asks the user to rate the app once they have used it a few times. Each usage event (a finished
 * upload) is counted; at USES_BEFORE_PROMPT a dialog offers to open the app's store page. Later
 * starts the count again, No thanks and Rate stop the prompts for good.
 */
public class Appirater {
	private static final String TAG = Appirater.class.getSimpleName();
	private static final String PREFERENCES = "appirater";
	private static final String USES = "uses";
	private static final String DONE = "done";
	static final int USES_BEFORE_PROMPT = 3;

	/**
	 * The context must be an activity, as it shows the dialog.
	 */
	public static void usageEvent(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences.getBoolean(DONE, false)) {
			return;
		}
		int uses = preferences.getInt(USES, 0) + 1;
		preferences.edit().putInt(USES, uses).commit();
		if (uses < USES_BEFORE_PROMPT) {
			return;
		}

		Metrics.track("Rating Prompt");
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_title)
				.setMessage(context.getString(R.string.rate_message, context.getString(R.string.app_name)))
				.setCancelable(false)
				.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Metrics.track("Rating Prompt Rate");
						preferences.edit().putBoolean(DONE, true).commit();
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName()));
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Log.d(TAG, "No store app to rate in");
						}
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Metrics.track("Rating Prompt Later");
						preferences.edit().putInt(USES, 0).commit();
					}
				})
				.setNegativeButton(R.string.rate_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Metrics.track("Rating Prompt No");
						preferences.edit().putBoolean(DONE, true).commit();
					}
				})
				.show();
	}
}
