/*
 * Wraps the Jira Retrofit client and turns executed calls into plain results. The constructor
 * builds the HTTP client once from a JiraConfig, with endpoint, basic auth, TLS setting, timeouts
 * and optional logging, and every method reuses it. The issue lookups and the markup conversion
 * log failures and return an empty or null result instead of throwing. testConnection does not
 * catch.
 */
package io.qameta.to.tom.jira;

import io.qameta.to.tom.common.MigrationLogger;
import io.qameta.to.tom.jira.dto.JiraIssue;
import io.qameta.to.tom.jira.dto.JiraSession;
import io.qameta.to.tom.jira.dto.WikiMarkupText;
import io.qameta.to.tom.retrofit.BasicAuthInterceptor;
import io.qameta.to.tom.retrofit.RetrofitBuilder;
import io.qameta.to.tom.retrofit.RetrofitUtils;

import java.time.Duration;
import java.util.Optional;

import okhttp3.ResponseBody;

public class JiraOperations {

    private final JiraConfig config;
    private final MigrationLogger logger;
    /**
     * Created once in the constructor and shared by all calls on this instance.
     */
    private final JiraClient api;

    public JiraOperations(final JiraConfig config,
                          final MigrationLogger logger) {
        this.config = config;
        this.logger = logger;

        // Timeouts are configured in whole minutes; for example, a value of 2 becomes a Duration
        // of 120 seconds.
        final var retrofitBuilder = new RetrofitBuilder()
                .withEndpoint(config.getEndpoint())
                .withAuthInterceptor(new BasicAuthInterceptor(config.getUsername(), config.getPassword()))
                .withSslTrustAll(config.getSslTrustAll())
                .withConnectTimeout(Duration.ofMinutes(config.getConnectTimeoutInMin()))
                .withWriteTimeout(Duration.ofMinutes(config.getWriteTimeoutInMin()))
                .withReadTimeout(Duration.ofMinutes(config.getReadTimeoutInMin()));
        // Request logging and body logging are independent switches, so either may be on alone.
        if (config.isRequestLog()) {
            retrofitBuilder
                    .withLogger();
        }
        if (config.isRequestBodyLog()) {
            retrofitBuilder
                    .withBodyLogger();
        }

        // built() comes after the optional logging steps so that they apply to the created client.
        api = retrofitBuilder
                .built()
                .create(JiraClient.class);
    }

    public boolean testConnection() {
        // There is no try here, so anything doCall throws reaches the caller; a null session
        // counts as no connection.
        final JiraSession session = RetrofitUtils.doCall(api.getSession());
        return session != null;
    }
    public Optional<JiraIssue> findIssueByKey(final String issueKey) {
        try {
            // ofNullable turns a null body into empty, so a missing body and a thrown exception
            // both yield empty; only the exception is logged.
            return Optional.ofNullable(RetrofitUtils.doCall(api.getIssue(issueKey)));
        } catch (Exception e) {
            logger.error(String.format("Could not execute findIssueByKey request for issueKey: %s", issueKey), e);
            return Optional.empty();
        }
    }

    public Optional<JiraIssue> findIssueById(final Long issueId) {
        try {
            return Optional.ofNullable(RetrofitUtils.doCall(api.getIssue(issueId)));
        } catch (Exception e) {
            // %d formats the Long id; a null id prints as "null".
            logger.error(String.format("Could not execute findIssueById request for issueId: %d", issueId), e);
            return Optional.empty();
        }
    }

    public String wikiMarkupToHtml(final String markup) {

        // The atlassian-wiki-renderer type tells the render endpoint to read the text as Jira wiki
        // markup.
        final WikiMarkupText text = new WikiMarkupText()
                .setRendererType("atlassian-wiki-renderer")
                .setUnrenderedMarkup(markup);

        // try-with-resources closes the body after it is read as a string. If doCall returns null,
        // body.string() throws NullPointerException; the catch logs it and the method falls
        // through to return null.
        try (ResponseBody body = RetrofitUtils.doCall(api.wikiMarkupToHtml(text))) {
            return body.string();
        } catch (Exception e) {
            logger.error("Could not execute wikiMarkupToHtml converting request", e);
        }
        // Reached only after a failure, so callers must treat null as "conversion failed".
        return null;
    }
}
