/*
 * Holds one recorded network transaction: its URL with any query string or path parameters cut
 * off, carrier, elapsed time, status and error codes, byte counts, app data and a creation
 * timestamp. Every field is final except the error code, which can change after construction and
 * is read and written only under a private lock. asList, asListOld, clone and toString all read it
 * through getErrorCode, so they take that lock too. The two list methods flatten the record into
 * fixed positional lists.
 */
package com.networkbench.agent.impl.data;

import java.util.ArrayList;
import java.util.List;

public class NBSTransactionData {
    private final String url;
    private final String carrier;
    private final float time;
    private final int statusCode;
    private int errorCode;
    private final long bytesSent;
    private final long bytesReceived;
    private final String appData;
    private final long timestamp;


    /**
     * Guards only errorCode; the other fields are final and set once in the constructor.
     */
    private final Object errorCodeLock = new Object();


    public NBSTransactionData(String url, String carrier,
                              float time, int statusCode,
                              int errorCode, long bytesSent,
                              long bytesReceived, String appData) {
        // strip query string or path parameters
        int endPos = url.indexOf('?');
        if (endPos < 0) {
            endPos = url.indexOf(';');
            if (endPos < 0) {
                endPos = url.length();
            }
        }
        url = url.substring(0, endPos);
        this.url = url;
        this.carrier = carrier;
        this.time = time;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.appData = appData;
        // Creation time in epoch milliseconds, not a value passed in by the caller.
        this.timestamp = System.currentTimeMillis();
    }

    public String getUrl() {
        return url;
    }

    public String getCarrier() {
        return carrier;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        synchronized (errorCodeLock) {
            return errorCode;
        }
    }

    public void setErrorCode(int errorCode) {
        synchronized (errorCodeLock) {
            this.errorCode = errorCode;
        }
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public String getAppData() {
        return appData;
    }

    /**
     * Eight entries in fixed order: url, carrier, time, statusCode, errorCode, bytesSent,
     * bytesReceived, appData.
     */
    public List<Object> asListOld() {
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(url);
        result.add(carrier);
        result.add(time);
        result.add(statusCode);
        result.add(getErrorCode());
        result.add(bytesSent);
        result.add(bytesReceived);
        result.add(appData);
        return result;
    }

    /**
     * Eleven entries: the carrier slot is always an empty string, and three Integer zeros fill the
     * connect, dns and wait time slots between time and statusCode.
     */
    public List<Object> asList() {
        ArrayList<Object> result = new ArrayList<Object>();
        result.add(url);
        result.add("");
        result.add(time);
        result.add(0); // connect time
        result.add(0); // dns time
        result.add(0); //wait time
        result.add(statusCode);
        result.add(getErrorCode());
        result.add(bytesSent);
        result.add(bytesReceived);
        result.add(appData);
        return result;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public NBSTransactionData clone() {
        return new NBSTransactionData(url, carrier, time, statusCode, getErrorCode(), bytesSent, bytesReceived, appData);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("url:" + url)
                .append(" carrier:" + carrier)
                .append(" time:" + time)
                .append(" statusCode:" + statusCode)
                .append(" errorCode:" + getErrorCode())
                .append(" byteSent:" + bytesSent)
                .append(" bytesRecieved:" + bytesReceived)
                .append(" appData:" + appData);
        return sb.toString();

    }
}
