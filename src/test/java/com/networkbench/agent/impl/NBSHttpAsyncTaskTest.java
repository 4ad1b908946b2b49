package com.networkbench.agent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorroria.easycontrol.main.http.BaseRequest;
import com.lorroria.easycontrol.main.http.OnUICallback;
import com.networkbench.agent.impl.util.NBSHttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** NBSHttpAsyncTask runs a request through NBSHttpUtils and tells its callback the outcome. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // the agent starts with any application
public class NBSHttpAsyncTaskTest {
    private static final String OK = "{\"status\":\"ok\",\"data\":{\"count\":3}}";

    static class CountRequest extends BaseRequest {
        int count = -1;

        CountRequest(String url, int type, String filePath) {
            super(url, type, filePath);
        }

        @Override
        protected void parseRemaingInfo(String json) throws JSONException {
            count = new JSONObject(json).getJSONObject("data").getInt("count");
        }
    }

    /** Runs the request and gives what the callback heard: "result" or "progress CODE TEXT". */
    private static String run(BaseRequest request) throws Exception {
        final String[] heard = new String[1];
        new NBSHttpAsyncTask(RuntimeEnvironment.getApplication(), new OnUICallback() {
            @Override
            public void onProgress(int progress, String text) {
                heard[0] = "progress " + progress + " " + text;
            }

            @Override
            public void onGetResult(BaseRequest req) {
                heard[0] = "result";
            }
        }).execute(request);
        long deadline = System.currentTimeMillis() + 20_000;
        while (heard[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard[0];
    }

    @Test
    public void getPostAndPutReportTheirResults() throws Exception {
        File upload = File.createTempFile("upload", ".txt");
        Files.write(upload.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        try (LocalServer server = new LocalServer().answer("/count", 200, OK)) {
            CountRequest get = new CountRequest(server.url("/count?a=1"), BaseRequest.REQ_GET, null);
            assertEquals("result", run(get));
            assertEquals(3, get.count);
            CountRequest post = new CountRequest(server.url("/count?a=2"), BaseRequest.REQ_POST, null);
            assertEquals("result", run(post));
            CountRequest put = new CountRequest(server.url("/count?a=3"), BaseRequest.REQ_PUT, upload.getPath());
            assertEquals("result", run(put));
            assertEquals(3, put.count);

            assertTrue(server.requests.get(0).startsWith("GET /count?a=1&sign="));
            assertTrue(server.requests.get(1).startsWith("POST /count a=2&sign="));
            assertTrue(server.requests.get(2).matches("PUT /count\\?a=3&sign=\\w+ hello"));
        } finally {
            upload.delete();
        }
    }

    @Test
    public void serverAndRequestErrorsGoToOnProgress() throws Exception {
        try (LocalServer server = new LocalServer()
                .answer("/broken", 500, "")
                .answer("/refused", 200, "{\"status\":\"error\",\"msg\":{\"code\":\"10001\",\"desc\":\"no\"}}")) {
            CountRequest broken = new CountRequest(server.url("/broken"), BaseRequest.REQ_GET, null);
            assertEquals("progress -1 network", run(broken));
            // More than the client's two connections to one server: each failure gives its own back.
            assertEquals("progress -1 network", run(broken));
            assertEquals("progress -1 network", run(broken));
            CountRequest refused = new CountRequest(server.url("/refused"), BaseRequest.REQ_POST, null);
            assertEquals("progress -1 10001", run(refused));
            assertEquals(-1, refused.count);
        }
    }
}
