// Stand-in for the voice service's servers, on loopback: the login ("MajorLogin") HTTP endpoint, the /LogEvent
// telemetry endpoint (both on one HTTP server) and the signaling TCP server. The login checks the app's key and
// secret, issues a token for the account and answers the signaling address and the net configs (the server-side
// settings plus this server's event-report address); /LogEvent takes events whose bearer token it issued.
package voice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import protocommon.Common;
import protohttp.Http;
import util.PayloadCodec;

public class VoiceServers {
    /** An account that logged in: its id and the platform its login named. */
    static final class Account {
        final String accountId;
        final String platform;

        Account(String accountId, String platform) {
            this.accountId = accountId;
            this.platform = platform;
        }
    }

    /** The app allowed to log in. */
    public final String appKey;
    public final String appSecret;
    /** Server-side net config values sent with every login. */
    public final Map<String, String> settings = new ConcurrentHashMap<>();
    /** Telemetry received on /LogEvent: each event's JSON. */
    public final List<JsonObject> events = new CopyOnWriteArrayList<>();
    /** Accounts by the token issued to them. */
    final Map<String, Account> tokens = new ConcurrentHashMap<>();
    public final SignalingServer signaling;
    private final HttpServer http;

    public VoiceServers(String appKey, String appSecret, int httpPort) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        signaling = new SignalingServer(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        http.createContext("/login", exchange -> handle(exchange, true));
        http.createContext("/LogEvent", exchange -> handle(exchange, false));
        http.start();
    }

    /** Starts the servers for the app key "game" with the secret "game-secret", HTTP on port 18600 while it is free. */
    public static VoiceServers start() throws IOException {
        try {
            return new VoiceServers("game", "game-secret", 18600);
        } catch (java.net.BindException taken) {
            return new VoiceServers("game", "game-secret", 0);
        }
    }

    /** The login URL a VodkaConfig takes. */
    public String loginUrl() {
        return base() + "/login";
    }

    private String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private void handle(HttpExchange exchange, boolean login) throws IOException {
        byte[] answer = new byte[0];
        int status;
        try {
            byte[] body = PayloadCodec.decode(exchange.getRequestBody().readAllBytes());
            status = login ? 200 : logEvent(exchange, body);
            if (login) {
                Http.CSMajorLoginResp resp = login(Http.CSMajorLoginReq.parseFrom(body));
                if (resp == null) status = 401;
                else answer = PayloadCodec.encode(resp.toByteArray());
            }
        } catch (Exception e) {
            status = 400;
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private Http.CSMajorLoginResp login(Http.CSMajorLoginReq req) {
        if (!appKey.equals(req.getAppKey()) || !appSecret.equals(req.getAppSecret()) || req.getAccountId().isEmpty()) {
            return null;
        }
        String platform = "";
        for (Common.SDK.ParamFilterValue value : req.getFilterValuesList()) {
            if (value.getParamFilterType() == Common.SDK.EParamFilterType.EParamFilterType_SDK_PLATFORM) platform = value.getValue();
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Account(req.getAccountId(), platform));
        return Http.CSMajorLoginResp.newBuilder()
                .setToken(token)
                .setVoiceServiceAddress("127.0.0.1:" + signaling.port())
                .setServerTimestamp(System.currentTimeMillis() / 1000)
                .putAllValues(settings)
                .putValues("EVENT_REPORT_ENABLE", "1")
                .putValues("EVENT_REPORT_ADDRESS", base())
                .build();
    }

    private int logEvent(HttpExchange exchange, byte[] body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.containsKey(authorization.replaceFirst("(?i)^bearer ", ""))) return 401;
        events.add(JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
        return 200;
    }

    public void stop() {
        http.stop(0);
        signaling.stop();
    }
}
