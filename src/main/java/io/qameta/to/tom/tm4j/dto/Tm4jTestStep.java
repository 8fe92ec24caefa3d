/*
 * Carries one test step's text fields, its index, the key of its test case and its attachments,
 * with Lombok chainable setters and value equality.
 */
package io.qameta.to.tom.tm4j.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class Tm4jTestStep implements Serializable {
    private static final long serialVersionUID = 1L;
    private Integer index;
    private String testData;
    private String expectedResult;
    private String description;
    private String testCaseKey;
    private List<Tm4jStepAttachment> attachments;
}
