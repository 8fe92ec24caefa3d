/*
 * Mutable, serializable bean for a test case: key, name, objective, precondition, status, labels,
 * test script, folder and a map of custom fields. Lombok @Data generates accessors, equals,
 * hashCode and toString, and @Accessors(chain = true) makes each setter return this.
 */
package io.qameta.to.tom.tm4jcloud.dto;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Tm4jCloudTestCase implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private String key;

    private String name;

    private String objective;

    private String precondition;

    private Tm4jCloudStatus status;

    private List<String> labels;

    private Tm4jCloudTestScript testScript;

    private Tm4jCloudFolder folder;

    /**
     * Values are typed as Object, so each custom field can hold any value type.
     */
    private Map<String, Object> customFields;
}
