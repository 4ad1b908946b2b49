/*
 * Holds the upload and harvest settings as final fields, all set by the public constructor or, for
 * the shared NULL instance, by the private one from NBSDefaults. Intervals are stored in seconds
 * and converted to milliseconds only when asked for. The URL filter and ignored-error lists are
 * kept and returned as the same references, so they can be changed from outside even though the
 * fields are final. NULL has a null data token and null filter lists, so callers reading those
 * lists must handle null.
 */
package com.networkbench.agent.impl.data;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class NBSUploadParams {
    /**
     * Shared default instance; its toString gives "null" because its dataToken is null.
     */
    public static final NBSUploadParams NULL = new NBSUploadParams();
    private final String dataToken;
    private final String deviceId;
    private final long harvestInterval;
    private final long harvestIntervalOnIdles;
    private final long maxTransactionAge;
    private final long maxTransactionCount;
    private final int stackTraceLimit;
    private final int responseBodyLimit;
    private final boolean collectingNetworkErrors;
    private final int errorLimit;
    // URL filter
    private final int urlFilterMode;
    private final ArrayList<HttpUrlMatch> urlMatchList;
    // error filter
    private final ArrayList<HttpErrorIgnore> ignoreErrorList; // error list


    public String getDeviceId() {
        return deviceId;
    }

    public long getHarvestInterval() {
        return harvestInterval;
    }

    /**
     * Seconds to milliseconds, e.g. 60 gives 60000; TimeUnit.convert caps at Long.MAX_VALUE
     * instead of overflowing.
     */
    public long getHarvestIntervalInMilliseconds() {
        return TimeUnit.MILLISECONDS.convert(harvestInterval, TimeUnit.SECONDS);
    }

    public long getHarvestIntervalOnIdles() {
        return harvestIntervalOnIdles;
    }

    public long getHarvestIntervalOnIdlesInMilliseconds() {
        return TimeUnit.MILLISECONDS.convert(harvestIntervalOnIdles, TimeUnit.SECONDS);
    }

    public long getMaxTransactionAge() {
        return maxTransactionAge;
    }

    /**
     * Plain mutable holder with public fields; nothing here checks rule or matchMode.
     */
    public static class HttpUrlMatch {
        public String rule;
        public int matchMode;

    }

    /**
     * Same style of holder, with the error code kept as a String rather than an int.
     */
    public static class HttpErrorIgnore {
        public String errorCode;
        public int matchMode;
        public String rule;

    }

    private NBSUploadParams() {
        dataToken = null;
        deviceId = "";
        harvestInterval = NBSDefaults.HARVEST_INTERVAL_IN_SECONDS;
        // Idle harvest interval is fixed at 480 seconds rather than read from NBSDefaults.
        harvestIntervalOnIdles = 8 * 60;
        maxTransactionAge = NBSDefaults.MAX_TRANSACTION_AGE_IN_SECONDS;
        maxTransactionCount = NBSDefaults.MAX_TRANSACTION_COUNT;
        stackTraceLimit = NBSDefaults.STACK_TRACE_LIMIT;
        responseBodyLimit = NBSDefaults.RESPONSE_BODY_LIMIT;
        collectingNetworkErrors = NBSDefaults.COLLECT_NETWORK_ERRORS;
        errorLimit = NBSDefaults.ERROR_LIMIT;
        // url filter mode
        urlFilterMode = 0;
        // Both filter lists are null, not empty, in the default instance.
        urlMatchList = null;
        ignoreErrorList = null;
    }

    /**
     * Takes every value as given, with no range or null checks.
     */
    public NBSUploadParams(String dataToken, String deviceId,
                           long harvestInterval, long harvestIntervalOnIdles, long maxTransactionAge,
                           long maxTransactionCount, int stackTraceLimit, int responseBodyLimit,
                           boolean collectingNetworkerrors, int errorLimit, int filterMode, ArrayList<HttpUrlMatch> urlMatchArray,
                           ArrayList<HttpErrorIgnore> ignoreError) {
        this.dataToken = dataToken;
        this.deviceId = deviceId;
        this.harvestInterval = harvestInterval;
        this.harvestIntervalOnIdles = harvestIntervalOnIdles;
        this.maxTransactionAge = maxTransactionAge;
        this.maxTransactionCount = maxTransactionCount;
        this.stackTraceLimit = stackTraceLimit;
        this.responseBodyLimit = responseBodyLimit;
        this.collectingNetworkErrors = collectingNetworkerrors;
        this.errorLimit = errorLimit;
        // url filter
        this.urlFilterMode = filterMode;
        // Stores the caller's list reference without copying it, so later changes to that list
        // show here.
        this.urlMatchList = urlMatchArray;
        // error filter
        this.ignoreErrorList = ignoreError;

    }

    public String getDataToken() {
        return dataToken;
    }

    public long getMaxTransactionCount() {
        return maxTransactionCount;
    }

    public int getStackTraceLimit() {
        return stackTraceLimit;
    }

    public int getResponseBodyLimit() {
        return responseBodyLimit;
    }

    public boolean isCollectingNetworkErrors() {
        return collectingNetworkErrors;
    }

    public int getErrorLimit() {
        return errorLimit;
    }

    @Override
    public String toString() {
        // Returns only the data token; "" + null produces the text "null".
        return "" + dataToken;
    }

    public int getUrlFilterMode() {
        return urlFilterMode;
    }

    public ArrayList<HttpUrlMatch> getUrlMatchList() {
        return urlMatchList;
    }

    public ArrayList<HttpErrorIgnore> getIgnoreErrorList() {
        return ignoreErrorList;
    }
}
