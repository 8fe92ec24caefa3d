/*
 * Generic serializable type that declares no fields, only its serialVersionUID.
 */
package io.qameta.to.tom.testops.audit;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class DiffValueChange<T> implements Serializable {

    private static final long serialVersionUID = 1L;

}
