// Stand-in for Twitter Kit's API client (Twitter Kit is not served by the registry).
package com.twitter.sdk.android.core;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Twitter API services (e.g. services.MediaServiceV2) for a signed-in session: Retrofit over the API host
 * with Gson bodies, each request carrying the session's token (unsigned). The twitter.api.url property points runs
 * and tests at a stand-in.
 */
public class TwitterApiClient {
    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        String token = session.getAuthToken().token;
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .header("Authorization", "OAuth oauth_token=\"" + token + "\"").build())).build();
        retrofit = new Retrofit.Builder().baseUrl(System.getProperty("twitter.api.url", "https://api.twitter.com"))
                .client(client).addConverterFactory(GsonConverterFactory.create()).build();
    }

    public <T> T getService(Class<T> service) {
        return retrofit.create(service);
    }
}
