package com.networkbench.agent.impl.logging;

/**
 * The log in place before a real one is set: it drops every message.
 */
public class NBSNullAgentLog implements NBSAgentLog
{
    @Override
    public void debug(String message)
    {
    }

    @Override
    public void info(String message)
    {
    }

    @Override
    public void verbose(String message)
    {
    }

    @Override
    public void error(String message)
    {
    }

    @Override
    public void error(String message, Throwable throwable)
    {
    }

    @Override
    public void warning(String message)
    {
    }
}
