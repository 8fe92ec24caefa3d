/*
 * Lombok generates accessors, equals and chaining setters for a request that identifies a job run
 * by ids and uids.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@Accessors(chain = true)
public class JobRunSessionRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long jobRunId;

    private Long projectId;

    private String jobUid;

    private String jobRunUid;

    /**
     * Environment entries for the session, as SessionVariable objects.
     */
    private List<SessionVariable> environment;
}
