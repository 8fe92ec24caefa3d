/*
 * Holds search criteria in a free-form map that Jackson flattens into the top level of the request
 * body, and refills from incoming properties that match no declared field.
 */
package io.qameta.to.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Data
@Accessors(chain = true)
public class TestItSearchRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, Object> filter = new HashMap<>();

    // Filter entries are serialized as top-level properties of the request
    @JsonAnyGetter
    public Map<String, Object> getFilter() {
        return this.filter;
    }

    /**
     * Each unmatched JSON property is stored under its own name, and a repeated name overwrites
     * the earlier value.
     */
    @JsonAnySetter
    public void setFilter(String name, Object value) {
        this.filter.put(name, value);
    }

}
