/*
 * Supplies "Bearer <token>" as the header value that the AuthInterceptor base class asks its
 * subclasses for.
 */
package io.qameta.to.tom.retrofit;

public final class TokenAuthInterceptor extends AuthInterceptor {

    private final String token;

    public TokenAuthInterceptor(final String token) {
        this.token = token;
    }

    @Override
    protected String getAuthHeaderValue() {
        return String.format("Bearer %s", token);
    }

}
