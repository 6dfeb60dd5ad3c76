// Stand-in for the collection server, for the tests and the example.
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * On 127.0.0.1: undoes encryption (X-Encrypted, with the app key it is given) and gzip, keeps each
 * batch with its request headers (lower-case names); a body that is not a batch gets 400.
 */
public final class Collector implements AutoCloseable {

    /** Each batch received, and at its index its request headers. */
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();
    private final String appKey;
    private final HttpServer server;

    public Collector(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app_log";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> request.put(name.toLowerCase(), values.get(0)));
        int code = 200;
        String answer = "{\"message\":\"success\"}";
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (request.containsKey("x-encrypted")) {
                byte[] sealed = Base64.getDecoder().decode(body);
                byte[] key = MessageDigest.getInstance("SHA-256").digest(appKey.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
                body = cipher.doFinal(sealed, 12, sealed.length - 12);
            }
            if ("gzip".equals(request.get("content-encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            JSONObject batch = new JSONObject(new String(body, StandardCharsets.UTF_8));
            batch.getJSONObject("header");
            batch.getJSONArray("events");
            headers.add(request);
            batches.add(batch);
        } catch (Exception e) {
            code = 400;
            answer = "{\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
