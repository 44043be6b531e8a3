/*
 * Builds, encrypts and sends JSON API calls, then decrypts the reply and hands it to subclass
 * hooks. A subclass supplies the URL, the method and a plaintext body. encryptBody turns that body
 * into Base64 AES ciphertext, buildBody wraps it as a "data" field, and buildHeaders adds
 * identifying headers, including a request id hashed from the same ciphertext. run makes the call
 * over HttpURLConnection and passes a code-200 envelope to responseHandler, which decrypts it and
 * calls onResponse; every other outcome ends in onError. sendSync does the same exchange through
 * the shared executor and returns the decrypted envelope.
 */
package com.vellatia.sdk.request;

import android.text.TextUtils;
import android.util.Base64;

import com.vellatia.sdk.core.AppContext;
import com.vellatia.sdk.core.SdkUtils;
import com.vellatia.sdk.core.info.AppInfo;
import com.vellatia.sdk.external.Callback;
import com.vellatia.sdk.network.ApiException;
import com.vellatia.sdk.network.RequestData;
import com.vellatia.sdk.network.RequestExecutor;
import com.vellatia.sdk.storage.FileStorage;
import com.vellatia.sdk.storage.PreferenceKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiRequest extends BaseRequest {

    /**
     * Built once in the constructor. The anonymous handler only calls the abstract hooks when
     * handle runs, never during construction.
     */
    public final RequestExecutor.ResponseHandler responseHandler;

    public ApiRequest(AppContext context, String path, Callback callback) {
        super(context, path, callback);
        this.responseHandler = createHandler();
    }

    public abstract String getUrl();

    public String getMethod() {
        return "POST";
    }

    public abstract String getBody();

    /**
     * Callers pass the already encrypted body, so the request id covers the ciphertext. A null
     * body is concatenated as the text "null", for example "..._1700_null". If hashing fails, the
     * id is sent as an empty string.
     */
    public final Map<String, String> buildHeaders(String method, String body) {

        Map<String, String> headerParams = new HashMap<String, String>();

        AppInfo appInfo = context.appInfo.get();

        String bundleID = appInfo.bundleId;
        String clientVersion = appInfo.clientVersion;
        // One timestamp string feeds both the id source and the Timestamp header, so the two
        // always match.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String appName = appInfo.appName;
        String requestID = "";
        // For GET the body is blanked, so the id depends only on the identity fields and the time.
        // A null method throws here.
        if (method.equals("GET")) {
            body = "";
        }
        try {
            // Request id: Base64 of the hex MD5 over the request's identifying fields
            String idSource = "request_android_" + bundleID + "_" + clientVersion + "_" + timeStamp + "_" + body;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(idSource.getBytes("UTF-8"));
            byte[] md = digest.digest();
            StringBuilder hexValue = new StringBuilder(2 * md.length);
            for (int i = 0; i < md.length; i++) {
                // The mask turns the signed byte into 0..255. Padding values below 16 gives every
                // byte exactly two hex digits, for example 0x0a becomes "0a", so 16 digest bytes
                // give 32 characters.
                int val = md[i] & 0xFF;
                if (val < 16) hexValue.append("0");
                hexValue.append(Integer.toHexString(val));
            }
            String result = hexValue.toString();
            byte[] data = result.getBytes("UTF-8");
            // Base64 of the 32 hex characters is 44 characters; NO_WRAP keeps the header value on
            // one line.
            requestID = Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
        }

        headerParams.put("Request-Id", requestID);
        headerParams.put("Platform", "android");
        headerParams.put("Bundle-Id", bundleID);
        headerParams.put("Client-Version", clientVersion);
        headerParams.put("Timestamp", timeStamp);
        headerParams.put("App-Name", appName);
        headerParams.put("Sdk-Version", "104.2");
        headerParams.put("Content-Type", "application/json; charset=utf-8");

        return headerParams;
    }

    /**
     * Returns null when getBody is null or any crypto step throws, for example when the key bytes
     * are not 16, 24 or 32 long and init rejects them. With PKCS5 padding the ciphertext grows to
     * the next multiple of 16, so 20 plaintext bytes become 32, and 16 bytes also become 32.
     */
    public final String encryptBody() {
        String body = getBody();
        if (body != null) {
            try {
                byte[] bodyBytes = body.getBytes("UTF-8");
                byte[] keyBytes = "REPLACE_WITH_KEY".getBytes("UTF-8");
                SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                byte[] cipherText = cipher.doFinal(bodyBytes);
                return Base64.encodeToString(cipherText, Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Blocking variant that uses the same ciphertext for body and headers. Any parse or decrypt
     * failure becomes ApiException with code -1.
     */
    public JSONObject sendSync() throws ApiException {

        String body = encryptBody();
        // getMethod is called again for the builder, so an override must return the same value
        // each time.
        Map<String, String> headers = buildHeaders(getMethod(), body);

        RequestData.Builder<String> builder = new RequestData.Builder<>();
        builder.url = getUrl();
        builder.method = getMethod();
        builder.body = buildBody(body);
        builder.headers = headers;
        RequestData<String> requestData = new RequestData<>(builder);

        String rawResponse = context.requestExecutor.execute(requestData);

        try {

            JSONObject response = new JSONObject(rawResponse);
            String decryptBody = SdkUtils.decrypt(response.getString("data"), "REPLACE_WITH_KEY");

            // "data" is replaced by the decrypted plaintext as a String, not as a parsed object;
            // callers must parse it themselves.
            response.put("data", decryptBody);
            return response;

        } catch (JSONException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {

            throw new ApiException(-1, e);
        }
    }

    /**
     * Sends the subclass body as-is, with no encryption, no "data" wrapper and no headers from
     * buildHeaders, and returns the executor's string untouched.
     */
    public String sendSyncRaw() throws ApiException {

        RequestData.Builder<String> builder = new RequestData.Builder<>();
        builder.url = getUrl();
        builder.method = getMethod();
        builder.body = getBody();
        RequestData<String> requestData = new RequestData<>(builder);

        return context.requestExecutor.execute(requestData);
    }

    @Override
    public void run() {

        String body = encryptBody();
        Map<String, String> headers = buildHeaders(getMethod(), body);
        String url = getUrl();
        String method = getMethod();
        String requestBody = buildBody(body);

        InputStream stream = null;
        // Stays -1 if the failure comes before a status is read, for example a connect or write
        // error. After that it holds the HTTP status, such as 500 when the error body is not JSON.
        int code = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Allows 30 s to connect and 20 s between reads.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(20000);
            connection.setDefaultUseCaches(false);
            connection.setAllowUserInteraction(false);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setDoInput(true);
            if (headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (requestBody != null) {
                connection.setDoOutput(true);
                // The fixed length must be the UTF-8 byte count, not the character count: "é" is
                // one char but two bytes, and a mismatch makes the write fail.
                connection.setFixedLengthStreamingMode(requestBody.getBytes(StandardCharsets.UTF_8).length);
                PrintWriter writer = new PrintWriter(new OutputStreamWriter(connection.getOutputStream(),
                        StandardCharsets.UTF_8));
                writer.print(requestBody);
                // Closing flushes the buffered characters; without it the declared length would
                // not be reached.
                writer.close();
            }
            code = connection.getResponseCode();
            // Statuses 200 to 399 are read from the input stream; anything else is read from the
            // error stream.
            if (code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST) {
                stream = connection.getInputStream();
            } else {
                stream = connection.getErrorStream();
            }

            String response = SdkUtils.readStream(stream);
            JSONObject object = new JSONObject(response);
            // Success is decided by the envelope code, not the HTTP status. For example, HTTP 200
            // with {"code":401,"message":"x"} calls onError(401, "x"). A missing code gives -1,
            // and a missing data field gives "{}".
            int resultCode = object.optInt("code", -1);
            String data = object.optString("data", "{}");
            String message = object.optString("message", "");
            if (resultCode == 200) {
                responseHandler.handle(resultCode, data);
            } else {
                onError(resultCode, message);
            }
        } catch (Throwable t) {
            onError(code, "");
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Requires a "user" object holding "user_id"; otherwise JSONException is thrown before
     * anything is stored. The steps run in order: the id goes to preferences, then to the file at
     * fileStorage.path (failures there are ignored), then the user info, the optional remote
     * config, and finally the before-login entry is removed.
     */
    public void saveUserInfo(JSONObject jsonResponse) throws JSONException {

        JSONObject userInfo = jsonResponse.getJSONObject("user");
        JSONObject remoteConfig = jsonResponse.optJSONObject("remote_config");
        String userId = userInfo.getString("user_id");

        if (userId != null) {
            context.preferenceStore.writeValue(PreferenceKey.USER_ID, userId);
            FileStorage fileStorage = context.fileStorage;
            try {
                File file = new File(fileStorage.path);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fileStorage.writeFile(file, userId);
            } catch (Exception e) {
            }
        }
        context.preferenceStore.writeValue(PreferenceKey.USER_INFO, userInfo.toString());
        if (remoteConfig != null) {
            context.preferenceStore.writeValue(PreferenceKey.REMOTE_CONFIG, remoteConfig.toString());
        }
        // Edits the shared preferences directly by a literal key, not through writeValue and
        // PreferenceKey.
        context.preferenceStore.preferences.edit().remove("com.vellatia.sdk.user_service.before_login_user_info").apply();
    }

    /**
     * Decrypts the envelope's data string with the same key and parses it as a JSON object. A
     * decrypt failure, a non-object result or an exception from onResponse all end in onError(-1,
     * ...).
     */
    public final RequestExecutor.ResponseHandler createHandler() {

        return new RequestExecutor.ResponseHandler() {

            @Override
            public void handle(int code, String result) {
                try {
                    String decryptBody = SdkUtils.decrypt(result, "REPLACE_WITH_KEY");
                    onResponse(code, new JSONObject(decryptBody));

                } catch (Exception e) {
                    onError(-1, "Unable parse the remote response");
                }
            }
        };
    }

    /**
     * A null or empty body gives null, so run writes no request body. Otherwise the body is
     * wrapped; for example "abc" becomes {"data":"abc"}.
     */
    public final String buildBody(String body) {

        String data = null;
        if (!TextUtils.isEmpty(body)) {

            JSONObject requestData = new JSONObject();
            try {
                requestData.put("data", body);

            } catch (JSONException e) {
                // do nothing
            }
            data = requestData.toString();
        }

        return data;
    }

    /**
     * code is the envelope code, the HTTP status, or -1 when nothing usable was received.
     */
    public abstract void onError(int code, String message);

    /**
     * Called only with code 200 and the decrypted, parsed data object.
     */
    public abstract void onResponse(int code, JSONObject response);
}
