/*
 * Settings for an Xray Cloud integration on top of IntegrationConfig. Lombok generates getters,
 * chained setters, and equals/hashCode that include the parent's fields.
 */
package io.qameta.to.tom.xraycloud;

import io.qameta.to.tom.common.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class XrayCloudConfig extends IntegrationConfig implements Serializable {

    private String refsSeparator = ",";

    private String projectKey;

    private String issueType = "Test";

    private String testSetKey;

    private boolean testSetAsSuite;

    private List<String> testKeys;

    private Map<String, String> customFields;

    /**
     * Map.of gives an immutable default; mapping keys are matched against values such as "Done".
     */
    private Map<String, String> statusMapping = Map.of(
            "Done", "Outdated",
            "In Progress", "Active",
            "To Do", "Draft"
    );

}
