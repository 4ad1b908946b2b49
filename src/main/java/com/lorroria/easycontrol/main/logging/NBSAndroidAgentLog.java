/*
 * Forwards each log level to the matching android.util.Log call, and error can also pass its
 * throwable along.
 */
package com.lorroria.easycontrol.main.logging;

import com.networkbench.agent.impl.logging.NBSAgentLog;

import android.util.Log;

public class NBSAndroidAgentLog implements NBSAgentLog {

	/**
	 * One fixed tag for every message, so all output from this logger can be filtered together in
	 * logcat.
	 */
	private static final String TAG = "TouchMe";

	public void debug(String msg) {
		Log.d(TAG, msg);
	}

	public void info(String msg) {
		Log.i(TAG, msg);
	}

	public void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public void error(String msg) {
		Log.e(TAG, msg);
	}

	public void error(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}

	public void warning(String msg) {
		Log.w(TAG, msg);
	}

}
