/*
 * Serializable TestIt iteration holding a list of TestItParameter name-value pairs; the list is
 * null until set.
 */
package io.qameta.to.tom.testit.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class TestItIteration implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<TestItParameter> parameters;
}
