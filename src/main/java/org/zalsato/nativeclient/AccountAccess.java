/*
 * Connects a native account menu to an accounts server over HTTPS. prepare loads the native
 * library once and tracks the game activity; native code then calls request with a reservation
 * number and an action, and each network step runs on a worker thread that reports back through
 * result. A shared generation counter tags every request. Action 0 sets it, while activity
 * destruction and forgetSession bump it, so result drops replies from superseded requests.
 * sessionLock serializes loads and saves of the remembered identity. A successful login saves the
 * identity and writes a localConfig.json that points at the per-key native path on the server.
 */
package org.zalsato.nativeclient;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.system.Os;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

public final class AccountAccess {
    /** The accounts server; the ffge.accounts.server property points runs and tests at a stand-in. */
    private static final String SERVER = System.getProperty("ffge.accounts.server", "https://accounts.example");
    /**
     * Application context captured by prepare; forgetSession and restoreSession use it, so both
     * need prepare to have run first.
     */
    private static Context application;
    /**
     * Held weakly so a destroyed activity can be collected; set when the matching activity class
     * resumes and cleared when it is destroyed.
     */
    private static WeakReference<Activity> game = new WeakReference<>(null);
    /**
     * Response of the last send call plus the identity and email it was made for. Action 3 checks
     * the entered email against it, and it is cleared by action 0, by forgetSession, by activity
     * destruction and after a confirm call returns.
     */
    private static JSONObject challenge;
    private static boolean initialized;
    /**
     * Volatile because worker threads compare it against their reservation while the native caller
     * and lifecycle callbacks change it.
     */
    private static volatile int generation;
    /**
     * Guards each load-then-save of the saved identity so that sign-out, restore and login saves
     * don't interleave.
     */
    private static final Object sessionLock = new Object();

    private static native void startNative();
    private static native void nativeResult(int request, int status, String message,
                                            String savedServer);

    /**
     * Only the first call registers callbacks and loads the library. If loading or startNative
     * throws, the failure is only logged and initialized stays true, so a later call won't retry.
     */
    public static synchronized void prepare(final Activity game) {
        if (initialized) return;
        initialized = true;
        application = game.getApplicationContext();
        game.getApplication().registerActivityLifecycleCallbacks(new Application
                .ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) {
                // Only the one named game activity class is tracked; other resumed activities
                // leave the reference unchanged.
                if (activity.getClass().getName().equals(
                        "com.soldanor.freefireth.FFMainActivity")) AccountAccess.game =
                        new WeakReference<>(activity);
            }
            @Override public void onActivityDestroyed(Activity activity) {
                // Bumping generation here invalidates any request still running for this activity,
                // so its reply is never delivered.
                if (AccountAccess.game.get() == activity) {
                    AccountAccess.game.clear();
                    ++generation;
                    challenge = null;
                }
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
        try {
            System.loadLibrary("ffge_accounts");
            startNative();
        } catch (Throwable error) {
            Log.w("FFGEAccounts", "Native account menu unavailable; original access retained");
        }
    }

    /**
     * Returns the prefix plus 32 random bytes in URL-safe Base64 without padding or line breaks,
     * which is 43 characters; with nk_ this is exactly the shape ClientRelease.nativePath accepts.
     */
    private static String key(String prefix) {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return prefix + Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE |
                Base64.NO_PADDING);
    }

