/*
 * Carries one optional platform for a login request; it is fixed at construction and may be null.
 */
package params;

import com.zalsabex.sdk.Session;

/** What a login is asked for: the platform; null means the platform of the current session. */
public class LoginParams {
    private final Session.PlatformType platform;

    public LoginParams(Session.PlatformType platform) {
        this.platform = platform;
    }

    public Session.PlatformType getPlatform() {
        return platform;
    }
}
