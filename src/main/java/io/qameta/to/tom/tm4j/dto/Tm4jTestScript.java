/*
 * Bean for a test script with a type, free text and a list of steps, with Lombok getters and
 * chained setters.
 */
package io.qameta.to.tom.tm4j.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class Tm4jTestScript implements Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String text;
    private List<Tm4jTestStep> steps;
}
