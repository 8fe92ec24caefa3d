/*
 * Settings for migrating from the Tm4j source, extending the shared IntegrationConfig. With
 * Lombok, the chained setters return this, and equality also takes in the parent's fields.
 */
package io.qameta.to.tom.tm4j;

import io.qameta.to.tom.common.configuration.IntegrationConfig;
import io.qameta.to.tom.common.dto.CustomFieldsMapping;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Tm4jConfig extends IntegrationConfig implements Serializable {

    private String projectKey;

    private String testFilter;

    private boolean ignoreEmpty;

    /**
     * Defaults to a comma when not set.
     */
    private String refsSeparator = ",";

    private boolean cleanUpCommonTests;

    /**
     * Keys and values are plain strings and are used as given.
     */
    private Map<String, String> statusMapping;

    private Map<String, String> customFields;

    private List<CustomFieldsMapping> customFieldsMapping;
}
