/*
 * Post-processes Markdown line by line. It drops lines holding only a <br> tag and inserts an
 * empty header row before a table delimiter row that has no table row above it. It then collapses
 * three or more consecutive newlines into two. Helpers find the previous non-blank output line,
 * test for pipe-bounded rows and size the synthesized header.
 */
package io.qameta.to.tom.common.formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class HtmlToMarkdownCorrectionFormatter implements Formatter {

    private static final String PIPE = "|";
    private static final Pattern DELIMITER_ROW = Pattern.compile("^\\|(?:\\s*:?-+:?\\s*\\|)+$");
    private static final Pattern LINE_BREAK_ONLY = Pattern.compile("^<br\\s*/?>$", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXTRA_LINE_SEPARATORS = Pattern.compile("\\n{3,}");

    @Override
    public String format(final String from) {
        if (from == null) {
            return null;
        }
        final List<String> result = new ArrayList<>();
        // Limit -1 keeps trailing empty strings, so trailing newlines survive the split and the
        // later join.
        for (String line : from.split("\n", -1)) {
            final String trimmed = line.trim();
            if (LINE_BREAK_ONLY.matcher(trimmed).matches()) {
                continue;
            }
            // Blank lines are skipped when looking back, so a delimiter row directly under a table
            // row is left alone, while e.g. a lone "|---|:-:|" gets "|   |   |" inserted above it.
            if (DELIMITER_ROW.matcher(trimmed).matches() && !isTableRow(getLastNotBlank(result))) {
                result.add(emptyHeaderRow(countColumns(trimmed)));
            }
            result.add(line);
        }
        // Reducing line breaks
        return EXTRA_LINE_SEPARATORS.matcher(String.join("\n", result)).replaceAll("\n\n");
    }

    private static String getLastNotBlank(final List<String> lines) {
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (StringUtils.isNotBlank(lines.get(i))) {
                return lines.get(i).trim();
            }
        }
        return "";
    }

    private static boolean isTableRow(final String line) {
        return line.startsWith(PIPE) && line.endsWith(PIPE);
    }

    private static int countColumns(final String delimiterRow) {
        // Pipes minus one, e.g. "|---|---|" has three pipes and so two columns.
        return StringUtils.countMatches(delimiterRow, '|') - 1;
    }

    private static String emptyHeaderRow(final int columns) {
        // Math.max keeps at least one cell if the count is not positive.
        return PIPE + "   |".repeat(Math.max(columns, 1));
    }
}
