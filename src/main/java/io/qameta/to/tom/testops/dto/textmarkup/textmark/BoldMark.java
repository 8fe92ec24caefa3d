/*
 * Attribute-free text mark; with no instance fields, Lombok's equals treats all BoldMark instances
 * as equal.
 */
package io.qameta.to.tom.testops.dto.textmarkup.textmark;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class BoldMark implements TextMark {
    private static final long serialVersionUID = 1L;
}
