/*
 * Serializable TestOps test case bean: text fields, an automated flag, links, tags, and status,
 * workflow and layer references.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class TestCase implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long projectId;
    private String name;
    private String description;
    private String precondition;
    private String expectedResult;
    private Boolean automated;
    private List<ExternalLink> links;
    private List<TestTag> tags;
    /**
     * Status and statusId are separate fields, and setting one never updates the other; the
     * workflow and test layer pairs behave the same way.
     */
    private Status status;
    private Long statusId;
    private Workflow workflow;
    private Long workflowId;
    private Layer layer;
    private Layer testLayer;
    private Long testLayerId;
    private Long createdDate;
    private Long lastModifiedDate;

}
