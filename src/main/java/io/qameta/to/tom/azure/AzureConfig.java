/*
 * Lombok-backed settings for an Azure DevOps migration: API version, organization, project, the
 * plan, suite and case ids to select, relation types, and status and field mappings.
 */
package io.qameta.to.tom.azure;

import io.qameta.to.tom.common.configuration.IntegrationConfig;
import io.qameta.to.tom.common.dto.MappingConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
@ToString
public class AzureConfig extends IntegrationConfig implements Serializable {

    /**
     * Default used when no version is set.
     */
    private String apiVersion = "5.1";
    private String organizationName;
    private String projectName;
    private List<Integer> testPlanIds;
    private Integer testPlanId;
    private List<Integer> testSuiteIds;
    private Integer testSuiteId;
    private List<Integer> testCaseIds;
    private String relationType;
    /**
     * This is an immutable List.of list.
     */
    private List<String> defRelTypes = List.of("Microsoft.VSTS.Common.Affects-Reverse", "Microsoft.VSTS.Common.Affects-Forward");
    /**
     * It is copied into a mutable list when the object is built; because defRelTypes is declared
     * first, it is already set at that point. Later changes to defRelTypes do not affect this
     * copy.
     */
    private List<String> relTypes = new ArrayList<>(defRelTypes);
    private Map<String, String> statusMapping;
    private List<MappingConfig> fieldsMapping;

}
