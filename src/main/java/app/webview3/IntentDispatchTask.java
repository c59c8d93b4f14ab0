package app.webview3;

import android.content.Intent;

/**
 * Posted by IntentReceiver so that handleIntent receives the intent on the UI thread.
 */
public final class IntentDispatchTask implements Runnable {
    public final IntentReceiver receiver;
    public final Intent intent;

    public IntentDispatchTask(IntentReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public void run() {
        receiver.activity.handleIntent(intent);
    }
}
