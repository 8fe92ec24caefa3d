/*
 * Serializable TestIt attribute option pairing a string id with its string value.
 */
package io.qameta.to.tom.testit.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestItAttributeOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String value;
}
