// Stand-in for the SDK's backend server, which can't be had here. JDK only.
// Run it alone with `java stubs/ApiServer.java [port]` (default 8080, on 127.0.0.1); tests start it in their JVM.
// Every path and method answers HTTP 200 with {"code", "message", "data"}: a request whose "data" decrypts with the
// SDK's AES key gets code 200 and, as data, the encryption of the user (its user_id and the request) and the remote
// config (the request's path); anything else gets code 400 and a message that says why.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class ApiServer {

    private static final SecretKeySpec KEY =
            new SecretKeySpec("REPLACE_WITH_KEY".getBytes(StandardCharsets.UTF_8), "AES");
    private static final Pattern DATA = Pattern.compile("\"data\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("ApiServer listening on http://127.0.0.1:" + port);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = answer(request, exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        return server;
    }

    static String answer(String body, String path) {
        Matcher data = DATA.matcher(body);
        if (!data.find()) {
            return "{\"code\": 400, \"message\": \"The request has no data\"}";
        }
        String request;
        try {
            byte[] encrypted = Base64.getDecoder().decode(data.group(1).replaceAll("\\\\(.)", "$1"));
            request = new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "{\"code\": 400, \"message\": \"The request data does not decrypt\"}";
        }
        String userId = UUID.nameUUIDFromBytes(request.getBytes(StandardCharsets.UTF_8)).toString();
        String reply = "{\"user\": {\"user_id\": \"" + userId + "\", \"request\": " + request + "}, "
                + "\"remote_config\": {\"path\": \"" + path.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(reply.getBytes(StandardCharsets.UTF_8));
            return "{\"code\": 200, \"message\": \"OK\", \"data\": \"" + Base64.getEncoder().encodeToString(encrypted) + "\"}";
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, KEY);
        return cipher;
    }
}
