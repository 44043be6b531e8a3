/*
 * Checks ApiRequest's headers, body encryption, user saving and three ways of sending, against one
 * ApiServer that listens on a free local port and serves the whole class. TestRequest fixes the
 * URL, method and body per instance and records what its callbacks receive. The server always
 * answers HTTP 200, so failures show up in the JSON code and message fields rather than in the
 * status.
 */
package com.vellatia.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.vellatia.sdk.core.AppContext;
import com.vellatia.sdk.core.SdkUtils;
import com.vellatia.sdk.core.info.AppInfo;
import com.vellatia.sdk.network.ApiException;
import com.vellatia.sdk.storage.PreferenceKey;
import com.vellatia.sdk.storage.PreferenceStore;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private static HttpServer server;

    private final AppContext appContext = new AppContext(RuntimeEnvironment.getApplication());

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; request() reads the real one back from
        // getAddress().
        server = ApiServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void headersDescribeTheAppAndIdentifyTheRequest() throws Exception {
        AppInfo info = appContext.appInfo.get();
        // buildHeaders takes the method and body as arguments, so the id below is built from the
        // passed "body", not from the request's own {}.
        Map<String, String> headers = request("POST", "{}").buildHeaders("POST", "body");
        assertEquals("android", headers.get("Platform"));
        assertEquals(info.bundleId, headers.get("Bundle-Id"));
        assertEquals(info.clientVersion, headers.get("Client-Version"));
        assertEquals(info.appName, headers.get("App-Name"));
        assertEquals("104.2", headers.get("Sdk-Version"));
        assertEquals("application/json; charset=utf-8", headers.get("Content-Type"));
        // The expected Request-Id text joins request_android_, the bundle id, the client version,
        // the timestamp and the body with underscores; a null clientVersion appears as null, as
        // string concatenation writes it.
        String prefix = "request_android_" + info.bundleId + "_" + info.clientVersion + "_";
        assertEquals(requestId(prefix + headers.get("Timestamp") + "_body"), headers.get("Request-Id"));

        // For GET the body is left out of the id, so the text ends in a bare underscore even
        // though a body was passed.
        Map<String, String> getHeaders = request("GET", null).buildHeaders("GET", "body");
        assertEquals(requestId(prefix + getHeaders.get("Timestamp") + "_"), getHeaders.get("Request-Id"));
    }

    @Test
    public void encryptedBodyDecryptsBackAndIsWrappedAsData() throws Exception {
        TestRequest request = request("POST", "{\"name\":\"ann\"}");
        String encrypted = request.encryptBody();
        assertEquals(request.getBody(), SdkUtils.decrypt(encrypted, "REPLACE_WITH_KEY"));
        // buildBody wraps the ciphertext as the data field, which is the field ApiServer searches
        // for.
        assertEquals(encrypted, new JSONObject(request.buildBody(encrypted)).getString("data"));
        assertNull(request("GET", null).encryptBody());
        assertNull(request.buildBody(null));
    }

    @Test
    public void savedUserIsStoredInPreferencesAndFile() throws Exception {
        PreferenceStore store = appContext.preferenceStore;
        String beforeLogin = "com.vellatia.sdk.user_service.before_login_user_info";
        // commit writes synchronously, so this entry exists before saveUserInfo runs and its
        // removal can be checked.
        store.preferences.edit().putString(beforeLogin, "guest").commit();

        // saveUserInfo is expected to store the id, the user object and the config as compact JSON
        // strings, to write the id to the file at fileStorage.path, and to drop the before-login
        // entry.
        request("POST", null).saveUserInfo(
                new JSONObject("{\"user\": {\"user_id\": \"u1\"}, \"remote_config\": {\"theme\": \"dark\"}}"));

        assertEquals("u1", store.readValue(PreferenceKey.USER_ID, null, store.preferences));
        assertEquals("{\"user_id\":\"u1\"}", store.readValue(PreferenceKey.USER_INFO, null, store.preferences));
        assertEquals("{\"theme\":\"dark\"}", store.readValue(PreferenceKey.REMOTE_CONFIG, null, store.preferences));
        assertEquals("u1", appContext.fileStorage.readFile(new File(appContext.fileStorage.path)));
        assertFalse(store.preferences.contains(beforeLogin));
    }

    @Test
    public void sendSyncAnswersTheDecryptedData() throws Exception {
        JSONObject response = request("POST", "{\"name\":\"ann\"}").sendSync();
        assertEquals(200, response.getInt("code"));
        JSONObject data = new JSONObject(response.getString("data"));
        // user_id is a UUID that the server derives from the request text, so the test checks only
        // that it is present.
        assertFalse(data.getJSONObject("user").getString("user_id").isEmpty());
        assertEquals("ann", data.getJSONObject("user").getJSONObject("request").getString("name"));
        assertEquals("/users", data.getJSONObject("remote_config").getString("path"));

        // A GET sends no body, so the answer carries code 400 and no data, which sendSync must
        // turn into an ApiException.
        try {
            request("GET", null).sendSync();
            fail("an answer without data");
        } catch (ApiException expected) {
        }
        try {
            // Nothing is expected to listen on port 1, so this failure comes from the connection
            // itself, and it still arrives as an ApiException.
            new TestRequest(appContext, "http://127.0.0.1:1", "POST", "{}").sendSync();
            fail("no server");
        } catch (ApiException expected) {
        }
    }

    @Test
    public void sendSyncRawSendsThePlainBodyAndAnswersTheRawText() throws Exception {
        // sendSyncRaw sends the body unencrypted and unwrapped, so the server finds no data; the
        // 400 arrives only inside the returned text.
        String raw = request("POST", "{\"name\":\"ann\"}").sendSyncRaw();
        assertEquals("The request has no data", new JSONObject(raw).getString("message"));
    }

    @Test
    public void runReportsTheResponseOrTheError() throws Exception {
        TestRequest request = request("POST", "{\"name\":\"ann\"}");
        // run() is called on this thread, so the fields are set when it returns.
        request.run();
        assertEquals(200, request.code);
        assertEquals("ann", request.response.getJSONObject("user").getJSONObject("request").getString("name"));

        TestRequest noBody = request("GET", null);
        noBody.run();
        // onError gets the code and message from the JSON answer, not the HTTP status, which is
        // 200.
        assertEquals(400, noBody.code);
        assertEquals("The request has no data", noBody.message);

        // The server echoes the decrypted request unquoted inside its reply, so a non-JSON body
        // makes the decrypted reply unparsable and onError gets -1.
        TestRequest notJson = request("POST", "plain text");
        notJson.run();
        assertEquals(-1, notJson.code);
        assertEquals("Unable parse the remote response", notJson.message);
    }

    private TestRequest request(String method, String body) {
        return new TestRequest(appContext, "http://127.0.0.1:" + server.getAddress().getPort(), method, body);
    }

    private static String requestId(String text) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // %032x keeps leading zeros, giving exactly 32 lowercase hex digits before the Base64
        // step.
        String hex = String.format("%032x", new BigInteger(1, md5));
        return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Lets each test choose the URL, method and body, and keeps the values from the last callback;
     * code stays 0 until a callback runs.
     */
    static final class TestRequest extends ApiRequest {
        private final String server;
        private final String method;
        private final String body;
        int code;
        String message;
        JSONObject response;

        TestRequest(AppContext context, String server, String method, String body) {
            super(context, "/users", null);
            this.server = server;
            this.method = method;
            this.body = body;
        }

        @Override
        public String getUrl() {
            return server + path;
        }

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getBody() {
            return body;
        }

        @Override
        public void onError(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void onResponse(int code, JSONObject response) {
            this.code = code;
            this.response = response;
        }
    }
}
