package app.net;

/**
 * Anything that exposes a Body; Interceptor.Chain returns one from connection().
 */
public interface HasBody {
  Body body();
}
