package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbetix.shoebox.communication.RestAdapterFactory;
import com.jalbetix.shoebox.data.Tree;

/**
 * The user's settings, kept across restarts: the default tree and whether to skip the prompt when
 * a photo is saved with no details.
 */
public class GlobalSettings {
	private static final String PREFERENCES = "settings";
	private static final String DEFAULT_TREE = "defaultTree";
	private static final String NEVER_PROMPT_IF_NO_DATA = "neverPromptIfNoData";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Null when no tree has been chosen.
	 */
	public static Tree getDefaultTree(Context context) {
		String json = getPreferences(context).getString(DEFAULT_TREE, null);
		return json != null ? RestAdapterFactory.gson.fromJson(json, Tree.class) : null;
	}

	/**
	 * A null tree forgets the default.
	 */
	public static void setDefaultTree(Context context, Tree tree) {
		String json = tree != null ? RestAdapterFactory.gson.toJson(tree) : null;
		getPreferences(context).edit().putString(DEFAULT_TREE, json).commit();
	}

	public static boolean getNeverPromptIfNoData(Context context) {
		return getPreferences(context).getBoolean(NEVER_PROMPT_IF_NO_DATA, false);
	}

	public static void setNeverPromptIfNoData(Context context, boolean neverPrompt) {
		getPreferences(context).edit().putBoolean(NEVER_PROMPT_IF_NO_DATA, neverPrompt).commit();
	}
}
