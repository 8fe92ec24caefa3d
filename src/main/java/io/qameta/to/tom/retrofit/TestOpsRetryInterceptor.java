/*
 * OkHttp interceptor that repeats a request until it succeeds, returns 401, or reaches maxRetries
 * attempts, sleeping delayInMillis between attempts. Both failed responses and IOExceptions count
 * as attempts.
 */
package io.qameta.to.tom.retrofit;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class TestOpsRetryInterceptor implements Interceptor {

    private static final int UNAUTHORIZED_CODE = 401;
    private final long delayInMillis;
    /**
     * Total number of attempts, counting the first, not extra retries. With 3 there are up to
     * three calls and two sleeps, and any value of 1 or less means a single call.
     */
    private final int maxRetries;

    public TestOpsRetryInterceptor(final int maxRetries,
                                   final long delayInMillis) {
        this.delayInMillis = delayInMillis;
        this.maxRetries = maxRetries;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {

        final Request request = chain.request();
        int tryCount = 0;

        while (true) {
            ++tryCount;
            try {
                final Response response = chain.proceed(request);

                // A 401 is returned at once rather than retried. On the last attempt, any response
                // is returned, even a failed one.
                if (response.isSuccessful() || UNAUTHORIZED_CODE == response.code() || tryCount >= maxRetries) {
                    return response;
                }
                // Close to avoid resource leak
                response.close();
            } catch (IOException e) {
                // Earlier IOExceptions are swallowed and retried, and only the final attempt's
                // exception propagates.
                if (tryCount >= maxRetries) {
                    throw e;
                }
            }

            try {
                Thread.sleep(delayInMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting to retry");
            }
        }
    }
}
