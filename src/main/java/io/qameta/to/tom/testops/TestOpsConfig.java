/*
 * Holds TestOps settings on top of AllureConfig: test-case selection by ID list or query, string
 * mappings for custom fields, workflows and test layers, and two boolean switches, with equality
 * including parent fields.
 */
package io.qameta.to.tom.testops;

import io.qameta.to.tom.common.configuration.AllureConfig;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class TestOpsConfig extends AllureConfig {
    private List<Long> testCaseIds;
    private String rqlFetchQuery;
    private Map<String, String> customFields;
    private Map<String, String> workflows;
    private Map<String, String> testLayers;
    private boolean oldScenario;
    private boolean oldTestCaseRelation;
}
