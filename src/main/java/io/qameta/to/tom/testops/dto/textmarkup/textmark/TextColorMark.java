/*
 * Text mark whose only data is a nested Attrs holding a kind string; Lombok builds its accessors,
 * with setters returning this so calls chain.
 */
package io.qameta.to.tom.testops.dto.textmarkup.textmark;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@EqualsAndHashCode(callSuper = false)
public class TextColorMark implements TextMark {
    private static final long serialVersionUID = 1L;

    private Attrs attrs;

    @Data
    @Accessors(chain = true)
    public static class Attrs implements Serializable {
        private static final long serialVersionUID = 1L;
        private String kind;
    }
}
