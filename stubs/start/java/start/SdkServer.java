// Stand-in for the account SDK's backend (the connect host and the msdk host) on loopback: guest registration and
// token grant, Twitter and code exchange, token refresh/inspection, logout, SMS OTP and mobile binding, user info,
// friends and device ids; the payment paths (eligibility, Google and test-channel commits, price lists, rebates and
// their redeeming, events). Every answer is computed from the request and what earlier requests created.
package start;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsabex.sdk.SdkConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SdkServer {
    private static final Gson GSON = new Gson();
    private static SdkServer running;

    private final HttpServer http;
    private final AtomicInteger ids = new AtomicInteger(1000);
    private final Map<String, String> guestSecrets = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** The SMS each mobile number was last sent: its OTP. */
    public final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    /** How many requests each path got. */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private static final class Account {
        final String openId;
        final String uid;
        final int platform;
        String mobileNo = "";
        String region = "";

        Account(String openId, String uid, int platform) {
            this.openId = openId;
            this.uid = uid;
            this.platform = platform;
        }
    }

    private SdkServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once and points the SDK's hosts at it. */
    public static synchronized SdkServer start() throws IOException {
        if (running == null) running = new SdkServer();
        String url = "http://127.0.0.1:" + running.http.getAddress().getPort();
        SdkConfig.setConnectHostOverride(url);
        SdkConfig.setMsdkHostOverride(url);
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        if (body.startsWith("{")) {
            Map<String, Object> json = GSON.fromJson(body, new TypeToken<Map<String, Object>>() { }.getType());
            json.forEach((k, v) -> p.put(k, v instanceof String ? (String) v : GSON.toJson(v)));
        } else {
            p.putAll(params(body));
        }
        Object reply = answer(path, p);
        byte[] bytes = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, Map<String, String> p) {
        switch (path) {
            case "/api/v2/oauth/guest:register": {
                String guestId = String.valueOf(ids.incrementAndGet());
                guestSecrets.put(guestId, p.getOrDefault("secret", ""));
                return data(Map.of("guest_id", guestId));
            }
            case "/api/v2/oauth/guest/token:grant": {
                String secret = guestSecrets.get(p.getOrDefault("guest_id", ""));
                if (secret == null || !secret.equals(p.get("secret"))) return error("auth_error");
                return grant(account("guest:" + p.get("guest_id"), 4));
            }
            case "/oauth/token/twitter/exchange":
                if (p.getOrDefault("access_token", "").isEmpty() || p.getOrDefault("access_token_secret", "").isEmpty()) {
                    return error("error_params");
                }
                return grant(account("twitter:" + p.get("access_token"), 11));
            case "/oauth/token/exchange":
                return error("invalid_grant");
            case "/oauth/token/refresh": {
                String openId = refreshTokens.remove(p.getOrDefault("refresh_token", ""));
                return openId == null ? error("invalid_grant") : grant(accounts.get(openId));
            }
            case "/oauth/token/inspect": {
                Account account = byToken(p);
                return account == null ? error("error_token") : data(grantData(account, p.get("access_token"), ""));
            }
            case "/oauth/logout":
                return tokens.remove(p.getOrDefault("access_token", "")) == null ? error("error_token") : result();
            case "/oauth/user/info/get": {
                Account account = byToken(p);
                return account == null ? error("error_token")
                        : data(Map.of("open_id", account.openId, "uid", account.uid, "platform", account.platform));
            }
            case "/oauth/user/friends/get/v2":
            case "/oauth/user/friends/inapp/get/v2": {
                Account account = byToken(p);
                if (account == null) return error("error_token");
                List<Object> uids = new ArrayList<>();
                for (Account other : accounts.values()) {
                    if (other != account) uids.add(new java.math.BigInteger(other.uid));
                }
                return Map.of("groups", List.of(Map.of("name", "all", "uids", uids)));
            }
            case "/oauth/user/friends/info/get/v2": {
                if (byToken(p) == null) return error("error_token");
                List<Object> infos = new ArrayList<>();
                for (String uid : p.getOrDefault("friends", "").split(",")) {
                    for (Account other : accounts.values()) {
                        if (other.uid.equals(uid)) infos.add(Map.of("uid", uid, "open_id", other.openId, "platform", other.platform));
                    }
                }
                return data(infos);
            }
            case "/game/send_sms_otp": {
                if (byToken(p) == null) return error("error_token");
                String otp = String.format("%06d", Math.floorMod(p.get("mobile_no").hashCode() + ids.incrementAndGet() * 7919, 1000000));
                smsOutbox.put(p.get("mobile_no"), otp);
                return result();
            }
            case "/game/verify_sms_otp":
            case "/game/bind_mobile_no":
            case "/game/unbind_mobile_no": {
                Account account = byToken(p);
                if (account == null) return error("error_token");
                String sent = smsOutbox.get(p.getOrDefault("mobile_no", ""));
                if (sent == null || !sent.equals(p.get("sms_otp"))) return error("error_params");
                smsOutbox.remove(p.get("mobile_no"));
                if (path.equals("/game/bind_mobile_no")) account.mobileNo = p.get("mobile_no");
                if (path.equals("/game/unbind_mobile_no")) account.mobileNo = "";
                return result();
            }
            case "/game/get_mobile_info": {
                Account account = byToken(p);
                return account == null ? error("error_token") : Map.of("mobile_no", account.mobileNo, "region", account.region);
            }
            case "/device/api/v1/android/device-id:generate":
            case "/device/api/v1/android/device-id:refresh": {
                String deviceId = p.containsKey("device_id") ? p.get("device_id")
                        : Integer.toHexString((p.get("app_id") + p.get("data")).hashCode()) + "-" + ids.incrementAndGet();
                return data(Map.of("device_id", deviceId, "next_refresh_time", System.currentTimeMillis() / 1000 + 3600));
            }
            default:
                return path.startsWith("/api/msdk/v2/") ? pay(path.substring("/api/msdk/v2".length()), p) : error("error_not_found");
        }
    }

    // ---- payments ----------------------------------------------------------------------------------------------

    /** The most a player may top up in one purchase, in micros of the price's currency. */
    private static final long TOPUP_LIMIT_MICROS = 100_000_000L;
    /** The commit reply of each purchase token, so a purchase is credited once. */
    private final Map<String, Object> commits = new ConcurrentHashMap<>();
    /** "openId#rebateId" of redeemed rebates, "openId#eventId" of joined events. */
    private final java.util.Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final java.util.Set<String> joined = ConcurrentHashMap.newKeySet();

    private Object pay(String path, Map<String, String> p) {
        Account account = byToken(p);
        switch (path) {
            case "/info/pricing":
            case "/options/get": {
                List<Object> items = new ArrayList<>();
                for (String item : p.getOrDefault("item_ids", "").split(",")) {
                    items.add(Map.of("item_id", item, "is_subscription", item.startsWith("sub_"), "rebate_id", points(item)));
                }
                return Map.of("error", "", "channels", List.of(Map.of("channel_id", constants.ChannelType.GOOGLE, "name", "Google Play", "denominations", items)));
            }
            case "/info/rebates": {
                List<Object> rebates = new ArrayList<>();
                for (String id : p.getOrDefault("rebate_ids", "").split(",")) {
                    if (!id.isEmpty()) rebates.add(Map.of("rebate_id", Long.parseLong(id), "name", "Rebate " + id));
                }
                return Map.of("error", "", "rebates", rebates);
            }
        }
        if (account == null) return Map.of("result", 3, "error", "error_token");
        switch (path) {
            case "/pay/eligibility": {
                long total = Long.parseLong(p.getOrDefault("price_amount_micros", "0")) * number(p.get("quantity"), 1);
                boolean eligible = total <= TOPUP_LIMIT_MICROS;
                return Map.of("result", 0, "error", "", "eligible", eligible, "reason", eligible ? "" : "topup_exceeded",
                        "local_currency_code", p.getOrDefault("currency_code", ""),
                        "total_limit_in_local_currency", TOPUP_LIMIT_MICROS / 1e6, "remaining_amount_in_local_currency", TOPUP_LIMIT_MICROS / 1e6);
            }
            case "/pay/google/commit": {
                Map<String, Object> receipt = GSON.fromJson(p.get("receipt"), new TypeToken<Map<String, Object>>() { }.getType());
                if (((Number) receipt.get("purchaseState")).intValue() != 1) return Map.of("result", 8, "error", "pending_transaction");
                String item = String.valueOf(((List<?>) receipt.get("productIds")).get(0));
                return commits.computeIfAbsent(String.valueOf(receipt.get("purchaseToken")), token -> credit(item, number(String.valueOf(receipt.get("quantity")), 1)));
            }
            case "/pay/test-channel/commit":
                return credit(p.get("item_id"), 1);
            case "/rebates/redeem":
                return redeemed.add(account.openId + "#" + p.get("rebate_id")) ? result() : error("error_params");
            case "/pay/event/init":
                return joined.add(account.openId + "#" + p.get("event_id")) ? result() : error("error_params");
            case "/pay/event/cancel":
                return joined.remove(account.openId + "#" + p.get("event_id")) ? result() : error("error_params");
            case "/info/event/config":
            case "/info/event/pricing": {
                List<String> events = new ArrayList<>();
                for (String key : joined) if (key.startsWith(account.openId + "#")) events.add(key.substring(account.openId.length() + 1));
                return Map.of("result", 0, "error", "", "joined_events", events);
            }
            default:
                return error("error_not_found");
        }
    }

    /** An item's app points: the number its id ends with ("gems_100": 100). */
    private static long points(String item) {
        return number(item.replaceAll("^.*?(\\d*)$", "$1"), 0);
    }

    private static long number(String text, long fallback) {
        try {
            return Long.parseLong(text.replaceAll("\\.0$", ""));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private Map<String, Object> credit(String item, long quantity) {
        return Map.of("result", 0, "error", "", "txn_id", "TXN" + ids.incrementAndGet(), "app_point_amount", points(item) * quantity,
                "currency", "app_point", "item_name", item, "rebate_card_id", 0, "remaining_days", 0);
    }

    private Account account(String openId, int platform) {
        return accounts.computeIfAbsent(openId, id -> new Account(id, String.valueOf(ids.incrementAndGet()) + "0000000000", platform));
    }

    private Account byToken(Map<String, String> p) {
        String openId = tokens.get(p.getOrDefault("access_token", ""));
        return openId == null ? null : accounts.get(openId);
    }

    /** A new access and refresh token for the account. */
    private Object grant(Account account) {
        String token = "at-" + ids.incrementAndGet();
        String refresh = "rt-" + ids.incrementAndGet();
        tokens.put(token, account.openId);
        refreshTokens.put(refresh, account.openId);
        return data(grantData(account, token, refresh));
    }

    private static Map<String, Object> grantData(Account account, String token, String refresh) {
        Map<String, Object> grant = new LinkedHashMap<>();
        grant.put("open_id", account.openId);
        grant.put("uid", account.uid);
        grant.put("access_token", token);
        grant.put("refresh_token", refresh);
        grant.put("expiry_time", System.currentTimeMillis() / 1000 + 3600);
        grant.put("main_active_platform", account.platform);
        return grant;
    }

    private static Map<String, Object> data(Object data) {
        return Map.of("data", data, "error", "");
    }

    private static Map<String, Object> error(String error) {
        return Map.of("error", error);
    }

    private static Map<String, Object> result() {
        return Map.of("result", 0, "error", "");
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
