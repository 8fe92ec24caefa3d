/*
 * Checks migration settings before TestIt is used. The TestIt section must be present, its
 * endpoint and token non-blank, and a test connection must succeed. Each failed check throws
 * IllegalArgumentException, so later checks run only when earlier ones pass.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class TestItValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config,
                         final MigrationLogger logger) throws Exception {
        // This null check comes first because every later step dereferences getTestItConfig().
        if (config.getTestItConfig() == null) {
            throw new IllegalArgumentException("TestIt configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getTestItConfig().getEndpoint())) {
            throw new IllegalArgumentException("TestIt endpoint was not specified.");
        }

        if (StringUtils.isBlank(config.getTestItConfig().getToken())) {
            throw new IllegalArgumentException("TestIt token was not specified.");
        }
        // The network check runs last, so it is attempted only with a complete endpoint and token.
        final TestItOperations operations = new TestItOperations(config.getTestItConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to TestIt. Check TestIt connection settings");
        }
    }

}
