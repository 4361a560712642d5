/*
 * Static access to the default SharedPreferences. init must run first, as MainActivity.onCreate
 * does, because every getter and setter uses sharedPrefs directly. Writes use apply, so the new
 * value is readable at once while the disk write finishes in the background.
 */
package com.dorvorix.appmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

	private static SharedPreferences sharedPrefs;

	public static void init(Context context) {
		// Calling init again simply replaces the reference with the default preferences of the new
		// Context.
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public static int getInt(String key) {
		// Defaults to -1, so a missing counter reads as -1; callers doing arithmetic on it, such
		// as the ad modulo in MainActivity, must allow for that.
		return getInt(key, -1);
	}

	public static int getInt(String key, int defaultValue) {
		return sharedPrefs.getInt(key, defaultValue);
	}

	public static void putString(String key, String value) {
		sharedPrefs.edit().putString(key, value).apply();
	}

	public static String getString(String key, String defaultValue) {
		return sharedPrefs.getString(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		sharedPrefs.edit().putInt(key, value).apply();
	}

	public static long getLong(String key, long defaultValue) {
		return sharedPrefs.getLong(key, defaultValue);
	}

	public static void putLong(String key, long value) {
		sharedPrefs.edit().putLong(key, value).apply();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		return sharedPrefs.getBoolean(key, defaultValue);
	}

	public static void putBoolean(String key, boolean value) {
		sharedPrefs.edit().putBoolean(key, value).apply();
	}

	public static boolean contains(String key) {
		return sharedPrefs.contains(key);
	}
}
