/*
 * Supplies an HTTP Basic Authorization value built from a username and password fixed at
 * construction.
 */
package io.qameta.to.tom.retrofit;

import java.util.Objects;

import okhttp3.Credentials;

public class BasicAuthInterceptor extends AuthInterceptor {

    private final String username;
    private final String password;

    public BasicAuthInterceptor(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    protected String getAuthHeaderValue() {
        // A null username or password becomes an empty string, so Credentials.basic never receives
        // null.
        return Credentials.basic(Objects.toString(username, ""), Objects.toString(password, ""));
    }

}
