/*
 * Scenario step with a text body, its JSON form, nested child steps and a separate list of
 * expected result steps.
 */
package io.qameta.to.tom.testops.dto.scenario;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class BodyStep implements ScenarioStep {

    private static final long serialVersionUID = 1L;

    private String body;
    private JsonNode bodyJson;
    private List<ScenarioStep> steps;
    private List<ScenarioStep> expectedResultSteps;

}
