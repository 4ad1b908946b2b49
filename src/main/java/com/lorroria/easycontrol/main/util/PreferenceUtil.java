/*
 * A single shared wrapper over the default SharedPreferences. getInstance hands out the instance,
 * each typed save writes and commits one key, and the getters read straight through with the
 * caller's default. edit gives a raw editor for changing several keys in one go; the caller must
 * commit or apply it.
 */
package com.lorroria.easycontrol.main.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the application's default SharedPreferences. Every save is written
 * at once.
 */
public class PreferenceUtil {

	private static PreferenceUtil instance;

	private final Context context;
	private final SharedPreferences prefs;

	private PreferenceUtil(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * One instance per application context; a new application gets a new one.
	 */
	public static synchronized PreferenceUtil getInstance(Context context) {
		// Prefers the application context, so the instance doesn't hold an activity when an
		// application context exists.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// Compares by identity: any other context object replaces the instance.
		if (instance == null || instance.context != app) {
			instance = new PreferenceUtil(app);
		}
		return instance;
	}

	public SharedPreferences.Editor edit() {
		return prefs.edit();
	}

	public void save(String key, String value) {
		// commit writes synchronously before returning, so a read right after sees the value.
		prefs.edit().putString(key, value).commit();
	}

	public void save(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public void save(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void save(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void delete(String key) {
		prefs.edit().remove(key).commit();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}

	public long getLong(String key, long defValue) {
		return prefs.getLong(key, defValue);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
}
