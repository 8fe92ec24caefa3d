/*
 * Bundles the project, test plan, suite, work item and test case objects that together describe
 * one Azure test case, with chainable Lombok setters.
 */
package io.qameta.to.tom.azure.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AzureTestCase implements Serializable {
    private static final long serialVersionUID = 1L;

    private AzureProject project;
    private AzureTestPlan testPlan;
    private AzureTestSuite testSuite;
    private AzureWorkItem workItem;
    private AzureTestCaseOld testCase;
}
