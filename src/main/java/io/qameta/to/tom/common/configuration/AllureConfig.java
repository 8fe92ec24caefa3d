package io.qameta.to.tom.common.configuration;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@EqualsAndHashCode(callSuper = true)
@Data
@Accessors(chain = true)
public class AllureConfig extends IntegrationConfig {

    /**
     * Project ID in the Allure TestOps.
     */
    private Long projectId;

    /**
     * Prefix of the migration tag that stores the source case ID.
     */
    private String migrationTagPrefix = "migration";

    /**
     * An additional tag that will be created on the migrated cases.
     */
    private String additionalTag;

    /**
     * Allure TestOps [Custom] Fields prefix for folder ID (example: "Section" -&gt; "Section 123").
     */
    private String folderCfPrefix = "Section";

    /**
     * Allure TestOps [Custom] Fields prefix for step name (example: "Step" -&gt; "Step 1" || "Step 2").
     */
    private String stepNamePrefix = "Step";

    /**
     * Issue tracker ID in Allure TestOps. Optional.
     */
    private Long issueTrackerId;

    /**
     * Default case workflow ID.
     */
    private Long workflowId = -1L;

    private boolean createOwner;

    private boolean allowedUsernameAsEmail;

    /**
     * Allure TestOps new [Custom] fields api(create new attributes and assign to any entities).
     */
    private boolean newCfApi = true;

    /**
     * Add [Custom] fields to existing if this cf value is empty, and set value if old value is null.
     * If older cf value is not null, do nothing.
     */
    private boolean addCfToExisting;

    /**
     * Whether to use the ID in file names.
     */
    private boolean useIdInFilename = true;

    /**
     * Number of retries to execute the request if an error occurred.
     */
    private int retryCount = 3;
}
