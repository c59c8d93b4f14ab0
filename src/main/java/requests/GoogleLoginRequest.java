/*
 * Immutable pair of values handed to a Google sign-in; both are set once at construction and only
 * read afterwards.
 */
package requests;

/** A Google sign-in the SDK asks for: the game's server client id, and the request code its answer comes back under. */
public final class GoogleLoginRequest {
    private final String clientId;
    private final int requestCode;

    public GoogleLoginRequest(String clientId, int requestCode) {
        this.clientId = clientId;
        this.requestCode = requestCode;
    }

    public String getClientId() {
        return clientId;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
