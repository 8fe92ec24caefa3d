/*
 * OkHttp interceptor that retries a request once when the response carries the configured status
 * code, after sleeping the configured number of seconds. Whatever the second attempt returns is
 * passed back as is.
 */
package io.qameta.to.tom.retrofit;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

public class SimpleRetryInterceptor implements Interceptor {

    private static final int TOO_MANY_REQUESTS_CODE = 429;
    private static final int WAIT_INTERVAL = 60;
    private final int retryStatusCode;
    private final int waitInterval;

    @NotNull
    @Override
    public Response intercept(@NotNull final Chain chain) throws IOException {
        final Response response = chain.proceed(chain.request());
        if (response.code() != retryStatusCode) {
            return response;
        }
        // The first response is closed before retrying so its connection is released.
        response.close();
        try {
            TimeUnit.SECONDS.sleep(waitInterval);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before reporting the interruption as an IOException,
            // which the interceptor contract allows.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting to retry");
        }
        // No further check is made, so a repeated status is returned to the caller.
        return chain.proceed(chain.request());
    }

    public SimpleRetryInterceptor(final int retryStatusCode, final int waitInterval) {
        this.retryStatusCode = retryStatusCode;
        this.waitInterval = waitInterval;
    }
}
