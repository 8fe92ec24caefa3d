/*
 * Issue fields with summary, description, status and priority bound directly; every other JSON
 * property goes into the other map through the any-setter.
 */
package io.qameta.to.tom.jira.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Data
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public class JiraIssueFields implements Serializable {

    private static final long serialVersionUID = 1L;

    private String summary;
    private String description;
    private JiraStatus status;
    private JiraPriority priority;
    private Map<String, Object> other = new HashMap<>();

    @JsonAnySetter
    public void setOther(final String name, final Object value) {
        // A repeated property name overwrites the earlier value, as HashMap.put does.
        other.put(name, value);
    }
}
