/*
 * Holds the settings for reading a CSV export: parser characters, column-to-field mappings and
 * separators for cells that hold several values. Lombok generates accessors, and setters return
 * this so calls can be chained.
 */
package io.qameta.to.tom.commoncsv;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class CommonCsvConfig implements Serializable {

    /**
     * Defaults are a semicolon between columns, a double quote for quoting and a backslash for
     * escaping.
     */
    private char columnSeparator = ';';

    private char quoteChar = '"';

    private char escapeChar = '\\';

    private Map<String, String> fieldMapping;

    private FieldWithSeparator tags;

    private FieldWithSeparator links;

    private List<IssueField> issues;

    private ColumnMappingWithSeparator customFields;

    private Map<String, String> testLayers;

    private Map<String, String> statuses;

    private ColumnMappingWithSeparator roles;

    private String stepRegexp;

    private String expectedResultRegexp;

    private boolean parseSubStepsAsExpectedResults;

    /**
     * Names one column whose cell is split on the separator into several values.
     */
    public record FieldWithSeparator(String column, String separator) implements Serializable {
    }

    /**
     * Like FieldWithSeparator, but each entry also carries an integration id, and a list allows
     * several issue columns.
     */
    public record IssueField(String column, Long integrationId, String separator) implements Serializable {
    }

    public record ColumnMappingWithSeparator(Map<String, String> columnToFieldMap, String separator)
            implements Serializable {
    }

}
