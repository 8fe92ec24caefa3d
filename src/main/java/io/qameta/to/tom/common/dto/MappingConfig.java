/*
 * Serializable, chainable data holder describing how one source field maps to a target field, with
 * option flags, a default value and value-mapping entries; Lombok generates the accessors.
 */
package io.qameta.to.tom.common.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MappingConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sourceName;

    private String targetName;

    private boolean mapValueAsIdentity;

    private String defaultValue;

    private boolean customField;

    private boolean migrateName;

    private List<Map<String, Object>> valueMapping;

}
