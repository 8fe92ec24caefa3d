/*
 * In-memory cookie store for one client; both methods are synchronized so concurrent calls see a
 * consistent list.
 */
package io.qameta.to.tom.retrofit;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class DefaultCookieJar implements CookieJar {

    private final List<Cookie> cookies = new ArrayList<>();

    @Override
    public synchronized void saveFromResponse(final HttpUrl url, final List<Cookie> received) {
        for (Cookie cookie : received) {
            // A cookie replaces any stored one with the same name, domain and path, so each such
            // triple appears once.
            cookies.removeIf(c -> c.name().equals(cookie.name()) && c.domain().equals(cookie.domain())
                    && c.path().equals(cookie.path()));
            cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(final HttpUrl url) {
        final long now = System.currentTimeMillis();
        // Expired cookies are dropped on every load, then only those matching the request url are
        // returned.
        cookies.removeIf(c -> c.expiresAt() < now);
        return cookies.stream().filter(c -> c.matches(url)).toList();
    }

}
