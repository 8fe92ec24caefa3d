/*
 * Holds one test case's data as mapped to and from JSON by Jackson; Lombok generates accessors,
 * equals, hashCode and toString, and its chained setters return this.
 */
package io.qameta.to.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
@Accessors(chain = true)
public class TestItTestCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private Long globalId;

    private String name;

    private String entityTypeName;

    /**
     * Lombok's isAutomated() getter would make Jackson use the key "automated", so the annotation
     * binds the JSON key "isAutomated" instead.
     */
    @JsonProperty("isAutomated")
    private boolean automated;

    /**
     * Pinned to "isDeleted" for the same reason.
     */
    @JsonProperty("isDeleted")
    private boolean deleted;

    private String sectionId;

    private String state;

    private String priority;

    private String description;

    private Long duration;

    private List<TestItAttachment> attachments;

    private List<TestItLink> links;

    private List<TestItTag> tags;

    private List<TestItStep> steps;

    private List<TestItStep> sectionPreconditionSteps;

    private List<TestItStep> sectionPostconditionSteps;

    private List<TestItStep> preconditionSteps;

    private List<TestItStep> postconditionSteps;

    private List<TestItIteration> iterations;

    /**
     * Values are untyped, so Jackson reads nested JSON objects and arrays into maps and lists.
     */
    private Map<String, Object> attributes;

}
