/*
 * Step record that can point to another step through workItem and nest child steps, forming a
 * recursive structure with action, expected, test data and comments.
 */
package io.qameta.to.tom.testit.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class TestItStep implements Serializable {
    private static final long serialVersionUID = 1L;
    private String action;
    private String expected;
    private String testData;
    private String comments;
    private TestItStep workItem;
    private String globalId;
    private String name;
    private List<TestItStep> steps;
}
