/*
 * Keeps one process-wide NBSDefaultAgentLog behind static accessors. setAgentLog swaps the
 * delegate inside that same object, so loggers fetched earlier see the new one.
 */
package com.lorroria.easycontrol.main.logging;

import com.networkbench.agent.impl.logging.NBSAgentLog;

public class NBSAgentLogManager {

	private static NBSDefaultAgentLog instance = new NBSDefaultAgentLog();

	public NBSAgentLogManager() {
	}

	public static NBSAgentLog getAgentLog() {
		return instance;
	}

	public static void setAgentLog(NBSAgentLog agentLog) {
		System.out.println("NBSAgentLogManager: setAgentLog");
		instance.setImpl(agentLog);
		System.out.println("NBSAgentLogManager: leave setAgentLog");
	}

}
