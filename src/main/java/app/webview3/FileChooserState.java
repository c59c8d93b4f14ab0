/*
 * Holds a pending file-chooser callback and its parameters together with the chrome client they
 * belong to.
 */
package app.webview3;

  public final class FileChooserState
  {
    public UnityWebChromeClient owner;
    public android.webkit.ValueCallback filePathCallback;
    public android.webkit.WebChromeClient.FileChooserParams fileChooserParams;
  }
