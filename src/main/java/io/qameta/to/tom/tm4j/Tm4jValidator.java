/*
 * Checks a migration config's Tm4j settings before use, throwing IllegalArgumentException on the
 * first missing field, then confirming the server can be reached with those settings.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import static org.apache.commons.lang3.StringUtils.isBlank;

public final class Tm4jValidator implements Validator {

    @Override
    public void validate(MigrationConfig config, MigrationLogger logger) throws Exception {
        // This null check has to run first, because every later check dereferences
        // getTm4jConfig().
        if (config.getTm4jConfig() == null) {
            throw new IllegalArgumentException("Tm4j configuration were not specified.");
        }
        // isBlank rejects null, empty and whitespace-only values alike, so "  " fails here as
        // well.
        if (isBlank(config.getTm4jConfig().getEndpoint())) {
            throw new IllegalArgumentException("Tm4j endpoint was not specified.");
        }
        if (isBlank(config.getTm4jConfig().getUsername())) {
            throw new IllegalArgumentException("Tm4j username was not specified.");
        }
        if (isBlank(config.getTm4jConfig().getPassword())) {
            throw new IllegalArgumentException("Tm4j password was not specified.");
        }
        if (isBlank(config.getTm4jConfig().getProjectKey())) {
            throw new IllegalArgumentException("Tm4j project was not specified.");
        }
        // The connection is only tried once all four fields are non-blank, so a bad setup fails
        // without a network call.
        final var operations = new Tm4jOperations(config.getTm4jConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Tm4j. Check Tm4j connection settings");
        }
    }
}
