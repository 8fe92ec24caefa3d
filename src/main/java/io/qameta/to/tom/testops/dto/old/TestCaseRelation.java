/*
 * Relation from a test case to a target test case, with its own id and a relation type.
 */
package io.qameta.to.tom.testops.dto.old;

import io.qameta.to.tom.testops.dto.TestCase;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestCaseRelation implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private TestCase target;
    private TestCaseRelationType type;

}
