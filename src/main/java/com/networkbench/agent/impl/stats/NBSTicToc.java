package com.networkbench.agent.impl.stats;

/**
 * A stopwatch: tic starts it, toc gives the milliseconds since.
 */
public class NBSTicToc {
    private long startTime;

    public void tic() {
        startTime = System.currentTimeMillis();
    }

    public long toc() {
        return System.currentTimeMillis() - startTime;
    }
}
