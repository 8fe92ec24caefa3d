/*
 * Keeps the JSON property keys of Jira issue fields as string constants, so field lookups share
 * one spelling. The private constructor throws, so the class is never instantiated.
 */
package io.qameta.to.tom.jira.dto;

public final class JiraFieldNames {

    /**
     * Entity ID.
     */
    public static final String ID = "id";

    public static final String KEY = "key";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String SUMMARY = "summary";
    public static final String PROJECT = "project";
    public static final String ISSUE_TYPE = "issuetype";
    public static final String DESCRIPTION = "description";
    public static final String ISSUE_LINKS = "issuelinks";
    public static final String REPORTER = "reporter";
    public static final String PRIORITY = "priority";
    public static final String COMPONENTS = "components";
    public static final String VERSIONS = "versions";
    /**
     * The key is the singular "attachment" even though the constant name is plural.
     */
    public static final String ATTACHMENTS = "attachment";

    /**
     * Prefix of custom field names.
     */
    public static final String FIELD_CUSTOM_PREFIX = "customfield_";

    /**
     * Plain lower-case key, like the others, and not built from FIELD_CUSTOM_PREFIX.
     */
    public static final String LABELS = "labels";

    /**
     * Throwing here also blocks instantiation through reflection, not only ordinary construction.
     */
    private JiraFieldNames() {
        throw new IllegalStateException("Do not instance");
    }
}
