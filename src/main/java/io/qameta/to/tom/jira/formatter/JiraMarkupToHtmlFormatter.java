/*
 * Converts Jira wiki markup to HTML by delegating to the Jira operations client; a null input is
 * returned as null without calling the client.
 */
package io.qameta.to.tom.jira.formatter;

import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.jira.JiraOperations;

import java.util.Optional;

public class JiraMarkupToHtmlFormatter implements Formatter {

    private final JiraOperations operations;

    @Override
    public String format(final String from) {
        return Optional.ofNullable(from)
                .map(operations::wikiMarkupToHtml)
                .orElse(null);
    }

    public JiraMarkupToHtmlFormatter(final JiraOperations operations) {
        this.operations = operations;
    }
}
