/*
 * Checks in order that the TM4J cloud configuration exists, that it has a non-blank token and
 * project key, and that a test connection succeeds. The first failing check throws
 * IllegalArgumentException, so later checks do not run.
 */
package io.qameta.to.tom.tm4jcloud;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class Tm4jCloudValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        if (config.getTm4jCloudConfig() == null) {
            throw new IllegalArgumentException("Tm4j cloud configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getTm4jCloudConfig().getToken())) {
            throw new IllegalArgumentException("Tm4j cloud token was not specified.");
        }

        if (StringUtils.isBlank(config.getTm4jCloudConfig().getProjectKey())) {
            throw new IllegalArgumentException("Tm4j cloud project was not specified.");
        }

        // The connection is tried only after the token and project key checks have passed.
        final Tm4jCloudOperations operations = new Tm4jCloudOperations(config.getTm4jCloudConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to tmf4 cloud. Check tm4j cloud connection settings");
        }
    }
}
