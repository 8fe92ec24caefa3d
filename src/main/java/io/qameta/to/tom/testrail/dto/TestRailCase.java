/*
 * Holds one test case record read from JSON by Jackson: named properties map to typed fields, and
 * every other property lands in the fields map through the any-setter and is written back out
 * through the any-getter. Typed reads of those extra values go through getField and
 * getStepsSeparated, each converting the raw map value with a fresh ObjectMapper that ignores
 * unknown properties. Timestamps are kept as epoch seconds and turned into Date on request.
 */
package io.qameta.to.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;
import org.apache.commons.collections4.MapUtils;

@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@NoArgsConstructor
@ToString
public class TestRailCase implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    int id;

    @JsonProperty("title")
    String title;

    @JsonProperty("section_id")
    int sectionId;

    @JsonProperty("type_id")
    Integer typeId;

    @JsonProperty("priority_id")
    Integer priorityId;

    @JsonProperty("milestone_id")
    Integer milestoneId;

    @JsonProperty("refs")
    String refs;

    @JsonProperty("created_by")
    int createdBy;

    @JsonProperty("created_on")
    int createdOn;

    @JsonProperty("updated_by")
    int updatedBy;

    @JsonProperty("updated_on")
    int updatedOn;

    @JsonProperty("estimate")
    String estimate;

    @JsonProperty("estimate_forecast")
    String estimateForecast;

    @JsonProperty("suite_id")
    int suiteId;

    @JsonProperty("is_deleted")
    int deleted;

    // Holds all properties not mapped above, e.g. custom fields
    Map<String, Object> fields = new HashMap<>();

    @JsonAnyGetter
    protected Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    protected void setFields(final String name, final Object value) {
        // A repeated property name replaces the earlier value, so the last one read wins.
        fields.put(name, value);
    }

    /**
     * Returns empty when the map is empty, the key is absent or its value is null; otherwise
     * Jackson converts the raw value, such as a nested map, into the requested type and throws
     * IllegalArgumentException if it cannot.
     */
    public <T> Optional<T> getField(final String key, final Class<T> type) {
        if (MapUtils.isEmpty(fields)) {
            return Optional.empty();
        }
        final ObjectMapper mapper = new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return Optional.ofNullable(fields.get(key))
                .map(o -> mapper.convertValue(o, type))
                .map(type::cast);
    }

    public Date getCreatedOnDate() {
        // TimeUnit widens to long before multiplying, so large int seconds cannot overflow;
        // createdOn 90 gives 90000 ms after the epoch.
        return new Date(TimeUnit.SECONDS.toMillis(createdOn));
    }

    public Date getUpdatedOnDate() {
        return new Date(TimeUnit.SECONDS.toMillis(updatedOn));
    }

    /**
     * The named field must hold an array of step objects; unknown keys inside each step are
     * ignored.
     */
    public Optional<List<TestRailStep>> getStepsSeparated(final String customFieldName) {
        if (MapUtils.isEmpty(fields) || fields.get(customFieldName) == null) {
            return Optional.empty();
        }
        final ObjectMapper mapper = new ObjectMapper()
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return Optional.of(
                mapper.convertValue(fields.get(customFieldName), new TypeReference<List<TestRailStep>>() {
                })
        );
    }
}
