/*
 * Wraps Log.d so that a release build, where BuildConfig.DEBUG is false, only checks the flag.
 */
package com.lorroria.easycontrol.main.util;

import android.util.Log;

import com.lorroria.easycontrol.main.BuildConfig;

/**
 * Debug log that is written only in debug builds.
 */
public class L {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
