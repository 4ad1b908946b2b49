/*
 * Delegating logger whose target can be replaced at runtime. Every log call and every setImpl lock
 * on this instance, so each call uses the most recently set delegate.
 */
package com.lorroria.easycontrol.main.logging;

import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSNullAgentLog;

public class NBSDefaultAgentLog implements NBSAgentLog {

	/**
	 * Starts as a null logger, so messages logged before any setImpl go to a delegate instead of a
	 * null reference.
	 */
	private NBSAgentLog impl = new NBSNullAgentLog();

	public NBSDefaultAgentLog() {
	}

	/**
	 * Passing null here makes every later log call throw NullPointerException.
	 */
	public void setImpl(NBSAgentLog impl) {
		synchronized (this) {
			this.impl = impl;
		}
	}

	public void debug(String msg) {
		synchronized (this) {
			impl.debug(msg);
		}
	}

	public void info(String msg) {
		synchronized (this) {
			impl.info(msg);
		}
	}

	public void verbose(String msg) {
		synchronized (this) {
			impl.verbose(msg);
		}
	}

	public void error(String msg) {
		synchronized (this) {
			impl.error(msg);
		}
	}

	public void error(String msg, Throwable e) {
		synchronized (this) {
			impl.error(msg, e);
		}
	}

	public void warning(String msg) {
		synchronized (this) {
			impl.warning(msg);
		}
	}

}
