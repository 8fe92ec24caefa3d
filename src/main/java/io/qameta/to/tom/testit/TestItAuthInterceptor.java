/*
 * Supplies "PrivateToken <token>" as the header value that the AuthInterceptor base class requests
 * from its subclasses.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.retrofit.AuthInterceptor;

public class TestItAuthInterceptor extends AuthInterceptor {

    private final String token;

    @Override
    protected String getAuthHeaderValue() {
        return String.format("PrivateToken %s", this.token);
    }

    public TestItAuthInterceptor(String token) {
        this.token = token;
    }
}
