/*
 * Lets other code subscribe to the intents this activity gets while it is already running. The
 * copy-on-write list means onNewIntent walks a snapshot, so a callback may add or remove callbacks
 * during delivery without disturbing the loop.
 */
package activity;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import callback.IntentCallback;

/** An activity that hands every new intent it receives (a redirect back into the app) to its callbacks. */
public class ResultActivity extends Activity {
    private final List<IntentCallback> callbacks = new CopyOnWriteArrayList<>();

    public void addIntentCallback(IntentCallback callback) {
        // Adding the same callback twice makes it run twice per intent, and remove drops one
        // occurrence.
        callbacks.add(callback);
    }

    public void removeIntentCallback(IntentCallback callback) {
        callbacks.remove(callback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (IntentCallback callback : callbacks) callback.onIntent(intent);
    }
}
