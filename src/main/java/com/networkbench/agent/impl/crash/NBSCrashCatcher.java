/*
 * Installs one process-wide default uncaught-exception handler that passes each crash to
 * registered listeners and then to whatever default handler was set before it. Registering a
 * listener installs the handler first. A later install finds its own singleton already in place
 * and keeps the saved previous handler. Listeners sit in a static set, so adding the same listener
 * twice keeps one entry, and a null listener is ignored.
 */
package com.networkbench.agent.impl.crash;

import android.os.Process;
import android.util.Log;

import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.HashSet;

public class NBSCrashCatcher {
    private static final String LOGTAG = "Gm" + NBSCrashCatcher.class.getSimpleName();

    private static HashSet<NBSCrashListener> listeners = new HashSet<NBSCrashListener>();
    /**
     * The handler replaced at install time. When it is null, handling ends once the listeners have
     * been notified.
     */
    private static UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

    private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    
    public static void registerUncaughtExceptionHandler(NBSCrashListener listener) {
	installUncaughtExceptionHandler();
	if (listener != null)
	    listeners.add(listener);
    }

    private static void installUncaughtExceptionHandler() {
	UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
	// Without this check a repeated install would save the singleton as its own predecessor, and
	// the handler would then call itself.
	if (currentHandler != null && (currentHandler instanceof UemUncaughtExceptionHandler)) {
	    Log.d(LOGTAG, "The UEM crash handler is already registered");
	} else {
	    defaultUncaughtExceptionHandler = currentHandler;
	    UncaughtExceptionHandler theNewHandler = UemUncaughtExceptionHandler.getInstance();
	    Thread.setDefaultUncaughtExceptionHandler(theNewHandler);
	    Log.d(LOGTAG, "Registered UEM crash handler");
	}
    }

    private static class UemUncaughtExceptionHandler implements UncaughtExceptionHandler {
	private static UemUncaughtExceptionHandler theInstance = new UemUncaughtExceptionHandler();

	static UemUncaughtExceptionHandler getInstance() {
	    return theInstance;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
	    // The time is read before any other work, so every listener receives the same crash
	    // moment.
	    long crashTime = System.currentTimeMillis();
	    try {
		String id = getId(t);
		Log.d(LOGTAG, "Uncaught exception occurred for " + id);
		log.info("uncaught exception occurred");
		
		if (!listeners.isEmpty()) {
		    for (NBSCrashListener listener : listeners) {
			// Each listener is guarded on its own, so one failing listener neither stops the rest
			// nor skips the previous handler.
			try {
			    log.info("notify crash");
			    listener.notifyCrash(t, e, crashTime);
			} catch (Throwable crashException) {
			    Log.e(LOGTAG, "Failed to process an uncaught exception by " + listener.toString(), crashException);
			}
		    }
		}

		if (defaultUncaughtExceptionHandler != null)
		    defaultUncaughtExceptionHandler.uncaughtException(t, e);
	    } catch (Throwable weCrash) {
		Log.e(LOGTAG, "Failed to process a crash", weCrash);
	    }

	}

    }

    private static String getId(Thread t) {
	return new StringBuilder(t.getClass().getName()).append("[name=").append(t.getName()).append(", id=")
		.append(t.getId()).append(", pid=").append(Process.myPid()).append("]").toString();
    }

}
