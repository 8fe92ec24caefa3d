/*
 * Deprecated scenario step holding text plus optional attachment and shared step ids, with Lombok
 * accessors and chaining setters.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Deprecated
@Data
@Accessors(chain = true)
public class ScenarioStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private String body;

    private Long attachmentId;

    private Long sharedStepId;

    /**
     * Child steps are of the same type, so steps nest into a tree.
     */
    private List<ScenarioStep> steps;

    private List<ExpectedResultStep> expectedResultSteps;

}
