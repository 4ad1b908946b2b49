package com.networkbench.agent.impl;

/**
 * Thrown when the agent can't be built: it is disabled, or the app's package can't be read.
 */
public class NBSAgentInitializationException extends Exception {
    private static final long serialVersionUID = 1L;

    public NBSAgentInitializationException(String message) {
        super(message);
    }

    public NBSAgentInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
