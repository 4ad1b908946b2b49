package com.networkbench.agent.impl.stats;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The agent's own counters and timings, by metric name. reset starts them afresh.
 */
public class NBSStatsEngine {
    private static volatile NBSStatsEngine instance = new NBSStatsEngine();

    private final ConcurrentHashMap<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();
    private final ConcurrentHashMap<String, AtomicLong> totalTimesMs = new ConcurrentHashMap<String, AtomicLong>();

    public static NBSStatsEngine get() {
        return instance;
    }

    public static void reset() {
        instance = new NBSStatsEngine();
    }

    public void inc(String name) {
        inc(name, 1);
    }

    public void inc(String name, long value) {
        add(counts, name, value);
    }

    /**
     * Counts one more sample of the metric and adds its time.
     */
    public void recordTimeMs(String name, long timeMs) {
        add(counts, name, 1);
        add(totalTimesMs, name, timeMs);
    }

    private static void add(ConcurrentHashMap<String, AtomicLong> map, String name, long value) {
        AtomicLong total = map.get(name);
        if (total == null) {
            AtomicLong created = new AtomicLong();
            total = map.putIfAbsent(name, created);
            if (total == null) {
                total = created;
            }
        }
        total.addAndGet(value);
    }
}
