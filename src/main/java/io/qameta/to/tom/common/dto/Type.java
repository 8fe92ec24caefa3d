/*
 * Lists the supported migration source kinds, each tied to a fixed lowercase, hyphenated string.
 * Jackson writes a constant as that string rather than its constant name.
 */
package io.qameta.to.tom.common.dto;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;

public enum Type implements Serializable {

    ALM("alm"),
    ALM_JSON("alm-json"),
    AZURE("azure"),
    QASE("qase"),
    QASE_JSON("qase-json"),
    ZEPHYR("zephyr"),
    ZEPHYR_CLOUD("zephyr-cloud"),
    TEST_RAIL("testrail"),
    TEST_RAIL_XML("testrail-xml"),
    TM4J("tm4j"),
    TM4J_CLOUD("tm4j-cloud"),
    TM4J_XML("tm4j-xml"),
    RTM_CLOUD("rtm-cloud"),
    TESTOPS("testops"),
    TEST_IT("testit"),
    XRAY("xray"),
    XRAY_CLOUD("xray-cloud"),
    TESTLINK_XML("testlink-xml"),
    TARGET_PROCESS_CSV("targetprocess-csv"),
    CUCUMBER_STUDIO("cucumber-studio"),
    TEST_IT_CSV("testit-csv"),
    COMMON_CSV("common-csv"),
    YANDEX_TRACKER("yandex-tracker");

    private static final long serialVersionUID = 1L;

    private final String val;

    Type(final String value) {
        this.val = value;
    }

    /**
     * Jackson uses this method's result as the JSON form, so TEST_RAIL is written as "testrail",
     * not "TEST_RAIL".
     */
    @JsonValue
    public String value() {
        return val;
    }

}
