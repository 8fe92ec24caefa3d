/*
 * Enumerates attribute kinds, each tied to the lowercase wire string that Jackson writes instead
 * of the constant name.
 */
package io.qameta.to.tom.testit.dto;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TestItAttributeType {

    OPTIONS("options"),
    STRING("string"),
    DATETIME("datetime"),
    USER("user"),
    MULTIPLE_OPTIONS("multipleOptions"),
    CHECKBOX("checkbox");

    private static final long serialVersionUID = 1L;

    private final String val;

    TestItAttributeType(final String value) {
        val = value;
    }

    /**
     * Jackson serializes each constant as its val, so MULTIPLE_OPTIONS becomes "multipleOptions".
     */
    @JsonValue
    public String value() {
        return this.val;
    }
}
