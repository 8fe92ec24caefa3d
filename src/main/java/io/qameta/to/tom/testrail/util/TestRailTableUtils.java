/*
 * Parses TestRail inline tables, where a header line starts with three pipes and each row line
 * with two, into an InlineTableDto of header and rows. TABLE_PATTERN locates such tables in text.
 * testrailInlineToTableDto splits a table into lines and hands each to testrailInlineToRow.
 */
package io.qameta.to.tom.testrail.util;

import io.qameta.to.tom.util.InlineTableDto;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class TestRailTableUtils {

    /**
     * Each line is a pipe, optionally doubled, then one or more "|cell" parts with no pipe or
     * newline in the cell, ending at a newline or at the end. So "|||:A|:B\n|| 1| 2" matches as
     * one table.
     */
    private static final String TABLE_REGEX = "((\\||)\\|(\\|[^\\|\\n]+)+(\\n|))+";
    public static final Pattern TABLE_PATTERN = Pattern.compile(TABLE_REGEX,
            Pattern.UNIX_LINES);

    private TestRailTableUtils() {
        throw new IllegalStateException("Do not instance");
    }

    public static InlineTableDto testrailInlineToTableDto(final String testrailTable) {
        final InlineTableDto table = new InlineTableDto();
        final List<String> rowsAsStrings = Arrays.stream(testrailTable.split("\n")).map(String::trim)
                .collect(Collectors.toList());
        for (int rowNum = 0; rowNum < rowsAsStrings.size(); rowNum++) {
            final String rowAsString = rowsAsStrings.get(rowNum);
            // Only the first line can be a header. Any line that does not start with "||" fails
            // the whole parse, including blank lines left by a trailing newline.
            if (rowNum == 0 && rowAsString.startsWith("|||")) {
                table.setHeader(testrailInlineToRow(rowAsString.substring(3), true));
            } else if (rowAsString.startsWith("||")) {
                table.getRows().add(testrailInlineToRow(rowAsString.substring(2), false));
            } else {
                throw new RuntimeException("Cannot read he table");
            }
        }
        return table;
    }

    private static InlineTableDto.Row testrailInlineToRow(final String rowAsString, final boolean removeTrailing) {
        final InlineTableDto.Row row = new InlineTableDto.Row();
        // The -1 limit keeps empty trailing cells. A row text " 1| 2" gives cells "1" and "2"
        // after trimming.
        final List<String> cells = Arrays.stream(rowAsString.split("\\|", -1))
                .map(String::trim).collect(Collectors.toList());
        for (String cell: cells) {
            if (removeTrailing) {
                // Header cells lose one leading and one trailing colon, so ":A:" becomes "A".
                row.getCells().add(cell.replaceAll("^:|:$", ""));
            } else {
                row.getCells().add(cell);
            }
        }

        return row;
    }
}
