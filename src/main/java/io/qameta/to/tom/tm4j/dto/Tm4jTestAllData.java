/*
 * Holds a test's list of parameters, each a name with a default value, as nested Lombok beans with
 * chained setters; the list stays null until set.
 */
package io.qameta.to.tom.tm4j.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class Tm4jTestAllData implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Parameter> parameters;

    @Data
    @Accessors(chain = true)
    public static class Parameter implements Serializable {
        private static final long serialVersionUID = 1L;
        private String name;
        private String defaultValue;
    }
}
