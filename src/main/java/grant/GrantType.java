/*
 * Maps each grant type to the string sent for it.
 */
package grant;

/** OAuth grant types the SDK asks a token for. */
public enum GrantType {
    TOKEN("token");

    public final String value;

    GrantType(String value) {
        this.value = value;
    }
}
