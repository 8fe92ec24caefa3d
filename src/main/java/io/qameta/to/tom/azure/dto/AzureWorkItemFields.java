/*
 * Collects a work item's JSON fields into one map keyed by reference name and converts values only
 * when they are read, through a shared lenient ObjectMapper. Each named getter calls getField with
 * a fixed key and returns null when the key is absent or its value is null.
 */
package io.qameta.to.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureWorkItemFields implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by all instances; unknown properties are ignored, so converting a map into a bean
     * with extra keys does not fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    // Azure field reference name ("System.Title", "Custom.X", ...) -> value
    @JsonAnySetter
    private Map<String, Object> values = new HashMap<>();

    public <T> Optional<T> getField(final String name, final Class<T> type) {
        // A present value that cannot be converted to type makes convertValue throw
        // IllegalArgumentException rather than return empty.
        return Optional.ofNullable(values.get(name)).map(v -> MAPPER.convertValue(v, type));
    }

    public String getTitle() {
        return getField("System.Title", String.class).orElse(null);
    }

    public String getDescription() {
        return getField("System.Description", String.class).orElse(null);
    }

    public String getState() {
        return getField("System.State", String.class).orElse(null);
    }

    public String getTags() {
        return getField("System.Tags", String.class).orElse(null);
    }

    public String getSteps() {
        return getField("Microsoft.VSTS.TCM.Steps", String.class).orElse(null);
    }

    public String getWorkItemType() {
        return getField("System.WorkItemType", String.class).orElse(null);
    }
}
