/*
 * Holds a resource's html and self links; the JSON key "_self" maps onto self, with Lombok
 * generating chained setters.
 */
package io.qameta.to.tom.azure.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureLinks implements Serializable {
    private static final long serialVersionUID = 1L;

    private AzureLink html;
    @JsonProperty("_self")
    private AzureLink self;
}
