/*
 * Wraps a Retrofit client for a TestIt server and exposes read-only fetches of one project's test
 * cases, sections, attributes and attachments. The constructor builds the client once from the
 * config, and every method then reuses it with the configured project id. Each public method
 * catches any exception, logs it, and returns a neutral fallback (false, empty Optional, empty
 * list or empty byte array), so callers never see request failures.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.testit.dto.TestItAttribute;
import io.qameta.to.tom.testit.dto.TestItSearchRequest;
import io.qameta.to.tom.testit.dto.TestItSection;
import io.qameta.to.tom.testit.dto.TestItTestCase;
import io.qameta.to.tom.testit.dto.TestItWorkItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;

public class TestItOperations {

    /**
     * Page size for section paging: a project with 1200 sections is read at offsets 0, 500, 1000
     * and 1500, and the empty fourth page ends the loop.
     */
    private static final int SECTIONS_BATCH_SIZE = 500;

    private final TestItConfig config;
    private final MigrationLogger logger;
    private final TestItClient api;

    public TestItOperations(
            final TestItConfig config,
            final MigrationLogger logger
    ) {
        this.config = config;
        this.logger = logger;

        // Timeout settings are whole minutes, so a config value of 2 gives a two-minute timeout.
        RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new TestItAuthInterceptor(config.getToken()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));

        // Logging interceptors must be added before built() below, because the client is created
        // there.
        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        this.api = retrofitBuilder.built().create(TestItClient.class);
    }

    public byte[] getAttachmentContent(final String attachmentId) {
        // Try-with-resources closes the response body once its bytes are read; any failure gives
        // an empty array, the same result as an empty attachment.
        try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId))) {
            return body.bytes();
        } catch (Exception e) {
            logger.error(String.format(Constants.GET_ATTACHMENT_CONTENT_ERROR, attachmentId), e);
            return new byte[0];
        }
    }

    public boolean testConnection() {
        try {
            // Fetching the configured project serves as the connectivity and credentials check,
            // and only a completed call counts as success.
            RetrofitUtils.doCallVoid(api.getProject(config.getProjectId()));
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public Optional<TestItTestCase> getTestCase(final String id) {
        try {
            return Optional.ofNullable(RetrofitUtils.doCall(api.getTestCase(id)));
        } catch (Exception e) {
            logger.error("Could not execute getTestCase request", e);
            return Optional.empty();
        }
    }

    public List<TestItWorkItem> getTestCases() {
        List<TestItWorkItem> workItems = new ArrayList<>();
        // These filters are sent to the server, and the stream below applies them again to each
        // item.
        TestItSearchRequest request = new TestItSearchRequest();
        request.setFilter("isDeleted", false);

        if (!config.isWithAutomated()) {
            request.setFilter("isAutomated", false);
        }

        try {
            // Offsets advance by 100 until a null or empty page arrives, so 250 items take
            // requests at 0, 100, 200 and 300.
            int startAt = 0;
            int batch = 100;
            while (true) {
                List<TestItWorkItem> suggestResult = RetrofitUtils.doCall(
                        api.getTestCases(config.getProjectId(), startAt, batch, request)
                );
                if (CollectionUtils.isEmpty(suggestResult)) {
                    break;
                }
                workItems.addAll(suggestResult);
                startAt += batch;
            }
        } catch (Exception e) {
            // A failure mid-paging keeps and returns the pages already fetched.
            logger.error("Could not execute getTestCases request", e);
        }
        // Only items whose entity type is TestCases or CheckLists are kept.
        return workItems.stream()
                .filter(wi -> config.isWithAutomated() || !wi.isAutomated())
                .filter(wi -> !wi.isDeleted())
                .filter(wi -> "TestCases".equals(wi.getEntityTypeName()) || "CheckLists".equals(wi.getEntityTypeName()))
                .toList();
    }

    public List<TestItSection> getSections() {
        List<TestItSection> sections = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestItSection> result = RetrofitUtils.doCall(
                        api.getSections(config.getProjectId(), startAt, SECTIONS_BATCH_SIZE));
                if (CollectionUtils.isEmpty(result)) {
                    break;
                }
                sections.addAll(result);
                startAt += SECTIONS_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getSections request", e);
        }
        // Deleted sections are dropped only after every page has been collected.
        return sections.stream()
                .filter(s -> !s.isDeleted())
                .toList();
    }

    public List<TestItAttribute> getAttributes() {
        try {
            List<TestItAttribute> attributes = RetrofitUtils.doCall(api.getAttributes(config.getProjectId()));
            // A null response becomes a new mutable list, while the error path returns an
            // immutable empty list.
            return Optional.ofNullable(attributes).orElseGet(ArrayList::new);
        } catch (Exception e) {
            logger.error("Could not execute getAttributes request", e);
            return Collections.emptyList();
        }
    }
}
