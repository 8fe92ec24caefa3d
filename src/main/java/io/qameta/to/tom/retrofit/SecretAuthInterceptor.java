/*
 * Sends the configured secret unchanged as the authorization header value, with no scheme prefix.
 */
package io.qameta.to.tom.retrofit;

class SecretAuthInterceptor extends AuthInterceptor {

    private final String secret;

    SecretAuthInterceptor(final String secret) {
        this.secret = secret;
    }

    @Override
    protected String getAuthHeaderValue() {
        return secret;
    }
}
