package app.net;

import okhttp3.Request;
import okhttp3.Response;

/**
 * A single request/response exchange, run synchronously by execute or asynchronously through
 * enqueue.
 */
public interface Call extends Cloneable {
  Request request();
  Response execute();
  void enqueue(final Callback responseCallback);
  void cancel();
  boolean isExecuted();
  Call cloneCall();
  interface Factory {
    Call newCall(final Request call);
  }
}
