/*
 * Forwards each agent log call to android.util.Log at the matching level, all under the tag
 * NBSAgent. Passing an instance to NBSAgentLogManager.setAgentLog routes the agent's messages to
 * logcat.
 */
package com.networkbench.agent.impl.logging;

import android.util.Log;

public class NBSAndroidAgentLog implements NBSAgentLog
{
    private static final String TAG = "NBSAgent";

    @Override
    public void debug(String message)
    {
        Log.d(TAG, message);
    }

    @Override
    public void info(String message)
    {
        Log.i(TAG, message);
    }

    @Override
    public void verbose(String message)
    {
        Log.v(TAG, message);
    }

    @Override
    public void error(String message)
    {
        Log.e(TAG, message);
    }

    @Override
    public void error(String message, Throwable throwable)
    {
        Log.e(TAG, message, throwable);
    }

    @Override
    public void warning(String message)
    {
        Log.w(TAG, message);
    }
}
