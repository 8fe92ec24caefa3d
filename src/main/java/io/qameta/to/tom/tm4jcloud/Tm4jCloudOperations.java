/*
 * Reads test-management data from a cloud test-management REST API: paged test-case listings,
 * single test cases, statuses, test scripts, paged test steps, folders and issue links. Each
 * public method wraps one Retrofit client call through RetrofitUtils. Any exception is logged
 * through the shared MigrationLogger and turned into a fallback value (false, an empty Optional,
 * or an empty or partial list), so callers check for emptiness rather than catch errors. The paged
 * methods keep requesting pages of Constants.DEFAULT_BATCH_SIZE and concatenate them until a page
 * comes back empty.
 */
package io.qameta.to.tom.tm4jcloud;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.retrofit.TokenAuthInterceptor;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudFolder;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudIssueLink;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudLinks;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudStatus;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestCase;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestCaseSuggest;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestScript;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestStep;
import io.qameta.to.tom.tm4jcloud.dto.Tm4jCloudTestSteps;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

public class Tm4jCloudOperations {

    private final Tm4jCloudConfig config;
    private final MigrationLogger logger;
    private final Tm4jCloudClient api;

    /**
     * Builds its own client from config; each timeout is a whole number of minutes, so a
     * configured value of 2 gives a two-minute limit.
     */
    public Tm4jCloudOperations(final Tm4jCloudConfig config, MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint(), Tm4jCloudClient.TM4J_CLOUD_URL)
                .withAuthInterceptor(new TokenAuthInterceptor(config.getToken()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));

        // Logging is added to the builder before built() is called, because the client is created
        // from the builder's state at that moment.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        this.api = retrofitBuilder
                .built()
                .create(Tm4jCloudClient.class);
    }

    /**
     * Uses a ready-made client; config is still needed because getTestCasesSuggest reads the
     * project key from it.
     */
    public Tm4jCloudOperations(Tm4jCloudConfig config, MigrationLogger logger, Tm4jCloudClient api) {
        this.config = config;
        this.logger = logger;
        this.api = api;
    }

    /**
     * Any failure of the validate call is logged and reported as false; the catch block does not
     * rethrow.
     */
    public boolean testConnection() throws Exception {
        try {
            RetrofitUtils.doCallVoid(api.validate());
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public List<Tm4jCloudTestCase> getTestCasesSuggest() {
        List<Tm4jCloudTestCase> tests = new ArrayList<>();
        try {
            int startAt = 0;
            // page through the project's test cases until an empty page comes back
            while (true) {
                final Tm4jCloudTestCaseSuggest testCaseSuggest = RetrofitUtils.doCall(
                        api.getTestCaseSuggest(config.getProjectKey(),startAt,Constants.DEFAULT_BATCH_SIZE));
                final List<Tm4jCloudTestCase> suggestResult = testCaseSuggest.getValues();
                if (CollectionUtils.isEmpty(suggestResult)) {
                    return tests;
                }
                tests.addAll(suggestResult);
                // With batch size B and 2.5×B test cases, requests start at 0, B, 2B and 3B; the
                // fourth page is empty, so 2.5×B cases are returned after four calls.
                startAt += Constants.DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            // A failure on a later page falls through to return the cases already collected, so
            // the result can be partial rather than empty.
            logger.error("Could not execute getTestCasesSuggest request", e);
        }
        return tests;
    }

    public Optional<Tm4jCloudTestCase> getTestCase(final String key) {
        try {
            // A null body maps to an empty Optional without logging anything.
            return Optional.ofNullable(RetrofitUtils.doCall(api.getTestCase(key)));
        } catch (Exception e) {
            logger.error("Could not execute getTestCase request", e);
            return Optional.empty();
        }
    }

    public Optional<Tm4jCloudStatus> getStatus(Long id) {
        try {
            // Optional.of throws NullPointerException on a null body inside the try, so a null
            // response is logged as an error and becomes empty.
            return Optional.of(RetrofitUtils.doCall(api.getStatus(id)));
        } catch (Exception e) {
            logger.error("Could not execute getStatus request", e);
            return Optional.empty();
        }
    }

    public Optional<Tm4jCloudTestScript> getTestScript(String testKey) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getTestScript(testKey)));
        } catch (Exception e) {
            logger.error("Could not execute getTestScript request", e);
            return Optional.empty();
        }
    }

    public List<Tm4jCloudTestStep> getTestSteps(String testKey) {
        List<Tm4jCloudTestStep> steps = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                // Uses the same paging scheme as getTestCasesSuggest, keyed by the test key;
                // earlier pages survive a later failure.
                final Tm4jCloudTestSteps response = RetrofitUtils.doCall(api.getTestSteps(testKey,startAt, Constants.DEFAULT_BATCH_SIZE));
                final List<Tm4jCloudTestStep> testSteps = response.getValues();
                if (CollectionUtils.isEmpty(testSteps)) {
                    return steps;
                }
                steps.addAll(testSteps);
                startAt += Constants.DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getTestSteps request", e);
        }
        return steps;
    }
    public Optional<Tm4jCloudFolder> getFolder(Long id) {
        try {
            // A null body is handled as in getStatus: it is logged and becomes an empty Optional.
            return Optional.of(RetrofitUtils.doCall(api.getFolder(id)));
        } catch (Exception e) {
            logger.error("Could not execute getFolder request", e);
            return Optional.empty();
        }
    }

    public List<Tm4jCloudIssueLink> getIssueLinks(String testKey) {
        try {
            // Any exception here, including one from reading the response, yields List.of(), which
            // is immutable, so callers must not add to it.
            final Tm4jCloudLinks response = RetrofitUtils.doCall(api.getLinks(testKey));
            return response.getIssues();
        } catch (Exception e) {
            logger.error("Could not execute getIssueLinks request", e);
            return List.of();
        }
    }



}
