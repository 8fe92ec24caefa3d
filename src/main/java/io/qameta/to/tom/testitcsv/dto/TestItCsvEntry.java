/*
 * Represents one row of a test-case CSV export as a Jackson-bound, serializable bean. Ten known
 * columns bind to fixed header titles, and every other column lands in an extra-fields map through
 * the any-setter. The any-getter writes those extra columns back out as top-level columns.
 * getField reads an extra column converted to a requested type, and Lombok supplies chained
 * accessors.
 */
package io.qameta.to.tom.testitcsv.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.collections4.MapUtils;

@Data
@Accessors(chain = true)
public class TestItCsvEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonProperty("ID")
    private String id;
    @JsonProperty("Наименование")
    private String name;
    @JsonProperty("Предусловия")
    private String preconditions;
    @JsonProperty("Шаги")
    private String steps;
    @JsonProperty("Постусловия")
    private String postconditions;
    @JsonProperty("Ожидаемый результат")
    private String expectedResult;
    @JsonProperty("Тестовые данные")
    private String testData;
    @JsonProperty("Комментарии")
    private String comments;
    @JsonProperty("Статус")
    private String status;
    @JsonProperty("Тег")
    private String tag;

    /**
     * These derived lists start empty and are excluded from JSON, so no CSV column ever reads or
     * writes them.
     */
    @JsonIgnore
    private List<String> preconditionsLines = new ArrayList<>();
    @JsonIgnore
    private List<String> postconditionLines = new ArrayList<>();
    @JsonIgnore
    private List<TestItCsvStep> stepList = new ArrayList<>();

    @JsonIgnore
    private Map<String, Object> fields = new HashMap<>();

    @JsonAnyGetter
    protected Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    protected void setFields(String name, Object value) {
        // A repeated header name overwrites the earlier value, since this is a plain map put.
        fields.put(name, value);
    }

    /**
     * Returns empty when the map is empty, the key is absent or the value is null; otherwise it
     * converts, so a stored "42" requested as Integer gives Optional.of(42), and an unconvertible
     * value makes convertValue throw IllegalArgumentException.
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
}
