/*
 * Wraps one SLF4J logger so every message gets the "[TO Migration]" prefix, with the text filled
 * in through String.format.
 */
package io.qameta.to.tom.common;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обертка над логгером.
 */
@RequiredArgsConstructor
public final class MigrationLogger {

    private static final Logger log = LoggerFactory.getLogger(MigrationLogger.class);

    /**
     * Checked before SLF4J's own debug level, so debug output needs both this flag and the logger
     * level.
     */
    private final boolean debugEnabled;

    public void info(final String message, final Object... args) {
        log.info(getMessage(message, args));
    }

    public void infoDirect(final String message) {
        // Goes around String.format, so a message holding '%' is logged as it is.
        log.info("[TO Migration] {}", message);
    }

    public void debug(final String message, final Object... args) {
        if (!debugEnabled) {
            return;
        }
        log.debug(getMessage(message, args));
    }

    public void warn(final String message, final Object... args) {
        log.warn(getMessage(message, args));
    }

    public void error(final String message, final Object... args) {
        log.error(getMessage(message, args));
    }

    public void error(final String message, final Throwable exception) {
        // Only the exception's message fills the format, so the text should have one %s; the full
        // exception is still logged.
        log.error(getMessage(message, exception.getMessage()), exception);
    }

    private String getMessage(final String message, final Object... args) {
        // The message is a format string, so a literal '%' in it must be written as '%%'.
        final String messageData =  String.format(message, args);
        return String.format("[TO Migration] %s", messageData);
    }
}
