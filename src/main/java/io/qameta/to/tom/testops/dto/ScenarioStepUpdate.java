/*
 * Holds the four optional values of one scenario step change: a body text, an expected result and
 * two numeric ids. Each setter returns the same instance so calls can be chained, and equals,
 * hashCode and toString all read the fields through the getters rather than directly.
 */
package io.qameta.to.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * With Jackson, a field left null is left out of the written JSON instead of being written as
 * null, so an unset property is absent from the payload.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScenarioStepUpdate implements Serializable {
    /**
     * Explicit stream version: keeping it at 1L stops added or removed fields from changing the id
     * that Java serialization checks when reading older instances.
     */
    private static final long serialVersionUID = 1L;

    private String body;

    private String expectedResult;

    private Long attachmentId;

    private Long sharedStepId;

    public ScenarioStepUpdate() {
    }

    public String getBody() {
        return this.body;
    }

    public String getExpectedResult() {
        return this.expectedResult;
    }

    public Long getAttachmentId() {
        return this.attachmentId;
    }

    public Long getSharedStepId() {
        return this.sharedStepId;
    }

    /**
     * Stores the value and returns this, so new
     * ScenarioStepUpdate().setBody(b).setSharedStepId(id) builds an update in one expression;
     * passing null clears the field, which then drops out of the JSON.
     */
    public ScenarioStepUpdate setBody(final String body) {
        this.body = body;
        return this;
    }

    public ScenarioStepUpdate setExpectedResult(final String expectedResult) {
        this.expectedResult = expectedResult;
        return this;
    }

    public ScenarioStepUpdate setAttachmentId(final Long attachmentId) {
        this.attachmentId = attachmentId;
        return this;
    }

    public ScenarioStepUpdate setSharedStepId(final Long sharedStepId) {
        this.sharedStepId = sharedStepId;
        return this;
    }

    /**
     * Two updates are equal when all four fields match pairwise, null matching only null; the
     * checks run attachmentId, sharedStepId, body, expectedResult and stop with false at the first
     * mismatch.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof ScenarioStepUpdate)) {
            return false;
        } else {
            ScenarioStepUpdate other = (ScenarioStepUpdate) o;
            // Asking the other object's canEqual, not just this one's, keeps equality symmetric if
            // a subclass narrows it by overriding canEqual.
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object this$attachmentId = this.getAttachmentId();
                Object other$attachmentId = other.getAttachmentId();
                if (this$attachmentId == null) {
                    if (other$attachmentId != null) {
                        return false;
                    }
                } else if (!this$attachmentId.equals(other$attachmentId)) {
                    return false;
                }

                Object this$sharedStepId = this.getSharedStepId();
                Object other$sharedStepId = other.getSharedStepId();
                if (this$sharedStepId == null) {
                    if (other$sharedStepId != null) {
                        return false;
                    }
                } else if (!this$sharedStepId.equals(other$sharedStepId)) {
                    return false;
                }

                Object this$body = this.getBody();
                Object other$body = other.getBody();
                if (this$body == null) {
                    if (other$body != null) {
                        return false;
                    }
                } else if (!this$body.equals(other$body)) {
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

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ScenarioStepUpdate;
    }

    /**
     * Folds the fields in the same order as equals as result = result * 59 + fieldHash, with 43
     * standing in for null; with every field null that is ((((1*59+43)*59+43)*59+43)*59+43) =
     * 21100921. Since it reads exactly the fields equals compares, equal updates hash alike.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $attachmentId = this.getAttachmentId();
        result = result * PRIME + ($attachmentId == null ? 43 : $attachmentId.hashCode());
        Object $sharedStepId = this.getSharedStepId();
        result = result * PRIME + ($sharedStepId == null ? 43 : $sharedStepId.hashCode());
        Object $body = this.getBody();
        result = result * PRIME + ($body == null ? 43 : $body.hashCode());
        Object $expectedResult = this.getExpectedResult();
        result = result * PRIME + ($expectedResult == null ? 43 : $expectedResult.hashCode());
        return result;
    }

    /**
     * Prints the fields in declaration order, nulls as "null", with body and expected result text
     * inserted verbatim.
     */
    public String toString() {
        return "ScenarioStepUpdate(body=" + this.getBody() + ", expectedResult=" + this.getExpectedResult() + ", attachmentId=" + this.getAttachmentId() + ", sharedStepId=" + this.getSharedStepId() + ")";
    }
}
