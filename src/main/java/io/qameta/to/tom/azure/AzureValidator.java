/*
 * Checks the Azure part of the migration config before anything runs, throwing
 * IllegalArgumentException at the first problem found. It first requires the Azure section itself.
 * It then requires a non-blank endpoint, username, password (the personal access token),
 * organization name and project name, checked in that order. Finally it builds the same old- or
 * new-API client as the steps provider and fails if its connection test returns false.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.util.AzureUtils;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.configuration.MigrationConfig;
import io.qameta.to.tom.common.validate.Validator;

import org.apache.commons.lang3.StringUtils;

public final class AzureValidator implements Validator {

    @Override
    public void validate(final MigrationConfig config,
                         final MigrationLogger logger) throws Exception {
        if (config.getAzureConfig() == null) {
            throw new IllegalArgumentException("Azure configuration were not specified.");
        }

        if (StringUtils.isBlank(config.getAzureConfig().getEndpoint())) {
            throw new IllegalArgumentException("Azure endpoint was not specified.");
        }

        if (StringUtils.isBlank(config.getAzureConfig().getUsername())) {
            throw new IllegalArgumentException("Azure username was not specified.");
        }

        if (StringUtils.isBlank(config.getAzureConfig().getPassword())) {
            throw new IllegalArgumentException("Azure Personal Access Tokens was not specified.");
        }

        if (StringUtils.isBlank(config.getAzureConfig().getOrganizationName())) {
            throw new IllegalArgumentException("Azure organization name was not specified.");
        }

        if (StringUtils.isBlank(config.getAzureConfig().getProjectName())) {
            throw new IllegalArgumentException("Azure project name was not specified.");
        }

        // The client is chosen by the same isOldApi test as in AzureStepsProvider, so the
        // connection checked here is the one the migration will use.
        AzureOperations operations = AzureUtils.isOldApi(config.getAzureConfig())
                ? new AzureOperationsOldApi(config.getAzureConfig(), logger)
                : new AzureOperations(config.getAzureConfig(), logger);
        if (!operations.testConnection()) {
            throw new IllegalArgumentException("Cannot connect to Azure. Check Azure connection settings");
        }
    }
}
