/*
 * Turns pipe-delimited table text into an InlineTableDto. Lines are trimmed and blank ones
 * dropped. A line starting with "||" sets the header, another line starting with "|" is added as a
 * row, and any other line is ignored. Each row is split on its own delimiter and its cells are
 * trimmed.
 */
package io.qameta.to.tom.xraycloud.util;

import io.qameta.to.tom.util.InlineTableDto;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class XrayCloudTableUtils {

    /**
     * Matches one or more consecutive lines whose first non-space character is a pipe.
     */
    private static final String TABLE_REGEX = "((?:^|\\n)\\s*\\|.*)+";
    public static final Pattern TABLE_PATTERN = Pattern.compile(TABLE_REGEX);

    private XrayCloudTableUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static InlineTableDto xrayInlineToTableDto(final String xrayTable) {
        final InlineTableDto table = new InlineTableDto();
        final List<String> rowsAsStrings = Arrays.stream(xrayTable.split("\n"))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .toList();
        for (String rowAsString : rowsAsStrings) {
            // Checked before "|" because every header line also starts with "|"; a later "||" line
            // replaces the earlier header.
            if (rowAsString.startsWith("||")) {
                table.setHeader(xrayInlineToRow(rowAsString, "\\|\\|"));
            } else if (rowAsString.startsWith("|")) {
                table.getRows().add(xrayInlineToRow(rowAsString, "\\|"));
            }
        }
        return table;
    }

    private static InlineTableDto.Row xrayInlineToRow(final String rowAsString,
                                                      final String delimiterRegex) {

        // For example, "| a | b |" split on "\\|" gives "", " a " and " b ", so the cells are a
        // and b.
        final InlineTableDto.Row row = new InlineTableDto.Row();
        // the piece before the leading delimiter is no cell; split drops the empty pieces after the last one
        final List<String> cells = Arrays.stream(rowAsString.split(delimiterRegex))
                .skip(1)
                .map(String::trim)
                .toList();
        for (String cell : cells) {
            row.getCells().add(cell);
        }
        return row;
    }
}
