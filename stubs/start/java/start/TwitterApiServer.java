// Stand-in for the Twitter API's v2 media upload and tweet endpoints on loopback: a chunked upload (initialize, append
// by segment index, finalize once the declared size has arrived, status) and tweets carrying finalized media. Every
// request needs a user token; every answer is computed from the requests.
package start;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okio.Okio;

/**
 * Initialize keeps the caller's token and declared size under a new id, and append stores each
 * segment by index in a sorted map, so segments are joined in index order and a repeated index
 * replaces the earlier one. Finalize publishes to the media map only when the joined length equals
 * the declared size. Status reports succeeded and a tweet accepts media only after that, and only
 * for the token that started the upload.
 */
public final class TwitterApiServer {
    private static final Gson GSON = new Gson();
    private static final Pattern TOKEN = Pattern.compile("oauth_token=\"([^\"]+)\"");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]+)\"");
    private static TwitterApiServer running;

    private final AtomicLong ids = new AtomicLong(1_700_000_000_000L);
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** The media each finalized upload put together. */
    public final Map<String, byte[]> media = new ConcurrentHashMap<>();

    private static final class Upload {
        final String owner;
        final long totalBytes;
        final TreeMap<Integer, byte[]> segments = new TreeMap<>();

        Upload(String owner, long totalBytes) {
            this.owner = owner;
            this.totalBytes = totalBytes;
        }
    }

    /** Starts the server once and points the twitter.api.url property at it. */
    public static synchronized TwitterApiServer start() throws IOException {
        if (running == null) {
            running = new TwitterApiServer();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/2/", running::handle);
            http.start();
            System.setProperty("twitter.api.url", "http://127.0.0.1:" + http.getAddress().getPort());
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Only the presence of an oauth_token value in the header is checked, and any signature is
        // ignored, unlike the real Twitter API, which rejects OAuth 1.0a requests whose signature
        // does not verify.
        Matcher token = TOKEN.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        Object[] reply = token.find() ? answer(exchange, token.group(1), exchange.getRequestURI().getPath()) : error(401, "Unauthorized");
        byte[] bytes = reply[1] == null ? new byte[0] : GSON.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((int) reply[0], bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The status code and the JSON answer (null for none) to a request of the user with the token. */
    private Object[] answer(HttpExchange exchange, String owner, String route) throws IOException {
        String[] path = route.split("/");
        if (route.equals("/2/media/upload/initialize")) {
            Map<String, Object> init = json(exchange);
            String id = String.valueOf(ids.incrementAndGet());
            uploads.put(id, new Upload(owner, ((Number) init.get("total_bytes")).longValue()));
            return ok(Map.of("id", id));
        }
        if (route.equals("/2/tweets")) {
            Map<String, Object> tweet = json(exchange);
            Object attached = tweet.get("media") instanceof Map ? ((Map<?, ?>) tweet.get("media")).get("media_ids") : List.of();
            for (Object id : (List<?>) attached) {
                Upload upload = uploads.get(String.valueOf(id));
                if (upload == null || !upload.owner.equals(owner) || !media.containsKey(String.valueOf(id))) {
                    return error(400, "media " + id + " is not uploaded");
                }
            }
            return ok(Map.of("id", String.valueOf(ids.incrementAndGet()), "text", String.valueOf(tweet.get("text"))));
        }
        boolean status = route.equals("/2/media/upload");
        String id = status ? query(exchange, "media_id") : path.length == 6 ? path[4] : "";
        Upload upload = uploads.get(id);
        if (upload == null || !upload.owner.equals(owner)) return error(404, "no upload " + id);
        if (status) {
            return ok(Map.of("id", id, "processing_info", Map.of("state", media.containsKey(id) ? "succeeded" : "pending")));
        }
        if (path[5].equals("append")) {
            Map<String, byte[]> parts = multipart(exchange);
            upload.segments.put(Integer.parseInt(new String(parts.get("segment_index"), StandardCharsets.UTF_8)), parts.get("media"));
            return new Object[] { 204, null };
        }
        if (!path[5].equals("finalize")) return error(404, route);
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        upload.segments.values().forEach(whole::writeBytes);
        if (whole.size() != upload.totalBytes) {
            return error(400, whole.size() + " of " + upload.totalBytes + " bytes uploaded");
        }
        media.put(id, whole.toByteArray());
        return ok(Map.of("id", id, "size", whole.size(), "processing_info", Map.of("state", "succeeded")));
    }

    private static Map<String, Object> json(HttpExchange exchange) throws IOException {
        return GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() { }.getType());
    }

    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        String boundary = MediaType.get(exchange.getRequestHeaders().getFirst("Content-Type")).parameter("boundary");
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        try (MultipartReader reader = new MultipartReader(Okio.buffer(Okio.source(exchange.getRequestBody())), boundary)) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                Matcher name = PART_NAME.matcher(String.valueOf(part.headers().get("Content-Disposition")));
                if (name.find()) parts.put(name.group(1), part.body().readByteArray());
            }
        }
        return parts;
    }

    private static String query(HttpExchange exchange, String key) {
        Matcher value = Pattern.compile("(?:^|&)" + key + "=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        return value.find() ? value.group(1) : "";
    }

    private static Object[] ok(Object data) {
        return new Object[] { 200, Map.of("data", data) };
    }

    private static Object[] error(int code, String detail) {
        return new Object[] { code, Map.of("errors", List.of(Map.of("detail", detail))) };
    }
}
