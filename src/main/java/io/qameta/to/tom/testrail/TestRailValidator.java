/*
 * Checks a migration config before a TestRail migration runs: it rejects a missing TestRail
 * section, a blank endpoint, username or password, or a null project id with an
 * IllegalArgumentException, and only then tries a live connection.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class TestRailValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        // The section is checked first because every later check dereferences it.
        if (config.getTestrailConfig() == null) {
            throw new IllegalArgumentException("Testrail configuration were not specified.");
        }

        // isBlank treats null, empty and whitespace-only values alike, so an endpoint of "  "
        // fails here.
        if (StringUtils.isBlank(config.getTestrailConfig().getEndpoint())) {
            throw new IllegalArgumentException("Testrail endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getTestrailConfig().getUsername())) {
            throw new IllegalArgumentException("Testrail username was not specified.");
        }
        if (StringUtils.isBlank(config.getTestrailConfig().getPassword())) {
            throw new IllegalArgumentException("Testrail password was not specified.");
        }
        if (config.getTestrailConfig().getProjectId() == null) {
            throw new IllegalArgumentException("Testrail project was not specified.");
        }

        // The connection test runs last, so no network call is made for an incomplete config; a
        // false result is also reported as an IllegalArgumentException.
        final TestRailOperations operations = new TestRailOperations(config.getTestrailConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Testrail. Check Testrail connection settings");
        }
    }
}
