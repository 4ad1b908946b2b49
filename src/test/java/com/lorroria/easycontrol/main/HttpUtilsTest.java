/*
 * Robolectric tests of HttpUtils against StubServer's theme server and two local servers built in
 * the tests. They check reading bytes, streams, bitmaps and strings; a form sent to the address
 * with an explicit port; the error codes raised for answers other than 200; and whether each
 * request closes its connection. getString takes a request type of 0, 1 or 2, which reach the raw
 * socket server as GET, POST and PUT. Its overload with a parameter map is sent as PUT.
 * buildParams turns a query string into name-value pairs.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;

import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.lorroria.easycontrol.main.http.HttpUtils;
import com.lorroria.easycontrol.main.http.Json;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpUtils' calls against the theme server stub. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final HttpUtils http = HttpUtils.getInst();

    @Before
    public void startStub() throws Exception {
        StubServer.start();
    }

    @Test
    public void getCallsReadAnImageAndAnAnswer() throws Exception {
        // The file is read from the stub's directory relative to the working directory. The same
        // bytes must come back through getBytes and getInputStream, and must decode to a
        // 48-pixel-wide bitmap.
        byte[] png = Files.readAllBytes(Paths.get("stubs/themeserver/images/bg_blue.png"));
        String url = DataProcessor.get_image + "bg_blue.png";
        assertArrayEquals(png, http.getBytes(context, url));
        try (InputStream in = http.getInputStream(context, url)) {
            assertArrayEquals(png, in.readAllBytes());
        }
        Bitmap bitmap = http.getBitmapFromUrl(url, context);
        assertEquals(48, bitmap.getWidth());

        String themes = http.getString(context, DataProcessor.get_all_themes + "a=1", null);
        assertEquals("ok", new Json(themes).getString("status"));
    }

    @Test
    public void aPutFormIsSentToTheAddressesPort() throws Exception {
        String answer = http.getString(context, DataProcessor.base_url_port + "/user/update_info?file_name=form",
                Collections.singletonMap("nickname", "小易"), null);
        Json info = new Json(answer).getJson("data").getJson("upload_info");
        // The reported byte count must equal the length of the form body: 9 characters for
        // "nickname=" plus 18 for the name's six UTF-8 bytes, each percent-escaped, giving 27.
        assertEquals("nickname=%E5%B0%8F%E6%98%93".length(), info.getInt("file_bytes"));
    }

    @Test
    public void anAnswerOtherThan200IsANetworkError() throws Exception {
        // A path the stub does not serve, requested with type 0, gives the plain network code.
        assertError("network", DataProcessor.get_image + "none.png", 0);

        // Port 0 picks a free port. The handler answers 500 with no body, since -1 means no
        // response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            assertError("network.serverError",
                    "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/theme/get_all_themes?a=1", 1);
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void getPostAndPutCloseTheirConnections() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The thread accepts four connections in turn, one per request below, and records the
            // method each one sent.
            Future<String> seen = Executors.newSingleThreadExecutor().submit(() -> {
                StringBuilder methods = new StringBuilder();
                for (int i = 0; i < 4; i++) {
                    try (Socket socket = server.accept()) {
                        socket.setSoTimeout(3000);
                        InputStream in = socket.getInputStream();
                        // The method is read up to the first space or control character, that is,
                        // any value not above ' '.
                        for (int c; (c = in.read()) > ' '; ) {
                            methods.append((char) c);
                        }
                        // Skips the headers by matching "\r\n\r\n". n counts how many of its
                        // characters have matched in a row and drops back to 0 on a mismatch, so
                        // "\r\n\r" followed by "x" restarts the count.
                        for (int n = 0, c; n < 4 && (c = in.read()) >= 0; ) {
                            n = c == "\r\n\r\n".charAt(n) ? n + 1 : 0;
                        }
                        // Content-Length 2 lets the client read "ok" in full without waiting for
                        // the socket to close.
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                        try {
                            // Reads until the client closes its end. If nothing arrives within the
                            // 3-second timeout, the connection is recorded as left open after its
                            // method.
                            while (in.read() >= 0) {
                            }
                        } catch (SocketTimeoutException e) {
                            methods.append(" left open");
                        }
                    }
                    methods.append(' ');
                }
                return methods.toString();
            });
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/api/user/update_info?a=1";
            for (int type = 0; type < 3; type++) {
                assertEquals("ok", http.getString(context, type, url, null));
            }
            assertEquals("ok", http.getString(context, url, Collections.singletonMap("a", "1"), null));
            // The expected text has no "left open", so all four requests must close their sockets.
            // The 20-second wait bounds the whole exchange.
            assertEquals("GET POST PUT PUT", seen.get(20, TimeUnit.SECONDS).trim());
        }
    }

    private void assertError(String code, String url, int requestType) {
        try {
            http.getString(context, requestType, url, null);
            // fail() throws an AssertionError rather than an ErrorMsg, so a call that returns
            // normally still fails the test; the code is compared through ErrorMsg's toString.
            fail();
        } catch (ErrorMsg e) {
            assertEquals(code, e.toString());
        }
    }

    @Test
    public void buildParamsDecodesValuesAndKeepsBareNames() {
        // "a=b=c" gives name a with value b, dropping what follows a second '='. "flag" with no
        // '=' gets an empty value. The percent-escapes and '+' are decoded, with '+' becoming a
        // space.
        List<NameValuePair> params = http.buildParams("a=b=c&flag&name=%E5%B0%8F+x");
        assertEquals(3, params.size());
        assertEquals("b", params.get(0).getValue());
        assertEquals("flag", params.get(1).getName());
        assertEquals("", params.get(1).getValue());
        assertEquals("小 x", params.get(2).getValue());
        // An empty string gives null, not an empty list.
        assertNull(http.buildParams(""));
    }
}
