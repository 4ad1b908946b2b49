package com.networkbench.agent.impl.data;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An HTTP error seen by the app: the URL and status, and how often it came within one harvest.
 */
public class NBSErrorData {
    private final String url;
    private final int httpStatusCode;
    private final long timestamp;
    private int count = 1;

    public NBSErrorData(String url, int httpStatusCode) {
        this.url = url;
        this.httpStatusCode = httpStatusCode;
        this.timestamp = System.currentTimeMillis();
    }

    public String getUrl() {
        return url;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * Errors with the same URL and status are one error counted several times.
     */
    public String getHash() {
        return httpStatusCode + " " + url;
    }

    public synchronized void incrementCount() {
        count++;
    }

    /**
     * The record layout: url, status, count, timestamp of the first one.
     */
    public synchronized Collection<Object> asListNew() {
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(url);
        result.add(httpStatusCode);
        result.add(count);
        result.add(timestamp);
        return result;
    }
}
