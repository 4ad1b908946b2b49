/*
 * Default limits for harvests and uploads. NBSAgentNetworkImpl reads two of them: the 600-second
 * transaction age ceiling and the status threshold of 400 for failed calls.
 */
package com.networkbench.agent.impl.data;

public interface NBSDefaults {
    long HARVEST_INTERVAL_IN_SECONDS = 60L;
    long MIN_HARVEST_DELTA_IN_SECONDS = 50L;
    long MAX_TRANSACTION_COUNT = 1000L;
    long MAX_TRANSACTION_AGE_IN_SECONDS = 600L;
    long MIN_HTTP_ERROR_STATUS_CODE = 400L;
    boolean COLLECT_NETWORK_ERRORS = true;
    int ERROR_LIMIT = 10;
    int RESPONSE_BODY_LIMIT = 1024;
    int STACK_TRACE_LIMIT = 50;
}
