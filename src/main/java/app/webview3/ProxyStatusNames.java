/*
 * Turns a proxy status code into its name for log output.
 */
package app.webview3;

/**
 * Debug names of UnityWebViewProxy.status.
 */
public abstract class ProxyStatusNames {
    public static String toName(int status) {
        switch (status) {
            case 1: return "NOT_RUNNING";
            case 2: return "STARTING";
            case 3: return "RUNNING";
            case 4: return "FINISHING";
            // Any other code, 0 included, gives the text null and not a null reference. For
            // example, toName(3) gives RUNNING.
            default: return "null";
        }
    }
}
