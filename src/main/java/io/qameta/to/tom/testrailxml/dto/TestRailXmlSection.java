/*
 * Recursive bean for an XML section holding its name, description, own cases and nested sections;
 * both lists stay null until set.
 */
package io.qameta.to.tom.testrailxml.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestRailXmlSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;
    private List<TestRailXmlCase> cases;
    private List<TestRailXmlSection> sections;
}
