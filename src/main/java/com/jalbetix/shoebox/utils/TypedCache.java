package com.jalbetix.shoebox.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.jalbetix.shoebox.communication.RestAdapterFactory;

import java.io.IOException;

import org.joda.time.Duration;

/**
 * This is wrapper around Cache that knows how to serialize/deserialize objects via RestAdapterFactory's Gson instance.
 *
 * @param <T> The type of object this Cache instance will store.
 */
public class TypedCache<T> extends Cache {
	/**
	 * Keeps the full generic type, such as a parameterised List, so Gson can rebuild T despite
	 * erasure.
	 */
	private TypeToken<T> responseType;

	public TypedCache(TypeToken<T> type, Context c, String name) {
		super(c, name);
		responseType = type;
	}

	public T getObject(String key, Duration maxLifetime) throws IOException {
		String string = getString(key, maxLifetime);
		// Returns null whenever getString returns null.
		return string != null ? RestAdapterFactory.gson.fromJson(string, responseType.getType()) : null;
	}

	public void setObject(String key, T value) throws IOException {
		// Serialises with the same shared Gson that getObject uses to read the value back.
		String string = RestAdapterFactory.gson.toJson(value);
		setString(key, string);
	}
}
