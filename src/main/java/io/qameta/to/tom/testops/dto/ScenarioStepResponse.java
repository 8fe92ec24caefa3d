/*
 * Holds the created step's id together with the scenario as a ScenarioNormalized.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;

import java.io.Serializable;

@Data
public class ScenarioStepResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long createdStepId;

    private ScenarioNormalized scenario;

}
