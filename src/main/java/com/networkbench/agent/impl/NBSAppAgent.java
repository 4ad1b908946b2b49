package com.networkbench.agent.impl;

import android.app.Application;
import android.content.Context;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.crash.NBSCrashCatcher;
import com.networkbench.agent.impl.crash.NBSCrashReporter;

/**
 * The app's entry to the agent:
 * NBSAppAgent.setLicenseKey(key).withLocationServiceEnabled(true).start(context).
 */
public final class NBSAppAgent {
    private static final NBSAppAgent theInstance = new NBSAppAgent();
    private static final NBSCrashReporter crashReporter = new NBSCrashReporter();

    private NBSAppAgent() {
    }

    public static NBSAppAgent setLicenseKey(String licenseKey) {
        NBSGlobalSettings.getInstance().setLicenseKey(licenseKey);
        return theInstance;
    }

    public NBSAppAgent withLocationServiceEnabled(boolean enabled) {
        NBSGlobalSettings.getInstance().setLocationEnabled(enabled);
        return this;
    }

    /**
     * Keeps the application context, reports crashes, follows the app to the background and back,
     * and starts (or restarts) the agent.
     */
    public void start(Context context) {
        Context appContext = context.getApplicationContext();
        NBSGlobalSettings.getInstance().setContext(appContext);
        NBSCrashCatcher.registerUncaughtExceptionHandler(crashReporter);
        if (appContext instanceof Application) {
            NBSApplicationStateMonitor.getInstance().watch((Application) appContext);
        }
        NBSAndroidAgentImpl.init(appContext);
    }
}
