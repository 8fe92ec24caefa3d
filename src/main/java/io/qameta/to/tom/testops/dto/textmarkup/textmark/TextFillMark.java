/*
 * Text mark paired with a nested Attrs value that holds a kind string, built with Lombok chained
 * setters.
 */
package io.qameta.to.tom.testops.dto.textmarkup.textmark;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class TextFillMark implements TextMark {
    private static final long serialVersionUID = 1L;

    private Attrs attrs;

    @Data
    @Accessors(chain = true)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Attrs implements Serializable {
        private static final long serialVersionUID = 1L;

        private String kind;
    }
}
