/*
 * Wraps the values list of test cases taken from a suggestion response; the list stays null until
 * it is set or bound.
 */
package io.qameta.to.tom.tm4jcloud.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Tm4jCloudTestCaseSuggest implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private List<Tm4jCloudTestCase> values;
}
