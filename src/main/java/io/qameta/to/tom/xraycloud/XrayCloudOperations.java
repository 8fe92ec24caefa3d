/*
 * Fetches migration data from Jira and Xray Cloud. A Jira client handles issue search, single
 * issues, comments, changelogs, attachments and wiki-to-HTML rendering. An Xray Cloud client sends
 * GraphQL queries for test details and test-set membership, and downloads step attachments. Every
 * public method builds a fresh client from the stored configs on each call, and each Xray Cloud
 * method first fills in the default endpoint when the configured one is blank, which writes that
 * endpoint back into the shared XrayCloudConfig. Most failures are logged and turned into an empty
 * list, empty byte array, Optional.empty, false or null, so callers must check what comes back.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.common.dto.AttachmentMigration;
import io.qameta.to.tom.jira.JiraConfig;
import io.qameta.to.tom.jira.dto.JiraChangelog;
import io.qameta.to.tom.jira.dto.JiraChangelogValue;
import io.qameta.to.tom.jira.dto.JiraComments;
import io.qameta.to.tom.jira.dto.JiraIssue;
import io.qameta.to.tom.jira.dto.JiraIssueComment;
import io.qameta.to.tom.jira.dto.JiraIssueSuggest;
import io.qameta.to.tom.jira.dto.WikiMarkupText;
import io.qameta.to.tom.retrofit.RetrofitUtils;
import io.qameta.to.tom.xraycloud.dto.XrayCloudTest;
import io.qameta.to.tom.xraycloud.dto.XrayCloudTestSet;
import io.qameta.to.tom.xraycloud.dto.XrayGraphQlRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

public class XrayCloudOperations {
    public static final String XRAY_CLOUD_ENDPOINT = "https://xray.cloud.getxray.app";
    private static final int DEFAULT_BATCH_SIZE = 100;
    private static final String GRAPH_QL_TEST_TYPE_FIELDS = "testType {name kind}";
    private static final String GRAPH_QL_TEST_FOLDER_FIELDS = "folder {name, path}";
    /**
     * Only the first 10 preconditions of a test are requested, each with its id, definition and
     * Jira key.
     */
    private static final String GRAPH_QL_TEST_PRECONDITIONS_FIELDS = "preconditions(limit: 10)" +
            " {results {issueId definition jira(fields: [\"key\"])}}";
    /**
     * As with preconditions, at most 10 test sets per test are returned, each with its Jira key
     * and summary.
     */
    private static final String GRAPH_QL_TEST_SETS_FIELDS = "testSets(limit: 10) {results {issueId jira(fields: [\"key\" \"summary\"])}}";
    private static final String GRAPH_QL_TEST_STEPS_FIELDS = "steps {id callTestIssueId data action result " +
            "attachments {id filename downloadLink}}";
    private static final String GRAPH_QL_TEST_JIRA_FIELDS = "jira(fields: [\"key\"])";
    /**
     * Joins the field groups above into one GraphQL selection set in braces, which is placed after
     * getTest(...) in the single-test query.
     */
    private static final String GRAPH_QL_TEST_FIELDS = String.format(
            "{issueId %s %s %s %s %s %s}",
            GRAPH_QL_TEST_FOLDER_FIELDS,
            GRAPH_QL_TEST_TYPE_FIELDS,
            GRAPH_QL_TEST_PRECONDITIONS_FIELDS,
            GRAPH_QL_TEST_SETS_FIELDS,
            GRAPH_QL_TEST_STEPS_FIELDS,
            GRAPH_QL_TEST_JIRA_FIELDS
    );
    private static final String GRAPH_QL_GET_TEST_BY_ISSUE_ID = "{getTest(issueId: \"%s\") %s}";
    private static final String GRAPH_QL_GET_TEST_SET_BY_ISSUE_ID = "{getTestSet(issueId: \"%s\") %s}";
    /**
     * The two %d placeholders take the start offset and the page size, so one string serves every
     * page of a test set's member tests.
     */
    private static final String GRAPH_QL_TESTS_FIELDS = "{issueId tests(start: %d, limit: %d) {total start limit " +
            "results {issueId jira(fields: [\"key\"])}}}";


    private final XrayJiraClientBuilder xrayJiraClientBuilder = new XrayJiraClientBuilder();
    private final XrayCloudClientBuilder xrayCloudClientBuilder = new XrayCloudClientBuilder();
    private final XrayCloudConfig config;
    private final JiraConfig jiraConfig;
    private final MigrationLogger logger;

    /**
     * Returns true only when both the Xray Cloud probe and the Jira session call complete; the
     * Xray call runs first, so if it fails Jira is never tried, and any exception yields false.
     */
    public boolean testConnection() {
        try {

            // test Xray connection
            this.config.setEndpoint(StringUtils.defaultIfBlank(this.config.getEndpoint(), XRAY_CLOUD_ENDPOINT));
            // The endpoint has just been defaulted, so the client targets the public Xray Cloud
            // host whenever none is configured.
            var xrayCloudClient = xrayCloudClientBuilder
                    .build(this.config);
            // The statuses query is only a cheap probe; its result is discarded and only whether
            // the call completes matters.
            RetrofitUtils.doCall(xrayCloudClient.request(getRequest("{getStatuses {name description color}}")));

            // test Jira connection
            var xrayCloudJiraClient = xrayJiraClientBuilder.build(jiraConfig);
            RetrofitUtils.doCall(xrayCloudJiraClient.getSession());
            return true;
        } catch (Exception e) {
            logger.error("Could not execute validate request", e);
            return false;
        }
    }

    /**
     * Pages through issues matching the JQL built from the project key and issue type, asking only
     * for the key field. For 250 matches the pages hold 100, 100 and 50 issues, and the third is
     * flagged as last. If a request fails, the issues gathered so far are still returned.
     */
    public List<JiraIssue> getTestCasesSuggest() {
        List<JiraIssue> issues = new ArrayList<>();

        var api = xrayJiraClientBuilder.build(jiraConfig);
        try {
            String jql = String.format(Constants.JIRA_ISSUE_SUGGEST_JQL,
                    config.getProjectKey(), config.getIssueType());
            // A null token asks for the first page; later pages use the token from the previous
            // response.
            String nextPageToken = null;
            while (true) {
                JiraIssueSuggest suggestResult = RetrofitUtils.doCall(
                        api.getIssueSuggest(jql,
                                "key", nextPageToken, DEFAULT_BATCH_SIZE));
                List<JiraIssue> suggestResultIssues = suggestResult.getIssues();
                // An empty page ends the loop even if the response never set the last-page flag.
                if (CollectionUtils.isEmpty(suggestResultIssues)) {
                    break;
                }
                issues.addAll(suggestResultIssues);
                // BooleanUtils.isTrue treats a null flag as false, so a response without it keeps
                // paging until an empty page arrives.
                if (BooleanUtils.isTrue(suggestResult.getIsLast())) {
                    break;
                }
                nextPageToken = suggestResult.getNextPageToken();
            }
        } catch (Exception e) {
            logger.error("Could not execute getIssueSuggest request", e);
        }
        return issues;
    }

    /**
     * Wraps the fetched issue in an Optional; any failure is logged and gives Optional.empty.
     */
    public Optional<JiraIssue> getTestCase(String issueKey) {
        var api = xrayJiraClientBuilder.build(jiraConfig);
        try {
            return RetrofitUtils.doCall(
                    api.getIssue(issueKey), Optional::of);
        } catch (Exception e) {
            logger.error(String.format("Could not execute getTestCase request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    /**
     * Queries one test by its Jira issue id with the full field set and unwraps data.test from the
     * response. Returns null when the request fails.
     */
    public XrayCloudTest getXrayCloudTest(String jiraIssueId) {
        this.config.setEndpoint(StringUtils.defaultIfBlank(this.config.getEndpoint(), XRAY_CLOUD_ENDPOINT));
        var xrayCloudClient = xrayCloudClientBuilder
                .build(this.config);
        try {
            return RetrofitUtils.doCall(
                    xrayCloudClient.request(getRequest(String.format(GRAPH_QL_GET_TEST_BY_ISSUE_ID,
                            jiraIssueId, GRAPH_QL_TEST_FIELDS))),
                    response -> response.getData().getTest());
        } catch (Exception e) {
            logger.error(String.format("Could not execute findTestKeyByKey request for issueId: %s", jiraIssueId),
                    e);
        }
        return null;
    }

    /**
     * Collects a test set's member tests by offset paging in steps of DEFAULT_BATCH_SIZE. The loop
     * stops only on an empty page, not a short one. For 230 tests it fetches at starts 0, 100 and
     * 200, getting 100, 100 and 30 results. It then makes one more request at 300, gets an empty
     * page and stops. On any failure the tests gathered so far are returned.
     */
    public List<XrayCloudTest> getXrayCloudTestSet(String jiraIssueId) {
        this.config.setEndpoint(StringUtils.defaultIfBlank(this.config.getEndpoint(), XRAY_CLOUD_ENDPOINT));
        var xrayCloudClient = xrayCloudClientBuilder
                .build(this.config);
        List<XrayCloudTest> cases = new ArrayList<>();
        try {
            int startAt = 0;
            while (true) {
                XrayCloudTestSet testSet = RetrofitUtils.doCall(
                        xrayCloudClient.request(getRequest(String.format(GRAPH_QL_GET_TEST_SET_BY_ISSUE_ID,
                                jiraIssueId, String.format(GRAPH_QL_TESTS_FIELDS, startAt, DEFAULT_BATCH_SIZE)))),
                        resp -> resp.getData().getTestSet());
                // A missing test set or tests block throws here; the catch below logs it and ends
                // paging.
                List<XrayCloudTest> casesResult = testSet.getTests().getResults();
                if (CollectionUtils.isEmpty(casesResult)) {
                    break;
                }
                cases.addAll(casesResult);
                startAt += DEFAULT_BATCH_SIZE;
            }
        } catch (Exception e) {
            logger.error("Could not execute getXrayCloudTestSet request", e);
        }
        return cases;
    }


    /**
     * Wraps a raw GraphQL query string in the request body that the Xray Cloud client sends.
     */
    private XrayGraphQlRequest getRequest(String query) {
        return new XrayGraphQlRequest().setQuery(query);
    }

    /**
     * Returns the issue's comments from Jira, or an empty list when the request fails.
     */
    public List<JiraIssueComment> getIssueComments(String issueKey) {
        var api = xrayJiraClientBuilder.build(jiraConfig);
        try {
            return RetrofitUtils.doCall(
                    api.getIssueComments(issueKey), JiraComments::getComments);
        } catch (Exception e) {
            logger.error("Could not execute getIssueComment request", e);
            return Collections.emptyList();
        }
    }

    /**
     * Returns the changelog entries of the issue, or an empty list when the request fails.
     */
    public List<JiraChangelogValue> getIssueChangelog(String issueKey) {
        var api = xrayJiraClientBuilder.build(jiraConfig);
        try {
            return RetrofitUtils.doCall(
                    api.getIssueChangelog(issueKey), JiraChangelog::getValues);
        } catch (Exception e) {
            logger.error("Could not execute getIssueChangelog request", e);
            return Collections.emptyList();
        }
    }

    /**
     * Downloads a Jira attachment by its id and filename. A non-success status or an empty body is
     * logged through RetrofitUtils.retrofitError. That case and an IOException both give an empty
     * array, so callers cannot tell a failure from an empty file.
     */
    public byte[] getAttachmentContent(AttachmentMigration attachment) {
        var api = xrayJiraClientBuilder.build(jiraConfig);
        try {
            var response = api.getAttachmentContent(attachment.getId(), attachment.getFilename()).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body().bytes();
            } else {
                logger.error(RetrofitUtils.retrofitError("getAttachmentContent", response));
            }
        } catch (IOException e) {
            logger.error("Could not execute getAttachmentContent from jira request", e);
        }
        return new byte[]{};
    }

    /**
     * Downloads an Xray Cloud attachment, such as a step attachment, using only its id. It returns
     * an empty array on a non-success status, an empty body or an IOException.
     */
    public byte[] getXrayCloudAttachmentContent(AttachmentMigration attachment) {
        this.config.setEndpoint(StringUtils.defaultIfBlank(this.config.getEndpoint(), XRAY_CLOUD_ENDPOINT));
        var api = xrayCloudClientBuilder
                .build(this.config);
        try {
            var response = api.getAttachmentContent(attachment.getId()).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body().bytes();
            } else {
                logger.error(RetrofitUtils.retrofitError("getXrayCloudAttachmentContent", response));
            }
        } catch (IOException e) {
            logger.error("Could not execute getXrayCloudAttachmentContent request", e);
        }
        return ArrayUtils.EMPTY_BYTE_ARRAY;
    }

    /**
     * Sends the markup to Jira's renderer with the wiki renderer type and returns the HTML body as
     * a string. Returns null on a non-success status, an empty body or an IOException.
     */
    public String wikiMarkupToHtml(String markup) {
        var api = xrayJiraClientBuilder.build(jiraConfig);
        try {
            var text = new WikiMarkupText()
                    .setRendererType("atlassian-wiki-renderer")
                    .setUnrenderedMarkup(markup);
            var response = api.wikiMarkupToHtml(text).execute();
            if (response.isSuccessful() && response.body() != null) {
                return response.body().string();
            } else {
                logger.error(RetrofitUtils.retrofitError(response));
            }
        } catch (IOException e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
        }
        return null;
    }


    /**
     * Keeps the given configs and logger without copying them. The Xray Cloud methods later write
     * a default endpoint into this same config object.
     */
    public XrayCloudOperations(XrayCloudConfig config, JiraConfig jiraConfig, MigrationLogger logger) {
        this.config = config;
        this.jiraConfig = jiraConfig;
        this.logger = logger;
    }
}
