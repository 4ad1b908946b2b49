/*
 * Logging contract with debug, info, verbose and warning levels, plus error with or without an
 * attached throwable.
 */
package com.lorroria.easycontrol.main.logging;

/**
 * Abstraction over the logging mechanism.
 */
public interface NBSAgentLog {

	void debug(String msg);

	void info(String msg);

	void verbose(String msg);

	void error(String msg, Throwable e);

	void warning(String msg);

	void error(String msg);

}
