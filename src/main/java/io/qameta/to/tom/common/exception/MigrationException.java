/*
 * Unchecked exception for migration failures. The no-argument form supplies a default message, and
 * the two-argument form keeps the cause.
 */
package io.qameta.to.tom.common.exception;

public class MigrationException extends RuntimeException {

    public MigrationException() {
        this("Some problem during migration.");
    }

    public MigrationException(final String message) {
        super(message);
    }

    public MigrationException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
