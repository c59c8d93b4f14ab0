/*
 * Caching is a flag in the service's private SharedPreferences, and the cached list is one JSON
 * array string under another key there. Every read or change parses that string, edits the array
 * and writes it back whole. The static methods serve the game's side, and the service instance
 * adds messages as they arrive. Both lock the same class monitor, so an add and a wipe never
 * interleave.
 */
package com.soldanor.freefireth;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the game's push messages and, while the game has turned caching on, keeps each one so
 * the game can read them later (a JSON array of {messageId, from, sentTime, data, title, body}) and
 * wipe them, all or by message id.
 */
public class FFFirebaseMessagingService extends FirebaseMessagingService {
    private static final String PREFERENCES = "FFFirebaseMessagingService";
    private static final String CACHING = "caching";
    private static final String MESSAGES = "messages";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        // Checked on every message, so turning caching off stops new entries without touching the
        // ones already kept.
        if (!preferences(this).getBoolean(CACHING, false)) return;
        try {
            RemoteMessage.Notification notification = message.getNotification();
            // sentTime is in epoch milliseconds. A null title or body removes that key, so a
            // message with no notification part is stored without them.
            JSONObject cached = new JSONObject().put("messageId", message.getMessageId())
                    .put("from", message.getFrom()).put("sentTime", message.getSentTime())
                    .put("data", new JSONObject(message.getData()))
                    .put("title", notification == null ? null : notification.getTitle())
                    .put("body", notification == null ? null : notification.getBody());
            // Read, append and write all happen under the class lock that the static synchronized
            // methods also hold, so a concurrent wipe can't lose this message or bring a wiped one
            // back.
            synchronized (FFFirebaseMessagingService.class) {
                setCachedMessages(this, cachedMessages(this).put(cached));
            }
        } catch (JSONException ignored) {
            // A message that can't be written as JSON is not kept.
        }
    }

    /** Turns caching of received messages on (true) or off. */
    static void setCaching(Context context, boolean caching) {
        // apply writes to disk in the background, but the flag reads back from memory at once.
        preferences(context).edit().putBoolean(CACHING, caching).apply();
    }

    /** Replaces the cached messages; null wipes them all. */
    static synchronized void setCachedMessages(Context context, JSONArray messages) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (messages == null) editor.remove(MESSAGES);
        else editor.putString(MESSAGES, messages.toString());
        // commit writes synchronously, so the array is on disk before the lock is released.
        editor.commit();
    }

    /** Wipes the cached messages with these message ids. */
    static synchronized void wipeMessages(Context context, String[] messageIds) {
        List<String> wiped = Arrays.asList(messageIds);
        JSONArray messages = cachedMessages(context);
        // Walks from the end so that removing index i doesn't shift the entries still to be
        // checked; e.g. if the entries at 1 and 2 both match, both go.
        for (int i = messages.length() - 1; i >= 0; i--) {
            if (wiped.contains(messages.optJSONObject(i).optString("messageId"))) messages.remove(i);
        }
        setCachedMessages(context, messages);
    }

    static synchronized String getCachedMessagesString(Context context) {
        return cachedMessages(context).toString();
    }

    private static JSONArray cachedMessages(Context context) {
        try {
            // When nothing has been stored yet, the result is an empty array.
            return new JSONArray(preferences(context).getString(MESSAGES, "[]"));
        } catch (JSONException unreadable) {
            // An unreadable stored string also counts as empty, and the next write replaces it.
            return new JSONArray();
        }
    }

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file to this app only.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
