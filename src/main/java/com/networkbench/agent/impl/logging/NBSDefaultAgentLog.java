package com.networkbench.agent.impl.logging;

/**
 * Default implementation of the NBSAgentLog class. This implementation forwards every message to a replaceable
 * implementation, which is a {@code NBSNullAgentLog} until the {@code setImpl} method is invoked.
 * <p/>
 * <p/>
 * This class is thread safe.
 */
public class NBSDefaultAgentLog implements NBSAgentLog
{

    /**
     * Guarded by this: every read and write happens inside synchronized (this), so a swap through
     * setImpl is seen by the next call.
     */
    private NBSAgentLog impl;

    public NBSDefaultAgentLog()
    {
        // Until setImpl runs, messages go to NBSNullAgentLog.
        impl = new NBSNullAgentLog();
    }

    public void setImpl(NBSAgentLog impl)
    {
        synchronized (this) {
            this.impl = impl;
        }
    }

    public void debug(String message)
    {
        // Holding the lock serializes calls, so a delegate never receives two messages at the same
        // time.
        synchronized (this) {
            impl.debug(message);
        }
    }

    public void info(String message)
    {
        synchronized (this) {
            impl.info(message);
        }
    }

    public void error(String message, Throwable throwable)
    {
        synchronized (this) {
            impl.error(message, throwable);
        }
    }

    public void verbose(String message)
    {
        synchronized (this) {
            impl.verbose(message);
        }
    }

    public void error(String message)
    {
        synchronized (this) {
            impl.error(message);
        }
    }

    public void warning(String message)
    {
        synchronized (this) {
            impl.warning(message);
        }
    }
}
