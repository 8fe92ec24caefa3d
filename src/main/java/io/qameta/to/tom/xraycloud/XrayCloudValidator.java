/*
 * Checks a migration configuration before an Xray Cloud migration runs. It requires an Xray Cloud
 * section with a non-blank client id, client secret and project key, then a Jira section with a
 * non-blank endpoint, username and password. Finally it builds XrayCloudOperations from both
 * sections and the logger and requires its connection test to pass. Each failure throws
 * IllegalArgumentException naming the setting, so the first problem found stops validation.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class XrayCloudValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        // Each section's null check comes before its field checks, because the later getters are
        // called on that section object.
        if (config.getXrayCloudConfig() == null) {
            throw new IllegalArgumentException("Xray cloud configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getXrayCloudConfig().getClientId())) {
            throw new IllegalArgumentException("Xray cloud ClientId was not specified.");
        }
        if (StringUtils.isBlank(config.getXrayCloudConfig().getClientSecret())) {
            throw new IllegalArgumentException("Xray cloud ClientSecret was not specified.");
        }
        if (StringUtils.isBlank(config.getXrayCloudConfig().getProjectKey())) {
            throw new IllegalArgumentException("Xray cloud project id was not specified.");
        }
        if (config.getJiraConfig() == null) {
            throw new IllegalArgumentException("Jira configuration were not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getEndpoint())) {
            throw new IllegalArgumentException("Jira endpoint was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getUsername())) {
            throw new IllegalArgumentException("Jira username was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getPassword())) {
            throw new IllegalArgumentException("Jira password was not specified.");
        }
        // The connection is attempted only after every field check passes, so a blank setting is
        // reported without any network call.
        final XrayCloudOperations operations = new XrayCloudOperations(
                config.getXrayCloudConfig(), config.getJiraConfig(), logger
        );
        if (!operations.testConnection()) {
            throw new IllegalArgumentException(
                    "Cannot connect to Xray cloud. Check Xray connection settings");
        }
    }
}
