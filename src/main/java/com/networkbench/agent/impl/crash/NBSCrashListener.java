package com.networkbench.agent.impl.crash;

/**
 * Told of each uncaught exception, before the handler that was there before.
 */
public interface NBSCrashListener {
    void notifyCrash(Thread thread, Throwable throwable, long timestamp);
}
