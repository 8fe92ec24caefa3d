/*
 * Wraps a Retrofit client for the TestRail REST API and exposes read operations for the configured
 * project, its suites, sections, cases, users, shared steps and attachments. The constructor
 * builds the HTTP client once from the config, and every public method then calls through that
 * shared client. Config flags choose between single-call "old" endpoints and paginated bulk
 * endpoints, and between attachment-download strategies. Request failures are logged and turned
 * into empty results (an empty list, Optional.empty(), an empty byte array or false), so a caller
 * cannot tell a failed request from missing data.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.retrofit.AuthInterceptorUtils;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.retrofit.SimpleRetryInterceptor;
import io.qameta.to.tom.testrail.dto.TestRailAttachment;
import io.qameta.to.tom.testrail.dto.TestRailBulkResponse;
import io.qameta.to.tom.testrail.dto.TestRailCase;
import io.qameta.to.tom.testrail.dto.TestRailProject;
import io.qameta.to.tom.testrail.dto.TestRailSection;
import io.qameta.to.tom.testrail.dto.TestRailSharedStep;
import io.qameta.to.tom.testrail.dto.TestRailSuite;
import io.qameta.to.tom.testrail.dto.TestRailUser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestRailOperations {

    /**
     * Page size for the bulk endpoints: each loop asks for this many items and moves the offset on
     * by the same amount, so requests start at 0, 250, 500 and so on.
     */
    private static final int DEFAULT_BATCH_SIZE = 250;

    private final TestRailConfig config;

    private final MigrationLogger logger;

    private final TestRailClient api;

    public TestRailOperations(final TestRailConfig config, final MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        final RetrofitBuilder retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        // The auth interceptor is added only when the config yields one; otherwise requests go out
        // without it.
        AuthInterceptorUtils.getAuthInterceptor(config).ifPresent(retrofitBuilder::withAuthInterceptor);

        if (config.isRequestLog()) {
            retrofitBuilder.withLogger();
        }

        if (config.isRequestBodyLog()) {
            retrofitBuilder.withBodyLogger();
        }

        // Adds a retry interceptor for HTTP 429 (rate-limited) responses, so throttled calls are
        // retried before any method's catch block sees a failure.
        retrofitBuilder.withInterceptors(new SimpleRetryInterceptor(429, 120));

        // The single client instance shared by all request methods below.
        api = retrofitBuilder.built().create(TestRailClient.class);
    }

    /**
     * A numeric id uses the int-id endpoint unless oldAttachmentApi is set. A non-numeric id such
     * as "abc" throws NumberFormatException and goes to the string-id path unchanged. With the old
     * API a numeric id is re-rendered from the parsed int, so "007" is sent as "7".
     */
    public byte[] getAttachmentContent(final String attachmentId) {
        try {
            final Integer id = Integer.valueOf(attachmentId);
            if (config.isOldAttachmentApi()) {
                return getAttachmentContentWithStringId(id.toString());
            } else {
                return getAttachmentContentWithIntId(id);
            }
        } catch (NumberFormatException ex) {
            return getAttachmentContentWithStringId(attachmentId);
        }
    }

    /**
     * The int-id endpoint is only tried with a session cookie: a blank cookie logs a warning and
     * returns an empty array without sending a request.
     */
    private byte[] getAttachmentContentWithIntId(final Integer attachmentId) {
        String trSessionCookie = getTrSessionCookie();
        if (StringUtils.isBlank(trSessionCookie)) {
            logger.warn("Cannot get attachment [%d]: the new attachment api needs a testRailSessionCookie. " +
                    "Set it in the config or switch oldAttachmentApi to true.", attachmentId);
            return new byte[0];
        }
        try {
            // Try-with-resources closes the response body after bytes() has read it fully,
            // including when reading fails.
            try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId,
                    trSessionCookie))) {
                return body.bytes();
            }
        } catch (final Exception e) {
            logger.error(String.format(Constants.GET_ATTACHMENT_CONTENT_ERROR, attachmentId), e);
            return new byte[0];
        }
    }

    /**
     * Maps a missing cookie to "" so callers need only one isBlank check to cover both null and
     * empty.
     */
    private String getTrSessionCookie() {
        return Optional.ofNullable(config.getTestRailSessionCookie()).orElse("");
    }

    /**
     * Tries the request without a cookie first. Any exception is logged and followed by a second
     * attempt with the cookie, so a failing id can cost two requests.
     */
    private byte[] getAttachmentContentWithStringId(final String attachmentId) {
        try {
            try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId))) {
                return body.bytes();
            }
        } catch (final Exception e) {
            logger.error(String.format(Constants.GET_ATTACHMENT_CONTENT_ERROR, attachmentId), e);
            logger.info("Try to get attachment with cookie");
            return getAttachmentContentWithStringIdAndCookie(attachmentId);
        }
    }

    /**
     * Reached only as the fallback from the string-id path. When no cookie is configured it
     * returns an empty array after the info log, with no request and no error.
     */
    private byte[] getAttachmentContentWithStringIdAndCookie(final String attachmentId) {
        String trSessionCookie = getTrSessionCookie();
        logger.info("Call get attachment request with cookie");
        if (StringUtils.isBlank(trSessionCookie)) {
            return new byte[0];
        }
        try {
            try (ResponseBody body = RetrofitUtils.doCall(api.getAttachment(attachmentId, trSessionCookie))) {
                return body.bytes();
            }
        } catch (final Exception e) {
            logger.error(String.format("Could not execute getAttachmentContent "
                    + "with string id [%s] request", attachmentId), e);
            return new byte[0];
        }
    }

    /**
     * oldBulkApi selects one unpaginated call; otherwise attachments are fetched page by page.
     */
    public List<TestRailAttachment> getTestCaseAttachments(final int caseId) {
        if (config.isOldBulkApi()) {
            return getTestCaseAttachmentsWithOldBulkApi(caseId);
        } else {
            return getTestCaseAttachmentsWithNewBulkApi(caseId);
        }

    }

    /**
     * If a later page fails, the exception ends the loop and the attachments gathered so far are
     * returned, so the result can be partial.
     */
    private List<TestRailAttachment> getTestCaseAttachmentsWithNewBulkApi(final int caseId) {
        List<TestRailAttachment> attachments = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestRailAttachment> attachmentResponse = RetrofitUtils.doCall(api.getCaseAttachments(caseId, startAt, DEFAULT_BATCH_SIZE), TestRailBulkResponse::getAttachments);
                // Stops on an empty page, or when every item on the page is already collected
                // (compared with equals). This second check ends the loop if the server keeps
                // returning the same page whatever the offset.
                if (CollectionUtils.isEmpty(attachmentResponse) || attachments.containsAll(attachmentResponse)) {
                    break;
                }
                attachments.addAll(attachmentResponse);
                startAt += DEFAULT_BATCH_SIZE;
            }
        } catch (final Exception e) {
            logger.error("Could not execute getTestCaseAttachmentsWithNewBulkApi request", e);
        }

        return attachments;
    }

    private List<TestRailAttachment> getTestCaseAttachmentsWithOldBulkApi(final int caseId) {
        try {
            // On failure this returns Collections.emptyList(), which cannot be modified.
            return RetrofitUtils.doCall(api.getTestCaseAttachments(caseId));
        } catch (final Exception e) {
            logger.error("Could not execute getTestCaseAttachmentsWithOldBulkApi request", e);
            return Collections.emptyList();
        }
    }

    /**
     * True only when the project request returns a non-null body. Any exception, including bad
     * credentials or an unreachable endpoint, gives false.
     */
    public boolean testConnection() {
        try {
            final TestRailProject project = RetrofitUtils.doCall(api.getProject(config.getProjectId()));
            return Objects.nonNull(project);
        } catch (final Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    public Optional<TestRailUser> getUserById(final int id) {
        try {
            // Optional.of throws on a null response body; that is caught here too, so a null
            // result also becomes Optional.empty().
            return Optional.of(RetrofitUtils.doCall(api.getUser(id)));
        } catch (final Exception e) {
            logger.error("Could not execute get user by id request", e);
            return Optional.empty();
        }
    }

    public Optional<TestRailCase> getTestCase(final String id) {
        try {
            // The id is trimmed before parsing, so " 12 " gives case 12. A non-numeric or null id
            // throws inside the try and yields Optional.empty().
            return Optional.of(RetrofitUtils.doCall(api.getCase(Integer.parseInt(id.trim()))));
        } catch (final Exception e) {
            logger.error("Could not execute getCase request", e);
            return Optional.empty();
        }
    }

    /**
     * With oldBulkApi, withDeleted is not used. With the bulk API, active cases are fetched first,
     * and when withDeleted is set the deleted ones come from a second full pagination and are
     * appended to the same list.
     */
    public List<TestRailCase> getTestCases(final Integer suiteId) {
        if (config.isOldBulkApi()) {
            return getCasesWithOldBulkApi(suiteId);
        } else {
            List<TestRailCase> cases = getCasesWithBulkApi(suiteId, false);
            if (config.isWithDeleted()) {
                cases.addAll(getCasesWithBulkApi(suiteId, true));
            }
            return cases;
        }
    }

    /**
     * Stops only when a page comes back empty. An exception partway keeps the cases already
     * collected, so the returned list may be partial but is always mutable, which getTestCases
     * relies on when it appends.
     */
    private List<TestRailCase> getCasesWithBulkApi(final Integer suiteId, final boolean withDeleted) {
        List<TestRailCase> cases = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestRailCase> casesResult = RetrofitUtils.doCall(api.getCases(config.getProjectId(), suiteId, startAt, DEFAULT_BATCH_SIZE, withDeleted), TestRailBulkResponse::getCases);
                if (CollectionUtils.isEmpty(casesResult)) {
                    break;
                }
                cases.addAll(casesResult);
                startAt += DEFAULT_BATCH_SIZE;
            }
        } catch (final Exception e) {
            logger.error("Could not execute getTestCases with bulk api request", e);
        }
        return cases;
    }

    private List<TestRailCase> getCasesWithOldBulkApi(final Integer suiteId) {
        try {
            // Project-wide call filtered by suite, returned as received with no pagination.
            return RetrofitUtils.doCall(api.getCases(config.getProjectId(), suiteId));
        } catch (final Exception e) {
            logger.error("Could not execute getTestCases request", e);
            return Collections.emptyList();
        }
    }

    public Optional<TestRailProject> getProject() {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getProject(config.getProjectId())));
        } catch (final Exception e) {
            logger.error("Could not execute getProject request", e);
            return Optional.empty();
        }
    }

    public Optional<TestRailSharedStep> getSharedStep(final Integer id) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getSharedStep(id)));
        } catch (final Exception e) {
            logger.error("Could not execute getSharedStep request", e);
            return Optional.empty();
        }
    }

    public Optional<TestRailSuite> getSuite(final Integer suiteId) {
        try {
            return Optional.of(RetrofitUtils.doCall(api.getSuite(suiteId)));
        } catch (final Exception e) {
            logger.error("Could not execute getSuite request", e);
            return Optional.empty();
        }
    }

    /**
     * Suites come back in one unpaginated call whatever oldBulkApi says.
     */
    public List<TestRailSuite> getSuites() {
        try {
            return RetrofitUtils.doCall(api.getSuites(config.getProjectId()));
        } catch (final Exception e) {
            logger.error("Could not execute getSuites request", e);
            return Collections.emptyList();
        }
    }

    /**
     * Same switch as for cases: one call with oldBulkApi, otherwise the paginated loop.
     */
    public List<TestRailSection> getSections(final Integer suiteId) {
        if (config.isOldBulkApi()) {
            return getSectionsWithOldBulkApi(suiteId);
        } else {
            return getSectionWithBulkApi(suiteId);
        }
    }

    private List<TestRailSection> getSectionsWithOldBulkApi(final Integer suiteId) {
        try {
            return RetrofitUtils.doCall(api.getSections(config.getProjectId(), suiteId));
        } catch (final Exception e) {
            logger.error("Could not execute getSections request", e);
            return Collections.emptyList();
        }
    }

    /**
     * Pages through sections until an empty page. On error the sections fetched so far are
     * returned, not an empty list.
     */
    private List<TestRailSection> getSectionWithBulkApi(final Integer suiteId) {
        List<TestRailSection> sections = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                List<TestRailSection> sectionsResult = RetrofitUtils.doCall(api.getSections(config.getProjectId(), suiteId, startAt, DEFAULT_BATCH_SIZE), TestRailBulkResponse::getSections);
                if (CollectionUtils.isEmpty(sectionsResult)) {
                    break;
                }
                sections.addAll(sectionsResult);
                startAt += DEFAULT_BATCH_SIZE;
            }
        } catch (final Exception e) {
            logger.error("Could not execute getSections with bulk api request", e);
        }
        return sections;
    }
}
