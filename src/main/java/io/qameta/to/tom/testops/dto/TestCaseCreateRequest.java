/*
 * Gathers the values for creating one test case: a project id, text fields, an automated flag,
 * three single-valued references and five collections, plus a scenario. Setters store what they
 * are given and return this for chaining; getters hand back the same references. equals and
 * hashCode cover all sixteen fields in one shared order, and toString prints them in declaration
 * order.
 */
package io.qameta.to.tom.testops.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * No serialVersionUID is declared, so the JVM derives the stream id from the class shape; adding,
 * removing or retyping a field changes that id and older serialized instances no longer load.
 */
public class TestCaseCreateRequest implements Serializable {
    /**
     * Boxed Long, so an unset project id is null rather than 0.
     */
    private Long projectId;
    private String name;
    private String fullName;
    private String description;
    private String precondition;
    private String expectedResult;
    /**
     * Three states, null, true and false; equals treats null and false as different.
     */
    private Boolean automated;
    /**
     * Status, workflow and layer are compared only through their own equals and hashCode, so
     * equality here is only as fine as theirs.
     */
    private Status status;
    private Workflow workflow;
    private Layer layer;
    /**
     * Held as a Set, so equals ignores element order under the Set contract; duplicates by the
     * elements' equals cannot appear twice.
     */
    private Set<CustomFieldValue> cfv;
    /**
     * The only List among the collections: element order counts in equals and hashCode, and the
     * same member may appear more than once.
     */
    private List<Member> members;
    private Set<Issue> issues;
    private Set<TestTag> tags;
    private Set<Attachment> attachments;
    private Scenario scenario;

    public TestCaseCreateRequest() {
    }

    public Long getProjectId() {
        return this.projectId;
    }

