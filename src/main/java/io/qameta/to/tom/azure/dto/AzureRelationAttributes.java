/*
 * Chainable Lombok data holder for the two string attributes of a relation, name and comment.
 */
package io.qameta.to.tom.azure.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureRelationAttributes implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String comment;
}
