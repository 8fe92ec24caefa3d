/*
 * Polymorphic scenario step base; Jackson writes and reads a type property to choose the concrete
 * class.
 */
package io.qameta.to.tom.testops.dto.scenario;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        // Accepted type names are body, expected_body, attachment and shared; for example type
        // shared yields a SharedStepStep.
        @JsonSubTypes.Type(value = BodyStep.class, name = "body"),
        @JsonSubTypes.Type(value = ExpectedBodyStep.class, name = "expected_body"),
        @JsonSubTypes.Type(value = AttachmentStep.class, name = "attachment"),
        @JsonSubTypes.Type(value = SharedStepStep.class, name = "shared")
})
public interface ScenarioStep extends Serializable {
}
