/*
 * Fixes the login platform to EMAIL and adds the region, which is set once at construction.
 */
package emailauth;

import com.zalsabex.sdk.Session;

import params.LoginParams;

/** Login parameters of an e-mail login, with the region whose login page is shown. */
public class EmailAuthData extends LoginParams {
    public final String region;

    public EmailAuthData(String region) {
        super(Session.PlatformType.EMAIL);
        this.region = region;
    }
}
