/*
 * Chainable data holder for a user, reduced to the single uniqueName string.
 */
package io.qameta.to.tom.azure.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uniqueName;
}
