/*
 * Data holder for one web console message; Gson writes each field under its SerializedName key
 * when UnityWebChromeClient.onConsoleMessage sends it to Unity.
 */
package app.webview3;

import com.google.gson.annotations.SerializedName;

public final class ConsoleMessagePayload {
    @SerializedName("lineNumber")
    public int lineNumber;
    @SerializedName("message")
    public String message;
    @SerializedName("messageLevel")
    public String messageLevel;
    @SerializedName("sourceId")
    public String sourceId;
}
