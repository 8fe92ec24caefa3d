/*
 * Checks the Jira settings before a migration. It checks the required fields first, then makes a
 * live session call, and stops at the first problem with an IllegalArgumentException.
 */
package io.qameta.to.tom.jira;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class JiraValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config, final MigrationLogger logger) throws Exception {
        if (config.getJiraConfig() == null) {
            throw new IllegalArgumentException("Jira configuration were not specified.");
        }
        // isBlank rejects null, empty and whitespace-only values; the same rule applies to the
        // password and the project key.
        if (StringUtils.isBlank(config.getJiraConfig().getUsername())) {
            throw new IllegalArgumentException("Jira username (email) was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getPassword())) {
            throw new IllegalArgumentException("Jira password or api token was not specified.");
        }
        if (StringUtils.isBlank(config.getJiraConfig().getProjectKey())) {
            throw new IllegalArgumentException("Jira project key was not specified.");
        }
        // The network check runs only after every field passes, so a missing credential is
        // reported without sending a request. Exceptions thrown inside testConnection pass through
        // unwrapped.
        var operations = new JiraOperations(config.getJiraConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to jira. Check jira connection settings");
        }
    }

}
