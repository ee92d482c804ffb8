package com.jalbetix.shoebox.utils;

import android.content.Context;

public class Appirater {
	public static void usageEvent(Context context) {
	}
}
