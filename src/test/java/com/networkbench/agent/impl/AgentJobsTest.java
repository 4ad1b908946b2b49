/*
 * Runs the monitoring agent end to end, started through NBSAppAgent as an app starts it, with
 * CollectorStub as its collector and LocalServer for the app's own HTTP traffic. Each test starts
 * the agent, waits until a token appears in the agent's preferences, then asks the stub for the
 * messages stored under that token. The agent keeps its state in statics (NBSGlobalSettings,
 * NBSHttpUtils.UPLOAD_ADDRESS, NBSAgent's running implementation and the default uncaught
 * exception handler), so setUp clears them and tearDown undoes the rest.
 */
package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.networkbench.agent.impl.data.NBSTransactionData;
import com.networkbench.agent.impl.instrumentation.NBSCommonInstrumentation;
import com.networkbench.agent.impl.util.NBSHttpUtils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The agent's jobs as the app starts it, against the collector stub. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the agent starts with any application
public class AgentJobsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * The handler in place before the test; tearDown puts it back because starting the agent
     * replaces it with one that reports crashes.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        // The stub must be up before any test starts the agent, since the agent connects to it on
        // its own.
        CollectorStub.ensureRunning();
        app = RuntimeEnvironment.getApplication();
        // The agent's own preferences file, named from the package; it holds token, did, deviceId,
        // interval and transactionAge.
        prefs = app.getSharedPreferences(NBSGlobalSettings.getPreferenceFileName(app.getPackageName()), 0);
        NBSGlobalSettings.getInstance().setToken(null);
        NBSGlobalSettings.getInstance().setLocation(null);
        NBSHttpUtils.UPLOAD_ADDRESS = null;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        NBSAgent.setImpl(null);
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Starts the agent with location on and polls its preferences every 50 ms, failing after 30 s,
     * until a token is written; that token then keys the stub's stored messages.
     */
    private String startAndConnect() throws Exception {
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(app);
        long deadline = System.currentTimeMillis() + 30_000;
        while (prefs.getString("token", null) == null) {
            assertTrue("the agent did not connect", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
        return prefs.getString("token", null);
    }

    @Test
    public void startConnectsThroughTheRedirectAndKeepsTheConnection() throws Exception {
        String token = startAndConnect();

        // Connecting followed the collector's redirect: uploads now go over https to the stub's
        // own port on 127.0.0.1.
        assertEquals("https://127.0.0.1:" + CollectorStub.port(), NBSHttpUtils.UPLOAD_ADDRESS);
        assertEquals(token, NBSGlobalSettings.getInstance().getToken());
        assertFalse(prefs.getString("did", "").isEmpty());
        // The device id is stored under both keys with one value.
        assertEquals(prefs.getString("did", null), prefs.getString("deviceId", null));
        assertEquals(20, prefs.getLong("interval", 0));
        assertEquals(300, prefs.getLong("transactionAge", 0));
        // awaitStored waits until the stub holds the given count of messages of that type under
        // the token, and returns one of them as parsed JSON.
        JSONObject init = (JSONObject) CollectorStub.awaitStored(token, "initMobileApp", 1);
        JSONArray appInfo = init.getJSONArray("app");
        assertEquals(app.getPackageName(), appInfo.getString(0));
        assertEquals("1.4", appInfo.getString(2));
    }

    @Test
    public void aPlainGetLeavesTheSharedClientToTheAgent() throws Exception {
        try (LocalServer server = new LocalServer().answer("/page", 200, "hello")) {
            // Both read the page through the agent's shared HTTP client before the agent has
            // started.
            assertEquals("hello", NBSHttpUtils.getInstance(app).getString(app, server.url("/page"), "utf-8"));
            assertEquals("hello", new String(NBSHttpUtils.getInstance(app).getInputStream(app, server.url("/page")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // Connecting afterwards shows that the two plain requests gave their connections back to
        // the shared client.
        startAndConnect();
    }

    @Test
    public void aFormPutGoesToTheAddressWithItsFields() throws Exception {
        try (LocalServer server = new LocalServer().answer("/form", 200, "stored")) {
            NBSHttpUtils http = NBSHttpUtils.getInstance(app);
            Map<String, String> form = Collections.singletonMap("name", "a b");
            // Given a form map, the helper sends a PUT with the fields form-encoded, a space as +,
            // and keeps the query string; LocalServer records each request as method, path and
            // body.
            assertEquals("stored", http.getString(app, server.url("/form?to=1"), form, "utf-8"));
            assertEquals("stored", new String(http.getInputStream(app, server.url("/form"), form).readAllBytes(), StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("PUT /form?to=1 name=a+b", "PUT /form name=a+b"), server.requests);
        }
    }

    @Test
    public void harvestSendsTransactionsErrorsAndMetrics() throws Exception {
        String token = startAndConnect();
        try (LocalServer server = new LocalServer().answer("/ok", 200, "fine")) {
            HttpClient client = new HttpClient();
            // executeMethod returns the status, and each call is recorded as a transaction, the
            // 404 as an error as well.
            assertEquals(200, NBSCommonInstrumentation.executeMethod(client, new GetMethod(server.url("/ok?q=1"))));
            assertEquals(404, NBSCommonInstrumentation.executeMethod(client, new GetMethod(server.url("/gone"))));

            // The heartbeat harvests one interval (20 s in the stub's config) after connecting.
            JSONObject upload = (JSONObject) CollectorStub.awaitStored(token, "uploadMobileData", 1);
            JSONArray actions = upload.getJSONArray("actions");
            assertEquals(2, actions.length());
            // The action's URL is kept without its query, so /ok?q=1 becomes /ok; index 6 holds
            // the status.
            assertEquals(server.url("/ok"), actions.getJSONArray(0).getString(0));
            assertEquals(200, actions.getJSONArray(0).getInt(6));
            assertEquals(404, actions.getJSONArray(1).getInt(6));
            // Only the 404 counts as an error; its row holds the URL and then the status.
            JSONArray errors = upload.getJSONArray("errs");
            assertEquals(1, errors.length());
            assertEquals(server.url("/gone"), errors.getJSONArray(0).getString(0));
            assertEquals(404, errors.getJSONArray(0).getInt(1));
            JSONObject metrics = upload.getJSONObject("metrics");
            assertTrue(metrics.getLong("mem") > 0);
            assertTrue(metrics.has("cpu_user") && metrics.has("cpu_sys") && metrics.has("cpu"));
            // A heartbeat upload has no sd metric; the upload made on going to the background has
            // one.
            assertFalse(metrics.has("sd"));
        }
    }

    @Test
    public void crashIsReportedThenPassedOn() throws Exception {
        final AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // Set before start, so the agent's crash handler finds it as the one to pass the crash on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.set(e));
        String token = startAndConnect();

        // An exception thrown on a new thread reaches the default handler; join makes sure that
        // handler has run before the asserts.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom", new ArithmeticException("divide by zero"));
        });
        crashing.start();
        crashing.join();

        assertEquals("boom", passedOn.get().getMessage());
        JSONObject report = ((JSONArray) CollectorStub.awaitStored(token, "mobileDiagnosticsData", 1)).getJSONObject(0);
        // The report gives the exception as its toString, and its log holds the cause chain and
        // the frames of this test class.
        assertEquals("java.lang.IllegalStateException: boom", report.getString("message"));
        assertTrue(report.getString("log").contains("Caused by: java.lang.ArithmeticException: divide by zero"));
        assertTrue(report.getString("log").contains("at " + AgentJobsTest.class.getName()));
    }

    @Test
    public void backgroundSendsTheSessionAndForegroundStartsAgain() throws Exception {
        // setup creates, starts and resumes the activity before the agent starts, so the app is
        // already in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String token = startAndConnect();

        // Going to the background sends the session as an upload, whose metrics now have sd above
        // 0.
        activity.pause().stop();
        JSONObject last = (JSONObject) CollectorStub.awaitStored(token, "uploadMobileData", 1);
        assertTrue(last.getJSONObject("metrics").getDouble("sd") > 0);

        // Back in the foreground the agent connects again, which gives a second initMobileApp.
        activity.start();
        CollectorStub.awaitStored(token, "initMobileApp", 2);
    }

    @Test
    public void restartReusesTheConnectionUnlessChangedAndDisableHolds() throws Exception {
        String token = startAndConnect();
        // The agent keeps the token it started with: the first one had none, so this connects again.
        startAndConnect();
        CollectorStub.awaitStored(token, "initMobileApp", 2);

        // Nothing has changed since the last start, so the agent takes transactions right away
        // without a new connect, as the count of 3 below shows.
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(app);
        assertTrue("connected at once", accepts());

        // A different saved agent version makes the next start connect again.
        prefs.edit().putString(NBSAndroidAgentImpl.PREF_AGENT_VERSION, "an older agent").commit();
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(app);
        CollectorStub.awaitStored(token, "initMobileApp", 3);
        assertEquals(3, CollectorStub.stored(token, "initMobileApp").size());

        // The disable outlasts a later start: the agent then takes no transactions.
        NBSAgent.disable();
        NBSAppAgent.setLicenseKey("YOUR_NBS_LICENSE_KEY").withLocationServiceEnabled(true).start(app);
        assertFalse("disabled", accepts());
    }

    /** Whether the running agent takes a transaction, as it does once connected. */
    private static boolean accepts() {
        // Adds the transaction, then reads the store back and empties it; anything read back means
        // it was kept.
        NBSAgent.addTransactionData(new NBSTransactionData("http://127.0.0.1/x", "", 0, 200, 0, 0, 0, null));
        return !NBSAgent.getAndClearTransactionData().isEmpty();
    }

    @Test
    public void anAccurateLocationGoesWithTheUpload() throws Exception {
        // The fine location permission lets the agent listen for fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        String token = startAndConnect();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // The 800 m fix is not taken; the 30 m fix sent later is.
        shadowOf(locationManager).simulateLocation(fix(31.2, 121.5, 800));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(NBSGlobalSettings.getInstance().getLocation());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the listener's 1 s
        shadowOf(locationManager).simulateLocation(fix(39.9, 116.4, 30));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(NBSGlobalSettings.getInstance().getLocation());

        activity.pause().stop();
        // In the upload's dev array, index 3 is the latitude and index 4 the longitude of the kept
        // fix.
        JSONArray dev = ((JSONObject) CollectorStub.awaitStored(token, "uploadMobileData", 1)).getJSONArray("dev");
        assertEquals(39.9, dev.getDouble(3), 1e-9);
        assertEquals(116.4, dev.getDouble(4), 1e-9);
    }

    /**
     * A network fix stamped with the current wall time and elapsed time, its accuracy in metres as
     * Location uses it.
     */
    private static Location fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
