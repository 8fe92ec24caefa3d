/*
 * Settings for reading TestRail data, built on IntegrationConfig: which project, suites and cases
 * to take, plus field names, flags and mappings. Defaults come from field initializers, Lombok
 * adds chained setters, and equality also compares the superclass fields.
 */
package io.qameta.to.tom.testrail;

import io.qameta.to.tom.common.Constants;
import io.qameta.to.tom.common.configuration.IntegrationConfig;
import io.qameta.to.tom.common.dto.CustomFieldsMapping;
import io.qameta.to.tom.common.dto.StatusMapping;
import io.qameta.to.tom.common.dto.StructureMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class TestRailConfig extends IntegrationConfig implements Serializable {

    private Integer projectId;
    private List<Integer> suiteIds;
    private List<Integer> caseIds;
    /**
     * Starts as Constants.SUITE_NAME_PLACEHOLDER, so without an override the pattern is just that
     * placeholder.
     */
    private String suitePattern = Constants.SUITE_NAME_PLACEHOLDER;
    private String refsSeparator = ",";
    private boolean refsAsLinks;
    /**
     * The defaults "custom_description", "custom_expected" and "custom_steps_separated" hold
     * unless a setter replaces them.
     */
    private String descriptionFieldName = "custom_description";
    private String expectedFieldName = "custom_expected";
    private String stepsSeparatedFieldName = "custom_steps_separated";
    /**
     * The default is an unmodifiable List.of with one mapping whose customFieldName is
     * "custom_preconds" and displayName is null; adding to it throws
     * UnsupportedOperationException, so replace the whole list through the setter.
     */
    private List<StructureMapping> preconditionStructure = List.of(
            new StructureMapping()
                    .setCustomFieldName("custom_preconds")
    );
    /**
     * Every primitive boolean flag here starts false, while fields without initializers stay null.
     */
    private boolean useParentDescription;
    private boolean stepsAsPrecondition;
    private boolean stepsFieldAsSingleStep;
    private boolean usePrimarySeparatedSteps;
    private boolean htmlFields;
    private String attachmentsLinkPattern;
    private boolean oldAttachmentApi;
    private String testRailSessionCookie;
    private boolean oldBulkApi;
    private boolean withDeleted;
    private boolean onlyCfMigration;
    private boolean createdByAsOwner;
    private boolean requiredCfMapping;
    private String customTagSeparator;
    private Map<String, String> customFields;
    private List<String> customFieldsAsLinks;
    private List<CustomFieldsMapping> customFieldsMapping;
    private List<StatusMapping> statusMapping;

}
