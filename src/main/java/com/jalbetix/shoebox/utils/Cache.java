package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;

/**
 * A named, persistent store of strings. Each key keeps the time it was last set (Joda's clock,
 * which tests can move), so a value can be read only while it is younger than a given lifetime.
 */
public class Cache {
	private static final String TIME_SUFFIX = ".time";

	private SharedPreferences preferences;

	public Cache(Context c, String name) {
		preferences = c.getSharedPreferences("cache_" + name, Context.MODE_PRIVATE);
	}

	/**
	 * Gives null when the key is missing or older than maxLifetime. A null maxLifetime never
	 * expires.
	 */
	public String getString(String key, Duration maxLifetime) {
		if (maxLifetime != null && isExpired(key, maxLifetime)) {
			return null;
		}
		return preferences.getString(key, null);
	}

	/**
	 * Stores the value with the current time. A null value removes it.
	 */
	public void setString(String key, String value) throws IOException {
		boolean saved = preferences.edit()
				.putString(key, value)
				.putLong(key + TIME_SUFFIX, DateTimeUtils.currentTimeMillis())
				.commit();
		if (!saved) {
			throw new IOException("Unable to write the cache");
		}
	}

	/**
	 * A key that was never set counts as expired.
	 */
	public boolean isExpired(String key, Duration lifetime) {
		long time = preferences.getLong(key + TIME_SUFFIX, -1);
		return time < 0 || DateTimeUtils.currentTimeMillis() - time > lifetime.getMillis();
	}
}
