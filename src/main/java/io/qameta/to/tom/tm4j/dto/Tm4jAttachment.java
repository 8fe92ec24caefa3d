/*
 * Bean of an attachment's numeric id and file name, with Lombok getters and chained setters.
 */
package io.qameta.to.tom.tm4j.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class Tm4jAttachment implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String filename;
}
