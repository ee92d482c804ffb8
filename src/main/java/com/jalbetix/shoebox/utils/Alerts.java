package com.jalbetix.shoebox.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with one OK button, which calls the listener (null for none).
 */
public class Alerts {
	public static void showAlertWithText(String text, Context context, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setCancelable(false)
				.show();
	}

	public static void showAlertWithText(int resId, Context context, DialogInterface.OnClickListener listener) {
		showAlertWithText(context.getString(resId), context, listener);
	}
}
