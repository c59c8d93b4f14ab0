/*
 * Base for handlers that turn a request intent into a reply intent, or null.
 */
package app.webview3;

import android.content.Intent;

public abstract class IntentHandler {
    public abstract Intent execute(Intent requestIntent);
}
