// Stand-in for the account SDK's backend (the connect host and the msdk host) on loopback: guest registration and
// token grant, Twitter, VK, Facebook, Google and code exchange, token refresh/inspection, logout, the tokens kept for a
// Play Games player (recalled the latest first), SMS OTP and mobile binding, user info, friends, device ids, feedback and platform binding; the
// pages of the web logins (authorize, e-mail) and the registration form (and its guardian page), each a plain form; registration requirements,
// age groups, account security (bind, swap), social-media profiles, the SDK account's own credentials; the payment paths (eligibility, Google commits of the purchases
// the billing stand-in issued, test-channel commits once a test opens the channel, price lists, rebates and their
// redeeming, events). The OTPs it sends are printed. Every answer is computed from the request and what earlier
// requests created.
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
import java.util.Collections;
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
    /** The region each mobile number's last OTP was sent with. */
    private final Map<String, String> smsRegions = new ConcurrentHashMap<>();
    /** The OTP each account-security recipient (mobile number or e-mail) was last sent. */
    public final Map<String, String> otpOutbox = new ConcurrentHashMap<>();
    private final Map<String, String> issued = new ConcurrentHashMap<>();
    /** The tokens saved for each Play Games player, by account, in the order saved. */
    private final Map<String, Map<String, Map<String, Object>>> recalled = new ConcurrentHashMap<>();
    /** How many requests each path got. */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /** The parameters of each path's last request. */
    public final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();

    private static final class Account {
        final String openId;
        final String uid;
        final int platform;
        String mobileNo = "";
        String region = "";
        // account security: the bound recipient, the secondary password and a pending rebind or unbind
        String secured = "";
        String securedToBe = "";
        String secondaryPassword = "";
        long coolDownUntil;
        // registration: the verified age per region (null until verified), the linked social profiles, the SDK account
        final Map<String, Map<String, Object>> ageGroups = new ConcurrentHashMap<>();
        final Map<Integer, Map<String, Object>> profiles = new ConcurrentHashMap<>();
        /** The platform accounts bound to this account, by platform. */
        final Map<Integer, String> bound = new ConcurrentHashMap<>();
        String username = "";
        String password = "";
        /** The guardian's e-mail, bound on the registration form's guardian page. */
        String guardianEmail = "";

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
        SdkConfig.setFeedbackHostOverride(url);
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
        received.put(path, p);
        Object reply = answer(path, p);
        if (reply instanceof String) { // a page
            byte[] page = ((String) reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
            return;
        }
        if (reply instanceof java.net.URI) {
            exchange.getResponseHeaders().set("Location", reply.toString());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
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
            case "/oauth/token/vk/exchange/v3":
            case "/oauth/token/facebook/exchange":
            case "/oauth/token/google/exchange": {
                if (p.getOrDefault("access_token", "").isEmpty()) return error("error_params");
                String platform = path.split("/")[3];
                return grant(account(platform + ":" + p.get("access_token"), platform.equals("vk") ? 5 : platform.equals("facebook") ? 3 : 8));
            }
            case "/oauth/token/pgs/save": {
                // the account's token, kept for the Play Games player whose recall session this is
                String player = com.google.android.gms.games.PlayGames.recallPlayer(p.get("recall_session_id"));
                Account account = byToken(p);
                if (player == null) return error("error_params");
                if (account == null) return error("error_token");
                Map<String, Object> token = new HashMap<>(grantData(account, p.get("access_token"), ""));
                token.put("platform", account.platform);
                token.put("login_platform", account.platform);
                token.put("create_time", System.currentTimeMillis() / 1000);
                Map<String, Map<String, Object>> saved = recalled.computeIfAbsent(player, k -> new LinkedHashMap<>());
                saved.remove(account.openId); // saved again: now the latest
                saved.put(account.openId, token);
                return result();
            }
            case "/oauth/token/pgs/recall": {
                String player = com.google.android.gms.games.PlayGames.recallPlayer(p.get("recall_session_id"));
                if (player == null) return error("error_params");
                List<Map<String, Object>> saved = new ArrayList<>(recalled.getOrDefault(player, Map.of()).values());
                Collections.reverse(saved); // the one saved last first
                return Map.of("tokens", saved, "error", "");
            }
            case "/oauth/token/exchange": {
                String account = issued.remove("code:" + p.getOrDefault("code", ""));
                return account == null ? error("invalid_grant") : grant(accounts.get(account));
            }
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
                smsRegions.put(p.get("mobile_no"), p.getOrDefault("region", ""));
                System.out.println("sms to " + p.get("mobile_no") + ": " + otp);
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
                if (path.equals("/game/bind_mobile_no")) {
                    account.mobileNo = p.get("mobile_no");
                    account.region = smsRegions.getOrDefault(account.mobileNo, "");
                }
                if (path.equals("/game/unbind_mobile_no")) {
                    account.mobileNo = "";
                    account.region = "";
                }
                return result();
            }
            case "/game/get_mobile_info": {
                Account account = byToken(p);
                return account == null ? error("error_token") : Map.of("mobile_no", account.mobileNo, "region", account.region);
            }
            case "/app/feedback":
                return accounts.containsKey(p.getOrDefault("open_id", "")) && !p.getOrDefault("feedback", "").isEmpty()
                        ? Map.of("result", 0, "error", "", "feedback_id", ids.incrementAndGet()) : error("error_params");
            case "/device/api/v1/android/device-id:generate":
            case "/device/api/v1/android/device-id:refresh": {
                String deviceId = p.containsKey("device_id") ? p.get("device_id")
                        : Integer.toHexString((p.get("app_id") + p.get("data")).hashCode()) + "-" + ids.incrementAndGet();
                return data(Map.of("device_id", deviceId, "next_refresh_time", System.currentTimeMillis() / 1000 + 3600));
            }
            case "/bind/app/platform/info/get": {
                Account account = byToken(p);
                if (account == null) return error("error_token");
                List<Integer> platforms = new ArrayList<>(List.of(account.platform));
                platforms.addAll(account.bound.keySet());
                return data(Map.of("platforms", platforms));
            }
            case "/bind/app/platform/create":
            case "/game/guest/bind": {
                // binds the platform account that platform_access_token was granted for; a guest binds through its own path
                Account account = byToken(p);
                Account platformAccount = byToken(Map.of("access_token", p.getOrDefault("platform_access_token", "")));
                if (account == null || platformAccount == null) return error("error_token");
                if ((account.platform == 4) != path.equals("/game/guest/bind")) return error("error_params");
                if (platformAccount.platform == account.platform || account.bound.containsKey(platformAccount.platform)) return error("error_platform_linked");
                account.bound.put(platformAccount.platform, platformAccount.openId);
                return result();
            }
            default:
                return path.startsWith("/api/msdk/v2/") ? pay(path.substring("/api/msdk/v2".length()), p) : answerAccountPaths(path, p);
        }
    }

    // ---- registration, age groups, account security, social profiles and the SDK account's credentials ----

    private Object answerAccountPaths(String path, Map<String, String> p) {
        String[] parts = path.split("/");
        String last = parts[parts.length - 1];
        if (path.startsWith("/api/v1/id-verification/") || path.startsWith("/api/v1/game/local-requirement")) {
            String region = p.getOrDefault("region", parts.length > 5 ? parts[4] : "").toUpperCase(java.util.Locale.ROOT);
            if (last.equals("configuration") || path.equals("/api/v1/game/local-requirement")) return data(requirement(region));
            Account account = byToken(p);
            if (account == null) return error("error_token");
            Map<String, Object> age = account.ageGroups.get(region);
            if (last.equals("user:update-age-group") || last.equals("user:verify")) {
                // the age-signals update (its status and bounds) or the form's own verification (the age typed in)
                Map<String, Object> group = new HashMap<>();
                int status = last.equals("user:verify") ? 0 : (int) Double.parseDouble(p.getOrDefault("verification_status", "4"));
                String lower = p.getOrDefault("age_lower", p.get("age"));
                group.put("status", status == 0 ? "VERIFIED_SUCCESS" : status == 4 ? "UNVERIFIED" : "VERIFYING");
                group.put("age_group", lower == null ? "" : Double.parseDouble(lower) >= 18 ? "ADULT" : "MINOR");
                account.ageGroups.put(region, group);
                return result();
            }
            boolean verified = age != null && "VERIFIED_SUCCESS".equals(age.get("status"));
            Map<String, Object> user = new HashMap<>(age == null ? Map.of("status", "UNVERIFIED", "age_group", "") : age);
            user.put("verified", verified);
            user.put("is_allowed", verified);
            user.put("is_required", false);
            user.put("retry_count", 0);
            user.put("consent_required", !account.guardianEmail.isEmpty()); // Unity's hasBoundGuardian
            return data(user);
        }
        if (path.equals("/registration/form")) {
            // the registration form (opened with the user's token and region): the age typed in is verified; on its guardian
            // page (guardian=1) the guardian's e-mail typed in is bound to the account
            if (p.containsKey("guardian")) {
                if (!p.containsKey("email")) return form("Guardian", "email", p);
                Account account = byToken(p);
                if (account != null) account.guardianEmail = p.get("email");
                return "<!DOCTYPE html><html><body><p>" + (account != null ? "The guardian's e-mail is bound." : "The guardian's e-mail could not be bound.") + "</p></body></html>";
            }
            if (!p.containsKey("age")) return form("Registration", "age", p);
            Object verified = answerAccountPaths("/api/v1/id-verification/" + p.getOrDefault("region", "").toLowerCase(java.util.Locale.ROOT) + "/user:verify", p);
            return "<!DOCTYPE html><html><body><p>" + (verified.equals(result()) ? "Your age is verified." : "Your age could not be verified.") + "</p></body></html>";
        }
        if (path.startsWith("/game/account_security/")) return accountSecurity(last, p);
        if (path.startsWith("/game/account/")) return sdkAccount(last, p);
        if (path.startsWith("/game/social-profile")) return socialProfile(last, p);
        if (path.equals("/universal/oauth") || path.equals("/universal/email/login")) {
            // the web login: a form for the platform's user (or the e-mail); once sent, the page redirects back with a
            // one-time code for that user's account
            boolean oauth = path.equals("/universal/oauth");
            String user = p.getOrDefault(oauth ? "user" : "email", "");
            if (user.isEmpty()) return form(oauth ? "Sign in" : "Sign in with your e-mail", oauth ? "user" : "email", p);
            int platform = oauth ? Integer.parseInt(p.getOrDefault("platform", "0")) : 13;
            Account linked = account((oauth ? "platform" + platform : "email") + ":" + user, platform);
            String code = "code-" + ids.incrementAndGet();
            issued.put("code:" + code, linked.openId);
            return java.net.URI.create(p.get("redirect_uri") + "?code=" + code);
        }
        return error("error_not_found");
    }

    /** A game's registration requirement: required in every region but SG, with the Play age-signals switch on in BR. */
    private Map<String, Object> requirement(String region) {
        Map<String, Object> game = new HashMap<>();
        game.put("enabled", !region.isEmpty() && !region.equals("SG"));
        game.put("min_age", 13);
        game.put("max_age", 18);
        game.put("phone_required", region.equals("KR"));
        game.put("verify_order", List.of("id_card", "guardian"));
        game.put("policy_region", region);
        game.put("sms_enabled", !region.equals("US"));
        game.put("web_url", baseUrl() + "/registration/form");
        game.put("region", region);
        game.put("google_switch_on", region.equals("BR"));
        return game;
    }

    private Object accountSecurity(String action, Map<String, String> p) {
        String recipient = p.getOrDefault("mobile_no", p.getOrDefault("email", ""));
        if (action.equals("swap:send_otp") || (action.equals("bind:send_otp") && byToken(p) != null)) {
            if (recipient.isEmpty()) return error("error_params");
            otpOutbox.put(recipient, String.format("%06d", Math.floorMod(recipient.hashCode() + ids.incrementAndGet() * 7919, 1000000)));
            System.out.println("otp to " + recipient + ": " + otpOutbox.get(recipient));
            return result();
        }
        if (action.equals("swap:verify_otp")) {
            if (!otp(recipient, p.get("otp"))) return error("error_verify_otp");
            for (Account other : accounts.values()) {
                if (other.secured.equals(recipient)) return Map.of("token", token("swap", other), "open_id", other.openId, "result", 0, "error", "");
            }
            return error("error_no_binding_found");
        }
        Account account = byToken(p);
        if (account == null) return error("error_token");
        switch (action) {
            case "bind:get_bind_info": {
                boolean mail = account.secured.contains("@");
                long left = Math.max(0, account.coolDownUntil - System.currentTimeMillis() / 1000);
                return Map.of("mobile_no", mail ? "" : account.secured, "email", mail ? account.secured : "",
                        "mobile_no_to_be", account.securedToBe.contains("@") ? "" : account.securedToBe,
                        "email_to_be", account.securedToBe.contains("@") ? account.securedToBe : "",
                        "remaining_cool_down_time", left, "result", 0, "error", "");
            }
            case "bind:verify_otp":
                return otp(recipient, p.get("otp")) ? Map.of("token", token("verifier:" + recipient, account), "result", 0, "error", "")
                        : error("error_verify_otp");
            case "bind:verify_identity": {
                boolean ok = p.containsKey("secondary_password") ? !account.secondaryPassword.isEmpty() && account.secondaryPassword.equals(p.get("secondary_password"))
                        : otp(account.secured, p.get("otp"));
                return ok ? Map.of("token", token("identity", account), "result", 0, "error", "") : error(p.containsKey("otp") ? "error_verify_otp" : "error_unmatched_password");
            }
            case "bind:create_bind_request":
                if (!account.secured.isEmpty()) return error("error_binded");
                if (!spent("verifier:" + recipient, account, p.get("verifier_token"))) return error("error_verifier_token");
                account.secured = recipient;
                account.secondaryPassword = p.getOrDefault("secondary_password", "");
                return result();
            case "bind:create_rebind_request":
            case "bind:create_unbind_request":
                if (!account.securedToBe.isEmpty() || account.coolDownUntil > System.currentTimeMillis() / 1000) return error("error_ongoing_request");
                if (!spent("identity", account, p.get("identity_token"))) return error("error_identity_token");
                if (action.equals("bind:create_rebind_request") && !spent("verifier:" + recipient, account, p.get("verifier_token"))) return error("error_verifier_token");
                account.securedToBe = action.equals("bind:create_rebind_request") ? recipient : "";
                account.coolDownUntil = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
                return result();
            case "bind:cancel_request":
                if (account.coolDownUntil == 0) return error("error_no_binding_found");
                account.securedToBe = "";
                account.coolDownUntil = 0;
                return result();
            case "swap:exchange_session": {
                Account target = accounts.get(p.getOrDefault("open_id", ""));
                return target == null || !issued.containsValue(target.openId) ? error("error_account_not_swapped") : grant(target);
            }
            default:
                return error("error_not_found");
        }
    }

    private boolean otp(String recipient, String otp) {
        return otp != null && otp.equals(otpOutbox.get(recipient)) && otpOutbox.remove(recipient) != null;
    }

    /** A one-time token of the kind for the account. */
    private String token(String kind, Account account) {
        String token = kind + "-" + ids.incrementAndGet();
        issued.put(kind + ":" + token, account.openId);
        return token;
    }

    private boolean spent(String kind, Account account, String token) {
        return account.openId.equals(issued.remove(kind + ":" + token));
    }

    private Object socialProfile(String action, Map<String, String> p) {
        Account account = byToken(p);
        if (account == null) return error("error_token");
        switch (action) {
            case "info": {
                List<Integer> available = new ArrayList<>();
                for (int platform : new int[] { 3, 5, 11 }) if (!account.profiles.containsKey(platform)) available.add(platform);
                return data(Map.of("available_platforms", available, "profiles", new ArrayList<>(account.profiles.values())));
            }
            case "social-profile:create": {
                Account linked = byToken(Map.of("access_token", p.getOrDefault("link_access_token", "")));
                if (linked == null) return error("error_token");
                Map<String, Object> profile = new HashMap<>();
                profile.put("name", "user " + linked.uid);
                profile.put("platform_uid", linked.uid);
                profile.put("platform", linked.platform);
                profile.put("icon", baseUrl() + "/icons/" + linked.uid + ".png");
                profile.put("web_url", baseUrl() + "/profiles/" + linked.uid);
                profile.put("deeplink", "");
                profile.put("update_time", System.currentTimeMillis() / 1000);
                profile.put("is_token_valid", true);
                account.profiles.put(linked.platform, profile);
                return data(profile);
            }
            case "social-profile:delete": {
                int platform = (int) Double.parseDouble(p.getOrDefault("platform", "0"));
                return account.profiles.remove(platform) == null ? error("error_params") : data(Map.of("result", platform));
            }
            default:
                return error("error_not_found");
        }
    }

    /** The SDK account's own username and password, linked to a logged-in account. */
    private Object sdkAccount(String action, Map<String, String> p) {
        if (action.equals("login")) {
            for (Account account : accounts.values()) {
                boolean byPassword = !account.username.isEmpty() && account.username.equals(p.get("username")) && account.password.equals(p.get("password"));
                if (byPassword || (p.containsKey("code") && spent(p.get("flow"), account, p.get("code")))) return grant(account);
            }
            return error("error_unmatched_password");
        }
        Account account = byToken(p);
        if (account == null) return error("error_token");
        switch (action) {
            case "link":
                if (!account.username.isEmpty()) return error("error_binded");
                account.username = p.getOrDefault("username", "");
                return result();
            case "unlink":
                if (account.username.isEmpty()) return error("error_no_binding_found");
                account.username = "";
                account.password = "";
                return result();
            case "password":
                if (account.username.isEmpty()) return error("error_no_binding_found");
                account.password = p.getOrDefault("password", "");
                return result();
            default:
                return error("error_not_found");
        }
    }

    /** A page with a form that sends field and the page's own parameters back to the page. */
    private static String form(String title, String field, Map<String, String> p) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><body><h1>" + title + "</h1><form method=\"get\">");
        p.forEach((name, value) -> page.append("<input type=\"hidden\" name=\"").append(escape(name)).append("\" value=\"").append(escape(value)).append("\">"));
        return page.append("<input name=\"").append(field).append("\"><button>OK</button></form></body></html>").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- payments ----------------------------------------------------------------------------------------------

    /** Set by a test only: test-channel commits are credited; otherwise they are refused. */
    public static volatile boolean testChannel;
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
                // the store's record of the receipt's purchase token, not the receipt, says what was bought
                Map<String, Object> receipt = GSON.fromJson(p.getOrDefault("receipt", "{}"), new TypeToken<Map<String, Object>>() { }.getType());
                String sold = com.android.billingclient.api.BillingClient.issuedPurchase(String.valueOf(receipt.get("purchaseToken")));
                if (sold == null) return Map.of("result", 6, "error", "error_invalid_signature");
                Map<String, Object> purchase = GSON.fromJson(sold, new TypeToken<Map<String, Object>>() { }.getType());
                if (((Number) purchase.get("purchaseState")).intValue() != 1) return Map.of("result", 8, "error", "pending_transaction");
                String item = String.valueOf(((List<?>) purchase.get("productIds")).get(0));
                return commits.computeIfAbsent(String.valueOf(purchase.get("purchaseToken")), token -> credit(item, number(String.valueOf(purchase.get("quantity")), 1)));
            }
            case "/pay/test-channel/commit":
                return testChannel ? credit(p.get("item_id"), 1) : Map.of("result", 5, "error", "error_no_auth");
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
        // the SDK's own app shares for accounts of the SDK's own platform (1) and accounts that bound one
        grant.put("share_flag", account.platform == 1 || account.bound.containsKey(1) ? 1 : 0);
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
