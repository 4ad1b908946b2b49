package com.networkbench.agent.impl.crash;

import android.os.Build;
import android.util.Log;

/**
 * This class parses a crash data and provides the reason of crash and the source line that caused the crash, etc.
 * 
 */
public class NBSCrashProcessor {
    private static final String LOGTAG = "Gm" + NBSCrashProcessor.class.getSimpleName();

    private String reason = null;
    private String method = null;
    /**
     * Stays -1 until a stack frame is recorded.
     */
    private int lineNum = -1;

    private Thread thread = null;
    private Throwable throwable = null;

    /**
     * Constructor
     * 
     * @param thread the Thread in which the crash occurred.
     * @param throwable the Throwable that caused the crash.
     */
    public NBSCrashProcessor(Thread thread, Throwable throwable) {
        this.thread = thread;
        this.throwable = throwable;
        process();
    }

    private void process() {
        Log.d(LOGTAG, getDeviceInfo());
        Log.d(LOGTAG, thread.getClass().getName(), throwable);

        reason = parseReason(throwable);
        parseCodeLine(null);
    }

    private String parseReason(Throwable throwable) {
        String r = null;
        if (throwable != null) {
            r = throwable.toString();
        }
        return r;
    }

    /**
     * With a null prefix, takes the top frame. With a prefix, takes the first frame whose class
     * name starts with it. If none matches, the top frame from the earlier unfiltered pass stays,
     * and elements[0] is applied again only when lineNum is still negative, as for an unknown or
     * native line.
     */
    private void parseCodeLine(String packagePrefix) {
        if (throwable != null) {
            // Only one level of cause is followed; the top-level throwable is used when it has no
            // cause.
            Throwable cause = throwable.getCause();
            if (cause == null) {
                cause = throwable;
            }
            StackTraceElement[] elements = cause.getStackTrace();
            if (elements == null || elements.length < 1) {
                return; // nothing to process
            }
            try {
                for (int i = 0; i < elements.length; i++) {
                    StackTraceElement element = elements[i];
                    if (packagePrefix == null) {
                        setSourceLineInfo(element);
                        break;
                    } else if (element.getClassName().startsWith(packagePrefix)) {
                        setSourceLineInfo(element);
                        break;
                    }
                }

                if (packagePrefix != null && lineNum < 0) {
                    setSourceLineInfo(elements[0]);
                }
            } catch (Exception e) {
                Log.w(LOGTAG, "Failed to determined the crash method ... " + e.toString());
            }
        }
    }

    private void setSourceLineInfo(StackTraceElement element) {
        lineNum = element.getLineNumber();
        method = new StringBuilder(element.getClassName()).append(".").append(element.getMethodName()).toString();
    }

    /**
     * Provides the reason of the crash
     * 
     * @return the reason of the crash
     */
    public String getReason() {
        return reason;
    }

    /**
     * Provides the source code line that had caused the crash.
     * 
     * @return the source code line that causes the crash.
     */
    public String getSourceLine() {
        return getSourceLine(null);
    }

    /**
     * Provides the source code line that had caused the crash.
     * 
     * @param packagePrefix this method prefers to pick the code of this package
     * @return the source code line that causes the crash.
     */
    public String getSourceLine(String packagePrefix) {
        parseCodeLine(null);
        if (packagePrefix != null) {
            parseCodeLine(packagePrefix);
        }
        // Gives e.g. "com.example.Foo.bar:42", or "null:-1" when no frame was found.
        return method + ":" + lineNum;
    }

    /**
     * Provides the stack trace related to the crash
     * 
     * @param maxDepth the maximum number of lines in the stack trace. Set zero or a negative number to obtain all lines.
     * @return the stack trace related to the crash.
     */
    public StringBuilder getStackTrace(int maxDepth) {
        StringBuilder stack = null;
        // A positive maxDepth lists at most that many frames of the first cause. Otherwise every
        // cause in the chain is listed in full, starting at the first cause, so the top-level
        // throwable's own frames appear only when it has no cause. Requires a non-null throwable.
        if (maxDepth > 0) {
            stack = getShortStackTrace(maxDepth);
        } else {
            stack = new StringBuilder(getReason() + "\n");
            Throwable cause = throwable.getCause();
            if (cause == null) {
                cause = throwable;
            }
            while (cause != null) {
                stack.append("Caused by: " + cause.toString() + "\n");
                StackTraceElement[] elements = cause.getStackTrace();
                for (int i = 0; i < elements.length; i++) {
                    stack.append("  at " + elements[i] + "\n");
                }

                cause = cause.getCause();
            }
        }
        return stack;
    }

    private StringBuilder getShortStackTrace(int max) {
        StringBuilder stack = new StringBuilder(getReason() + "\n");
        Throwable cause = throwable.getCause();
        if (cause == null) {
            cause = throwable;
        }

        StackTraceElement[] elements = cause.getStackTrace();
        if (max > elements.length) {
            max = elements.length;
        }

        for (int i = 0; i < max; i++) {
            stack.append("at " + elements[i] + "\n");
        }

        return stack;
    }

    private static String getDeviceInfo() {
        return getDeviceInfo(", ");
    }

    private static String getDeviceInfo(String sep) {

        // Produces e.g. "Carrier: <brand>, Model: <model>, Firmware: <release>, " with a trailing
        // separator; the Carrier label holds Build.BRAND.
        return String.format("Carrier: %sModel: %sFirmware: %s", Build.BRAND + sep,
                Build.MODEL + sep, Build.VERSION.RELEASE + sep);

    }
}
