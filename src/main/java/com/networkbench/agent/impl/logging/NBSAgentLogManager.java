/*
 * Holds one shared NBSDefaultAgentLog. setAgentLog swaps that object's delegate instead of the
 * instance, so loggers already fetched into static fields pick up the new implementation.
 */
package com.networkbench.agent.impl.logging;

public class NBSAgentLogManager
{
    private static NBSDefaultAgentLog instance = new NBSDefaultAgentLog();

    public static NBSAgentLog getAgentLog()
    {
        return instance;
    }

    public static void setAgentLog(NBSAgentLog agentLog)
    {
    	System.out.println("NBSAgentLogManager: setAgentLog");
    	instance.setImpl(agentLog);
    	System.out.println("NBSAgentLogManager: leave setAgentLog");
    }
}
