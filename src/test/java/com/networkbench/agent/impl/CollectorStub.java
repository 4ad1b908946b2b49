package com.networkbench.agent.impl;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The collector stub of stubs/collector at the address of the setting nbs.redirect.url: started
 * once per JVM (and stopped at its exit) unless something already listens there.
 */
final class CollectorStub {
    static final int PORT = URI.create(System.getProperty("nbs.redirect.url")).getPort();
    static final File DIR = new File(System.getProperty("nbs.collector.cert")).getParentFile();

    static synchronized void ensureRunning() throws Exception {
        if (listening()) {
            return;
        }
        DIR.mkdirs();
        File log = new File(DIR, "collector.log");
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        final Process process = new ProcessBuilder(java, "stubs/collector/Collector.java",
                String.valueOf(PORT), DIR.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 120_000;
        while (!listening()) {
            if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The collector stub did not start; see " + log);
            }
            Thread.sleep(200);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The bodies of this type that the stub kept for the token, oldest first. */
    static List<Object> stored(String token, String type) throws Exception {
        List<Object> bodies = new ArrayList<>();
        File file = new File(DIR, "uploads/" + token + ".jsonl");
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                JSONObject entry = new JSONObject(line);
                if (entry.getString("type").equals(type)) {
                    bodies.add(entry.get("body"));
                }
            }
        }
        return bodies;
    }

    /** Waits until the stub has kept at least n bodies of this type; gives the n-th. */
    static Object awaitStored(String token, String type, int n) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        List<Object> bodies;
        while ((bodies = stored(token, type)).size() < n) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("The collector kept " + bodies.size() + " " + type + ", not " + n);
            }
            Thread.sleep(100);
        }
        return bodies.get(n - 1);
    }
}
