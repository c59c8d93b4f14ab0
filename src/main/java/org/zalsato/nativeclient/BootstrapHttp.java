/*
 * Sends one JSON POST over HTTPS with bounded retries. The public post refuses non-HTTPS URLs, the
 * overload taking Connections and Delay retries transient failures with a growing pause, and once
 * performs a single exchange with no redirects, fixed timeouts and a capped response size. Non-200
 * replies become a Failure carrying the status, which category turns into a short log label.
 */
package org.zalsato.nativeclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

final class BootstrapHttp {
    interface Connections { HttpURLConnection open(URL url) throws IOException; }
    interface Delay { void waitFor(long milliseconds) throws InterruptedException; }

    /**
     * Subtype of IOException so it passes through the same retry check as network errors while
     * keeping the HTTP status for callers.
     */
    static final class Failure extends IOException {
        final int status;
        Failure(int status) { super("HTTP " + status); this.status = status; }
    }

    static String post(URL url, String bearer, byte[] body) throws Exception {
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        return post(url, bearer, body,
                target -> (HttpsURLConnection) target.openConnection(), Thread::sleep);
    }

    static String post(URL url, String bearer, byte[] body,
                       Connections connections, Delay delay) throws Exception {
        // At most three attempts: after the first and second failures it waits 500 ms and then
        // 1000 ms, and the third failure is rethrown.
        for (int retries = 0; ; retries++) {
            try {
                return once(url, bearer, body, connections);
            } catch (IOException error) {
                boolean transientFailure = error instanceof Failure
                        ? transientStatus(((Failure) error).status)
                        : error instanceof SocketTimeoutException
                        || error instanceof ConnectException
                        || error instanceof SocketException
                        || error instanceof UnknownHostException;
                // TLS errors and statuses outside transientStatus are never retried; exceptions
                // other than IOException escape the catch unchanged.
                if (!transientFailure || error instanceof SSLException || retries >= 2) throw error;
                delay.waitFor(500L * (retries + 1));
            }
        }
    }

    private static String once(URL url, String bearer, byte[] body,
                               Connections connections) throws IOException {
        HttpURLConnection connection = connections.open(url);
        try {
            // Redirects are not followed, so a 3xx reply surfaces as a Failure instead of a
            // request to another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            if (bearer != null) connection.setRequestProperty(
                    "Authorization", "Bearer " + bearer);
            // This also prevents HttpURLConnection from buffering straight to heap.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is a Failure.
            if (status != 200) throw new Failure(status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Bodies over 8192 bytes fail before more is buffered; for example, after
                    // eight full 1024-byte reads the next nonempty read throws.
                    if (output.size() + read > 8192) throw new IOException(
                            "Response too large");
                    output.write(buffer, 0, read);
                }
                return new String(output.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Anything unmatched, such as a JSON or argument error, is labelled preparation.
     */
    static String category(Exception error) {
        if (error instanceof Failure) return "http_" + ((Failure) error).status;
        if (error instanceof UnknownHostException) return "dns";
        if (error instanceof SSLException) return "tls";
        if (error instanceof SocketTimeoutException) return "timeout";
        if (error instanceof ConnectException || error instanceof SocketException) return
                "connection";
        return "preparation";
    }

    /**
     * Statuses treated as temporary: request timeout, rate limiting and gateway or availability
     * errors.
     */
    private static boolean transientStatus(int status) {
        return status == 408 || status == 429 || status == 502 || status == 503
                || status == 504;
    }

    /**
     * Accepts 1 through 2147483647, so a valid id always fits in an int.
     */
    static boolean validPlayerId(long id) { return id > 0 && id <= Integer.MAX_VALUE; }
}
