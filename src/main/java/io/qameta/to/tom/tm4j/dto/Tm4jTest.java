/*
 * Serializable TM4J test bean mixing plain strings, string lists, a nested Tm4jTestScript and a
 * string-to-string custom field map; status, priority, component, owner and folder are plain
 * strings, not objects.
 */
package io.qameta.to.tom.tm4j.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
@Accessors(chain = true)
public class Tm4jTest implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String name;
    private String objective;
    private String precondition;
    private List<String> labels;
    private List<String> issueLinks;
    private Tm4jTestScript testScript;
    private String status;
    private String priority;
    private String component;
    private String owner;
    /**
     * Boxed Long, so a missing estimate stays null rather than zero.
     */
    private Long estimatedTime;
    private Map<String, String> customFields;
    private String folder;
}
