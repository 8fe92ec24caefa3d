/*
 * Mutable settings bean that extends IntegrationConfig; Lombok generates the getters, setters that
 * return this for chaining, equals and hashCode that include superclass fields, and a no-argument
 * constructor.
 */
package io.qameta.to.tom.testit;

import io.qameta.to.tom.common.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class TestItConfig extends IntegrationConfig implements Serializable {

    private Long projectId;

    private List<Long> testCaseIds;

    private boolean withoutTags;

    private boolean preconditionStepsInScenario;

    private boolean preconditionStepsAsTable;

    private boolean postconditionStepsInScenario;

    private boolean epFeStSections;

    private boolean prePostStepsWithoutExpected;
    private boolean entityTypeNameAsCustomField;

    private boolean withAutomated;

    private String issuesPattern;

    private List<String> attributesWithIssues;

    private Map<String, String> customFields;

    /**
     * The default maps NotReady to Outdated, Ready to Active and NeedsWork to Draft; Map.of is
     * immutable, so a different mapping must be set as a whole rather than edited.
     */
    private Map<String, String> statusMapping = Map.of(
            "NotReady", "Outdated",
            "Ready", "Active",
            "NeedsWork", "Draft"
    );

}
