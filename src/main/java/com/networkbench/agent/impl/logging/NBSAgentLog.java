package com.networkbench.agent.impl.logging;

/**
 * 
 *         This is the commons logging interface for the agent.
 * 
 */
public abstract interface NBSAgentLog {
	/**
	 * Each level takes a finished message string; callers build the text themselves.
	 */
	public abstract void debug(String message);

	public abstract void info(String message);

	public abstract void verbose(String message);

	public abstract void error(String message);

	public abstract void error(String message, Throwable throwable);

	public abstract void warning(String message);
}
