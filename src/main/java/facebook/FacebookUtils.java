/*
 * Wraps two static AppEventsLogger calls that clear the user id and user data attached to logged
 * app events.
 */
package facebook;

import com.facebook.appevents.AppEventsLogger;

/** Clears what the Facebook SDK's app events carry about the user. */
public final class FacebookUtils {
    private FacebookUtils() {
    }

    public static void clearFacebookUserID() {
        AppEventsLogger.clearUserID();
    }

    public static void clearFacebookUserData() {
        AppEventsLogger.clearUserData();
    }
}
