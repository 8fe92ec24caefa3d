package io.qameta.to.tom.common.exception;

public class MigrationException extends RuntimeException {

    public MigrationException() {
        this("Some problem during migration.");
    }

    public MigrationException(final String messame) {
        super(messame);
    }

    public MigrationException(final String messame, final Throwable throwable) {
        super(messame, throwable);
    }
}
