package com.networkbench.agent.impl.data;

/**
 * Talking to the collector failed, or its answer could not be used.
 */
public class NBSTransportException extends Exception {
    private static final long serialVersionUID = 1L;

    public NBSTransportException(String message) {
        super(message);
    }

    public NBSTransportException(Throwable cause) {
        super(cause);
    }
}
