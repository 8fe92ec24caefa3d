/*
 * Intermediate test case record gathering text fields, dates, status, owner, tags, links, nested
 * steps, attachments, comments, custom fields and related cases in one serializable object.
 */
package io.qameta.to.tom.common.dto;

import io.qameta.to.tom.testops.dto.ExternalLink;
import io.qameta.to.tom.testops.dto.Status;
import lombok.Data;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.tuple.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@Data
@Accessors(chain = true)
public class TestCaseMigration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String url;
    private String description;
    private String preconditions;
    private String expectedResult;
    private String stepsString;
    private String refs;
    private String layer;
    private Status status;
    private Long workflowId;
    private Date createdOn;
    private Date updatedOn;
    private TestOwner owner;
    /**
     * Only tags starts as an empty list; every other collection field starts null, so readers must
     * check before iterating.
     */
    private List<String> tags = new ArrayList<>();
    private List<ExternalLink> links;
    private List<StepMigration> steps;
    private List<AttachmentMigration> attachments;
    private List<String> comments;
    /**
     * Custom field name mapped to its values, so one field can carry several values.
     */
    private Map<String, List<String>> customFields;
    private List<TestCaseMigration> relatesTo;
    private Map<String, String> scenarioParameters;
    /**
     * Each inner list is one example row, given as ordered pairs of strings.
     */
    private List<List<Pair<String, String>>> examples;
    private Map<String, String> rawFields;

}
