/*
 * Tests the agent's filters and its connect and upload checks directly, without the collector
 * stub. The agent implementation is installed as NBSAgent's and given connection settings through
 * setConnectionState, which is what opens it to data; the helpers build those settings, the URL
 * rules and the transactions. The network tests point NBSHttpUtils.UPLOAD_ADDRESS at a
 * LocalServer, and tearDown resets it and the installed agent.
 */
package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.networkbench.agent.impl.data.NBSAgentNetworkImpl;
import com.networkbench.agent.impl.data.NBSConfiguration;
import com.networkbench.agent.impl.data.NBSConnectionEvent;
import com.networkbench.agent.impl.data.NBSConnectionListener;
import com.networkbench.agent.impl.data.NBSDeviceForm;
import com.networkbench.agent.impl.data.NBSErrorData;
import com.networkbench.agent.impl.data.NBSTransactionData;
import com.networkbench.agent.impl.data.NBSTransportException;
import com.networkbench.agent.impl.data.NBSUploadParams;
import com.networkbench.agent.impl.data.NBSUploadParams.HttpErrorIgnore;
import com.networkbench.agent.impl.data.NBSUploadParams.HttpUrlMatch;
import com.networkbench.agent.impl.util.NBSHttpUtils;

import org.apache.http.client.ClientProtocolException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The rules the agent applies to what it collects, and to the collector's answer on connect and upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the agent starts with any application
public class AgentRulesTest {
    private Application app;
    private NBSAndroidAgentImpl agent;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        agent = new NBSAndroidAgentImpl(app);
        NBSAgent.setImpl(agent);
    }

    @After
    public void tearDown() {
        NBSAgent.setImpl(null);
        NBSHttpUtils.UPLOAD_ADDRESS = null;
    }

    /**
     * The fixed 60, 480, 50 and 1024 equal interval, intervalOnIdle, stackDepth and errRspSize in
     * answer(); the rule lists are copied into ArrayLists, and null means no rules.
     */
    private void connect(long maxAge, long maxCount, boolean collectErrors, int errorLimit, int filterMode,
                         List<HttpUrlMatch> urlRules, List<HttpErrorIgnore> ignored) {
        agent.setConnectionState(new NBSUploadParams("token", "did", 60, 480, maxAge, maxCount, 50, 1024,
                collectErrors, errorLimit, filterMode, urlRules == null ? null : new ArrayList<>(urlRules),
                ignored == null ? null : new ArrayList<>(ignored)));
    }

    /**
     * As the tests use it, mode 0 matches when the rule occurs in the URL, and mode 1 treats the
     * rule as a regular expression found anywhere in the URL, ignoring case.
     */
    private static HttpUrlMatch url(int matchMode, String rule) {
        HttpUrlMatch match = new HttpUrlMatch();
        match.matchMode = matchMode;
        match.rule = rule;
        return match;
    }

    private static HttpErrorIgnore ignore(int matchMode, String rule, String statuses) {
        HttpErrorIgnore ignore = new HttpErrorIgnore();
        ignore.matchMode = matchMode;
        ignore.rule = rule;
        ignore.errorCode = statuses;
        return ignore;
    }

    private static NBSTransactionData transaction(String url) {
        return new NBSTransactionData(url, "", 0.1f, 200, 0, 0, 0, null);
    }

    /**
     * Empties the error store first, so the one error added is the only one that can come back.
     */
    private boolean keepsError(String url, int status) {
        agent.getAndClearErrorData();
        agent.addErrorData(new NBSErrorData(url, status));
        return agent.getAndClearErrorData().size() == 1;
    }

    @Test
    public void urlFilterModeOneKeepsOnlyMatchesAndModeTwoDropsThem() {
        List<HttpUrlMatch> rules = Arrays.asList(url(0, "/api/"), url(1, "^https://CDN\\."));
        connect(600, 100, true, 10, 1, rules, null);
        assertTrue(agent.addTransactionData(transaction("http://host/api/list")));
        assertTrue(agent.addTransactionData(transaction("https://cdn.example/a.png")));
        assertFalse(agent.addTransactionData(transaction("http://host/other")));
        assertTrue(keepsError("http://host/api/list", 500));
        assertFalse(keepsError("http://host/other", 500));

        // Mode 2 with the same rules turns this round and drops the matches.
        connect(600, 100, true, 10, 2, rules, null);
        assertFalse(agent.addTransactionData(transaction("http://host/api/list")));
        assertFalse(agent.addTransactionData(transaction("https://cdn.example/a.png")));
        assertTrue(agent.addTransactionData(transaction("http://host/other")));
        assertFalse(keepsError("http://host/api/list", 500));
        assertTrue(keepsError("http://host/other", 500));
    }

    @Test
    public void errorsAreIgnoredByRuleCountedOnceAndLimited() {
        // Error limit 3; an error is ignored when its URL matches a rule and its status is in that
        // rule's comma-separated list.
        connect(600, 100, true, 3, 0, null,
                Arrays.asList(ignore(0, "/api/", "404,500"), ignore(1, "img\\d+\\.png", "403")));
        assertFalse(keepsError("http://host/api/a", 500));
        // On /api/ a 500 is dropped but a 502 is kept, since only 404 and 500 are listed.
        assertTrue(keepsError("http://host/api/a", 502));
        assertFalse(keepsError("http://host/IMG7.png", 403));
        // The image rule lists only 403, so a 404 there stays.
        assertTrue(keepsError("http://host/img7.png", 404));

        // Five errors on four URLs: the two /a count as one entry, /b and /c fill the limit of 3,
        // and /d is dropped; index 2 of the first entry is its count, 2.
        for (String path : new String[]{"/a", "/a", "/b", "/c", "/d"}) {
            agent.addErrorData(new NBSErrorData("http://host" + path, 503));
        }
        List<NBSErrorData> errors = agent.getAndClearErrorData();
        assertEquals(3, errors.size());
        assertEquals(2, new ArrayList<>(errors.get(0).asListNew()).get(2));

        // With error collection off, nothing is kept whatever the rules.
        connect(600, 100, false, 3, 0, null, null);
        assertFalse(keepsError("http://host/a", 503));
    }

    @Test
    public void transactionsNeedAConnectionAndAreTrimmedOldestFirstAndStaleOnesDropped() throws Exception {
        // With no connection settings yet, the agent refuses data.
        assertFalse(agent.addTransactionData(transaction("http://host/before")));

        connect(600, 3, true, 10, 0, null, null);
        // Five transactions against a maximum of 3 leave the newest three; the 2 ms sleeps give
        // each its own timestamp, so oldest-first is well defined.
        for (int i = 1; i <= 5; i++) {
            agent.addTransactionData(transaction("http://host/" + i));
            Thread.sleep(2);
        }
        List<String> kept = new ArrayList<>();
        for (NBSTransactionData data : agent.getAndClearTransactionData()) {
            kept.add(data.getUrl());
        }
        assertEquals(Arrays.asList("http://host/3", "http://host/4", "http://host/5"), kept);

        // A maximum age of 0 makes a transaction stale once any time has passed, so after 5 ms it
        // is refused.
        connect(0, 3, true, 10, 0, null, null);
        NBSTransactionData old = transaction("http://host/old");
        Thread.sleep(5);
        assertFalse(agent.addTransactionData(old));
        List<NBSTransactionData> handedBack = new ArrayList<>(Arrays.asList(old));
        // Merging handed-back data empties the given list and drops the stale transaction instead
        // of storing it.
        agent.mergeTransactionData(handedBack);
        assertTrue(handedBack.isEmpty());
        assertTrue(agent.getAndClearTransactionData().isEmpty());
    }

    @Test
    public void connectChecksAndClampsTheCollectorsAnswer() throws Exception {
        NBSConfiguration config = new NBSConfiguration();
        config.setDeviceForm(NBSDeviceForm.NORMAL);
        // NBSAgentNetworkImpl sends its connect to UPLOAD_ADDRESS; the listener records the
        // settings of each successful connect.
        NBSAgentNetworkImpl network = new NBSAgentNetworkImpl(app, config);
        final List<NBSUploadParams> connected = new ArrayList<>();
        network.addConnectionListener(new NBSConnectionListener() {
            @Override
            public void connected(NBSConnectionEvent event) {
                connected.add(event.getCollectorParams());
            }

            @Override
            public void disconnected(NBSConnectionEvent event) {
            }
        });
        try (LocalServer collector = new LocalServer()) {
            NBSHttpUtils.UPLOAD_ADDRESS = collector.url("");

            // An actionAge of 900 is clamped to 600, and the token t1 is saved in the global
            // settings.
            collector.answer("/initMobileApp", 200, answer("success", 100, 900));
            network.sendConnect();
            assertEquals(600, connected.get(0).getMaxTransactionAge());
            assertEquals("t1", NBSGlobalSettings.getInstance().getToken());

            // Any status but success fails, and a failed connect leaves the network disconnected
            // even after an earlier success.
            collector.answer("/initMobileApp", 200, answer("error", 100, 300));
            assertConnectFails(network, "Missing or invalid data token");
            assertFalse(network.isConnected());

            collector.answer("/initMobileApp", 200, answer("success", -1, 300));
            assertConnectFails(network, "Invalid max transaction count of -1");

            // Dropping the errs key makes parsing fail with a message that starts with the
            // JSONException class; none of these failures reached the listener.
            collector.answer("/initMobileApp", 200, answer("success", 100, 300).replace("\"errs\":10,", ""));
            assertConnectFails(network, "org.json.JSONException");
            assertFalse(network.isConnected());
            assertEquals(1, connected.size());

            collector.answer("/initMobileApp", 200, answer("success", 100, 300));
            NBSAgentNetworkImpl formless = new NBSAgentNetworkImpl(app, new NBSConfiguration()); // the form is optional
            formless.sendConnect();
            assertTrue(formless.isConnected());
        }
    }

    @Test
    public void failedUploadsThrowOrGiveNothingAndFreeTheirConnection() throws Exception {
        // A 303 with no Location header cannot be followed, and the transport exception carries
        // the client's ClientProtocolException.
        try (LocalServer collector = new LocalServer().answer("/mobileDiagnosticsData", 303, "")) {
            NBSHttpUtils.UPLOAD_ADDRESS = collector.url("");
            final NBSHttpUtils http = NBSHttpUtils.getInstance(app);
            try {
                http.getString(app, NBSHttpUtils.NetworkMessageType.mobileDiagnosticsData, "t1", "[]");
                fail("a redirect without its address passed");
            } catch (NBSTransportException e) {
                assertTrue(e.getCause() instanceof ClientProtocolException);
            }
            // Each gets a 404; they are more than the client's two connections to one server.
            Future<?> uploads = Executors.newSingleThreadExecutor().submit(() -> {
                // Three uploads in a row on one thread: if a failed upload kept its connection,
                // the third would wait for a free one and the 30 s limit on get would fail the
                // test; a 404 gives null, not an exception.
                for (int i = 0; i < 3; i++) {
                    assertNull(http.getString(app, NBSHttpUtils.NetworkMessageType.initMobileApp, null, "{}"));
                }
                return null;
            });
            uploads.get(30, TimeUnit.SECONDS);
        }
    }

    /**
     * Builds a connect answer whose status, transaction count and transaction age vary; the rest
     * holds fixed valid values.
     */
    private static String answer(String status, long actions, long actionAge) {
        return "{\"status\":\"" + status + "\",\"result\":{\"token\":\"t1\",\"did\":\"d1\",\"enabled\":1,"
                + "\"cfg\":{\"interval\":60,\"intervalOnIdle\":480,\"actions\":" + actions + ",\"actionAge\":"
                + actionAge + ",\"enableErrTrace\":true,\"errs\":10,\"errRspSize\":1024,\"stackDepth\":50,"
                + "\"urlFilterMode\":0}}}";
    }

    private static void assertConnectFails(NBSAgentNetworkImpl network, String message) throws Exception {
        try {
            network.sendConnect();
            fail("connect accepted a bad answer");
        } catch (NBSTransportException e) {
            // Only the start of the message is compared, and the full message is shown if it does
            // not match.
            assertTrue(e.getMessage(), e.getMessage().startsWith(message));
        }
    }
}
