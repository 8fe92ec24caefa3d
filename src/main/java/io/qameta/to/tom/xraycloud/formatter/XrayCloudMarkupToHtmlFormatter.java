/*
 * Converts Jira wiki markup to HTML by passing each non-null string to the Xray Cloud operations
 * client, and passes null input through unchanged as null.
 */
package io.qameta.to.tom.xraycloud.formatter;

import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.xraycloud.XrayCloudOperations;

public class XrayCloudMarkupToHtmlFormatter implements Formatter {

    private final XrayCloudOperations operations;

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return operations.wikiMarkupToHtml(from);
    }

    public XrayCloudMarkupToHtmlFormatter(final XrayCloudOperations operations) {
        this.operations = operations;
    }
}
