/*
 * Strips or rewrites Markdown emphasis and escape artifacts through an ordered sequence of regex
 * replacements, then halves doubled backslashes; null passes through.
 */
package io.qameta.to.tom.common.formatter;

import org.apache.commons.lang3.StringUtils;

public class MarkdownArtifactsCleaningFormatter implements Formatter {

    private static final String QUOTES = "\"";

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        // Longest asterisk runs go first, so "****" is removed whole before the shorter patterns
        // can split it.
        String to = from.replaceAll("\\*\\*\\*\\*", ""); //bold + replaces
        to = to.replaceAll("\\*\\*\\*", "");
        to = to.replaceAll("\\*\\*", "");
        // An escaped "\*" becomes "\-" here, which the next three lines turn back into "*" after a
        // space or after select.
        to = to.replaceAll("\\*", "-");
        to = to.replaceAll(" \\\\- ", " * ");
        to = to.replaceAll("select \\\\-", "select *");
        to = to.replaceAll("SELECT \\\\-", "SELECT *");
        to = to.replaceAll("<br />", "");
        to = to.replaceAll("<br/>", "");
        to = to.replaceAll("\\+\\+", ""); //underline
        to = to.replaceAll("\\\\<\\\\<", QUOTES);
        to = to.replaceAll("\\\\>\\\\>", QUOTES);
        to = to.replaceAll("\\\\`", QUOTES);
        to = to.replaceAll("\\\\\\[", "[");
        to = to.replaceAll("\\\\]", "]");
        to = to.replaceAll("\\\\>", ">");
        to = to.replaceAll("\\\\<", "<");
        // A literal replace runs last, so the earlier patterns still see the escapes; e.g. "a\\b"
        // becomes "a\b".
        to = StringUtils.replace(to, "\\\\", "\\");
        return to;
    }

}
