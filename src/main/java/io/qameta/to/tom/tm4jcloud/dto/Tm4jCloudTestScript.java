/*
 * Bean for a cloud test script holding its self reference, type and text, all strings, with Lombok
 * getters and chained setters.
 */
package io.qameta.to.tom.tm4jcloud.dto;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class Tm4jCloudTestScript implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private String self;

    private String type;

    private String text;
}
