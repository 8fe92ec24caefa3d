/*
 * Holds settings for TestRail XML import; Lombok generates the accessors, and chained setters
 * return the instance so several values can be set in one expression.
 */
package io.qameta.to.tom.testrailxml;

import io.qameta.to.tom.common.dto.StructureMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestrailXmlConfig implements Serializable {

    private String refsSeparator = ",";

    private String descriptionFieldName = "description";

    private String expectedFieldName = "expected";

    /**
     * By default holds one mapping to the custom field "preconds"; List.of makes this default list
     * immutable.
     */
    private List<StructureMapping> preconditionStructure = List.of(
            new StructureMapping()
                    .setCustomFieldName("preconds")
    );

    private String stepsSeparatedFieldName = "steps_separated";

    private boolean useParentDescription;

    private boolean stepsAsPrecondition;

    private Map<String, String> customFields;
}
