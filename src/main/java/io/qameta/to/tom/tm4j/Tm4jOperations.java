/*
 * Wraps the Tm4jClient API. The constructor builds the Retrofit client from the config, and each
 * method calls the API through RetrofitUtils.doCall. Every method except testConnection catches
 * failures, logs them and returns an empty or partial result instead of throwing. Callers must
 * therefore treat an empty list, an empty Optional or a zero-length byte array as a possible
 * error.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.BasicAuthInterceptor;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.tm4j.dto.Tm4jAttachment;
import io.qameta.to.tom.tm4j.dto.Tm4jTest;
import io.qameta.to.tom.tm4j.dto.Tm4jTestAllData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

@SuppressWarnings("LineLength")
public class Tm4jOperations {

    /**
     * Field selection sent with getTestCaseAllData, so that one request returns the test, its
     * folder, its script steps with their parameters, and its test-level parameters. Nested
     * parentheses select sub-fields.
     */
    private static final String ALL_DATA_FIELDS = "id,projectId,archived,key,name,objective,majorVersion,latestVersion,precondition,folder(id,fullName),status,priority,estimatedTime,averageTime,componentId,owner,labels,customFieldValues,testScript(id,text,steps(index,reflectRef,description,text,expectedResult,testData,attachments,customFieldValues,id,stepParameters(id,testCaseParameterId,value),testCase(projectId,id,key,name,archived,majorVersion,latestVersion,parameters(id,name,defaultValue,index)))),testData,parameters(id,name,defaultValue,index),paramType";

    private final Tm4jClient api;

    private final Tm4jConfig config;

    private final MigrationLogger logger;

    /**
     * Timeouts in the config are read as whole minutes. The optional request and body loggers are
     * added to the builder before built() creates the client.
     */
    public Tm4jOperations(final Tm4jConfig config, final MigrationLogger logger) {
        this.config = config;
        this.logger = logger;
        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new BasicAuthInterceptor(config.getUsername(), config.getPassword()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }
        this.api = retrofitBuilder.built().create(Tm4jClient.class);
    }

    /**
     * Fetches only the first page, and true means the server answered with a body. Errors are not
     * caught, so a connection or authentication failure reaches the caller as an exception.
     */
    public boolean testConnection() throws Exception {
        final var query = Tm4jUtils.getTestsQuery(config.getProjectKey(), config.getTestFilter());
        final List<Tm4jTest> response = RetrofitUtils.doCall(api.getTestCases(query, 0, Constants.DEFAULT_BATCH_SIZE));
        return response != null;
    }

    /**
     * Pages through tests in steps of DEFAULT_BATCH_SIZE until a page comes back empty. For
     * example, with a batch size of 100 it requests startAt 0, 100, 200 and stops at the first
     * empty reply. A failure part-way through is logged, and the tests already collected are
     * returned.
     */
    public List<Tm4jTest> getTestCasesSuggest() {
        final List<Tm4jTest> tests = new ArrayList<>();
        try {
            final var query = Tm4jUtils.getTestsQuery(config.getProjectKey(), config.getTestFilter());
            int startAt = 0;
            while (true) {
                final List<Tm4jTest> response = RetrofitUtils.doCall(api.getTestCases(query, startAt, Constants.DEFAULT_BATCH_SIZE));
                if (CollectionUtils.isEmpty(response)) {
                    break;
                }
                tests.addAll(response);
                startAt += Constants.DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getTestCasesSuggest request", e);
        }
        return tests;
    }

    public Optional<Tm4jTest> getTestCase(final String issueKey) {
        try {
            // A null body makes Optional.of throw, and the catch turns that into an empty Optional
            // as well.
            return Optional.of(RetrofitUtils.doCall(api.getTestCase(issueKey)));
        } catch (final Exception e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public Optional<Tm4jTestAllData> getTestCaseAllData(final String issueKey) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getTestCaseAllData(issueKey, ALL_DATA_FIELDS)));
        } catch (final Exception e) {
            logger.error(String.format("Could not execute getTestCaseAllData request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public List<Tm4jAttachment> getTestCaseAttachments(final String testKey) {
        try {
            return RetrofitUtils.doCall(api.getTestCaseAttachments(testKey));
        } catch (final Exception e) {
            logger.error("Could not execute getTestCaseAttachments request", e);
            return List.of();
        }
    }

    public byte[] getAttachmentContent(final Long attachmentId) {
        // Try-with-resources closes the response body after reading it. Any failure yields an
        // empty array rather than null.
        try (ResponseBody body = RetrofitUtils.doCall(api.getImageAttachmentContent(attachmentId))) {
            return body.bytes();
        } catch (final Exception e) {
            logger.error("Could not execute getAttachmentContent request", e);
            return ArrayUtils.EMPTY_BYTE_ARRAY;
        }
    }
}
