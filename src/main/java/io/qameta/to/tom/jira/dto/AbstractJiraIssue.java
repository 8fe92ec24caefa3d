/*
 * Base issue type holding id, key and a fields object, with typed readers that pull raw values out
 * of the fields' catch-all map and convert them through one lenient ObjectMapper. All readers go
 * through getRaw, so a null fields object yields an empty result instead of an exception.
 */
package io.qameta.to.tom.jira.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

@Data
@EqualsAndHashCode
@ToString
@Accessors(chain = true)
public abstract class AbstractJiraIssue implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private String id;
    private String key;
    private JiraIssueFields fields;

    @JsonIgnore
    public <T> Optional<T> getField(final String name, final Class<T> type) {
        return getRaw(name).map(value -> MAPPER.convertValue(value, type));
    }

    @JsonIgnore
    public Optional<List<JiraLink>> getLinks() {
        // The inferred TypeReference keeps the generic element type, so entries become JiraLink
        // objects rather than plain maps.
        return getRaw(JiraFieldNames.ISSUE_LINKS).map(value -> MAPPER.convertValue(value, new TypeReference<>() { }));
    }

    @JsonIgnore
    public Optional<List<String>> getLabels() {
        return getRaw(JiraFieldNames.LABELS).map(value -> MAPPER.convertValue(value, new TypeReference<>() { }));
    }

    @JsonIgnore
    public List<JiraAttachment> getAttachments() {
        // Unlike links and labels, a missing attachments field gives a new empty list instead of
        // an empty Optional.
        return getRaw(JiraFieldNames.ATTACHMENTS)
                .<List<JiraAttachment>>map(value -> MAPPER.convertValue(value, new TypeReference<>() { }))
                .orElseGet(ArrayList::new);
    }

    private Optional<Object> getRaw(final String name) {
        // An absent key and a key mapped to null both give empty, since Optional.map turns a null
        // result into empty.
        return Optional.ofNullable(fields).map(f -> f.getOther().get(name));
    }
}
