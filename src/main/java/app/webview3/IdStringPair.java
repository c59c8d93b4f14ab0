package app.webview3;

/**
 * Immutable pairing of a permission request code with the permission's name.
 */
public final class IdStringPair {
    public final int requestCode;
    public final String permission;

    public IdStringPair(int requestCode, String permission) {
        this.permission = permission;
        this.requestCode = requestCode;
    }
}
