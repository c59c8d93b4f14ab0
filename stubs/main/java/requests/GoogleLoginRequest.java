package requests;

/**
 * Stand-in for the sign-in SDK's Google login request, which ActivityCallback.googleLogin takes; it is a type
 * only, as no code in the tree builds or reads one.
 */
public final class GoogleLoginRequest {
}
