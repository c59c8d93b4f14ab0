// Stand-in for the accounts server that the native account menu reaches through AccountAccess (POST /account/...):
// HTTPS on loopback with a certificate made at start, which this JVM's HttpsURLConnection is set to trust. It keeps
// accounts, codes and keys in memory and answers from the requests: a send issues a 6-digit code for 10 minutes (at
// most one a minute for an e-mail address), its confirm accepts that code once; a login needs the account's password;
// a bearer must be a native key bound to an account. The mail with the code is printed, and kept for tests.
package start;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;

public final class AccountsServer {
    private static AccountsServer running;

    private static final class Account {
        long id;
        String email, password;
    }

    private static final class Challenge {
        String purpose, email, code;
        Account account;
        long expires;
    }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status) { this.status = status; }
    }

    private final Map<String, Account> byEmail = new HashMap<>();
    private final Map<String, Account> byKey = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Long> lastSend = new HashMap<>();
    private final Map<String, String> mail = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 100001;

    /** Starts the server once per JVM and points AccountAccess's ffge.accounts.server setting at it. */
    public static synchronized AccountsServer start() throws Exception {
        if (running != null) return running;
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(host).build();
        // Port 0 lets the system pick a free port, so unlike a real server's fixed address this
        // one changes on every run and is known only through the property set below.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(host, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(
                new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        // This replaces the default for the whole JVM and trusts only this certificate, so later
        // HttpsURLConnections that keep the default factory fail the handshake with any other
        // HTTPS host.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        AccountsServer server = new AccountsServer();
        https.createContext("/account/", exchange -> {
            int status = 200;
            byte[] reply = new byte[0];
            try {
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = server.answer(exchange.getRequestURI().getPath().substring("/account/".length()), body,
                        bearer == null ? null : bearer.replaceFirst("^Bearer ", "")).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Refused refused) {
                status = refused.status;
            } catch (Exception malformed) {
                status = 400;
            }
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
        });
        https.start();
        System.setProperty("ffge.accounts.server", "https://" + host + ":" + https.getAddress().getPort());
        return running = server;
    }

    /** The last code mailed to this address, or null. */
    public synchronized String codeSentTo(String email) {
        return mail.get(email);
    }

    private synchronized JSONObject answer(String path, JSONObject body, String bearer) throws Exception {
        Account caller = bearer == null ? null : byKey.get(bearer);
        String email = body.optString("email");
        switch (path) {
            case "register/send":
                if (byEmail.containsKey(email)) throw new Refused(400);
                return send("register", email, null);
            case "recover/send":
                return send("recover", email, byEmail.get(email));
            case "link/send":
                if (caller == null) throw new Refused(401);
                if (byEmail.containsKey(email) && byEmail.get(email) != caller) throw new Refused(400);
                return send("link", email, caller);
            case "register/confirm": {
                Challenge challenge = redeem("register", body);
                if (byEmail.containsKey(challenge.email)) throw new Refused(400);
                Account account = new Account();
                account.id = nextId++;
                account.email = challenge.email;
                account.password = body.getString("password");
                byEmail.put(account.email, account);
                return signIn(account, body);
            }
            case "recover/confirm": {
                Account account = redeem("recover", body).account;
                // A new password ends the sessions of the keys bound before it.
                byKey.values().removeIf(bound -> bound == account);
                account.password = body.getString("password");
                return signIn(account, body);
            }
            case "link/confirm": {
                Challenge challenge = redeem("link", body);
                if (caller != challenge.account) throw new Refused(401);
                byEmail.remove(caller.email);
                caller.email = challenge.email;
                caller.password = body.getString("password");
                byEmail.put(caller.email, caller);
                return new JSONObject().put("email", caller.email);
            }
            case "login": {
                Account account = byEmail.get(email);
                if (account == null || !account.password.equals(body.optString("password"))) throw new Refused(401);
                return signIn(account, body);
            }
            case "status":
                if (caller == null) throw new Refused(401);
                return player(caller).put("linked", caller.email != null).put("email", caller.email);
            default:
                throw new Refused(404);
        }
    }

    private JSONObject send(String purpose, String email, Account account) throws Exception {
        long now = System.currentTimeMillis();
        Long last = lastSend.get(email);
        if (last != null && now - last < 60_000) throw new Refused(429);
        lastSend.put(email, now);
        Challenge challenge = new Challenge();
        challenge.purpose = purpose;
        challenge.email = email;
        challenge.account = account;
        challenge.expires = now + 600_000;
        String id = Long.toHexString(random.nextLong());
        // Recovery answers alike for an unknown address, but mails nothing.
        if (!purpose.equals("recover") || account != null) {
            challenge.code = String.format("%06d", random.nextInt(1_000_000));
            mail.put(email, challenge.code);
            System.out.println("accounts: code " + challenge.code + " mailed to " + email);
        }
        challenges.put(id, challenge);
        return new JSONObject().put("challenge", id);
    }

    private Challenge redeem(String purpose, JSONObject body) throws Exception {
        Challenge challenge = challenges.get(body.optString("challenge"));
        if (challenge == null || !challenge.purpose.equals(purpose) || challenge.code == null
                || !challenge.code.equals(body.optString("code")) || System.currentTimeMillis() > challenge.expires) {
            throw new Refused(400);
        }
        challenges.remove(body.getString("challenge"));
        return challenge;
    }

    private JSONObject signIn(Account account, JSONObject body) throws Exception {
        byKey.put(body.getString("native_key"), account);
        return player(account);
    }

    private static JSONObject player(Account account) throws Exception {
        return new JSONObject().put("account_id", account.id).put("role", "player")
                .put("nickname", account.email.substring(0, account.email.indexOf('@')));
    }
}
