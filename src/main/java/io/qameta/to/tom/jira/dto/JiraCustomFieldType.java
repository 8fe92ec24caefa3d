/*
 * Maps Jira custom field type identifiers, as they appear in JSON, to enum constants and back
 * through Jackson. Serialization writes the stored identifier through getJiraType. Deserialization
 * goes through fromValue, which searches every constant for an exact, case-sensitive string match.
 * Any identifier without a match, including null, becomes UNKNOWN instead of failing the parse.
 */
package io.qameta.to.tom.jira.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

public enum JiraCustomFieldType {

    /**
     * Jira's built-in field types all share the
     * "com.atlassian.jira.plugin.system.customfieldtypes:" prefix, and only the text after the
     * colon tells them apart.
     */
    URL("com.atlassian.jira.plugin.system.customfieldtypes:url"),
    DATEPICKER("com.atlassian.jira.plugin.system.customfieldtypes:datepicker"),
    DATETIME("com.atlassian.jira.plugin.system.customfieldtypes:datetime"),
    TEXTFIELD("com.atlassian.jira.plugin.system.customfieldtypes:textfield"),
    TEXTAREA("com.atlassian.jira.plugin.system.customfieldtypes:textarea"),
    FLOAT("com.atlassian.jira.plugin.system.customfieldtypes:float"),
    SELECT("com.atlassian.jira.plugin.system.customfieldtypes:select"),
    RADIOBUTTONS("com.atlassian.jira.plugin.system.customfieldtypes:radiobuttons"),
    MULTISELECT("com.atlassian.jira.plugin.system.customfieldtypes:multiselect"),
    MULTICHECKBOX("com.atlassian.jira.plugin.system.customfieldtypes:multicheckboxes"),
    LABELS("com.atlassian.jira.plugin.system.customfieldtypes:labels"),
    CASCADINGSELECT("com.atlassian.jira.plugin.system.customfieldtypes:cascadingselect"),
    USERPICKER("com.atlassian.jira.plugin.system.customfieldtypes:userpicker"),
    MULTIUSERPICKER("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker"),
    PROJECT("com.atlassian.jira.plugin.system.customfieldtypes:project"),
    VERSION("com.atlassian.jira.plugin.system.customfieldtypes:version"),
    MULTIVERSION("com.atlassian.jira.plugin.system.customfieldtypes:multiversion"),
    GROUPPICKER("com.atlassian.jira.plugin.system.customfieldtypes:grouppicker"),
    MULTIGROUPPICKER("com.atlassian.jira.plugin.system.customfieldtypes:multigrouppicker"),

    /**
     * Xray plugin field types share the "com.xpandit.plugins.xray:" prefix, and fromValue matches
     * the full string including it.
     */
    XRAY_TEST_TYPE("com.xpandit.plugins.xray:test-type-custom-field"),
    XRAY_TEST_REPOSITORY_PATH("com.xpandit.plugins.xray:test-repository-path-custom-field"),
    XRAY_AUTOMATED_TEST_TYPE("com.xpandit.plugins.xray:automated-test-type-custom-field"),
    XRAY_STEPS_EDITOR("com.xpandit.plugins.xray:steps-editor-custom-field"),
    XRAY_PATH_EDITOR("com.xpandit.plugins.xray:path-editor-custom-field"),
    XRAY_MANUAL_TEST_STEPS("com.xpandit.plugins.xray:manual-test-steps-custom-field"),
    XRAY_TEST_SETS("com.xpandit.plugins.xray:test-sets-custom-field"),
    XRAY_TEST_PRECONDITION("com.xpandit.plugins.xray:test-precondition-custom-field"),
    XRAY_TEST_PLANS_ASSOCIATED_WITH_TEST("com.xpandit.plugins.xray:test-plans-associated-with-test-custom-field"),
    XRAY_TEST_SETS_TESTS("com.xpandit.plugins.xray:test-sets-tests-custom-field"),
    XRAY_TEST_ENVIRONMENT("com.xpandit.plugins.xray:test-environments-custom-field"),
    XRAY_TESTEXEC_TESTS("com.xpandit.plugins.xray:testexec-tests-custom-field"),
    XRAY_TEST_PLAN("com.xpandit.plugins.xray:test-plan-custom-field"),
    XRAY_PRECONDITION_TEST_TYPE("com.xpandit.plugins.xray:precondition-test-type-custom-field"),
    XRAY_PRECONDITION_EDITOR("com.xpandit.plugins.xray:precondition-editor-custom-field"),
    XRAY_PRECONDITION_TEST("com.xpandit.plugins.xray:precondition-test-custom-field"),
    XRAY_TESTS_ASSOCIATED_WITH_TEST_PLAN("com.xpandit.plugins.xray:tests-associated-with-test-plan-custom-field"),

    /**
     * Writing UNKNOWN back out produces this placeholder, not the unrecognised identifier it was
     * parsed from, so that identifier is lost on a round trip.
     */
    @JsonEnumDefaultValue UNKNOWN("unknown.custom.field.webType");

    /**
     * Holds the exact identifier string for the constant; no two constants hold the same one, so
     * at most one can match in fromValue.
     */
    private final String value;

    JiraCustomFieldType(final String jiraType) {
        this.value = jiraType;
    }

    /**
     * Jackson writes the constant as this bare string rather than as the constant's name.
     */
    @JsonValue
    public String getJiraType() {
        return this.value;
    }

    /**
     * Jackson calls this for every incoming string, so it decides the mapping ahead of the
     * default-value annotation on UNKNOWN.
     */
    @JsonCreator
    public static JiraCustomFieldType fromValue(String value) {
        // For example, "com.xpandit.plugins.xray:test-plan-custom-field" gives XRAY_TEST_PLAN,
        // while the same text in upper case matches nothing and gives UNKNOWN; comparing
        // item.value.equals(value) keeps a null input from throwing.
        return Arrays.stream(values())
                .filter(item -> item.value.equals(value))
                .findAny()
                .orElse(UNKNOWN);
    }
}