    public String getName() {
        return this.name;
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPrecondition() {
        return this.precondition;
    }

    public String getExpectedResult() {
        return this.expectedResult;
    }

    public Boolean getAutomated() {
        return this.automated;
    }

    public Status getStatus() {
        return this.status;
    }

    public Workflow getWorkflow() {
        return this.workflow;
    }

    public Layer getLayer() {
        return this.layer;
    }

    /**
     * Returns the stored collection itself, not a copy, so changes made through it alter this
     * request and its hashCode.
     */
    public Set<CustomFieldValue> getCfv() {
        return this.cfv;
    }

    public List<Member> getMembers() {
        return this.members;
    }

    public Set<Issue> getIssues() {
        return this.issues;
    }

    public Set<TestTag> getTags() {
        return this.tags;
    }

    public Set<Attachment> getAttachments() {
        return this.attachments;
    }

    public Scenario getScenario() {
        return this.scenario;
    }

    /**
     * Stores the value and returns this, so a request can be built in one expression such as new
     * TestCaseCreateRequest().setProjectId(p).setName(n).
     */
    public TestCaseCreateRequest setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public TestCaseCreateRequest setName(final String name) {
        this.name = name;
        return this;
    }

    public TestCaseCreateRequest setFullName(final String fullName) {
        this.fullName = fullName;
        return this;
    }

    public TestCaseCreateRequest setDescription(final String description) {
        this.description = description;
        return this;
    }

    public TestCaseCreateRequest setPrecondition(final String precondition) {
        this.precondition = precondition;
        return this;
    }

    public TestCaseCreateRequest setExpectedResult(final String expectedResult) {
        this.expectedResult = expectedResult;
        return this;
    }

    public TestCaseCreateRequest setAutomated(final Boolean automated) {
        this.automated = automated;
        return this;
    }

    public TestCaseCreateRequest setStatus(final Status status) {
        this.status = status;
        return this;
    }

    public TestCaseCreateRequest setWorkflow(final Workflow workflow) {
        this.workflow = workflow;
        return this;
    }

    public TestCaseCreateRequest setLayer(final Layer layer) {
        this.layer = layer;
        return this;
    }

    /**
     * Keeps the reference passed in, so later changes to that set show up here; if the request is
     * a HashMap key or in a HashSet meanwhile, its hash moves and lookups can miss it.
     */
    public TestCaseCreateRequest setCfv(final Set<CustomFieldValue> cfv) {
        this.cfv = cfv;
        return this;
    }

    /**
     * The list is kept as passed; order is preserved and takes part in equality.
     */
    public TestCaseCreateRequest setMembers(final List<Member> members) {
        this.members = members;
        return this;
    }

    public TestCaseCreateRequest setIssues(final Set<Issue> issues) {
        this.issues = issues;
        return this;
    }

    public TestCaseCreateRequest setTags(final Set<TestTag> tags) {
        this.tags = tags;
        return this;
    }

    public TestCaseCreateRequest setAttachments(final Set<Attachment> attachments) {
        this.attachments = attachments;
        return this;
    }

    public TestCaseCreateRequest setScenario(final Scenario scenario) {
        this.scenario = scenario;
        return this;
    }

    /**
     * Compares all sixteen fields pairwise, null matching only null, in the order projectId,
     * automated, name, fullName, description, precondition, expectedResult, status, workflow,
     * layer, cfv, members, issues, tags, attachments, scenario. This order differs from the
     * declaration order but only decides where the first mismatch stops the check, not the result.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TestCaseCreateRequest)) {
            return false;
        } else {
            TestCaseCreateRequest other = (TestCaseCreateRequest) o;
            // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
            // canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // Each labeled block breaks out when the pair matches, both null or equals true,
                // and otherwise falls through to return false; the unlabeled checks use a negated
                // test with the same outcome.
                projectIdCheck:
                {
                    Object this$projectId = this.getProjectId();
                    Object other$projectId = other.getProjectId();
                    if (this$projectId == null) {
                        if (other$projectId == null) {
                            break projectIdCheck;
                        }
                    } else if (this$projectId.equals(other$projectId)) {
                        break projectIdCheck;
                    }

                    return false;
                }

                // A request with automated=false is not equal to one with automated left null.
                Object this$automated = this.getAutomated();
                Object other$automated = other.getAutomated();
                if (this$automated == null) {
                    if (other$automated != null) {
                        return false;
                    }
                } else if (!this$automated.equals(other$automated)) {
                    return false;
                }

                Object this$name = this.getName();
                Object other$name = other.getName();
                if (this$name == null) {
                    if (other$name != null) {
                        return false;
                    }
                } else if (!this$name.equals(other$name)) {
                    return false;
                }

                fullNameCheck:
                {
                    Object this$fullName = this.getFullName();
                    Object other$fullName = other.getFullName();
                    if (this$fullName == null) {
                        if (other$fullName == null) {
                            break fullNameCheck;
                        }
                    } else if (this$fullName.equals(other$fullName)) {
                        break fullNameCheck;
                    }

                    return false;
                }

                descriptionCheck:
                {
                    Object this$description = this.getDescription();
                    Object other$description = other.getDescription();
                    if (this$description == null) {
                        if (other$description == null) {
                            break descriptionCheck;
                        }
                    } else if (this$description.equals(other$description)) {
                        break descriptionCheck;
                    }

                    return false;
                }

                preconditionCheck:
                {
                    Object this$precondition = this.getPrecondition();
                    Object other$precondition = other.getPrecondition();
                    if (this$precondition == null) {
                        if (other$precondition == null) {
                            break preconditionCheck;
                        }
                    } else if (this$precondition.equals(other$precondition)) {
                        break preconditionCheck;
                    }

                    return false;
                }

                Object this$expectedResult = this.getExpectedResult();
                Object other$expectedResult = other.getExpectedResult();
                if (this$expectedResult == null) {
                    if (other$expectedResult != null) {
                        return false;
                    }
                } else if (!this$expectedResult.equals(other$expectedResult)) {
                    return false;
                }

                statusCheck:
                {
                    Object this$status = this.getStatus();
                    Object other$status = other.getStatus();
                    if (this$status == null) {
                        if (other$status == null) {
                            break statusCheck;
                        }
                    } else if (this$status.equals(other$status)) {
                        break statusCheck;
                    }

                    return false;
                }

                Object this$workflow = this.getWorkflow();
                Object other$workflow = other.getWorkflow();
                if (this$workflow == null) {
                    if (other$workflow != null) {
                        return false;
                    }
                } else if (!this$workflow.equals(other$workflow)) {
                    return false;
                }

                layerCheck:
                {
                    Object this$layer = this.getLayer();
                    Object other$layer = other.getLayer();
                    if (this$layer == null) {
                        if (other$layer == null) {
                            break layerCheck;
                        }
                    } else if (this$layer.equals(other$layer)) {
                        break layerCheck;
                    }

                    return false;
                }

                // Set equality holds when both sets have the same elements, so {a, b} matches {b,
                // a}; an empty set still differs from null.
                cfvCheck:
                {
                    Object this$cfv = this.getCfv();
                    Object other$cfv = other.getCfv();
                    if (this$cfv == null) {
                        if (other$cfv == null) {
                            break cfvCheck;
                        }
                    } else if (this$cfv.equals(other$cfv)) {
                        break cfvCheck;
                    }

                    return false;
                }

                // List equality compares element by element in order, so [a, b] does not match [b,
                // a], and an empty list does not match null.
                membersCheck:
                {
                    Object this$members = this.getMembers();
                    Object other$members = other.getMembers();
                    if (this$members == null) {
                        if (other$members == null) {
                            break membersCheck;
                        }
                    } else if (this$members.equals(other$members)) {
                        break membersCheck;
                    }

                    return false;
                }

                Object this$issues = this.getIssues();
                Object other$issues = other.getIssues();
                if (this$issues == null) {
                    if (other$issues != null) {
                        return false;
                    }
                } else if (!this$issues.equals(other$issues)) {
                    return false;
                }

                tagsCheck:
                {
                    Object this$tags = this.getTags();
                    Object other$tags = other.getTags();
                    if (this$tags == null) {
                        if (other$tags == null) {
                            break tagsCheck;
                        }
                    } else if (this$tags.equals(other$tags)) {
                        break tagsCheck;
                    }

                    return false;
                }

                Object this$attachments = this.getAttachments();
                Object other$attachments = other.getAttachments();
                if (this$attachments == null) {
                    if (other$attachments != null) {
                        return false;
                    }
                } else if (!this$attachments.equals(other$attachments)) {
                    return false;
                }

                Object this$scenario = this.getScenario();
                Object other$scenario = other.getScenario();
                if (this$scenario == null) {
                    if (other$scenario != null) {
                        return false;
                    }
                } else if (!this$scenario.equals(other$scenario)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TestCaseCreateRequest;
    }

    /**
     * Folds the same sixteen fields, in the same order as equals, as result = result * 59 +
     * fieldHash with 43 for null. A Set's hash is the sum of its element hashes, so it ignores
     * order just as Set equality does, while a List's hash depends on order, matching List
     * equality; int overflow along the way wraps.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $projectId = this.getProjectId();
        result = result * PRIME + ($projectId == null ? 43 : $projectId.hashCode());
        Object $automated = this.getAutomated();
        result = result * PRIME + ($automated == null ? 43 : $automated.hashCode());
        Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        Object $fullName = this.getFullName();
        result = result * PRIME + ($fullName == null ? 43 : $fullName.hashCode());
        Object $description = this.getDescription();
        result = result * PRIME + ($description == null ? 43 : $description.hashCode());
        Object $precondition = this.getPrecondition();
        result = result * PRIME + ($precondition == null ? 43 : $precondition.hashCode());
        Object $expectedResult = this.getExpectedResult();
        result = result * PRIME + ($expectedResult == null ? 43 : $expectedResult.hashCode());
        Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        Object $workflow = this.getWorkflow();
        result = result * PRIME + ($workflow == null ? 43 : $workflow.hashCode());
        Object $layer = this.getLayer();
        result = result * PRIME + ($layer == null ? 43 : $layer.hashCode());
        Object $cfv = this.getCfv();
        result = result * PRIME + ($cfv == null ? 43 : $cfv.hashCode());
        Object $members = this.getMembers();
        result = result * PRIME + ($members == null ? 43 : $members.hashCode());
        Object $issues = this.getIssues();
        result = result * PRIME + ($issues == null ? 43 : $issues.hashCode());
        Object $tags = this.getTags();
        result = result * PRIME + ($tags == null ? 43 : $tags.hashCode());
        Object $attachments = this.getAttachments();
        result = result * PRIME + ($attachments == null ? 43 : $attachments.hashCode());
        Object $scenario = this.getScenario();
        result = result * PRIME + ($scenario == null ? 43 : $scenario.hashCode());
        return result;
    }

    /**
     * Prints all sixteen fields in declaration order, collections and nested objects through their
     * own toString, so a request with a large scenario or many attachments yields a long string.
     */
    public String toString() {
        return "TestCaseCreateRequest(projectId=" + this.getProjectId() + ", name=" + this.getName() + ", fullName=" + this.getFullName() + ", description=" + this.getDescription() + ", precondition=" + this.getPrecondition() + ", expectedResult=" + this.getExpectedResult() + ", automated=" + this.getAutomated() + ", status=" + this.getStatus() + ", workflow=" + this.getWorkflow() + ", layer=" + this.getLayer() + ", cfv=" + this.getCfv() + ", members=" + this.getMembers() + ", issues=" + this.getIssues() + ", tags=" + this.getTags() + ", attachments=" + this.getAttachments() + ", scenario=" + this.getScenario() + ")";
    }
}
