/*
 * Holds the free-form custom fields of a TestRail XML "custom" element and reads typed values back
 * out of them. Jackson's any-setter puts every property with no declared member into one map, and
 * the any-getter writes the same map back out. getField converts one stored raw value into a
 * requested class. getStepsSeparated turns a stored step entry into a list of steps, whether it
 * holds several steps or just one.
 */
package io.qameta.to.tom.testrailxml.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.collections4.MapUtils;

@Data
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "custom")
@Accessors(chain = true)
public class TestRailXmlCustom implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Keys are property names. Values are whatever Jackson built for them, such as strings, nested
     * maps or lists.
     */
    private Map<String, Object> fields = new HashMap<>();

    @JsonAnyGetter
    protected Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    protected void setFields(final String name, final Object value) {
        // A repeated name overwrites the earlier value.
        fields.put(name, value);
    }

    public <T> Optional<T> getField(final String key, final Class<T> type) {
        // An empty map or a missing key yields Optional.empty rather than an error.
        if (MapUtils.isEmpty(fields)) {
            return Optional.empty();
        }
        // convertValue lets a nested Map be bound to a DTO class, and unknown properties are
        // ignored instead of failing. A value that cannot be converted makes Jackson throw
        // IllegalArgumentException.
        final var mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        return Optional.ofNullable(fields.get(key))
            .map(o -> mapper.convertValue(o, type))
            .map(type::cast);
    }

    /*
     Custom steps implemented in two ways:
     1. as a list (array with 'separated' content)
     2. as a map of 'non-separated' content
     The method has been developed to support both options
     */
    public Optional<List<TestRailXmlStep>> getStepsSeparated(final String key) {
        if (MapUtils.isEmpty(fields) || fields.get(key) == null) {
            return Optional.empty();
        }
        final var stepMap = fields.get(key);
        final var mapper = new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // A non-map value, such as a plain string, falls through to Optional.empty.
        if (stepMap instanceof Map) {
            final var steps = ((Map)stepMap).get("step");
            // With a list, each entry is bound to a TestRailXmlStep.
            if (steps instanceof List) {
                return Optional.of(mapper.convertValue(steps, new TypeReference<List<TestRailXmlStep>>() {
                }));
            } else if (steps instanceof Map) {
                final String content = Optional.ofNullable(((Map<?, ?>) steps).get("content"))
                    .map(Objects::toString)
                    .orElse(null);
                final String expected = Optional.ofNullable(((Map<?, ?>) steps).get("expected"))
                    .map(Objects::toString)
                    .orElse(null);
                return Optional.of(List.of(new TestRailXmlStep().setContent(content).setExpected(expected)));
            }
        }
        return Optional.empty();
    }
}
