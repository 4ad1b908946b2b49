package com.networkbench.agent.impl.background;

/**
 * Callbacks for foreground and background transitions; each receives the event describing that
 * transition.
 */
public interface NBSApplicationStateListener {
	/**
	 * Notifies listeners of an event when the instrumented Android application
	 * becomes active (i.e. when the user brings it to the foreground).
	 * 
	 * @param appStateEvent
	 *            an event that represents the instrumented application becoming
	 *            active
	 */
	void applicationForegrounded(NBSApplicationStateEvent appStateEvent);

	/**
	 * Notifies listeners of an event when the instrumented Android application
	 * becomes inactive (i.e. when the user sends it into the background).
	 * 
	 * @param appStateEvent
	 *            an event that represents the instrumented application becoming
	 *            inactive
	 */
	void applicationBackgrounded(NBSApplicationStateEvent appStateEvent);
}
