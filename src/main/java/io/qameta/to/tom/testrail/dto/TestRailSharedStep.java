package io.qameta.to.tom.testrail.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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
public class TestRailSharedStep implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("id")
    int id;

    @JsonProperty("title")
    String title;

    Map<String, Object> fields = new HashMap<>();

    @JsonAnyGetter
    protected Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    protected void setFields(final String name, final Object value) {
        fields.put(name, value);
    }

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
