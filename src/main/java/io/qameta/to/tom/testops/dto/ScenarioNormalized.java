/*
 * Flat scenario form: root is the top step, and the maps look up steps and attachments by id, with
 * separate maps for shared step content.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Map;

@Data
@Accessors(chain = true)
public class ScenarioNormalized implements Serializable {

    private static final long serialVersionUID = 1L;

    private ScenarioNormalizedStep root;
    private Map<Long, ScenarioNormalizedStep> scenarioSteps;
    private Map<Long, ScenarioAttachment> attachments;
    private Map<Long, ScenarioNormalizedStep> sharedSteps;
    private Map<Long, ScenarioNormalizedStep> sharedStepScenarioSteps;
    private Map<Long, ScenarioAttachment> sharedStepAttachments;

}
