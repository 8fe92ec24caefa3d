/*
 * Holds schema type names as string constants so that comparisons use one exact spelling; the
 * throwing private constructor prevents instances.
 */
package io.qameta.to.tom.jira.dto;

/**
 * Jira field schema types.
 */
public final class JiraFieldTypes {

    public static final String ARRAY = "array";
    public static final String NUMBER = "number";
    public static final String PRIORITY = "priority";
    public static final String COMPONENTS = "components";
    public static final String VERSIONS = "versions";
    /**
     * This is the only camel-case value, so an exact match needs this capitalisation.
     */
    public static final String FIX_VERSIONS = "fixVersions";

    public static final String STRING = "string";
    public static final String USER = "user";
    public static final String ISSUE_LINK = "issuelink";

    private JiraFieldTypes() {
        throw new IllegalStateException("do not instance");
    }
}
