/*
 * Concrete issue type whose equality and toString include the inherited id, key and fields.
 */
package io.qameta.to.tom.jira.dto;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class JiraIssue extends AbstractJiraIssue {

    private static final long serialVersionUID = 1L;

}
