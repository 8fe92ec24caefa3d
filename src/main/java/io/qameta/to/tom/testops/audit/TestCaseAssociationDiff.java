/*
 * Records a change to a set of Long ids as a DiffValueChange; Lombok generates accessors whose
 * setters return this, so calls can be chained.
 */
package io.qameta.to.tom.testops.audit;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Set;

@Data
@Accessors(chain = true)
public class TestCaseAssociationDiff implements Diff, Serializable {

    private static final long serialVersionUID = 1L;

    private DiffValueChange<Set<Long>> ids;
}
