/*
 * Project attribute definition with id, name, a type and its option list.
 */
package io.qameta.to.tom.testit.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class TestItAttribute implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private TestItAttributeType type;
    private List<TestItAttributeOption> options;
}
