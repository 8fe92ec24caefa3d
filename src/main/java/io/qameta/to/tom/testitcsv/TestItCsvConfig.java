/*
 * Serializable holder of two string maps; Lombok generates accessors whose setters return the
 * instance for chaining.
 */
package io.qameta.to.tom.testitcsv;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TestItCsvConfig implements Serializable {

    private Map<String, String> customFields;

    private Map<String,String> statusMapping;
}
