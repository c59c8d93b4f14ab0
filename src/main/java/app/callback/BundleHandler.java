package app.callback;

import android.os.Bundle;

/**
 * Handles a message made of an id and a {@link Bundle} payload.
 */
public interface BundleHandler {
    /**
     * Handles a message.
     * @param messageId message id
     * @param bundle payload bundle
     * @param activityCallback callbacks available while handling the message
     * @return true if the message was handled
     */
    boolean handleMessage(int messageId, Bundle bundle, ActivityCallback activityCallback);
}
