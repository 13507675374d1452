/*
 * Reads and writes boolean and string values by key in the default shared preferences. Each setter
 * commits before returning, so a get right after it sees the new value.
 */
package com.draterio.apputils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values in the app's default shared preferences.
 */
public class PropertyUtils {

	public static boolean get(Context context, String key, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	public static String get(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void set(Context context, String key, boolean value) {
		// commit() writes to disk on the calling thread.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void set(Context context, String key, String value) {
		// A null value removes the key, so a later get returns its default; AccountHelper and
		// DbHelper clear their entries this way.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
