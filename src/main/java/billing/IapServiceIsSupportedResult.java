/*
 * Carries an error message; a null error means purchases are supported, which is exactly what
 * hasError tests.
 */
package billing;

/** Whether in-app purchases can be made on this device, and if not, why. */
public class IapServiceIsSupportedResult {
    public final String error;

    public IapServiceIsSupportedResult(String error) {
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }
}
