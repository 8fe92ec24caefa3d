/*
 * Serializable TestIt CSV step with a name, an expected result and a data string, all null until
 * set.
 */
package io.qameta.to.tom.testitcsv.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestItCsvStep implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String expectedResult;
    private String data;
}
