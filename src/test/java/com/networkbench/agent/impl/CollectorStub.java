package com.networkbench.agent.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * The collector stub of stubs/collector, writing to the directory of the setting
 * nbs.collector.cert: started once per JVM (and stopped at its exit) unless one of this checkout
 * already listens at nbs.redirect.url. When the stub of another checkout holds that port, this one
 * runs on a free port and nbs.redirect.url follows it.
 */
final class CollectorStub {
    static final File DIR = new File(System.getProperty("nbs.collector.cert")).getParentFile();
    private static final File LOG = new File(DIR, "collector.log");

    static int port() {
        return URI.create(System.getProperty("nbs.redirect.url")).getPort();
    }

    static synchronized void ensureRunning() throws Exception {
        for (int attempt = 0; !ours(port()); attempt++) {
            if (attempt == 3) {
                throw new IllegalStateException("The collector stub did not start; see " + LOG);
            }
            int port = attempt == 0 && !listening(port()) ? port() : freePort();
            if (start(port)) {
                System.setProperty("nbs.redirect.url", "https://127.0.0.1:" + port + "/getMobileRedirectHost");
            }
        }
    }

    /** Whether the stub came up on the port; false when something else took the port first. */
    private static boolean start(int port) throws Exception {
        DIR.mkdirs();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        final Process process = new ProcessBuilder(java, "stubs/collector/Collector.java",
                String.valueOf(port), DIR.getPath()).redirectErrorStream(true).redirectOutput(LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long deadline = System.currentTimeMillis() + 120_000;
        while (!ours(port)) {
            if (!process.isAlive()) {
                return false;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("The collector stub did not start; see " + LOG);
            }
            Thread.sleep(200);
        }
        return true;
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the server on the port shows the certificate in DIR, so it stores there too. */
    private static boolean ours(int port) {
        try (InputStream in = new FileInputStream(new File(DIR, "collector.crt"))) {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("collector",
                    java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                socket.setSoTimeout(5000);
                socket.startHandshake();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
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
