/*
 * Holds five nullable Long ids: the session's own id and the project, launch, job and job run it
 * refers to. Values come in through chaining setters and out through getters; equals and hashCode
 * cover all five in declaration order, so two responses match only when every id matches.
 */
package io.qameta.to.tom.testops.dto;

import java.io.Serializable;

public class TestSessionResponse implements Serializable {
    /**
     * Explicit stream version; keeping it at 1L keeps the id that Java serialization checks stable
     * when fields are added or removed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each id is a boxed Long and may be null; nothing in this class checks that the ids are
     * consistent with one another.
     */
    private Long id;

    private Long projectId;

    private Long launchId;

    private Long jobId;

    private Long jobRunId;

    public TestSessionResponse() {
    }

    public Long getId() {
        return this.id;
    }

    public Long getProjectId() {
        return this.projectId;
    }

    public Long getLaunchId() {
        return this.launchId;
    }

    public Long getJobId() {
        return this.jobId;
    }

    public Long getJobRunId() {
        return this.jobRunId;
    }

    /**
     * Stores the value and returns this, so new TestSessionResponse().setId(1L).setLaunchId(l)
     * builds a response in one expression.
     */
    public TestSessionResponse setId(final Long id) {
        this.id = id;
        return this;
    }

    public TestSessionResponse setProjectId(final Long projectId) {
        this.projectId = projectId;
        return this;
    }

    public TestSessionResponse setLaunchId(final Long launchId) {
        this.launchId = launchId;
        return this;
    }

    public TestSessionResponse setJobId(final Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public TestSessionResponse setJobRunId(final Long jobRunId) {
        this.jobRunId = jobRunId;
        return this;
    }

    /**
     * Equal only when all five ids match pairwise, null matching only null, checked in the order
     * id, projectId, launchId, jobId, jobRunId and stopping at the first mismatch.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof TestSessionResponse)) {
            return false;
        } else {
            TestSessionResponse other = (TestSessionResponse) o;
            // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
            // canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // The labeled block breaks out when the ids match, both null or equals true, and
                // otherwise falls through to return false; the unlabeled checks reach the same
                // outcome with a negated test.
                idCheck:
                {
                    Object this$id = this.getId();
                    Object other$id = other.getId();
                    if (this$id == null) {
                        if (other$id == null) {
                            break idCheck;
                        }
                    } else if (this$id.equals(other$id)) {
                        break idCheck;
                    }

                    return false;
                }

                Object this$projectId = this.getProjectId();
                Object other$projectId = other.getProjectId();
                if (this$projectId == null) {
                    if (other$projectId != null) {
                        return false;
                    }
                } else if (!this$projectId.equals(other$projectId)) {
                    return false;
                }

                launchIdCheck:
                {
                    Object this$launchId = this.getLaunchId();
                    Object other$launchId = other.getLaunchId();
                    if (this$launchId == null) {
                        if (other$launchId == null) {
                            break launchIdCheck;
                        }
                    } else if (this$launchId.equals(other$launchId)) {
                        break launchIdCheck;
                    }

                    return false;
                }

                Object this$jobId = this.getJobId();
                Object other$jobId = other.getJobId();
                if (this$jobId == null) {
                    if (other$jobId != null) {
                        return false;
                    }
                } else if (!this$jobId.equals(other$jobId)) {
                    return false;
                }

                Object this$jobRunId = this.getJobRunId();
                Object other$jobRunId = other.getJobRunId();
                if (this$jobRunId == null) {
                    if (other$jobRunId != null) {
                        return false;
                    }
                } else if (!this$jobRunId.equals(other$jobRunId)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof TestSessionResponse;
    }

    /**
     * Combines the ids as result = result * 59 + fieldHash, 43 for null. With id=1
     * (Long.hashCode(1) is 1) and the rest null: 1*59+1=60, 60*59+43=3583, 3583*59+43=211440,
     * 211440*59+43=12475003, 12475003*59+43=736025220.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        Object $projectId = this.getProjectId();
        result = result * PRIME + ($projectId == null ? 43 : $projectId.hashCode());
        Object $launchId = this.getLaunchId();
        result = result * PRIME + ($launchId == null ? 43 : $launchId.hashCode());
        Object $jobId = this.getJobId();
        result = result * PRIME + ($jobId == null ? 43 : $jobId.hashCode());
        Object $jobRunId = this.getJobRunId();
        result = result * PRIME + ($jobRunId == null ? 43 : $jobRunId.hashCode());
        return result;
    }

    /**
     * Prints the five ids in declaration order, nulls as "null".
     */
    public String toString() {
        return "TestSessionResponse(id=" + this.getId() + ", projectId=" + this.getProjectId() + ", launchId=" + this.getLaunchId() + ", jobId=" + this.getJobId() + ", jobRunId=" + this.getJobRunId() + ")";
    }
}
