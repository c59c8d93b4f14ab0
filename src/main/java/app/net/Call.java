/*
 * Declares a call over an okhttp3 Request, run by execute or by enqueue with a Callback; Factory
 * creates calls.
 */
package app.net;

import okhttp3.Request;
import okhttp3.Response;

public interface Call extends Cloneable {
  Request request();
  Response execute();
  void enqueue(final Callback responseCallback);
  void cancel();
  boolean isExecuted();
  Call clone();
  interface Factory {
    Call newCall(final Request request);
  }
}
