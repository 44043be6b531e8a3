/*
 * Sends one HTTP request over HttpURLConnection and returns the response body as text. It sets the
 * method and headers, writes any body, reads the status and the matching stream, then always
 * disconnects. Any IOException along the way becomes an ApiException that carries the status seen
 * so far.
 */
package com.vellatia.sdk.network;

import com.vellatia.sdk.core.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RequestExecutor {

    public interface ResponseHandler {
        void handle(int code, String result);
    }

    public String execute(RequestData<String> request) throws ApiException {
        // Stays -1 until getResponseCode succeeds, so failures while connecting or sending report
        // -1.
        int code = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setRequestMethod(request.method);
            if (request.headers != null) {
                for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            code = connection.getResponseCode();
            // Codes 200 to 399 read the normal stream and all others read the error stream, so a
            // 404, for example, returns its body as text instead of throwing.
            InputStream stream = code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_BAD_REQUEST
                    ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream is null when the server sent no error body; that case returns an
            // empty string.
            if (stream == null) {
                return "";
            }
            try {
                return SdkUtils.readStream(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new ApiException(code, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
