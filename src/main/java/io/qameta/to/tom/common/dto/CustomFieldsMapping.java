/*
 * Custom field name plus a map from integer keys to strings; values starts null.
 */
package io.qameta.to.tom.common.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Map;

@Data
@Accessors(chain = true)
public class CustomFieldsMapping implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Map<Integer, String> values;

}
