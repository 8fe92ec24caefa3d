/*
 * Serializable Lombok data holder for one Xray Cloud test: issue id, definition, folder, test
 * type, preconditions, test sets, step list and Jira issue data, with setters that return this for
 * chaining.
 */
package io.qameta.to.tom.xraycloud.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class XrayCloudTest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String issueId;

    private String definition;

    private XrayCloudFolder folder;

    private XrayCloudTestType testType;

    private XrayCloudTestPreconditions preconditions;

    private XrayCloudTestSets testSets;

    private List<XrayCloudTestStep> steps;

    private XrayCloudJiraIssue jira;
}
