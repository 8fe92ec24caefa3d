/*
 * Builds the header value "Api-Token <token>" that the AuthInterceptor base class sends; a null
 * token becomes "Api-Token null".
 */
package io.qameta.to.tom.retrofit;

public class ApiTokenAuthenticator extends AuthInterceptor {

    private final String token;

    public ApiTokenAuthenticator(final String token) {
        this.token = token;
    }

    @Override
    protected String getAuthHeaderValue() {
        return String.format("Api-Token %s", token);
    }

}