    /**
     * Posts body as UTF-8 JSON to SERVER/account/path and parses the reply as a JSON object. A
     * null bearer sends no Authorization header, and non-200 replies surface as
     * BootstrapHttp.Failure.
     */
    private static JSONObject call(String path, String bearer, JSONObject body)
            throws Exception {
        return new JSONObject(BootstrapHttp.post(
                new URL(SERVER + "/account/" + path), bearer,
                body.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Loads the pending identity from its own store, creating and saving fresh account and native
     * keys on first use, so repeated send attempts reuse the same keys until saveLogin replaces
     * them.
     */
    private static JSONObject pending(Activity game) throws Exception {
        PrivateIdentity store = new PrivateIdentity(game, "identity.pending.sec");
        JSONObject identity = store.load();
        if (identity == null) {
            identity = new JSONObject().put("account_key", key("ak_"))
                    .put("native_key", key("nk_"));
            store.save(identity);
        }
        return identity;
    }

    /**
     * Delivers to native code only while request still equals generation; a reply for any older
     * reservation is dropped without notice.
     */
    private static void result(int request, int status, String message, String savedServer) {
        if (generation == request) {
            nativeResult(request, status, message, savedServer);
        }
    }

    @SuppressWarnings("unused")
    public static boolean forgetSession() {
        // Bumping generation first makes any in-flight request discard its reply. Holding
        // sessionLock keeps a concurrent login save from landing between the load and save below.
        synchronized (sessionLock) {
            ++generation;
            challenge = null;
            try {
                PrivateIdentity store = new PrivateIdentity(application);
                JSONObject identity = store.load();
                // With no saved identity there is nothing to sign out, and the call still reports
                // success.
                if (identity != null) store.save(SessionMemory.signedOut(identity));
                Log.i("FFGEAccounts", "Remembered access cleared; account retained");
                return true;
            } catch (Exception error) {
                Log.w("FFGEAccounts", "Could not persist sign-out; retry required");
                return false;
            }
        }
    }

    /**
     * Runs on a worker thread. An identity that SessionMemory.candidate rejects yields status 31
     * without any network call; otherwise the native key authenticates a status call, and
     * SessionMemory.verified decides whether the session is kept.
     */
    private static void restoreSession(int reservation) throws Exception {
        PrivateIdentity store = new PrivateIdentity(application);
        JSONObject identity;
        synchronized (sessionLock) { identity = store.load(); }
        if (!SessionMemory.candidate(identity)) {
            result(reservation, 31, "", "");
            return;
        }
        try {
            JSONObject status = call("status", identity.getString("native_key"),
                    new JSONObject());
            JSONObject remembered = SessionMemory.verified(identity, status);
            synchronized (sessionLock) {
                // Rechecked under the lock because the network call may outlast a sign-out or a
                // new reservation, and a stale thread must not overwrite the store.
                if (generation != reservation) return;
                if (remembered == null) {
                    result(reservation, 31, "", "");
                    return;
                }
                store.save(remembered);
            }
            result(reservation, 30, remembered.optString("nickname", ""),
                    SERVER + ClientRelease.nativePath(remembered.getString("native_key")));
        } catch (BootstrapHttp.Failure error) {
            // Only a 401 marks the identity signed out. Other failures propagate to the thread in
            // request, which reports 31 without touching the store.
            if (error.status != 401) throw error;
            synchronized (sessionLock) {
                if (generation == reservation) store.save(SessionMemory.signedOut(identity));
            }
            result(reservation, 31, "", "");
        }
    }

    @SuppressWarnings("unused")
    public static void request(int reservation, int action, int mode, int language,
                               String email, String password, String confirmation, String rawCode) {
        // Action 0 opens a new reservation: from now on every earlier worker fails its generation
        // check, and any pending code challenge is dropped.
        if (action == 0) {
            generation = reservation;
            challenge = null;
            return;
        }
        if (action == 5) {
            // Restore needs no activity and uses only the application context.
            if (generation != reservation) return;
            new Thread(() -> {
                try {
                    restoreSession(reservation);
                } catch (Exception error) {
                    Log.w("FFGEAccounts", "Remembered access check deferred: " +
                            BootstrapHttp.category(error));
                    result(reservation, 31, "", "");
                }
            }, "ffge-remembered-access").start();
            return;
        }
        Activity activity = game.get();
        // Language 8 selects the Spanish messages; any other value uses English.
        boolean spanish = language == 8;
        // Requests are dropped without a reply when no live game activity is tracked or the
        // reservation is stale.
        if (activity == null || activity.isFinishing() || generation != reservation) return;
        new Thread(() -> {
            try {
                // Action 1 reports link status: 11 with the linked email, or 10 with an invitation
                // to link. A missing identity throws into the generic failure reply.
                if (action == 1) {
                    JSONObject identity = new PrivateIdentity(activity).load();
                    if (identity == null) throw new Exception();
                    JSONObject status = call("status", identity.getString("native_key"), new JSONObject());
                    boolean linked = status.optBoolean("linked");
                    String linkedEmail = status.optString("email", "");
                    result(reservation, linked ? 11 : 10, linked
                            ? text(spanish, "Vinculada con correo electrónico: ", "Linked with email: ") + linkedEmail
                            : text(spanish, "Vincula esta cuenta. Se conservan su ID y progreso.",
                            "Link this account. Its ID and progress are preserved."), linkedEmail);
                    return;
                }

                String value = email.trim();
                if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                    result(reservation, -1, text(spanish, "Escribe un correo válido.",
                            "Enter a valid email."), "");
                    return;
                }
                // Mode 4 selects recovery and mode 3 linking. When neither holds, send and confirm
                // use the register endpoints, while mode 2 with action 4 is password login.
                boolean recovery = mode == 4;
                boolean linking = mode == 3;
                // Recovery codes can be requested without a password.
                boolean matches = (recovery && action == 2) ||
                        (password.length() >= 10 && password.length() <= 128 &&
                        (mode == 2 || password.equals(confirmation)));
                // For example, a 12-character password with a differing confirmation passes only
                // in mode 2, and a recovery send passes even with an empty password.
                if (!matches) {
                    result(reservation, -1, text(spanish,
                            "Usa 10–128 caracteres y repite la misma contraseña del juego.",
                            "Use 10–128 characters and repeat the same game password."), "");
                    return;
                }

                // Action 2 sends a code. Linking authenticates with the saved native key, while
                // register and recovery send no bearer and use the pending identity; the response,
                // identity and email become challenge for the later confirm.
                if (action == 2) {
                    JSONObject identity = linking ? new PrivateIdentity(activity).load() : pending(activity);
                    if (identity == null) throw new Exception();
                    JSONObject response = call(linking ? "link/send" : recovery
                                    ? "recover/send" : "register/send",
                            linking ? identity.getString("native_key") : null,
                            new JSONObject().put("email", value));
                    // Checked after the network call so that a superseded request cannot install
                    // its challenge.
                    if (generation != reservation) return;
                    challenge = response.put("identity", identity).put("email", value);
                    result(reservation, 1, recovery ? text(spanish,
                            "Si el correo está vinculado, recibirás un código. Revisa también spam; vence en 10 minutos.",
                            "If the email is linked, you will receive a code. Check spam too; it expires in 10 minutes.") : text(spanish,
                            "Código enviado. Revisa tu correo y spam; vence en 10 minutos.",
                            "Code sent. Check your inbox and spam; it expires in 10 minutes."), "");
                    return;
                }
                // Password login: the pending keys travel with the request, and saveLogin persists
                // the result under sessionLock.
                if (action == 4 && mode == 2) {
                    JSONObject pending = pending(activity);
                    JSONObject response = call("login", null, new JSONObject()
                            .put("email", value).put("password", password)
                            .put("account_key", pending.getString("account_key"))
                            .put("native_key", pending.getString("native_key")));
                    String savedServer;
                    synchronized (sessionLock) {
                        if (generation != reservation) return;
                        savedServer = saveLogin(activity, response, pending);
                    }
                    result(reservation, 20, response.optString("nickname", ""), savedServer);
                    return;
                }
                // Past this point only action 3 outside mode 2 goes on; any other combination ends
                // without a reply.
                if (action != 3 || mode == 2) return;
                JSONObject expected = challenge;
                // The email comparison ignores case, and the code must be exactly six ASCII
                // digits; for example, 12345 or 12a456 is rejected before any network call.
                if (expected == null || !expected.getString("email").equalsIgnoreCase(value) ||
                        !rawCode.matches("[0-9]{6}")) {
                    result(reservation, -1, text(spanish,
                            "Solicita el código para este correo e introduce sus 6 dígitos.",
                            "Request a code for this email and enter its 6 digits."), "");
                    return;
                }
                JSONObject identity = expected.getJSONObject("identity");
                JSONObject body = new JSONObject().put("challenge", expected.getString("challenge"))
                        .put("code", rawCode).put("password", password);
                // Linking authenticates through the bearer key instead of sending the keys in the
                // body.
                if (!linking) {
                    body.put("account_key", identity.getString("account_key"))
                            .put("native_key", identity.getString("native_key"));
                }
                JSONObject response = call(linking ? "link/confirm" : recovery
                                ? "recover/confirm" : "register/confirm",
                        linking ? identity.getString("native_key") : null, body);
                if (generation != reservation) return;
                challenge = null;
                // A confirmed link keeps the existing identity and only marks it signed in, then
                // reports 11 as the link-status check does.
                if (linking) {
                    String linkedEmail = response.optString("email", value);
                    synchronized (sessionLock) {
                        if (generation != reservation) return;
                        new PrivateIdentity(activity).save(SessionMemory.signedIn(identity,
                                identity.optString("nickname", "")));
                    }
                    result(reservation, 11, text(spanish, "Vinculada con correo electrónico: ",
                            "Linked with email: ") + linkedEmail, linkedEmail);
                    return;
                }
                String savedServer;
                synchronized (sessionLock) {
                    if (generation != reservation) return;
                    savedServer = saveLogin(activity, response, identity);
                }
                result(reservation, 20, response.optString("nickname", ""), savedServer);
            } catch (Exception error) {
                // Only HTTP failures carry a status, and every other exception maps to 0 and the
                // generic message. The reply uses status -1 and still passes through the
                // generation check in result.
                int status = error instanceof BootstrapHttp.Failure ?
                        ((BootstrapHttp.Failure) error).status : 0;
                Log.w("FFGEAccounts", "Account request failed: action=" + action +
                        " mode=" + mode + " category=" + BootstrapHttp.category(error));
                result(reservation, -1, status == 503 ? text(spanish,
                        "El envío no está disponible. Intenta más tarde.",
                        "Email delivery is unavailable. Try again later.") :
                        status == 429 ? text(spanish, "Espera un minuto antes de volver a intentarlo.",
                                "Wait a minute before trying again.") : status == 401 ? text(spanish,
                        "Revisa el correo y la contraseña del juego.", "Check the email and game password.") :
                        status == 400 ? text(spanish,
                                "Revisa los datos o pide otro código; puede haber caducado.",
                                "Check the details or request another code; it may have expired.") :
                                text(spanish, "No se pudo completar. Tu cuenta anterior se conserva.",
                                        "Could not complete. Your previous account is preserved."), "");
            }
        }, "ffge-email-account").start();
    }

    private static String text(boolean spanish, String es, String en) { return spanish ? es : en; }

    /**
     * Validates the login reply, backs up a different previously saved account, writes
     * localConfig.json, rotates the pending keys and saves the new identity. The main identity
     * store is written last, so a throw before that leaves it unchanged.
     */
    private static String saveLogin(Activity activity, JSONObject login, JSONObject identity)
            throws Exception {
        long account = login.getLong("account_id");
        // Accepts only ids from 1 to Integer.MAX_VALUE with role player; for example, account_id 0
        // or role admin throws, and the caller reports failure.
        if (!BootstrapHttp.validPlayerId(account) || !login.getString("role").equals("player"))
            throw new Exception();
        // Works on a copy of identity so that the caller's object, which may sit inside challenge,
        // is not modified.
        JSONObject remembered = SessionMemory.signedIn(new JSONObject(identity.toString())
                .put("account_id", account), login.optString("nickname", ""));
        PrivateIdentity destination = new PrivateIdentity(activity);
        JSONObject previous = destination.load();
        // A missing account_id in previous reads as 0, which differs from every valid id, so such
        // an identity is backed up too.
        if (previous != null && previous.optLong("account_id") != account) {
            new PrivateIdentity(activity, "identity.previous.sec").save(previous);
        }
        String server = SERVER + ClientRelease.nativePath(remembered.getString("native_key"));
        File folder = activity.getExternalFilesDir(null);
        if (folder == null) throw new Exception();
        // AtomicFile writes a new file and commits it on finishWrite, so a failed write leaves the
        // old config in place, and failWrite discards the partial file.
        AtomicFile file = new AtomicFile(new File(folder, "localConfig.json"));
        byte[] bytes = new JSONObject().put("serverUrl", server).put(
                "serverLoginUrl", server).put("region", "BR")
                .toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(bytes);
            file.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) file.failWrite(stream);
            throw error;
        }
        // Restricts the config to owner read and write once it is in place.
        Os.chmod(file.getBaseFile().getAbsolutePath(), 0600);
        // New pending keys replace the used ones, so the next registration or login starts from a
        // fresh pair.
        new PrivateIdentity(activity, "identity.pending.sec")
                .save(new JSONObject().put("account_key", key("ak_"))
                        .put("native_key", key("nk_")));
        destination.save(remembered);
        return server;
    }
}
