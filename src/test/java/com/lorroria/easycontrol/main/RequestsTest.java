/*
 * Runs the app's HTTP requests through StubServer.execute against the theme server stub and checks
 * both what each request parsed and what execute returned. On success execute returns the request
 * object itself, which the tests cast back to read its fields. On failure it returns a string: the
 * network error text, the server's error code, or "json.exception". The cases cover the theme list
 * and its saved copy, an unreachable server, an error status, login with right and wrong
 * passwords, a body that is not JSON, and a PUT upload.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lorroria.easycontrol.main.bean.Theme;
import com.lorroria.easycontrol.main.http.BaseRequest;
import com.lorroria.easycontrol.main.http.DataProcessor;
import com.lorroria.easycontrol.main.http.ErrorMsg;
import com.lorroria.easycontrol.main.http.GetAllThemesRequest;
import com.lorroria.easycontrol.main.http.Json;
import com.lorroria.easycontrol.main.http.LoginRequest;
import com.lorroria.easycontrol.main.util.PreferenceUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's requests through HttpAsyncTask against the theme server stub. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    /**
     * The exact text execute returns when the connection fails; compared verbatim.
     */
    private static final String NETWORK_ERROR = "网络连接错误，请检查网络设置！";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startStub() throws Exception {
        StubServer.start();
    }

    @Test
    public void allThemesAreListedAndSavedForLater() throws Exception {
        GetAllThemesRequest request = (GetAllThemesRequest) StubServer.execute(context,
                new GetAllThemesRequest(context));
        // The stub serves four themes, with t001 listed first.
        assertEquals(4, request.allThemes.size());
        Theme first = request.allThemes.iterator().next();
        assertEquals("t001", first.getId());
        assertEquals("touch_blue_trans.png", first.getTouchIconTransparentName());

        String saved = PreferenceUtil.getInstance(context).getString("lastAllthemes", null);
        // The saved text parses back into the same four themes, so the list can be rebuilt later
        // without the server.
        assertEquals(4, new GetAllThemesRequest(saved).allThemes.size());
    }

    @Test
    public void aServerThatIsDownGivesTheNetworkErrorAndKeepsTheSavedList() throws Exception {
        // A list is saved first so the test can show that a failed request leaves it untouched.
        PreferenceUtil.getInstance(context).save("lastAllthemes", "saved");
        GetAllThemesRequest request = new GetAllThemesRequest(context);
        int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening, so
        // the request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        request.setUrl("http://127.0.0.1:" + port + "/api/theme/get_all_themes?a=1");

        assertEquals(NETWORK_ERROR, StubServer.execute(context, request));
        assertEquals("saved", PreferenceUtil.getInstance(context).getString("lastAllthemes", null));
    }

    @Test
    public void anErrorStatusThrowsItsCodeAndParsesNothing() throws Exception {
        GetAllThemesRequest request = new GetAllThemesRequest(context);
        try {
            // read parses the body directly, without the network; a status of "error" must throw
            // before any theme is parsed or saved.
            request.read("{\"status\":\"error\",\"msg\":{\"code\":\"10005\",\"desc\":\"expired\"}}");
            fail();
        } catch (ErrorMsg e) {
            // For code 10005 the thrown ErrorMsg reads as DataProcessor.NEED_LOGIN and is not
            // flagged as a network error.
            assertEquals(DataProcessor.NEED_LOGIN, e.toString());
            assertFalse(e.isNetWorkError());
        }
        // The server's desc is still copied into returnMsg before the throw, and nothing is saved
        // under lastAllthemes.
        assertEquals("expired", request.returnMsg.errorMsg);
        assertNull(PreferenceUtil.getInstance(context).getString("lastAllthemes", null));
    }

    @Test
    public void loginWithTheRightPasswordFillsTheUser() throws Exception {
        LoginRequest request = (LoginRequest) StubServer.execute(context,
                new LoginRequest(context, "demo", "demo123"));
        assertEquals("u001", request.currentUser.id);
        assertEquals("小易", request.currentUser.nickName);
        assertEquals(3, request.currentUser.grade);
        // The access token is 32 characters long.
        assertEquals(32, request.currentUser.accessToken.length());
    }

    @Test
    public void loginWithAWrongPasswordReportsTheServersError() throws Exception {
        // A rejected login returns the server's code string instead of the request.
        assertEquals("20002", StubServer.execute(context, new LoginRequest(context, "demo", "nope")));
        // The password goes as typed: "&x" is part of it, not a parameter of its own.
        assertEquals("20002", StubServer.execute(context, new LoginRequest(context, "demo", "demo123&x")));
    }

    @Test
    public void anAnswerThatIsNotJsonIsAnError() throws Exception {
        // The URL fetches an image, so the body is not JSON; parseRemaingInfo is left empty
        // because parsing has already failed before it would run.
        BaseRequest request = new BaseRequest(DataProcessor.get_image + "bg_blue.png", BaseRequest.REQ_GET) {
            @Override
            protected void parseRemaingInfo(String json) {
            }
        };
        assertEquals("json.exception", StubServer.execute(context, request));
        // Json built from text that is not JSON yields an object without keys instead of throwing.
        assertFalse(new Json("<html></html>").hasKey("status"));
    }

    @Test
    public void aPutRequestUploadsTheFile() throws Exception {
        File file = File.createTempFile("shot", ".png");
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});
        final Json[] answer = new Json[1];
        // The URL carries the general info plus the upload info for this file path; REQ_PUT with
        // the path sends the file's bytes as the body.
        BaseRequest upload = new BaseRequest(DataProcessor.base_url_port + "/file/upload?"
                + BaseRequest.getGeneralInfo(context) + BaseRequest.getUploadInfo(file.getPath()),
                BaseRequest.REQ_PUT, file.getPath()) {
            @Override
            protected void parseRemaingInfo(String json) {
                // The one-element array lets the anonymous subclass hand the parsed upload_info
                // back to the test.
                answer[0] = new Json(json).getJson("data").getJson("upload_info");
            }
        };
        assertTrue(StubServer.execute(context, upload) == upload);
        assertEquals(5, answer[0].getInt("file_bytes"));
        // The file_name the server reports appears in the URL followed by "&", so the name sent
        // with the upload info is the one the server stored.
        assertTrue(upload.getUrl().contains("file_name=" + answer[0].getString("file_name") + "&"));
    }
}
