/*
 * Adds a workflow id to the inherited custom-field mapping; equality and hash code also include
 * the parent's fields.
 */
package io.qameta.to.tom.common.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class StatusMapping extends CustomFieldsMapping {

    private Long workflowId;

}
