/*
 * Request to stop an external job run, identified by project, job and run uids, carrying a final
 * status; Lombok generates chained setters, and Jackson writes the status as its lowercase value.
 */
package io.qameta.to.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonValue;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class ExternalRunStopRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long projectId;

    private String jobUid;

    private String jobRunUid;

    private Status status;

    /**
     * Each constant keeps its wire string in v, fixed at construction.
     */
    public enum Status implements Serializable {
        FAILED("failed"),
        PASSED("passed"),
        CANCELLED("cancelled"),
        UNKNOWN("unknown");

        private static final long serialVersionUID = 1L;

        private final String v;

        Status(final String value) {
            v = value;
        }

        /**
         * Makes Jackson write the lowercase string, e.g. CANCELLED becomes "cancelled", instead of
         * the constant name.
         */
        @JsonValue
        public String value() {
            return v;
        }
    }

}
