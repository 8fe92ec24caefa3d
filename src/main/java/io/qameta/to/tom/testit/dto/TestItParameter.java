/*
 * Serializable TestIt parameter bean pairing a name with a value string.
 */
package io.qameta.to.tom.testit.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestItParameter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String value;
}
