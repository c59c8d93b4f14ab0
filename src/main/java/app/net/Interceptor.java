/*
 * Declares an interceptor that receives a Chain exposing the request, call and connection, and
 * proceeds with a request.
 */
package app.net;

import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {
  Response intercept(final Chain chain);
  interface Chain {
    Request request();
    Response proceed(final Request request);
    HasBody connection();
    Call call();
  }
}
