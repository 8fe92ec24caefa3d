/*
 * Mutable, serializable description of one issue field's metadata. Lombok generates accessors,
 * equals, hashCode and toString, and its setters return this so calls can be chained.
 */
package io.qameta.to.tom.jira.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class JiraIssueField implements Serializable{

    private static final long serialVersionUID = 1L;

    private String name;

    private String fieldId;

    private String autoCompleteUrl;

    private boolean required;

    /**
     * Typed as Object so a default of any JSON shape can be held.
     */
    private Object defaultValue;

    /**
     * This separate flag records whether a default exists.
     */
    private boolean hasDefaultValue;

    private JiraFieldSchema schema;

    private List<JiraValue> allowedValues;

}
