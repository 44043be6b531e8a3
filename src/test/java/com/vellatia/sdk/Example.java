/*
 * Drives one request object through every way of sending, in order: sendSync, saving the decrypted
 * user and reading its id back, run() on a separate thread, then sendSyncRaw. Results are printed
 * rather than asserted, so the test fails only when a call throws.
 */
package com.vellatia.sdk;

import com.vellatia.sdk.core.AppContext;
import com.vellatia.sdk.request.ApiRequest;
import com.vellatia.sdk.storage.PreferenceKey;
import com.vellatia.sdk.storage.PreferenceStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's use of the SDK, run by Robolectric in place of a device:
 * {@code mvn -q test -Dtest=Example [-Dapi.url=http://127.0.0.1:8080] [-Dbody={...}]}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Sends the body system property to api.url plus /user; both default to local values, and the
     * callbacks only print.
     */
    static final class UserRequest extends ApiRequest {

        UserRequest(AppContext context) {
            super(context, "/user", null);
        }

        @Override
        public String getUrl() {
            return System.getProperty("api.url", "http://127.0.0.1:8080") + path;
        }

        @Override
        public String getBody() {
            return System.getProperty("body", "{\"name\": \"example\"}");
        }

        @Override
        public void onError(int code, String message) {
            System.out.println("run() error: " + code + " " + message);
        }

        @Override
        public void onResponse(int code, JSONObject response) {
            System.out.println("run() response: " + code + " " + response);
        }
    }

    @Test
    public void main() throws Exception {
        AppContext appContext = new AppContext(RuntimeEnvironment.getApplication());
        UserRequest request = new UserRequest(appContext);

        // The answer's data field is itself a JSON string, which is parsed again below; an answer
        // without data makes sendSync throw, which ends the run here.
        JSONObject response = request.sendSync();
        System.out.println("sendSync(): " + response);
        request.saveUserInfo(new JSONObject(response.getString("data")));
        PreferenceStore store = appContext.preferenceStore;
        System.out.println("saved user id: " + store.readValue(PreferenceKey.USER_ID, null, store.preferences));

        // run() reports through the callbacks instead of returning a value; join makes its output
        // print before sendSyncRaw's.
        Thread thread = new Thread(request);
        thread.start();
        thread.join();

        System.out.println("sendSyncRaw(): " + request.sendSyncRaw());
    }
}
