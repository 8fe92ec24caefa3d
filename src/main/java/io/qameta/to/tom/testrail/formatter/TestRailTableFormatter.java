/*
 * Replaces each table block matched by TestRailTableUtils.TABLE_PATTERN with inline table markup
 * and copies the text between matches unchanged. Each block is parsed into a table DTO and
 * rendered by MdTableUtils.
 */
package io.qameta.to.tom.testrail.formatter;

import io.qameta.to.tom.common.formatter.Formatter;
import io.qameta.to.tom.testrail.util.TestRailTableUtils;
import io.qameta.to.tom.util.MdTableUtils;

import java.util.regex.Matcher;

public class TestRailTableFormatter implements Formatter {

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        final Matcher matcher = TestRailTableUtils.TABLE_PATTERN.matcher(from);

        final StringBuilder result = new StringBuilder();
        int lastMatchedIndexEnd = 0;
        // On each match, the text from the previous match end up to this match's start is appended
        // first, so the order of the original text is kept.
        while (matcher.find()) {
            result
                    .append(from, lastMatchedIndexEnd, matcher.start())
                    .append(MdTableUtils.tableToAllureInline(
                            TestRailTableUtils.testrailInlineToTableDto(
                                    matcher.group(0)
                            )
                    ));
            lastMatchedIndexEnd = matcher.end();
        }
        // Appends the tail after the last match; the zero check also covers input with no match,
        // which is then copied whole.
        if (from.length() > lastMatchedIndexEnd || lastMatchedIndexEnd == 0) {
            result.append(from.substring(lastMatchedIndexEnd));
        }
        return result.toString();
    }
}
