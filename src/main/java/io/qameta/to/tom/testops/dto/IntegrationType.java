/*
 * Maps each integration kind to the lowercase string used for it in JSON, and parses such strings
 * back into constants.
 */
package io.qameta.to.tom.testops.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.Objects;
import java.util.stream.Stream;

public enum IntegrationType implements Serializable {

    ALLURE_TESTOPS("allure_testops"),
    AZURE("azure"),
    BAMBOO("bamboo"),
    BITBUCKET("bitbucket"),
    CIRCLECI("circleci"),
    GITHUB("github"),
    GITLAB("gitlab"),
    JENKINS("jenkins"),
    JIRA("jira"),
    JIRA_CLOUD("jira_cloud"),
    REDMINE("redmine"),
    TARGET_PROCESS("target_process"),
    TEAMCITY("teamcity"),
    TEKTON("tekton"),
    TESTRAIL("testrail"),
    TM4J_CLOUD("tm4j_cloud"),
    XRAY("xray"),
    XRAY_CLOUD("xray_cloud"),
    YOUTRACK("youtrack"),
    ZEPHYR_SCALE("zephyr_scale");

    private static final long serialVersionUID = 1L;

    private final String value;

    IntegrationType(final String value) {
        this.value = value;
    }

    /**
     * Jackson writes the constant as this string instead of its name, so JIRA_CLOUD serializes as
     * jira_cloud.
     */
    @JsonValue
    public String value() {
        return value;
    }

    public static IntegrationType fromValue(final String value) {
        // A null input returns null rather than failing.
        if (Objects.isNull(value)) {
            return null;
        }
        // Matching ignores case, so "GitHub" yields GITHUB; no two constants share a value, so at
        // most one matches, and an unknown string throws IllegalStateException.
        return Stream.of(IntegrationType.values())
                .filter(type -> type.value().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() ->
                        new IllegalStateException("Could not find type with value " + value));
    }

}
