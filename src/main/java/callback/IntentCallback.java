/*
 * Declares the single hook through which received intents are passed on.
 */
package callback;

import android.content.Intent;

/** Told of each new intent an activity receives. */
public interface IntentCallback {
    void onIntent(Intent intent);
}
