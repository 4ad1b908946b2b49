/*
 * A home key press sent through Instrumentation on a short-lived background thread, so the caller
 * returns at once.
 */
package com.lorroria.easycontrol.main.util;

import android.app.Instrumentation;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Sends hardware key presses.
 */
public class KeyAction {

	private static final String TAG = "KeyAction";

	/**
	 * Presses the home key. Instrumentation must not run on the main thread, so it runs on its
	 * own; without the permission to inject keys the press is dropped and logged.
	 */
	public static void doHomeAction() {
		new Thread() {
			@Override
			public void run() {
				try {
					// sendKeyDownUpSync sends both the down and up events and waits for them to be
					// handled, which is why it runs off the caller's thread.
					new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_HOME);
				} catch (Exception e) {
					Log.w(TAG, "home key not sent", e);
				}
			}
		}.start();
	}
}
