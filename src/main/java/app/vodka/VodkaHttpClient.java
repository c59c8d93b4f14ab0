/*
 * Holds one OkHttp client, built once when the class loads, through which the login and
 * event-report requests are sent. execute runs a request synchronously on the calling thread. Log
 * lines pass through LogSanitizer, and the Authorization header is redacted under both spellings.
 */
package app.vodka;

import app.log.Logger;

import util.LogSanitizer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 公用 {@link OkHttpClient} 实例，用于对接 Vodka 后端接口
 */
public abstract class VodkaHttpClient {
    private static final OkHttpClient client = createClient();

    private static OkHttpClient createClient() {
        // 日志内容脱敏，防止信息泄露
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(message -> Logger.tag("OkHttp")
                .debug(LogSanitizer.sanitize(message)));
        // 脱敏Authorization header（大小写均处理），避免在日志系统中泄露敏感信息
        loggingInterceptor.redactHeader("Authorization");
        loggingInterceptor.redactHeader("authorization");
        // BASIC level logs only request and response lines, so bodies are not written to the log.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        return new OkHttpClient.Builder()
                .addInterceptor(loggingInterceptor)
                .callTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 同步执行请求，请在后台线程中调用
     */
    public static Response execute(Request request) throws IOException {
        // The caller owns the returned response and must close it.
        return client.newCall(request).execute();
    }

    public static OkHttpClient getClient() {
        return client;
    }
}
