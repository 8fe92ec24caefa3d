/*
 * A table made of an optional header row and body rows whose cell lists may differ in length; a
 * null or empty header counts as none.
 */
package io.qameta.to.tom.util;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Data
@Accessors(chain = true)
public class InlineTableDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Row header;
    private List<Row> rows = new ArrayList<>();

    public boolean hasHeader() {
        return header != null && !header.getCells().isEmpty();
    }

    /**
     * The widest row, header included, sets the count: a header of 2 cells with rows of 3 and 1
     * cells gives 3, and an empty table gives 0.
     */
    public int getColumnsCount() {
        int count = hasHeader() ? header.getCells().size() : 0;
        for (Row row : rows) {
            count = Math.max(count, row.getCells().size());
        }
        return count;
    }

    @Data
    @Accessors(chain = true)
    public static class Row implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> cells = new ArrayList<>();
    }
}
