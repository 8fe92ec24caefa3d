/*
 * Holds a set of ids plus an inverted flag; Lombok supplies accessors, equals and chaining
 * setters.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Set;

@Data
@Accessors(chain = true)
public class ListSelection implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean inverted;

    private Set<Long> ids;

}
