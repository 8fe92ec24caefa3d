/*
 * Serializable page of issue results that pairs the issues with a token for fetching more and a
 * flag marking the final page.
 */
package io.qameta.to.tom.jira.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.List;

@Data
@ToString
@EqualsAndHashCode
@Accessors(chain = true)
public class JiraIssueSuggest implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<JiraIssue> issues;

    private String nextPageToken;

    /**
     * As a Boolean wrapper this stays null when no value is set.
     */
    private Boolean isLast;
}
