/*
 * Declares one accessor for an okhttp3 ResponseBody; Interceptor.Chain.connection returns this
 * type.
 */
package app.net;

import okhttp3.ResponseBody;

public interface HasBody {
  ResponseBody body();
}
