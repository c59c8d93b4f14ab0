/*
 * Pure JSON helpers: signedIn and signedOut set the flag on the object they are given, candidate
 * filters a stored identity, and verified checks it against a server status and returns a
 * signed-in copy.
 */
package org.zalsato.nativeclient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remembered session's rules. A saved identity carries a session flag: signing in sets it and
 * signing out clears it, while the keys stay. Only a signed-in identity is offered for restore, and
 * it is restored only while the server's status still names the same player account.
 */
final class SessionMemory {
    private static final String SESSION = "session";

    static JSONObject signedIn(JSONObject identity, String nickname) throws JSONException {
        // put returns the same object, so the caller's identity is changed in place and returned,
        // not copied.
        return identity.put("nickname", nickname).put(SESSION, true);
    }

    static JSONObject signedOut(JSONObject identity) throws JSONException {
        return identity.put(SESSION, false);
    }

    static boolean candidate(JSONObject identity) {
        return identity != null && identity.optBoolean(SESSION) && identity.has("native_key");
    }

    /** The identity to remember, with the nickname the server reports now; null when the status does not confirm it. */
    static JSONObject verified(JSONObject identity, JSONObject status) throws JSONException {
        // optLong gives 0 for a missing key, so the ids also match when both lack account_id;
        // validPlayerId then decides.
        long account = status.optLong("account_id");
        if (account != identity.optLong("account_id") || !BootstrapHttp.validPlayerId(account) ||
                !"player".equals(status.optString("role"))) return null;
        // The toString round trip makes a copy, leaving the stored identity untouched; the
        // nickname falls back to the stored one, then to an empty string.
        return signedIn(new JSONObject(identity.toString()),
                status.optString("nickname", identity.optString("nickname", "")));
    }

    private SessionMemory() {}
}
