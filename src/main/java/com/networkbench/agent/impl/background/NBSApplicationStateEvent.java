package com.networkbench.agent.impl.background;

import java.util.EventObject;

/**
 * The application went to the background or came back; the source is the monitor.
 */
public class NBSApplicationStateEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public NBSApplicationStateEvent(Object source) {
		super(source);
	}
}
