/*
 * Search result entry with a global id and entity type; the isAutomated and isDeleted keys bind to
 * primitive flags that default to false.
 */
package io.qameta.to.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestItWorkItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long globalId;
    private String entityTypeName;
    @JsonProperty("isAutomated")
    private boolean automated;
    @JsonProperty("isDeleted")
    private boolean deleted;
}
