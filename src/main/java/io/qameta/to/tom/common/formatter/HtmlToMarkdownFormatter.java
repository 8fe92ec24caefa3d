/*
 * Converts HTML to Markdown by delegating to MarkdownUtils.htmlToMarkdown, returning null
 * unchanged instead of passing it on.
 */
package io.qameta.to.tom.common.formatter;

import io.qameta.to.tom.util.MarkdownUtils;

public class HtmlToMarkdownFormatter implements Formatter {

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        return MarkdownUtils.htmlToMarkdown(from);
    }
}
