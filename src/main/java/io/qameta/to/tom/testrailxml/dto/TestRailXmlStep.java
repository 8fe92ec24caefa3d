/*
 * Bean pairing a step's content with its expected text, with Lombok getters and chained setters.
 */
package io.qameta.to.tom.testrailxml.dto;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestRailXmlStep implements Serializable {

    private static final long serialVersionUID = 1L;

    private String content;
    private String expected;
}
