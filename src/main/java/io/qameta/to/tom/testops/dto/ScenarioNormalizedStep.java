/*
 * Normalized step node that refers to other entries by id: children lists child step ids, and
 * expected result, attachment and shared step are single ids.
 */
package io.qameta.to.tom.testops.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class ScenarioNormalizedStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String body;
    private JsonNode bodyJson;
    private List<Long> children;
    private Long expectedResultId;
    private Long attachmentId;
    private Long sharedStepId;

}
