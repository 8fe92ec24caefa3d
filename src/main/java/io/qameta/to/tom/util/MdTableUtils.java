package io.qameta.to.tom.util;

import io.qameta.to.tom.common.MigrationLogger;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MdTableUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(MigrationLogger.class);

    /**
     * A table is a newline followed by one or more lines of pipe-delimited cells. Text that starts
     * with a table and has no newline before it does not match.
     */
    private static final String TABLE_REGEX = "(\\r?\\n)((\\|[^|\\r\\n]*)+\\|(?:\\r?\\n|\\r)?)+";
    public static final Pattern TABLE_PATTERN
            = Pattern.compile(TABLE_REGEX, Pattern.UNIX_LINES);

    private static final String TABLE_ROW_START = "| ";
    private static final String TABLE_ROW_DELIMITER = " | ";
    private static final String TABLE_ROW_END = " |\n";

    private MdTableUtils() {
    }

    /**
     * Разбирает строку с markdown-таблицей и создает DTO объект
     *
     * @param mdTable MD-таблица в текстовом виде
     *
     * @return DTO объект таблицы
     */
    public static InlineTableDto tableInlineToTableDto(final String mdTable) {
        // Разбиваем входящую таблицу по переносам строк в массив строк,
        // каждая строка - одна строка в таблице
        final List<String> rowsAsStrings = Arrays.stream(mdTable.split("\n"))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        // Returns null when the input has only blank lines.
        if (CollectionUtils.isEmpty(rowsAsStrings)) {
            return null;
        }
        final InlineTableDto table = new InlineTableDto();
        // Первая строка считается шапкой, если за ней идет строка с ---
        InlineTableDto.Row maybeHeader = null;
        for (int rowNum = 0; rowNum < rowsAsStrings.size(); rowNum++) {
            final String rowAsString = rowsAsStrings.get(rowNum);
            // Row 0 is added as content until row 1 proves it is a header. If row 0 itself
            // contains ---, it is parsed but never stored.
            if (rowNum == 0) {
                maybeHeader = rowInlineToRow(rowAsString);
                if (!rowAsString.contains("---")) {
                    // Первая строка - не разделитель: пока она строка контента
                    table.getRows().add(maybeHeader);
                }
            } else if (rowNum == 1 && rowAsString.contains("---")) {
                // Строка-разделитель: первая строка - шапка таблицы
                table.getRows().remove(maybeHeader);
                table.setHeader(maybeHeader);
            } else if (rowAsString.startsWith("|")) {
                // Строки контента таблицы - просто превращаем в массив
                table.getRows().add(rowInlineToRow(rowAsString));
            } else {
                // Lines that do not start with | are logged and skipped.
                LOGGER.warn("Unexpected character in row: " + rowAsString);
            }
        }
        return table;
    }

    private static InlineTableDto.Row rowInlineToRow(final String rowAsString) {
        final InlineTableDto.Row row = new InlineTableDto.Row();
        // Убираем крайние символы | и разбиваем строку по |
        final List<String> cells = Arrays.stream(StringUtils.strip(rowAsString, "|").split("\\|", -1))
                .map(String::trim)
                .collect(Collectors.toList());
        for (String cell : cells) {
            row.getCells().add(cell);
        }
        return row;
    }

    public static String tableToAllureInline(final InlineTableDto table) {
        final StringBuilder result = new StringBuilder();
        // Обязательно обрамляем таблицу переносом строки
        result.append("\n");
        if (table.hasHeader()) {
            result.append(TABLE_ROW_START)
                    .append(String.join(TABLE_ROW_DELIMITER, table.getHeader().getCells()))
                    .append(TABLE_ROW_END);
        }
        // The separator row is always written, even with no header. Three columns give "| --- |
        // --- | --- |".
        for (int i = 0; i < table.getColumnsCount(); i++) {
            result.append("| --- ");
        }
        result.append("|").append("\n");
        for (InlineTableDto.Row row : table.getRows()) {
            result.append(TABLE_ROW_START)
                    .append(String.join(TABLE_ROW_DELIMITER, row.getCells()))
                    .append(TABLE_ROW_END);
        }

        return result.toString();
    }
}
