/*
 * Attachment metadata for a test case: id, name, content type and length, an entity string and a
 * nullable missed flag.
 */
package io.qameta.to.tom.testops.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@Accessors(chain = true)
public class TestCaseAttachment implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String contentType;
    private Long contentLength;
    private String entity;
    private Boolean missed;

}
