/*
 * Receives a Call's outcome: onFailure with an IOException, or onResponse with an okhttp3
 * Response.
 */
package app.net;

import java.io.IOException;

import okhttp3.Response;

public interface Callback {
  void onFailure(final Call call, final IOException e);
  void onResponse(final Call call, final Response response);
}
