package com.lorroria.easycontrol.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.lorroria.easycontrol.main.BuildConfig;

import java.util.UUID;

/**
 * Facts about the device, and the request parameters built from them.
 */
public class AndroidUtils {

	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Measures the screen into screenWidth and screenHeight, and gives it as the request
	 * parameter "&screen_size=WIDTHxHEIGHT".
	 */
	public static String getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		return "&screen_size=" + screenWidth + "x" + screenHeight;
	}

	/** The request parameter "&ver_code=" with the app's version code. */
	public static String getVerCodeParam(Context context) {
		return "&ver_code=" + BuildConfig.VERSION_CODE;
	}

	/**
	 * The request parameter "&uuid=" with this installation's id, made once and kept in the
	 * preferences.
	 */
	public static String getUUID(Context context) {
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		String uuid = pref.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			pref.save("uuid", uuid);
		}
		return "&uuid=" + uuid;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
