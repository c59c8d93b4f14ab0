// The system's file chooser parameters (WebChromeClient.FileChooserParams, whose parseResult the WebView provider implements and Robolectric lacks): the chooser's result as the chosen file's URI.
package start;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        return resultCode == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
    }
}
