package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.graphics.Matrix;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class Util {
    public static int loaderIdCounter = 0;
    public static String DESTINATION = "DESTINATION_shoebox_android";

	/**
	 * Safely return an object contained in a RetrofitError's body.  We cannot rely on
	 * getBodyAs() succeeding, so if it fails to parse we catch the exception
	 * and return null.
	 * @param re  The RetrofitError to retrieve the body from.
	 * @param clss  The type of object to parse into.
	 * @return  The parsed object, or null.
	 */
	public static <T> T safeGetBodyAs(RetrofitError re, Class<T> clss) {
		// Any exception thrown while parsing gives null. The cast is unchecked.
		Object o = null;
		try {
			o = re.getBodyAs(clss);
		} catch (Exception e) {
		}
		return (T) o;
	}

	public static String jsonGetString( JSONObject json, String key ) throws JSONException {
		String s = "";
		// Returns "" when the key is missing or maps to JSON null.
		if ( !json.isNull(key))
			s = json.getString(key);
		return s;
	}

	public static int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive results to the nearest int. For example,
		// 3dp at density 1.5 gives 4.5 + 0.5, which is 5.
		return (int) (dp * scale + 0.5f);
	}

	public static int pxToSp(Context context, float px) {
		// Divides by scaledDensity and rounds the same way as dpToPx.
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (px / scale + 0.5f);
	}

	public static int dpToSp(Context context, int dp) {
		// Applies both scalings with rounding after each. For example, 10dp at density 2 and
		// scaledDensity 2 gives 20 px, then 10 sp.
		return Util.pxToSp(context, Util.dpToPx(context, dp));
	}

	/**
	 * This function joins an array of things together into a string of elements separate by a divider.
	 *
	 * NOTE: value in each element in the iterator is converted to a String through automatically calls
	 * _toString_.
	 *
	 * @param elements The elements to be joined together.
	 * @param delimiter The delimiter to be inserted between elements.
	 * @return String
	 */
	public static final <T> String join(Iterable<?> elements, String delimiter) {
		StringBuilder result = new StringBuilder("");
		String prevDelim = "";
		for(Object element : elements) {
			// The delimiter goes only between elements, so [1,2,3] with "," gives "1,2,3". An
			// empty input gives "" and a null element appears as "null".
			result.append(prevDelim).append(element);
			prevDelim = delimiter;
		}
		return result.toString();
	}

	public static final String join(long[] elements, String delimiter) {
		StringBuilder result = new StringBuilder("");
		String prevDelim = "";
		// Each primitive is boxed and printed with its toString, so 1f becomes "1.0".
		for(Object element : elements) {
			result.append(prevDelim).append(element);
			prevDelim = delimiter;
		}
		return result.toString();
	}

	public static final String join(float[] elements, String delimiter) {
		StringBuilder result = new StringBuilder("");
		String prevDelim = "";
		for(Object element : elements) {
			result.append(prevDelim).append(element);
			prevDelim = delimiter;
		}
		return result.toString();
	}


	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
	        ".+@.+\\..+");

	public static boolean checkEmail(String email) {
	    // matches() needs the whole string to fit: some text, "@", more text, a dot, more text.
	    return Util.EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public static Integer stringToInteger(String string) {
		Integer i = null;
		try {
			// Null, non-numeric or out-of-int-range input all give null.
			i = Integer.valueOf(string);
		} catch (NumberFormatException e) {
			// no op
		}
		return i;
	}

	public static int getNormalizedRotation(int rotateAngle) {
		int normalizedRotation = rotateAngle;
		// Adds one 360 per loop, so very negative inputs take many passes. -90 gives 270 and 450
		// gives 90.
		while (normalizedRotation < 0) {
			normalizedRotation += 360;
		}
		normalizedRotation = normalizedRotation % 360;
		return normalizedRotation;
	}

	/**
	 * Uses a matrix transform to map (x,y) coordinates to (x',y') coordinates,
	 * in place.
	 *
	 * @param m matrix to use for the transformation
	 * @param pts array of alternating x,y coordinates, to be transformed in place.
	 */
	public static void matrixMapPoints(Matrix m, float[] pts) {
		float[] values = new float[9];
		m.getValues(values);
		// pts must have even length, or the last odd entry indexes past the end.
		for (int i = 0; i < pts.length; i += 2) {
			float x = pts[i];
			float y = pts[i + 1];
			pts[i] = values[0] * x + values[1] * y + values[2];
			pts[i + 1] = values[3] * x + values[4] * y + values[5];
		}
	}
}
