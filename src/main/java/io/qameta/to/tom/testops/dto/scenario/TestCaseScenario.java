/*
 * Test case scenario as an ordered list of polymorphic steps, each tagged by type.
 */
package io.qameta.to.tom.testops.dto.scenario;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class TestCaseScenario implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ScenarioStep> steps;

}
