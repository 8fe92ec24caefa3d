/*
 * Serializable type with no declared fields apart from its serialVersionUID.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

}
