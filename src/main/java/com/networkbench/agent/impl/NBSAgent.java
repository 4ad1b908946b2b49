/*
 * A static facade over one NBSAndroidAgentImpl kept in a class-level field. Each call reads the
 * field under the class lock and then forwards to that agent outside the lock, so a call that
 * fetched the agent just before a swap finishes on it. Without an agent, writes are dropped, the
 * get-and-clear calls return a fresh empty list, and the carrier is "".
 */
package com.networkbench.agent.impl;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.data.NBSErrorData;
import com.networkbench.agent.impl.data.NBSTransactionData;

import java.util.ArrayList;
import java.util.List;

/**
 * The static face of the running agent. Every call goes to the NBSAndroidAgentImpl set by
 * setImpl; without one, data is dropped and the lists come back empty.
 */
public final class NBSAgent {
    private static final String VERSION = "1.0";
    private static NBSAndroidAgentImpl impl;

    private NBSAgent() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /**
     * A replaced agent is disposed: its heartbeat stops without a final send and it no longer
     * hears the application's state.
     */
    public static void setImpl(NBSAndroidAgentImpl newImpl) {
        NBSAndroidAgentImpl old;
        // Only the swap is locked; the old agent is disposed outside the lock.
        synchronized (NBSAgent.class) {
            old = impl;
            impl = newImpl;
        }
        // Setting the same agent again does nothing; setImpl(null) disposes the current agent and
        // leaves none.
        if (old != null && old != newImpl) {
            NBSApplicationStateMonitor.getInstance().removeApplicationStateListener(old);
            old.dispose();
        }
    }

    private static synchronized NBSAndroidAgentImpl getImpl() {
        return impl;
    }

    public static void start() {
        NBSAndroidAgentImpl agent = getImpl();
        if (agent != null) {
            agent.start();
        }
    }

    public static void disable() {
        NBSAndroidAgentImpl agent = getImpl();
        if (agent != null) {
            agent.disable();
        }
    }

    public static void addTransactionData(NBSTransactionData transactionData) {
        NBSAndroidAgentImpl agent = getImpl();
        if (agent != null) {
            agent.addTransactionData(transactionData);
        }
    }

    public static void addErrorData(NBSErrorData errorData) {
        NBSAndroidAgentImpl agent = getImpl();
        if (agent != null) {
            agent.addErrorData(errorData);
        }
    }

    public static List<NBSTransactionData> getAndClearTransactionData() {
        NBSAndroidAgentImpl agent = getImpl();
        // A new list on each call, so callers may change it freely.
        return agent != null ? agent.getAndClearTransactionData() : new ArrayList<NBSTransactionData>();
    }

    public static List<NBSErrorData> getAndClearErrorData() {
        NBSAndroidAgentImpl agent = getImpl();
        return agent != null ? agent.getAndClearErrorData() : new ArrayList<NBSErrorData>();
    }

    public static void mergeTransactionData(List<NBSTransactionData> transactionDataList) {
        NBSAndroidAgentImpl agent = getImpl();
        if (agent != null) {
            agent.mergeTransactionData(transactionDataList);
        }
    }

    public static void mergeErrorData(List<NBSErrorData> errorDataList) {
        NBSAndroidAgentImpl agent = getImpl();
        if (agent != null) {
            agent.mergeErrorData(errorDataList);
        }
    }

    /**
     * The mobile operator of the running agent, or "" when none runs.
     */
    public static String getActiveNetworkCarrier() {
        NBSAndroidAgentImpl agent = getImpl();
        return agent != null ? agent.getNetworkCarrier() : "";
    }
}
