package com.networkbench.agent.impl.background;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the application's started activities: when the last one stops the app has gone to the
 * background, and when one starts again it has come back. Listeners hear both.
 */
public class NBSApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {
	private static final NBSApplicationStateMonitor theInstance = new NBSApplicationStateMonitor();

	private final List<NBSApplicationStateListener> listeners = new ArrayList<NBSApplicationStateListener>();
	private Application application;
	private int startedActivities = 0;
	private boolean inBackground = false;

	public static NBSApplicationStateMonitor getInstance() {
		return theInstance;
	}

	/**
	 * Follows the activities of this application (and stops following an earlier one).
	 */
	public synchronized void watch(Application app) {
		if (application != app) {
			if (application != null) {
				application.unregisterActivityLifecycleCallbacks(this);
			}
			application = app;
			startedActivities = 0;
			inBackground = false;
			app.registerActivityLifecycleCallbacks(this);
		}
	}

	public void addApplicationStateListener(NBSApplicationStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeApplicationStateListener(NBSApplicationStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		boolean cameBack;
		synchronized (this) {
			startedActivities++;
			cameBack = inBackground;
			inBackground = false;
		}
		if (cameBack) {
			NBSApplicationStateEvent event = new NBSApplicationStateEvent(this);
			for (NBSApplicationStateListener listener : snapshot()) {
				listener.applicationForegrounded(event);
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		boolean wentAway;
		synchronized (this) {
			startedActivities = Math.max(0, startedActivities - 1);
			// A rotation stops and restarts the activity: the app stays in the foreground.
			wentAway = startedActivities == 0 && !activity.isChangingConfigurations();
			inBackground |= wentAway;
		}
		if (wentAway) {
			NBSApplicationStateEvent event = new NBSApplicationStateEvent(this);
			for (NBSApplicationStateListener listener : snapshot()) {
				listener.applicationBackgrounded(event);
			}
		}
	}

	private List<NBSApplicationStateListener> snapshot() {
		synchronized (listeners) {
			return new ArrayList<NBSApplicationStateListener>(listeners);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
