/*
 * Starts an HTTP stub for the app's requests as a child JVM, and drives the app's async requests
 * to completion under Robolectric. start probes the configured port, launches the stub only when
 * nothing answers there, and waits until it does; the static process field holds the child so that
 * a shutdown hook can end it. execute and idleUntil work together: the request runs off the main
 * thread, and its callbacks arrive only as the main looper is idled.
 */
package com.lorroria.easycontrol.main;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lorroria.easycontrol.main.http.BaseRequest;
import com.lorroria.easycontrol.main.http.HttpAsyncTask;
import com.lorroria.easycontrol.main.http.OnUICallback;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Test helper: starts the theme server stub (stubs/themeserver) at the address of the setting
 * easycontrol.server unless something listens there already, once per JVM, and stops it at exit.
 */
public final class StubServer {

    private static Process process;

    public static synchronized void start() throws Exception {
        // Only the port is read from the setting; the probe always goes to 127.0.0.1.
        int port = URI.create(System.getProperty("easycontrol.server")).getPort();
        if (listening(port)) {
            return;
        }
        new File("target").mkdirs();
        // The java launcher of the JVM running the tests, given a .java file, compiles and runs it
        // in source-file mode; all of its output goes to the log file under target.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/themeserver/ThemeServer.java", String.valueOf(port),
                "target/uploads").redirectErrorStream(true)
                .redirectOutput(new File("target/themeserver.log")).start();
        final Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        // Polls every 200 ms for up to 60 s, and fails early once the child has exited.
        for (long end = System.currentTimeMillis() + 60000; !listening(port); Thread.sleep(200)) {
            if (!started.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("theme server stub did not start, see target/themeserver.log");
            }
        }
    }

    static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs a request through HttpAsyncTask as the app does and idles the main looper until its
     * callback: returns the request on a result, or the progress text on an error.
     */
    public static Object execute(Context context, BaseRequest request) throws InterruptedException {
        // A one-element array, because the anonymous callback cannot assign a local; the wait
        // stops at the first non-null value.
        final Object[] outcome = new Object[1];
        new HttpAsyncTask(context, new OnUICallback() {
            @Override
            public void onProgress(int progress, String text) {
                outcome[0] = text;
            }

            @Override
            public void onGetResult(BaseRequest req) {
                outcome[0] = req;
            }
        }).execute(request);
        idleUntil(() -> outcome[0] != null);
        return outcome[0];
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Sleeping between idles gives the worker thread time; after 20 s the loop returns without
        // failing, so the caller sees the unmet condition itself.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean()
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
