/*
 * Checks the running Android API level against a release; ImageFetcher uses hasHoneycomb to choose
 * its executor.
 */
package com.lorroria.easycontrol.main.image;

import android.os.Build;

public class Utils {

	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
