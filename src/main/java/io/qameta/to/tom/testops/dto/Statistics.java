/*
 * Holds seven nullable Long counters named after result states, plus a total, set through chaining
 * setters and read through getters. equals and hashCode both walk all seven in declaration order,
 * so two instances match only when every counter matches, and toString prints them in that same
 * order.
 */
package io.qameta.to.tom.testops.dto;

import java.io.Serializable;

public class Statistics implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each counter is a boxed Long, so null (never set) and 0 are different values for equals,
     * hashCode and toString.
     */
    private Long failed;
    private Long broken;
    private Long passed;
    private Long skipped;
    private Long unknown;
    private Long inProgress;
    private Long total;

    public Statistics() {
    }

    public Long getFailed() {
        return this.failed;
    }

    public Long getBroken() {
        return this.broken;
    }

    public Long getPassed() {
        return this.passed;
    }

    public Long getSkipped() {
        return this.skipped;
    }

    public Long getUnknown() {
        return this.unknown;
    }

    public Long getInProgress() {
        return this.inProgress;
    }

    public Long getTotal() {
        return this.total;
    }

    /**
     * Counts are stored as given; nothing here rejects negatives or derives total from the other
     * six, so a caller that wants total to equal their sum has to set it itself.
     */
    public Statistics setFailed(final Long failed) {
        this.failed = failed;
        return this;
    }

    public Statistics setBroken(final Long broken) {
        this.broken = broken;
        return this;
    }

    public Statistics setPassed(final Long passed) {
        this.passed = passed;
        return this;
    }

    public Statistics setSkipped(final Long skipped) {
        this.skipped = skipped;
        return this;
    }

    public Statistics setUnknown(final Long unknown) {
        this.unknown = unknown;
        return this;
    }

    public Statistics setInProgress(final Long inProgress) {
        this.inProgress = inProgress;
        return this;
    }

    public Statistics setTotal(final Long total) {
        this.total = total;
        return this;
    }

    /**
     * Equal only when all seven counters match pairwise, null matching only null; for example
     * failed=0 against failed=null makes the two objects unequal even if every other counter
     * agrees.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Statistics)) {
            return false;
        } else {
            Statistics other = (Statistics) o;
            // Asking the other object's canEqual keeps equality symmetric if a subclass overrides
            // canEqual to refuse plain Statistics instances.
            if (!other.canEqual(this)) {
                return false;
            } else {
                // Each labeled block leaves by break when the pair matches, both null or equals
                // true, and otherwise falls through to return false; the unlabeled checks for
                // passed, skipped and total run the same test with a negated condition, so both
                // forms give the same result.
                failedCheck:
                {
                    Object this$failed = this.getFailed();
                    Object other$failed = other.getFailed();
                    if (this$failed == null) {
                        if (other$failed == null) {
                            break failedCheck;
                        }
                    } else if (this$failed.equals(other$failed)) {
                        break failedCheck;
                    }

                    return false;
                }

                brokenCheck:
                {
                    Object this$broken = this.getBroken();
                    Object other$broken = other.getBroken();
                    if (this$broken == null) {
                        if (other$broken == null) {
                            break brokenCheck;
                        }
                    } else if (this$broken.equals(other$broken)) {
                        break brokenCheck;
                    }

                    return false;
                }

                Object this$passed = this.getPassed();
                Object other$passed = other.getPassed();
                if (this$passed == null) {
                    if (other$passed != null) {
                        return false;
                    }
                } else if (!this$passed.equals(other$passed)) {
                    return false;
                }

                Object this$skipped = this.getSkipped();
                Object other$skipped = other.getSkipped();
                if (this$skipped == null) {
                    if (other$skipped != null) {
                        return false;
                    }
                } else if (!this$skipped.equals(other$skipped)) {
                    return false;
                }

                unknownCheck:
                {
                    Object this$unknown = this.getUnknown();
                    Object other$unknown = other.getUnknown();
                    if (this$unknown == null) {
                        if (other$unknown == null) {
                            break unknownCheck;
                        }
                    } else if (this$unknown.equals(other$unknown)) {
                        break unknownCheck;
                    }

                    return false;
                }

                inProgressCheck:
                {
                    Object this$inProgress = this.getInProgress();
                    Object other$inProgress = other.getInProgress();
                    if (this$inProgress == null) {
                        if (other$inProgress == null) {
                            break inProgressCheck;
                        }
                    } else if (this$inProgress.equals(other$inProgress)) {
                        break inProgressCheck;
                    }

                    return false;
                }

                Object this$total = this.getTotal();
                Object other$total = other.getTotal();
                if (this$total == null) {
                    if (other$total != null) {
                        return false;
                    }
                } else if (!this$total.equals(other$total)) {
                    return false;
                }

                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Statistics;
    }

    /**
     * Combines the seven counters as result = result * 59 + fieldHash, 43 standing for null, in
     * the same order as equals. Long.hashCode(5) is 5, so failed=5 alone differs from an all-null
     * object only in its first factor. With all seven null the value passes int range after the
     * fifth step and wraps, which Java defines for int arithmetic, so no exception arises.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object $failed = this.getFailed();
        result = result * PRIME + ($failed == null ? 43 : $failed.hashCode());
        Object $broken = this.getBroken();
        result = result * PRIME + ($broken == null ? 43 : $broken.hashCode());
        Object $passed = this.getPassed();
        result = result * PRIME + ($passed == null ? 43 : $passed.hashCode());
        Object $skipped = this.getSkipped();
        result = result * PRIME + ($skipped == null ? 43 : $skipped.hashCode());
        Object $unknown = this.getUnknown();
        result = result * PRIME + ($unknown == null ? 43 : $unknown.hashCode());
        Object $inProgress = this.getInProgress();
        result = result * PRIME + ($inProgress == null ? 43 : $inProgress.hashCode());
        Object $total = this.getTotal();
        result = result * PRIME + ($total == null ? 43 : $total.hashCode());
        return result;
    }

    /**
     * Prints every counter in declaration order, nulls as "null", for logs and test failure
     * messages.
     */
    public String toString() {
        return "Statistics(failed=" + this.getFailed() + ", broken=" + this.getBroken() + ", passed=" + this.getPassed() + ", skipped=" + this.getSkipped() + ", unknown=" + this.getUnknown() + ", inProgress=" + this.getInProgress() + ", total=" + this.getTotal() + ")";
    }
}
