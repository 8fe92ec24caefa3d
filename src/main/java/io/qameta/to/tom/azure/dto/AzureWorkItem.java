/*
 * Work item with numeric id, a field bag, a relation list and links; the JSON key _links is mapped
 * onto links.
 */
package io.qameta.to.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureWorkItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private AzureWorkItemFields fields;
    private List<AzureRelation> relations;
    @JsonProperty("_links")
    private AzureLinks links;
}
