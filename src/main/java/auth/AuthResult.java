/*
 * Groups five empty static result classes; they carry no fields, so only their types tell results
 * apart.
 */
package auth;

/** Result types of the SDK's profile, data, order and channel callbacks. */
public final class AuthResult {
    public static class ProfileResult {
    }

    public static class DataResult {
    }

    public static class OrderResult {
    }

    public static class ChannelResult {
    }

    public static class ProfileDataResult {
    }
}
