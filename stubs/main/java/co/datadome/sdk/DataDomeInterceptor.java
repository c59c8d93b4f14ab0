// Stand-in for the DataDome bot-protection SDK (not served by the registry): only the members the program calls.
package co.datadome.sdk;

import android.app.Application;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each request with the DataDome cookie the builder holds, keeps the cookie a reply sets, and tells the
 * listener of a reply that is a challenge (status 403 with a "X-DD-B" header).
 */
public class DataDomeInterceptor implements Interceptor {
    private final DataDomeSDK.Builder builder;

    public DataDomeInterceptor(Application application, DataDomeSDK.Builder builder) {
        this.builder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (builder.cookie != null) request = request.newBuilder().header("Cookie", "datadome=" + builder.cookie).build();
        Response response = chain.proceed(request);
        for (String line : response.headers("Set-Cookie")) {
            if (line.startsWith("datadome=")) builder.cookie = line.substring(9).split(";", 2)[0];
        }
        // Only the listener hears of a challenge here; the real SDK also shows its captcha page to
        // the user.
        if (response.code() == 403 && response.header("X-DD-B") != null && builder.listener != null) {
            builder.listener.onChallenge(request.url().toString());
        }
        return response;
    }
}
