/*
 * A background polling thread: the caller starts it, and run sleeps through the delay, then calls
 * detect once per period until interrupted. Each detect asks ActivityManager for the top task,
 * ignores this app and packages without a launch intent, and rewrites the stored list with the
 * current package moved to the front. The thread is a daemon, so it never keeps the process alive
 * on its own.
 */
package com.lorroria.easycontrol.main.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Watches which app is in front and keeps the apps last used, newest first, in the preference
 * recentUsedApp (package names separated by commas) that the favourite panel shows.
 */
public class DetectAppInfoThread extends Thread {

	/** The app in front and the eight before it: as many as the favourite panel's slots take. */
	public static final int MAX_RECENT_APPS = 9;

	private final Context mContext;
	private final long mDelayMillis;
	private final long mPeriodMillis;

	/**
	 * The first look comes after the delay, then one each period.
	 */
	public DetectAppInfoThread(Context context, long delay, TimeUnit delayUnit, long period,
			TimeUnit periodUnit) {
		super("DetectAppInfoThread");
		setDaemon(true);
		// Holds the application context, so the long-lived thread doesn't keep the caller's
		// component reachable.
		mContext = context.getApplicationContext();
		mDelayMillis = delayUnit.toMillis(delay);
		mPeriodMillis = periodUnit.toMillis(period);
	}

	@Override
	public void run() {
		try {
			Thread.sleep(mDelayMillis);
			// An interrupt during a sleep throws InterruptedException, which ends run; an
			// interrupt during detect is caught by this check.
			while (!isInterrupted()) {
				detect();
				Thread.sleep(mPeriodMillis);
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	/**
	 * Puts the app in front, when it is another launchable app, at the head of recentUsedApp.
	 */
	@SuppressWarnings("deprecation")
	private void detect() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for one task only: the one in front.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks == null || tasks.isEmpty()) {
			return;
		}
		ComponentName top = tasks.get(0).topActivity;
		if (top == null || top.getPackageName().equals(mContext.getPackageName())
				|| mContext.getPackageManager().getLaunchIntentForPackage(top.getPackageName()) == null) {
			return;
		}
		String pkg = top.getPackageName();
		PreferenceUtil pref = PreferenceUtil.getInstance(mContext);
		String recent = pref.getString("recentUsedApp", null);
		List<String> apps = new ArrayList<String>();
		apps.add(pkg);
		if (!StringUtil.isEmpty(recent)) {
			for (String app : recent.split(",")) {
				// Example: recent "a,b,c" with b in front becomes "b,a,c"; the cap drops the
				// oldest entries beyond nine, and a duplicate of the front package is skipped.
				if (apps.size() < MAX_RECENT_APPS && !app.equals(pkg)) {
					apps.add(app);
				}
			}
		}
		String joined = TextUtils.join(",", apps);
		// Saves only on a change, so staying in the same app writes nothing.
		if (!joined.equals(recent)) {
			pref.save("recentUsedApp", joined);
		}
	}
}
