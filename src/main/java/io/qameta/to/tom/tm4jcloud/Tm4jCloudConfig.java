/*
 * Holds this integration's settings on top of IntegrationConfig; Lombok generates getters,
 * chainable setters and equals/hashCode including the parent's fields.
 */
package io.qameta.to.tom.tm4jcloud;

import io.qameta.to.tom.common.configuration.IntegrationConfig;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Tm4jCloudConfig extends IntegrationConfig implements Serializable {

    private String projectKey;
    private boolean testscriptToDescription;
    private boolean firstFolderAsSuite;
    /**
     * Defaults to a comma unless overridden.
     */
    private String refsSeparator = ",";
    private Map<String,String> customFields;

}
