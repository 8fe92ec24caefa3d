/*
 * Unchecked exception raised around Retrofit calls, with factory methods that build messages for
 * an empty body or an unsuccessful response.
 */
package io.qameta.to.tom.common.exception;

import retrofit2.Response;

public class MigrationConnectionException extends RuntimeException {

    public MigrationConnectionException(final String message) {
        super(message);
    }

    public MigrationConnectionException(final String message, final Throwable throwable) {
        super(message, throwable);
    }

    public static MigrationConnectionException empty() {
        return new MigrationConnectionException("empty response body");
    }

    /**
     * The message carries only the status code, e.g. a 404 response gives "response status code
     * 404"; the body is not included.
     */
    public static MigrationConnectionException unsuccessfulResponse(final Response<?> response) {
        return new MigrationConnectionException(String.format("response status code %s", response.code()));
    }
}
