// Stand-in for the Facebook SDK's app events logger (an ads service SDK, not run here): only the members the program
// calls. No app events are logged here, so no user id or user data is held and clearing them has nothing to drop.
package com.facebook.appevents;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void clearUserID() {
    }

    public static void clearUserData() {
    }
}
