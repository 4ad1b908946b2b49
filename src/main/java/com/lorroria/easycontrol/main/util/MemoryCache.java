/*
 * A process-wide map from activity class name to launcher ResolveInfo, filled lazily from the
 * package manager and never cleared.
 */
package com.lorroria.easycontrol.main.util;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;

/**
 * Keeps the launcher entries already looked up, by activity class name.
 */
public class MemoryCache {

	private static final HashMap<String, ResolveInfo> sResolveInfos = new HashMap<String, ResolveInfo>();

	/**
	 * The launcher entry whose activity has this class name, or null when no installed app has it.
	 */
	public static synchronized ResolveInfo getResolveInfoFromActivityName(PackageManager pm,
			String activityName) {
		ResolveInfo cached = sResolveInfos.get(activityName);
		if (cached != null) {
			return cached;
		}
		Intent launcher = new Intent(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// A miss queries every launcher activity at once and stores them all, so later lookups of
		// other names hit the map; a name still absent after this query is queried again on each
		// call.
		List<ResolveInfo> infos = pm.queryIntentActivities(launcher, 0);
		for (ResolveInfo info : infos) {
			// An entry for a class name already stored is overwritten.
			sResolveInfos.put(info.activityInfo.name, info);
		}
		return sResolveInfos.get(activityName);
	}
}
