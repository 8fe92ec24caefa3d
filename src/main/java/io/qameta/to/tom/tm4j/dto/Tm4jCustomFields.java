/*
 * Holds a test case's custom field values as strings, mapped by Jackson from the JSON keys in
 * @JsonProperty rather than the field names; Lombok adds accessors, chainable setters and value
 * equality.
 */
package io.qameta.to.tom.tm4j.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class Tm4jCustomFields implements Serializable {
    private static final long serialVersionUID = 1L;
    @JsonProperty("Automation")
    private String automation;
    @JsonProperty("Platform")
    private String platform;
    @JsonProperty("Среда тестирования")
    private String environment;
    @JsonProperty("Вид тестирования")
    private String testingType;
    @JsonProperty("Влияние процесса на Бизнес")
    private String impactOnBusiness;
    @JsonProperty("Уровень прохождения кейса")
    private String passingLevel;
    @JsonProperty("Тип сценария")
    private String scenarioTypeV1;
    /**
     * This key differs from the one above only in letter case, and Jackson matches names
     * case-sensitively by default, so each spelling fills its own field.
     */
    @JsonProperty("Тип Сценария")
    private String scenarioTypeV2;
}
