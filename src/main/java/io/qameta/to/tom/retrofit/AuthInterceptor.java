/*
 * OkHttp interceptor that sets an Authorization header, supplied by subclasses, on every outgoing
 * request.
 */
package io.qameta.to.tom.retrofit;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public abstract class AuthInterceptor implements Interceptor {

    protected abstract String getAuthHeaderValue();

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        // header() replaces any existing Authorization value rather than adding a second one.
        return chain.proceed(chain.request().newBuilder()
                .header("Authorization", getAuthHeaderValue())
                .build());
    }

}
