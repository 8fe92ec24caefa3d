/*
 * Wraps a Retrofit client for the Azure DevOps REST API so the migration can read projects, test
 * plans, suites, test cases, work items and attachments. The constructor builds the client once
 * from AzureConfig: endpoint, basic auth, SSL trust, timeouts and optional request logging. Each
 * read method sends the organization, project and API version from that config. Every public
 * request method catches any exception, logs it through MigrationLogger and returns false, an
 * empty Optional, an empty list or an empty byte array. Callers must therefore check for emptiness
 * rather than handle errors. The getters let a subclass issue other endpoints through the same
 * client, config and logger.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.azure.dto.AzureProject;
import io.qameta.to.tom.azure.dto.AzureTestCase;
import io.qameta.to.tom.azure.dto.AzureTestCases;
import io.qameta.to.tom.azure.dto.AzureTestPlan;
import io.qameta.to.tom.azure.dto.AzureTestPlans;
import io.qameta.to.tom.azure.dto.AzureTestSuite;
import io.qameta.to.tom.azure.dto.AzureWorkItem;
import io.qameta.to.tom.azure.util.AzureUtils;
import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.BasicAuthInterceptor;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

public class AzureOperations {

    private final AzureConfig config;
    private final MigrationLogger logger;

    /**
     * Created once in the constructor, so every request in this class and its subclass shares one
     * set of connection settings; later changes to config do not reach the client.
     */
    private final AzureClient api;

    /**
     * Timeout settings are whole minutes, so a connect timeout of 2 becomes Duration.ofMinutes(2),
     * which is 120 seconds.
     */
    public AzureOperations(final AzureConfig config, final MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new BasicAuthInterceptor(config.getUsername(), config.getPassword()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        // Request logging and body logging are each opt-in and must be added to the builder before
        // built() creates the client.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        this.api = retrofitBuilder
                .built()
                .create(AzureClient.class);
    }

    /**
     * Uses the project lookup as a probe: a call that completes returns true, and any exception is
     * logged and reported as false rather than rethrown.
     */
    public boolean testConnection() {
        try {
            RetrofitUtils.doCall(api.getProject(config.getOrganizationName(), config.getProjectName(), config.getApiVersion()));
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    /**
     * Optional.of rejects null, so a null result from the call also throws inside the try and ends
     * as a logged, empty Optional.
     */
    public Optional<AzureProject> getProject() {
        try {
            return Optional.of(
                    RetrofitUtils.doCall(api.getProject(config.getOrganizationName(), config.getProjectName(), config.getApiVersion()))
            );
        } catch (Exception e) {
            logger.error("Could not execute getProject request", e);
            return Optional.empty();
        }
    }

    /**
     * AzureTestPlans::getValue unwraps the response wrapper. On failure an immutable empty list is
     * returned, so an error looks like a project with no plans except in the log.
     */
    public List<AzureTestPlan> getTestPlans() {
        try {
            return RetrofitUtils.doCall(
                    api.getTestPlans(config.getOrganizationName(), config.getProjectName(), config.getApiVersion()),
                    AzureTestPlans::getValue
            );
        } catch (Exception e) {
            logger.error("Could not execute getTestPlans request", e);
            return List.of();
        }
    }

    public Optional<AzureTestPlan> getTestPlan(Integer planId) {
        try {
            return Optional.of(
                    RetrofitUtils.doCall(api.getTestPlan(config.getOrganizationName(), config.getProjectName(), planId, config.getApiVersion()))
            );
        } catch (Exception e) {
            logger.error("Could not execute getTestPlan request", e);
            return Optional.empty();
        }
    }

    /**
     * The literal "all" is passed as the last request argument, after the API version.
     */
    public Optional<AzureWorkItem> getWorkItem(Integer wiId) {
        try {
            return Optional.of(
                    RetrofitUtils.doCall(api.getWorkItem(config.getOrganizationName(), config.getProjectName(), wiId, config.getApiVersion(), "all"))
            );
        } catch (Exception e) {
            logger.error("Could not execute getWorkItem request", e);
            return Optional.empty();
        }
    }

    public List<AzureTestCase> getTestCases(Integer planId, Integer suiteId) {
        try {
            return RetrofitUtils.doCall(
                    api.getTestCasesOldApi(config.getOrganizationName(), config.getProjectName(), planId, suiteId, config.getApiVersion()),
                    AzureTestCases::getValue
            );
        } catch (Exception e) {
            logger.error("Could not execute getTestCases request", e);
            return List.of();
        }
    }

    /**
     * The endpoint returns a wrapper holding a list, and findAny takes one element from it. An
     * empty list therefore also gives an empty Optional, not only a failed call.
     */
    public Optional<AzureTestCase> getTestCase(Integer planId, Integer suiteId, Integer testCaseId) {
        try {
            return RetrofitUtils.doCall(
                    api.getTestCase(config.getOrganizationName(), config.getProjectName(), planId, suiteId, testCaseId, config.getApiVersion()),
                    result -> result.getValue().stream().findAny()
            );
        } catch (Exception e) {
            logger.error("Could not execute getTestCase request", e);
            return Optional.empty();
        }
    }

    /**
     * The fixed true is sent as a request argument. The raw suite values are turned into
     * AzureTestSuite objects by AzureUtils.convertSuites, as in getTestSuitesByTestCase.
     */
    public List<AzureTestSuite> getTestSuites(Integer planId) {
        try {
            return RetrofitUtils.doCall(
                    api.getTestSuites(config.getOrganizationName(), config.getProjectName(), planId, true, config.getApiVersion()),
                    resp -> AzureUtils.convertSuites(resp.getValue())
            );
        } catch (Exception e) {
            logger.error("Could not execute getTestSuites request", e);
            return List.of();
        }
    }

    public List<AzureTestSuite> getTestSuitesByTestCase(Integer testCaseId) {
        try {
            return RetrofitUtils.doCall(
                    api.getTestSuitesByTestCaseId(config.getOrganizationName(), config.getProjectName(), testCaseId, config.getApiVersion()),
                    resp -> AzureUtils.convertSuites(resp.getValue())
            );
        } catch (Exception e) {
            logger.error("Could not execute getTestSuitesByTestCase request", e);
            return List.of();
        }
    }

    /**
     * Try-with-resources closes the body after its bytes are read. On any failure, including a
     * null body making bytes() throw, a zero-length array is returned instead of null, so length 0
     * means failed or empty.
     */
    public byte[] getAttachmentContent(String attachmentId) {
        try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(
                config.getOrganizationName(), config.getProjectName(), attachmentId, config.getApiVersion()
        ))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error(String.format(Constants.GET_ATTACHMENT_CONTENT_ERROR, attachmentId), e);
            return new byte[0];
        }
    }

    /**
     * These accessors let subclasses build requests against the same client, configuration and
     * logger.
     */
    public AzureConfig getConfig() {
        return config;
    }

    public MigrationLogger getLogger() {
        return logger;
    }

    public AzureClient getApi() {
        return api;
    }
}
