/*
 * Wrapper for a list response whose plans arrive in a JSON array named value.
 */
package io.qameta.to.tom.azure.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureTestPlans implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<AzureTestPlan> value;
}
